;; Turns an observation into snapshots and materializes a dependency from its snapshots. snapshots
;; and materialize dispatch on their first argument, tenant-taxon on a snapshot's :type.
(ns ixveza.snapshot)

(defmulti snapshots (fn [observe-domain _state _observation _captured] observe-domain))

(defmulti tenant-taxon :type)

(defmulti materialize (fn [dependency _snapshots] dependency))
