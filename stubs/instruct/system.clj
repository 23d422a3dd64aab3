;; Stand-in for the instruct system library (not served): instruct.system, only the members this
;; project calls. `start` runs the ::init effect of each instruction once all its requirements have
;; started, and `halt` runs the ::halt effects in the reverse order.
(ns instruct.system
  (:require [instruct.address :as address]))

(defn as
  "A required path, handed to init under alias instead of the path's key."
  [path alias]
  (vary-meta path assoc ::alias alias))

(defn requires
  [instruction paths]
  (update instruction ::requires (fnil into []) paths))

(defmulti effect (fn [{:keys [effect path]}] [effect (first path)]))

;; With no effect of its own, an instruction's resource is the instruction itself.
(defmethod effect :default
  [{:keys [effect instruction]}]
  (when (= ::init effect) instruction))

(defmulti describe (fn [resource] (first (::path (meta resource)))))

(defn resource->inputs
  [resource]
  (::inputs (meta resource)))

(defn- init
  [system {::address/keys [path] :as instruction}]
  (let [requirements (into {} (for [p (::requires instruction)]
                                [(::alias (meta p) (first p)) (get-in system [::resources p])]))
        resource     (effect {:effect       ::init
                              :path         path
                              :instruction  instruction
                              :requirements requirements})
        resource     (cond-> resource
                       (instance? clojure.lang.IObj resource)
                       (vary-meta assoc ::path path ::inputs (:instruct.instruction/inputs instruction)))]
    (-> system
        (assoc-in [::resources path] resource)
        (update ::order conj path))))

(defn start
  [instructions]
  (loop [system {::resources {} ::order []}
         pending instructions]
    (if (empty? pending)
      system
      (let [started? #(contains? (::resources system) %)
            {ready true waiting false} (group-by #(every? started? (::requires %)) pending)]
        (when (empty? ready)
          (throw (ex-info "Requirements not provided" {:waiting (map ::address/path waiting)})))
        (recur (reduce init system ready) waiting)))))

(defn halt
  [system]
  (doseq [path (rseq (::order system))]
    (effect {:effect ::halt :path path :resource (get-in system [::resources path])})))
