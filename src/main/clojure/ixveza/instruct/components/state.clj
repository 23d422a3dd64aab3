;; The components that the resource observation requires: the instance id, the system state (an
;; atom that the start sets to the started system), the ephemeral state and the materializer that
;; keeps each materialized snapshot in the ephemeral state's :snapshot-store by its :type.
(ns ixveza.instruct.components.state
  (:require [instruct.address :as address]
            [instruct.system :as system]))

(defmethod system/effect [::system/init :kpow/materializer]
  [{:keys [requirements]}]
  (let [snapshot-store (:snapshot-store (:kpow/ephemeral-state requirements))]
    (fn [job-id materialized]
      (swap! snapshot-store assoc (:type materialized) (assoc materialized :job-id job-id)))))

(defn instructions
  [_ctx]
  [(address/assign {:instance-id (str (random-uuid))} [:kpow/instance-id "instance-id"])
   (address/assign {:system-state (atom nil)} [:ixveza/system-state "system-state"])
   (address/assign {:snapshot-store (atom {}) :metrics-store (atom {})}
                   [:kpow/ephemeral-state "ephemeral-state"])
   (system/requires (address/assign {} [:kpow/materializer "materializer"])
                    [[:kpow/ephemeral-state "ephemeral-state"]])])
