;; The start: builds the system from the environment (the audit-log RocksDB from ROCKSDB_PATH, the
;; audit log, the resource observation and the components it requires, and the scheduler of its
;; job), starts it, and halts it on shutdown.
(ns ixveza.main
  (:require [clojure.tools.logging :as log]
            [cronut]
            [instruct.address :as address]
            [instruct.system :as system]
            [ixveza.instruct.components.audit-log-rocksdb :as audit-log]
            [ixveza.instruct.components.observation.resources :as resources]
            [ixveza.instruct.components.rocksdb :as rocksdb]
            [ixveza.instruct.components.state :as state]
            [kpow.observe.kpow-resources])
  (:gen-class))

(defn instructions
  [ctx]
  (concat (rocksdb/instructions "audit-log" ctx)
          (audit-log/instructions ctx)
          (state/instructions ctx)
          (resources/instructions ctx)
          [(system/requires (address/assign {} [:cronut/scheduler "scheduler"])
                            [[:observation/resources "ixveza-resources"]])]))

(defn start
  "Starts the system of the instructions and sets its system state to it."
  [instructions]
  (let [system (system/start instructions)]
    (reset! (get-in system [::system/resources [:ixveza/system-state "system-state"] :system-state])
            system)
    system))

(defn -main
  [& _args]
  (let [system (start (instructions {}))]
    (.addShutdownHook (Runtime/getRuntime)
                      (Thread. ^Runnable (fn []
                                           (system/halt system)
                                           (log/info "System halted."))))
    (log/info "System started.")))
