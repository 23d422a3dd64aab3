;; Stand-in for the instruct system library (not served): instruct.address, only the member this
;; project calls. An instruction is a map; its instruct path is kept under ::path.
(ns instruct.address)

(defn assign
  [instruction path]
  (assoc instruction ::path path))
