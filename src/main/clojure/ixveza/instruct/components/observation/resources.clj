;; Schedules a resource-observation job through Cronut. `instructions` builds the trigger, overlays
;; the context and declares three requirements, which init then unpacks into `resources/job`. Both
;; environment flags default to false, and the job is built only when at least one is true.
(ns ixveza.instruct.components.observation.resources
  (:require [cronut.trigger :as trigger]
            [ixveza.observe.ixveza-resources]
            [ixveza.observe.resources :as resources]
            [instruct.address :as address]
            [instruct.env :as env]
            [instruct.instruction :as instruction]
            [instruct.system :as system]))

;; Deriving from `:cronut/job` lets Cronut's job handling pick up this key.
(derive :observation/resources :cronut/job)

(defmethod env/inputs :observation/resources [_ _]
  {:allow-resource-ui?        {:var :allow-resource-ui        :xf env/to-boolean :default "false"}
   :allow-resource-snapshots? {:var :allow-resource-snapshots :xf env/to-boolean :default "false"}})

;; The Quartz-style cron fires at second 55 of every minute; `:do-nothing` skips missed firings
;; rather than replaying them.
(defn observation
  []
  {:trigger (trigger/builder
             {:type :cron :cron "55 * * * * ? *" :misfire :do-nothing})})

(defmethod system/effect [::system/init :observation/resources]
  [{:keys [instruction requirements]}]
  ;; When both flags are false this returns nil, so no `:job` is attached.
  (when (or
         (:allow-resource-ui? instruction)
         (:allow-resource-snapshots? instruction))
    (assoc instruction
           :job (resources/job
                 {:instance-id   (:instance-id (:kpow/instance-id requirements))
                  :system-state  (:system-state (:ixveza/system-state requirements))
                  :materializer  (:kpow/materializer requirements)}))))

;; The requirement keys listed here are the ones init reads from `requirements`.
(defn instructions
  [ctx]
  [(system/requires (instruction/overlay (address/assign (observation)
                                                         [:observation/resources "ixveza-resources"]) ctx)
                    [[:kpow/materializer "materializer"]
                     [:kpow/instance-id "instance-id"]
                     [:ixveza/system-state "system-state"]])])
