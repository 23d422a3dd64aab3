;; Two methods of observation/observe-instruct-resource, each chosen by a resource key, dereference
;; the stores held in the resource and count their entries. They log those counts and return them
;; under the instance's tenant taxon. Both results share one :type and differ only by :id and
;; :label.
(ns ixveza.observe.ixveza-resources
  (:require [clojure.tools.logging :as log]
            [ixveza.observation :as observation]))

(defmethod observation/observe-instruct-resource :store/snapshots-state
  [{:keys [instance-id]} path resource]
  ;; some-> gives nil for a store that is absent or nil, so that count shows as nil instead of
  ;; throwing.
  (let [counts {:buckets (some-> resource :buckets deref count)
                :views (some-> resource :views deref count)
                :streams-agent
                (some-> resource :streams-agent deref count)
                :streams-agent-buckets
                (some-> resource :streams-agent-buckets deref count)}]
    (log/infof "Observed snapshot state counts: %s" (pr-str counts))
    {:tenant-taxon [:resource instance-id]
     :data {:instruct-path path
            :type :ixveza/snapshot-state
            :id "snapshot-state"
            :label "Example Co's internal snapshot state"
            :counts counts}}))

(defmethod observation/observe-instruct-resource :kpow/ephemeral-state
  [{:keys [instance-id]} path {:keys [metrics-store snapshot-store]}]
  ;; The resource is destructured directly, so any key other than these two stores is ignored.
  (let [counts {:metrics-store (some-> metrics-store deref count)
                :snapshot-store (some-> snapshot-store deref count)}]
    (log/infof "Observed ephemeral state counts: %s" counts)
    {:tenant-taxon [:resource instance-id]
     :data {:instruct-path path
            :type :ixveza/snapshot-state
            :id "ephemeral-state"
            :label "Example Co's internal snapshot data for ephemeral compute"
            :counts counts}}))
