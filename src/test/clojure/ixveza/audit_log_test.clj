;; Runs the RocksDB audit log through the instruct system under a fresh temporary path, marks
;; records for the ids "a", "b" and "c", and checks what details, bulk-action and view return
;; before halting. bulk-action "a" yields n 1, 2 and 3 because the record of "b" carries
;; :correlation-id "a".
(ns ixveza.audit-log-test
  (:require [clojure.test :refer [deftest is testing]]
            [instruct.system :as system]
            [ixveza.instruct.components.audit-log-rocksdb :as audit-log]
            [ixveza.instruct.components.rocksdb :as rocksdb]
            [ixveza.rocksdb-test :refer [tmp-path]]))

(deftest audit-log
  (let [ctx    {:rocksdb-path (tmp-path)}
        system (system/start (concat (rocksdb/instructions "audit-log" ctx) (audit-log/instructions ctx)))
        {:keys [mark! details bulk-action view]}
        (get-in system [::system/resources [:ixveza/rocksdb-audit-log "audit-log"]])]
    (mark! "a" {:n 1})
    ;; The 2 ms pauses put each of these marks in its own millisecond, so their order by timestamp
    ;; is fixed.
    (Thread/sleep 2)
    (mark! "b" {:n 2 :correlation-id "a"})
    (Thread/sleep 2)
    (mark! "a" {:n 3})
    (is (= [{:n 1} {:n 3}] (map :value (details "a"))))
    (testing "bulk-action matches the id and a value's :correlation-id"
      (is (= [1 2 3] (map (comp :n :value) (bulk-action "a" :delete))))
      (is (= [2] (map (comp :n :value) (bulk-action "b" :delete)))))
    (testing "one summary per id, newest first"
      (is (= [["a" {:n 3} 2] ["b" {:n 2 :correlation-id "a"} 1]] (view #(map (juxt :id :value :count) %)))))
    (testing "marks of one id within one millisecond are all kept, in order"
      ;; No pause here, so most of the 100 marks share a millisecond, and details must still return
      ;; every one of them in the order it was marked.
      (dotimes [n 100] (mark! "c" {:n n}))
      (is (= (range 100) (map (comp :n :value) (details "c")))))
    (system/halt system)))
