;; One observation run: commands are observed against the job's state, each observation becomes
;; snapshots, the snapshots are grouped by the dependencies they feed, and each dependency is
;; materialized and handed to the state's :materializer under the run's job id.
(ns ixveza.observation
  (:require [ixveza.compute :as compute]
            [ixveza.snapshot :as snapshot]))

(defn job-id
  []
  (str (random-uuid)))

(defmulti commands (fn [observe-domain _observation-domains] observe-domain))

(defmulti observe (fn [_ctx command] (:type command)))

(defmulti observe-instruct-resource (fn [_ctx path _resource] (first path)))

;; Resources with nothing to observe give no observation.
(defmethod observe-instruct-resource :default [_ _ _] nil)

(defn execute
  [_domain-id _job-id state commands _opts]
  (let [captured (System/currentTimeMillis)]
    (into [] (mapcat #(snapshot/snapshots (:type %) state (observe state %) captured)) commands)))

(defn analyse
  [_domain-id snapshots]
  (reduce (fn [analyses snapshot]
            (reduce #(update %1 %2 (fnil conj []) snapshot) analyses
                    (compute/snapshot->dependencies snapshot)))
          {}
          snapshots))

(defn conclude
  [{:keys [materializer]} _domain-id job-id {:keys [analyses]} _snapshots]
  (doall (for [[dependency snapshots] analyses]
           (materializer job-id (snapshot/materialize dependency snapshots)))))
