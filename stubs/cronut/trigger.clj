;; Stand-in for cronut (not served): cronut.trigger, only the member this project calls, building
;; a Quartz cron trigger.
(ns cronut.trigger
  (:import (org.quartz CronScheduleBuilder TriggerBuilder)))

(defn builder
  [{:keys [cron misfire]}]
  (let [schedule (cond-> (CronScheduleBuilder/cronSchedule ^String cron)
                   (= :do-nothing misfire) (.withMisfireHandlingInstructionDoNothing))]
    (.withSchedule (TriggerBuilder/newTrigger) schedule)))
