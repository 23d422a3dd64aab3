;; Extends the observation multimethod with one method per instruct resource kind, each turning a
;; resource map and its instruct path into a map with a tenant taxon and a data map. Cluster,
;; schema registry, Connect and ksqlDB methods copy fields from the resource and add inputs from
;; system/resource->inputs. The snapshot method instead queries a live KafkaStreams state store and
;; takes its taxon from the observer's instance-id.
(ns kpow.observe.kpow-resources
  (:require [clojure.tools.logging :as log]
            [ixveza.compute :as compute]
            [ixveza.observation :as observation]
            [instruct.system :as system])
  (:import (org.apache.kafka.streams KafkaStreams StoreQueryParameters)
           (org.apache.kafka.streams.state QueryableStoreTypes ReadOnlyKeyValueStore)))

;; The cluster id fills the taxon, :id and :resource-id alike, whereas the other resource kinds
;; read :resource-id as a separate key.
(defmethod observation/observe-instruct-resource :kafka/cluster
  [_ctx path resource]
  {:tenant-taxon [:cluster (:kafka/cluster-id resource)]
   :data         {:instruct-path path
                  :type          :kafka/cluster
                  :id            (:kafka/cluster-id resource)
                  :resource-id   (:kafka/cluster-id resource)
                  :label         (:kafka/cluster-label resource)
                  :inputs        (system/resource->inputs resource)}})

;; The taxon is keyed by :id, so each registry is grouped under [:schema id] whatever its vendor.
(defmethod observation/observe-instruct-resource :schema/confluent
  [_ctx path resource]
  {:tenant-taxon [:schema (:id resource)]
   :data         {:instruct-path       path
                  :type                :kafka/schema-registry
                  :id                  (:id resource)
                  :label               (:label resource)
                  :inputs              (system/resource->inputs resource)
                  :resource-id         (:resource-id resource)
                  :schema-registry-type "confluent"}})

;; Differs from the Confluent method only in the type string, so consumers must read
;; :schema-registry-type to tell the two registries apart.
(defmethod observation/observe-instruct-resource :schema/glue
  [_ctx path resource]
  {:tenant-taxon [:schema (:id resource)]
   :data         {:instruct-path       path
                  :type                :kafka/schema-registry
                  :id                  (:id resource)
                  :label               (:label resource)
                  :inputs              (system/resource->inputs resource)
                  :resource-id         (:resource-id resource)
                  :schema-registry-type "glue"}})

;; Same shape as the ksqlDB method, under a :connect taxon.
(defmethod observation/observe-instruct-resource :kafka/connect
  [_ctx path resource]
  {:tenant-taxon [:connect (:id resource)]
   :data         {:instruct-path path
                  :type          :kafka/connect
                  :id            (:id resource)
                  :label         (:label resource)
                  :inputs        (system/resource->inputs resource)
                  :resource-id   (:resource-id resource)}})

(defmethod observation/observe-instruct-resource :kafka/ksqldb
  [_ctx path resource]
  {:tenant-taxon [:ksqldb (:id resource)]
   :data         {:instruct-path path
                  :type          :kafka/ksqldb
                  :id            (:id resource)
                  :label         (:label resource)
                  :inputs        (system/resource->inputs resource)
                  :resource-id   (:resource-id resource)}})

;; Reports the approximate entry count of the snapshot key-value store.
(defmethod observation/observe-instruct-resource :compute/snapshots-v2
  [{:keys [instance-id]} path resource]
  ;; KafkaStreams.store throws if the streams instance is not yet in a queryable state, so this
  ;; observation fails rather than reporting zero.
  (let [store-params (StoreQueryParameters/fromNameAndType compute/snapshot-store (QueryableStoreTypes/keyValueStore))
        ^KafkaStreams streams (:streams resource)
        ^ReadOnlyKeyValueStore store (.store streams store-params)
        counts {compute/snapshot-store (.approximateNumEntries store)}]
    ;; The counts map is keyed by store name, so the logged value and the returned :counts are the
    ;; same map.
    (log/infof "Observed KStreams snapshot state counts: %s" counts)
    {:tenant-taxon [:resource instance-id]
     :data         {:instruct-path path
                    :type          :ixveza/snapshot-state
                    :id            "kafka-streams-state"
                    :label         "Acme Corp's Kafka Streams snapshot state store"
                    :counts        counts}}))
