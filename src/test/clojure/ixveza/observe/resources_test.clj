;; Builds observation systems from the state components, the resource observation and chosen
;; resources, then runs the job by hand and reads the :resource/summary that the materializer left
;; in the ephemeral snapshot store. The tests check the capture timer and the error meter, the
;; snapshot type each Kafka resource gets, the store counts that one run sees of the run before,
;; and whether the flags lead to a job at all and to which cron trigger.
(ns ixveza.observe.resources-test
  (:require [clojure.test :refer [deftest is testing]]
            [instruct.address :as address]
            [instruct.system :as system]
            [ixveza.instruct.components.observation.resources :as observation]
            [ixveza.instruct.components.state :as state]
            [ixveza.main :as main]
            [ixveza.observe.resources :as resources]
            [kpow.observe.kpow-resources]
            [ixveza.rocksdb-test :refer [tmp-path]]
            [metrics.meters :as meters]
            [metrics.timers :as timers])
  (:import (org.quartz.impl.matchers GroupMatcher)))

(defn start
  "The components that the observation requires, with the job, and the given resources."
  [& resources]
  ;; main/start also resets the system-state atom to the started system.
  (main/start (concat (state/instructions {})
                      ;; With both resource flags "false" no :observation/resources resource is
                      ;; built (see the schedule test), so one flag is set to "true" here.
                      (observation/instructions {:allow-resource-snapshots "true"})
                      resources)))

(defn run-job
  "Executes the system's job once and returns the summary it materialized."
  [system]
  ;; Calls the Quartz Job's execute directly with a nil context, so no scheduler fires it.
  (.execute (get-in system [::system/resources [:observation/resources "ixveza-resources"] :job]) nil)
  ;; The materializer keys the snapshot store by :type, so the summary sits under
  ;; :resource/summary.
  (-> system ::system/resources (get [:kpow/ephemeral-state "ephemeral-state"]) :snapshot-store deref :resource/summary))

(def kafka-resources
  [(address/assign {:kafka/cluster-id "c1" :kafka/cluster-label "Cluster"} [:kafka/cluster "c1"])
   (address/assign {:id "sr" :label "Confluent"} [:schema/confluent "sr"])
   (address/assign {:id "glue" :label "Glue"} [:schema/glue "glue"])
   (address/assign {:id "connect" :label "Connect"} [:kafka/connect "connect"])
   (address/assign {:id "ksql" :label "ksqlDB"} [:kafka/ksqldb "ksql"])])

(deftest capture
  ;; The timer count is global, so it is read first and the test expects it to rise by one.
  (let [timed   (.getCount (timers/timer ["capture" "resources"]))
        system  (apply start (address/assign {:streams nil} [:compute/snapshots-v2 "snapshots"]) kafka-resources)
        summary (run-job system)]
    (is (= (inc timed) (.getCount (timers/timer ["capture" "resources"]))))
    (testing "one snapshot per resource; the throwing :compute/snapshots-v2 is skipped"
      (is (= {"c1" :kafka/cluster "sr" :kafka/schema-registry "glue" :kafka/schema-registry
              "connect" :kafka/connect "ksql" :kafka/ksqldb "ephemeral-state" :ixveza/snapshot-state}
             (into {} (map (juxt :id :type)) (:data summary)))))
    (testing "the next run counts the summary the last one materialized"
      ;; On the first run nothing has been materialized yet, so the snapshot store counts 0; the
      ;; second run counts the one summary the first run stored.
      (is (= [{:metrics-store 0 :snapshot-store 0}] (keep :counts (:data summary))))
      (is (= [{:metrics-store 0 :snapshot-store 1}] (keep :counts (:data (run-job system))))))))

(deftest failing-capture
  (let [errors (meters/count (meters/meter ["error" "capture" "resources"]))]
    ;; A job whose system state is nil still runs to completion and only adds one to the error
    ;; meter.
    (.execute (resources/job {:instance-id "i" :system-state nil}) nil)
    (is (= (inc errors) (meters/count (meters/meter ["error" "capture" "resources"]))))))

(deftest schedule
  (testing "both flags false: no job"
    ;; main/instructions includes the audit-log RocksDB, so each system gets its own temporary
    ;; path.
    (let [system (main/start (main/instructions {:rocksdb-path (tmp-path) :allow-resource-ui "false" :allow-resource-snapshots "false"}))]
      (is (nil? (get-in system [::system/resources [:observation/resources "ixveza-resources"]])))
      (is (empty? (.getJobKeys (get-in system [::system/resources [:cronut/scheduler "scheduler"]]) (GroupMatcher/anyGroup))))
      (system/halt system)))
  (testing "a flag true: the job is scheduled at second 55 and materializes a summary"
    (let [system    (main/start (main/instructions {:rocksdb-path (tmp-path) :allow-resource-ui "true"}))
          scheduler (get-in system [::system/resources [:cronut/scheduler "scheduler"]])
          [job-key] (seq (.getJobKeys scheduler (GroupMatcher/anyGroup)))]
      ;; The Quartz cron fields are seconds first, so this fires at second 55 of every minute.
      (is (= ["55 * * * * ? *"] (map #(.getCronExpression %) (.getTriggersOfJob scheduler job-key))))
      (is (= :resource/summary (:type (run-job system))))
      (system/halt system))))
