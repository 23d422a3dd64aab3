;; Stand-in for cronut (not served): a [:cronut/scheduler ...] resource whose init schedules each
;; required resource whose key derives from :cronut/job and that holds a :job and a :trigger, on a
;; Quartz scheduler that runs that very Job instance. Halt shuts the scheduler down.
(ns cronut
  (:require [clojure.tools.logging :as log]
            [instruct.system :as system])
  (:import (java.util Properties)
           (org.quartz JobBuilder Scheduler TriggerBuilder)
           (org.quartz.impl StdSchedulerFactory)
           (org.quartz.spi JobFactory)))

(defmethod system/effect [::system/init :cronut/scheduler]
  [{:keys [requirements]}]
  (let [jobs      (into {} (for [[k {:keys [job trigger]}] requirements
                                 :when (and (isa? k :cronut/job) job trigger)]
                             [(str k) [job trigger]]))
        props     (doto (Properties.)
                    (.setProperty "org.quartz.scheduler.instanceName" (str (random-uuid)))
                    (.setProperty "org.quartz.threadPool.threadCount" "1"))
        scheduler (.getScheduler (StdSchedulerFactory. props))]
    (.setJobFactory scheduler (reify JobFactory
                                (newJob [_ bundle _]
                                  (first (get jobs (.getName (.getKey (.getJobDetail bundle))))))))
    (doseq [[id [job ^TriggerBuilder trigger]] jobs]
      (.scheduleJob scheduler
                    (.build (.withIdentity (JobBuilder/newJob (class job)) ^String id))
                    (.build trigger))
      (log/infof "Cronut: scheduled %s" id))
    (.start scheduler)
    scheduler))

(defmethod system/effect [::system/halt :cronut/scheduler]
  [{:keys [^Scheduler resource]}]
  (.shutdown resource))
