;; Stores Clojure values in RocksDB by encoding each key and value as Transit JSON bytes on the way
;; in and decoding them on the way out. The handle from db is passed to every other function and is
;; released with close; batches from write-batch are applied through write or write-sync.
(ns ixveza.rocksdb
  (:refer-clojure :exclude [get])
  (:require [cognitect.transit :as transit])
  (:import (java.io ByteArrayInputStream ByteArrayOutputStream)
           (org.rocksdb Options RocksDB WriteBatch WriteOptions)))

(defn default-opts
  []
  (doto (Options.)
    (.setCreateIfMissing true)))

(defn db
  [options path]
  ;; The native library must be loaded before RocksDB/open can be called.
  (RocksDB/loadLibrary)
  (RocksDB/open ^Options options (str path)))

(defn close
  [^RocksDB db]
  (.close db)
  nil)

(defn transit-write
  [x]
  (with-open [out (ByteArrayOutputStream. 4096)]
    (let [writer (transit/writer out :json)]
      (transit/write writer x)
      (.toByteArray out))))

(defn transit-read
  [x]
  (with-open [in (ByteArrayInputStream. x)]
    (let [reader (transit/reader in :json)]
      (transit/read reader))))

(defn get
  ([db k]
   ;; Lookup compares encoded bytes, so a key is found only if it encodes to the same bytes it had
   ;; when stored; a missing key gives nil.
   (if-let [val (.get db (transit-write k))]
     (transit-read val)))
  ([db k else]
   (if-let [val (.get db (transit-write k))]
     (transit-read val)
     else))
  ([db read-opts k else]
   (if-let [val (.get db read-opts (transit-write k))]
     (transit-read val)
     else)))

(defn put
  ([db k v]
   (.put db (transit-write k) (transit-write v)))
  ([db write-opts k v]
   (.put db write-opts (transit-write k) (transit-write v))))

(defn write-batch
  []
  (WriteBatch.))

(defn write
  [db write-opts ^WriteBatch batch]
  (.write db write-opts batch))

(defn write-sync
  [db batch]
  ;; With sync set, RocksDB flushes the write to disk before returning.
  (with-open [write-opts (doto (WriteOptions.) (.setSync true))]
    (write db write-opts batch)))

(defn iterate-db
  [db]
  (with-open [it (.newIterator db)]
    (.seekToFirst it)
    ;; Every entry is read into memory, ordered by the encoded key bytes.
    (let [result (loop [ret []]
                   (if (.isValid it)
                     (let [val {:key   (transit-read (.key it))
                                :value (transit-read (.value it))}]
                       (.next it)
                       (recur (conj ret val)))
                     ret))]
      ;; status throws if the iteration stopped on an error, so a partial result is never returned
      ;; silently.
      (.status it)
      result)))
