;; Stand-in for the instruct system library (not served): instruct.instruction, only the member
;; this project calls.
(ns instruct.instruction
  (:require [clojure.string :as str]
            [instruct.address :as address]
            [instruct.env :as env]))

(defn env-var
  "The environment variable of an input var, :rocksdb-path -> ROCKSDB_PATH."
  [var]
  (str/upper-case (str/replace (name var) "-" "_")))

(defn overlay
  "Sets each input of the instruction's resource key from ctx, else the environment, else its
  :default, applying :xf to a value found. The var of each input is kept under ::inputs."
  [instruction ctx]
  (reduce-kv
   (fn [instruction k {:keys [var xf default]}]
     (let [v (or (get ctx var) (System/getenv (env-var var)) default)]
       (-> instruction
           (assoc k (if (and xf (some? v)) (xf v) v))
           (assoc-in [::inputs k] var))))
   instruction
   (env/inputs (first (::address/path instruction)) ctx)))
