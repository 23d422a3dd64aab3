;; Tests the RocksDB wrapper and its instruct component against throwaway directories: puts through
;; plain, WriteOptions and batch writes, reads with defaults, iteration in key order, the resolved
;; TMP: path and description, reopening after halt, and the assertion raised when no path is given.
(ns ixveza.rocksdb-test
  (:require [clojure.test :refer [deftest is testing]]
            [clojure.java.io :as io]
            [instruct.system :as system]
            [ixveza.instruct.components.rocksdb :as component]
            [ixveza.rocksdb :as rocksdb])
  (:import (org.rocksdb ReadOptions WriteOptions)))

(defn tmp-path
  []
  ;; The random suffix keeps each run's database directory apart.
  (str "TMP:ixveza-test-" (random-uuid)))

(deftest store
  (let [system (system/start (component/instructions "store" {:rocksdb-path (tmp-path)}))
        db     (get-in system [::system/resources [:ixveza/rocksdb "rocksdb-store"] :db])]
    (rocksdb/put db [:b 2] {:v "two"})
    (rocksdb/put db (WriteOptions.) [:a 1] #{1})
    (rocksdb/write-sync db (doto (rocksdb/write-batch)
                             ;; The batch entry is transit-encoded by hand, as put would encode it.
                             (.put (rocksdb/transit-write [:c 3]) (rocksdb/transit-write 3))))
    (is (= {:v "two"} (rocksdb/get db [:b 2])))
    (testing "get's default for a missing key"
      (is (nil? (rocksdb/get db [:z])))
      (is (= :none (rocksdb/get db [:z] :none)))
      (is (= :none (rocksdb/get db (ReadOptions.) [:z] :none)))
      (is (= #{1} (rocksdb/get db (ReadOptions.) [:a 1] :none))))
    (testing "every entry, in key order"
      ;; Written as b, a, c, yet read back as a, b, c.
      (is (= [[:a 1] [:b 2] [:c 3]] (map :key (rocksdb/iterate-db db)))))
    (rocksdb/close db)))

(deftest component
  (let [path   (tmp-path)
        system (system/start (component/instructions "users" {:rocksdb-path path}))
        db     (get-in system [::system/resources [:ixveza/rocksdb "rocksdb-users"]])]
    (testing "a TMP: path lies under java.io.tmpdir"
      ;; Dropping the four characters of "TMP:" leaves the directory name, with the database name
      ;; appended under the temp dir.
      (is (= (str (io/file (System/getProperty "java.io.tmpdir") (subs path 4) "users")) (:path db))))
    (rocksdb/put (:db db) :k :v)
    (is (= :v (rocksdb/get (:db db) :k)))
    (is (= {:title "RocksDB" :docstring "RocksDB configured." :inputs {:path (:path db) :name "users"}}
           (system/describe db)))
    (system/halt system)
    (testing "halt closes the database, so it opens again"
      ;; RocksDB locks an open directory, so this open succeeds only because halt released it.
      (rocksdb/close (rocksdb/db (rocksdb/default-opts) (:path db))))))

(deftest component-without-path
  ;; A nil path fails during start, before any database is opened.
  (is (thrown-with-msg? AssertionError #"Path not provided to RocksDB."
                        (system/start (component/instructions "users" {:rocksdb-path nil})))))
