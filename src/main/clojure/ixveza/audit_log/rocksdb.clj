;; Records audit entries in RocksDB keyed by timestamp and id, and reads them back by scanning the
;; whole database, either per id or as summaries grouped by id, newest first.
(ns ixveza.audit-log.rocksdb
  (:require [ixveza.rocksdb :as rocksdb]
            [ixveza.server.query-handlers :as query-handlers]))

;; Stored keys have the shape [:audit-log timestamp id]
(defn normalize-record
  [{:keys [key value]}]
  {:key (last key) :value value :timestamp (second key)})

(defn rocksdb->audit-log
  [db]
  (->> (rocksdb/iterate-db db)
       (map normalize-record)
       (group-by :key)
       ;; Groups for which the summary function returns nil are dropped.
       (keep query-handlers/mutation-records->audit-log-summary)
       (sort-by :ts >)))

(def ^:private last-mark-ts (atom 0))

(defn audit-log
  [{:keys [db]}]
  {:mark!
   (fn [id val]
     ;; The millisecond timestamp in the key, later than any earlier mark's, keeps repeated marks of
     ;; one id as separate entries, even within one millisecond.
     (rocksdb/put db [:audit-log (swap! last-mark-ts #(max (inc %) (System/currentTimeMillis))) id] val))

   :details
   (fn [id]
     (->> (rocksdb/iterate-db db)
          (filter (fn [{:keys [key]}] (= (last key) id)))
          (map normalize-record)))

   :bulk-action
   (fn [id _action]
     (->> (rocksdb/iterate-db db)
          (filter (fn [{:keys [key value]}]
                    ;; Also matches records whose value carries this id as :correlation-id.
                    (or (= (last key) id)
                        (= id (:correlation-id value)))))
          (map normalize-record)))

   :view
   (fn [callback]
     (let [view (rocksdb->audit-log db)]
       (callback view)))})
