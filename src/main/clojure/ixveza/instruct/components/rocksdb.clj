;; Registers RocksDB as an instruct resource: the describe and env hooks expose its path and
;; database name. The init effect resolves the path, creates parent directories, opens the database
;; and returns a map holding the handle, which the halt effect later reads to close it. The
;; instructions function produces one overlay instruction addressed by database name.
(ns ixveza.instruct.components.rocksdb
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [ixveza.rocksdb :as rocksdb]
            [instruct.address :as address]
            [instruct.env :as env]
            [instruct.instruction :as instruction]
            [instruct.system :as system]))

(defmethod system/describe :ixveza/rocksdb [resource]
  {:title     "RocksDB"
   :docstring "RocksDB configured."
   :inputs    {:path (:path resource)
               :name (:db-name resource)}})

(defmethod env/inputs :ixveza/rocksdb [_ _]
  {:path {:var :rocksdb-path}})

(defn build-path
  [path db-name]
  ;; A "TMP:" prefix places the database under the system temp directory
  (if (str/starts-with? path "TMP:")
    ;; For example, path "TMP:cache" with db-name "users" yields <java.io.tmpdir>/cache/users,
    ;; falling back to /tmp when the property is unset.
    (io/file (System/getProperty "java.io.tmpdir" "/tmp")
             (subs path 4)
             db-name)
    (io/file path db-name)))

(defmethod system/effect [:instruct.system/init :ixveza/rocksdb]
  [{:keys [instruction]}]
  (assert (:path instruction) "Path not provided to RocksDB.")
  (assert (:db-name instruction) "No database name provided to RocksDB.")
  ;; Only the parent directories of db-path are created, not db-path itself.
  (let [db-path (build-path (:path instruction) (:db-name instruction))
        _       (io/make-parents db-path)
        db      (rocksdb/db (rocksdb/default-opts) db-path)]
    (log/info (format "Instruct: initialized RocksDB. Database path: %s" db-path))
    {:db      db
     :db-name (:db-name instruction)
     :path    (str db-path)}))

(defmethod system/effect [:instruct.system/halt :ixveza/rocksdb]
  [{:keys [resource]}]
  ;; The resource is the map returned by init, so :db holds the open handle.
  (rocksdb/close (:db resource)))

(defn instructions
  [db-name ctx]
  [(instruction/overlay
    ;; The resource key is "rocksdb-" plus the name, so each database name gets its own resource.
    (address/assign
     {:db-name db-name}
     [:ixveza/rocksdb (str "rocksdb-" db-name)])
    ctx)])
