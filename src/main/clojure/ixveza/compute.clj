;; Names the snapshots that a snapshot feeds and the Kafka Streams store that holds snapshots.
(ns ixveza.compute)

(defmulti snapshot->dependencies :type)

(def snapshot-store "compute-snapshots-v2")
