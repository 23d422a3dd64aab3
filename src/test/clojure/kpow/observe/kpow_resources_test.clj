;; Starts a one-node Kafka test cluster, fills the topic "snapshots" with three records and reads
;; them into a Kafka Streams table stored under compute/snapshot-store. Two systems hand the
;; resource observation a KafkaStreams: a started one, whose store count must reach 3 in the
;; summary's "kafka-streams-state" entry, and one never started, which must be left out while the
;; other resources are still summarized.
(ns kpow.observe.kpow-resources-test
  (:require [clojure.test :refer [deftest is testing]]
            [instruct.address :as address]
            [ixveza.compute :as compute]
            [ixveza.observe.resources-test :refer [start run-job]])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)
           (org.apache.kafka.clients.producer KafkaProducer ProducerRecord)
           (org.apache.kafka.common.serialization Serdes$StringSerde StringSerializer)
           (org.apache.kafka.common.test KafkaClusterTestKit KafkaClusterTestKit$Builder TestKitNodes$Builder)
           (org.apache.kafka.streams KafkaStreams StreamsBuilder StreamsConfig)
           (org.apache.kafka.streams.kstream Materialized)))

(defn streams
  "A KafkaStreams that materializes the topic snapshots into the store compute/snapshot-store."
  [bootstrap]
  (let [builder (StreamsBuilder.)]
    ;; Materializing the table under compute/snapshot-store gives the store the name the
    ;; observation counts.
    (.table builder "snapshots" (Materialized/as ^String compute/snapshot-store))
    (KafkaStreams. (.build builder)
                   ;; A random application id and a fresh state directory give each instance its
                   ;; own consumer group and local store.
                   (StreamsConfig. {StreamsConfig/APPLICATION_ID_CONFIG            (str "test-" (random-uuid))
                                    StreamsConfig/BOOTSTRAP_SERVERS_CONFIG         bootstrap
                                    StreamsConfig/STATE_DIR_CONFIG                 (str (Files/createTempDirectory "streams" (make-array FileAttribute 0)))
                                    StreamsConfig/DEFAULT_KEY_SERDE_CLASS_CONFIG   Serdes$StringSerde
                                    StreamsConfig/DEFAULT_VALUE_SERDE_CLASS_CONFIG Serdes$StringSerde}))))

(defn store-counts
  [summary]
  ;; Gives nil when the summary has no "kafka-streams-state" entry.
  (some #(when (= "kafka-streams-state" (:id %)) (:counts %)) (:data summary)))

(deftest snapshot-store
  (with-open [^KafkaClusterTestKit cluster (-> (TestKitNodes$Builder.) (.setCombined true) (.setNumControllerNodes 1)
                                              (.setNumBrokerNodes 1) (.build) (KafkaClusterTestKit$Builder.)
                                              ;; With one broker, the offsets topic can only be
                                              ;; replicated once.
                                              (.setConfigProp "offsets.topic.replication.factor" "1") (.build))]
    (.format cluster)
    (.startup cluster)
    (.waitForReadyBrokers cluster)
    (let [bootstrap (.bootstrapServers cluster)]
      (with-open [producer (KafkaProducer. {"bootstrap.servers" bootstrap} (StringSerializer.) (StringSerializer.))]
        (doseq [k ["a" "b" "c"]]
          @(.send producer (ProducerRecord. "snapshots" k "snapshot"))))
      (with-open [running (streams bootstrap)
                  created (streams bootstrap)]
        ;; Only running is started; created stays in its created state for the second case.
        (.start running)
        (testing "a running KafkaStreams reports its store's count"
          (let [system (start (address/assign {:streams running} [:compute/snapshots-v2 "snapshots"]))]
            (is (= {compute/snapshot-store 3}
                   ;; The store fills asynchronously, so this polls up to 120 times 500 ms apart
                   ;; (about a minute) and returns the last counts when the tries run out, letting
                   ;; the assertion show them.
                   (loop [tries 120]
                     (let [counts (store-counts (run-job system))]
                       (if (or (= {compute/snapshot-store 3} counts) (zero? tries))
                         counts
                         (do (Thread/sleep 500) (recur (dec tries))))))))))
        (testing "a KafkaStreams that is not running is skipped while the others count"
          (let [summary (run-job (start (address/assign {:streams created} [:compute/snapshots-v2 "snapshots"])))]
            ;; The unstarted instance adds no counts entry, while the ephemeral state is still
            ;; summarized.
            (is (nil? (store-counts summary)))
            (is (some #(= "ephemeral-state" (:id %)) (:data summary)))))))))
