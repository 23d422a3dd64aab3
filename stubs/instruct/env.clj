;; Stand-in for the instruct system library (not served): instruct.env, only the members this
;; project calls. `inputs` names, per resource key, the inputs that instruct.instruction/overlay
;; resolves from the context or the environment.
(ns instruct.env)

(defmulti inputs (fn [resource-key _ctx] resource-key))

(defmethod inputs :default [_ _] nil)

(defn to-boolean
  [v]
  (Boolean/parseBoolean (str v)))
