;; Registers a RocksDB-backed audit log as a system component, built at init from the database of a
;; required RocksDB component.
(ns ixveza.instruct.components.audit-log-rocksdb
  (:require [ixveza.audit-log.rocksdb :as rocksdb]
            [instruct.address :as address]
            [instruct.system :as system]))

;; Lets anything asking for a generic audit log pick this one.
(derive :ixveza/rocksdb-audit-log :ixveza/audit-log)

(defmethod system/effect [::system/init :ixveza/rocksdb-audit-log]
  [{requirements :requirements}]
  ;; The :rocksdb key exists because instructions aliases the requirement under it.
  (rocksdb/audit-log {:db (:db (:rocksdb requirements))}))

(defn instructions
  [_ctx]
  [(system/requires (address/assign {} [:ixveza/rocksdb-audit-log "audit-log"])
                    [(system/as [:ixveza/rocksdb "rocksdb-audit-log"] :rocksdb)])])
