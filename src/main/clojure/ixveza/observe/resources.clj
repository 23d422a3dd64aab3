;; Collects resource telemetry as a scheduled Quartz job. Each run builds the resources command,
;; executes it into snapshots, analyses them and concludes with a telemetry plan. Observation reads
;; resources from the shared system state and skips any that throw. Each snapshot is keyed by its
;; joined tenant taxon, and all of them roll up into one summary.
(ns ixveza.observe.resources
  (:require [clojure.string :as str]
            [clojure.tools.logging :as log]
            [ixveza.compute :as compute]
            [ixveza.observation :as observation]
            [ixveza.snapshot :as snapshot]
            [metrics.meters :as meters]
            [metrics.timers :as timers])
  (:import (org.quartz Job)))

(defn capture
  [domain-id state]
  ;; The one job id is passed to both execute and conclude, so both refer to the same run.
  (let [job-id    (observation/job-id)
        commands  (observation/commands :ixveza/resources nil)
        snapshots (observation/execute domain-id job-id state commands {})
        analyses  (observation/analyse domain-id snapshots)
        plan      {:type     :observe/resources-telemetry
                   :analyses analyses}]
    (observation/conclude state domain-id job-id plan snapshots)))

(defn job
  [{:keys [instance-id] :as ctx}]
  (let [domain-id {:id instance-id :domain :resource}]
    (reify Job
      (execute [_this _context]
        (try
          (timers/time!
           (timers/timer ["capture" "resources"])
           (capture domain-id ctx))
          ;; Catching Throwable keeps a failed capture inside the job; the failure is only counted
          ;; on the error meter and logged.
          (catch Throwable e
            (meters/mark! (meters/meter ["error" "capture" "resources"]))
            (log/errorf e "%s: resources telemetry failure" instance-id)))))))

(defmethod observation/observe :ixveza/resources
  [{:as ctx :keys [system-state]} _]
  (keep
   (fn [[path resource]]
     (try
       (observation/observe-instruct-resource ctx path resource)
       (catch Throwable e
         ;; log/warnf returns nil, so keep drops this resource instead of aborting the whole
         ;; observation.
         (log/warnf e "Unable to observe resource %s, returning nil" path))))
   (:instruct.system/resources @system-state)))

(defmethod observation/commands :ixveza/resources
  [_domain-id _observation-domains]
  [{:type :ixveza/resources}])

(defmethod snapshot/snapshots :ixveza/resources
  [_domain-id _state observation captured]
  (reduce
   (fn [snapshots resource]
     (conj snapshots
           (assoc resource
                  :type :ixveza/resource
                  :snapshot-key (str/join "-" (:tenant-taxon resource))
                  :captured captured)))
   []
   observation))

(defmethod snapshot/tenant-taxon :ixveza/resource
  [observation]
  (:tenant-taxon observation))

(defmethod compute/snapshot->dependencies :ixveza/resource
  [_]
  [:resource/summary])

(defmethod snapshot/materialize :resource/summary
  [_observe-domain snapshots]
  {:type     :resource/summary
   :captured (some :captured snapshots)
   :data     (map :data snapshots)})
