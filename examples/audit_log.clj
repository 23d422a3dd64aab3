;; The audit log used as a library: starts the RocksDB and audit-log components through instruct,
;; marks two ids, prints the details of one and the view. See the README for the command.
(require '[instruct.system :as system]
         '[ixveza.instruct.components.audit-log-rocksdb :as audit-log]
         '[ixveza.instruct.components.rocksdb :as rocksdb])

(let [system (system/start (concat (rocksdb/instructions "audit-log" {}) (audit-log/instructions {})))
      {:keys [mark! details view]} (get-in system [::system/resources [:ixveza/rocksdb-audit-log "audit-log"]])]
  (mark! "order-1" {:action :created})
  (mark! "order-2" {:action :created :correlation-id "order-1"})
  (prn (details "order-1"))
  (view prn)
  (system/halt system))
