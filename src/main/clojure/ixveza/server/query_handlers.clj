;; Query results served from stored records.
(ns ixveza.server.query-handlers)

(defn mutation-records->audit-log-summary
  "The summary of one id from its normalized audit records: the newest record's timestamp as :ts
  and its value, and how many records the id has."
  [[id records]]
  (let [newest (apply max-key :timestamp records)]
    {:id    id
     :ts    (:timestamp newest)
     :value (:value newest)
     :count (count records)}))
