;; Reads a file stored in GridFS back through the proxy. The in-memory server of
;; mongo-java-server stands in for a MongoDB server, on loopback.
(import '(com.mongodb MongoClient ServerAddress)
        '(com.mongodb.gridfs GridFS)
        '(de.bwaldvogel.mongo MongoServer)
        '(de.bwaldvogel.mongo.backend.memory MemoryBackend)
        '(java.io ByteArrayOutputStream)
        '(mongoika.proper_mongo_collection.proxy$com.mongodb.gridfs GridFSDBFile$GridFSDBFileSettable$a434ea16))

(let [server (MongoServer. (MemoryBackend.))
      client (MongoClient. (ServerAddress. (.bind server)))]
  (try
    (let [fs (GridFS. (.getDB client "example"))]
      (doto (.createFile fs (.getBytes "Hello from GridFS." "UTF-8"))
        (.setFilename "greeting.txt")
        (.save))
      (let [file (init-proxy (GridFSDBFile$GridFSDBFileSettable$a434ea16.)
                             {"_setFrom" (fn [this fs file]
                                           (.setGridFS this fs)
                                           ;; The driver's putAll is unsupported, so each field is put.
                                           (doseq [k (.keySet file)] (.put this k (.get file k)))
                                           this)
                              "getFilename" (fn [this] (str "proxied " (.get this "filename")))})
            out (ByteArrayOutputStream.)]
        (._setFrom file fs (.findOne fs "greeting.txt"))
        (.writeTo file out)
        (println "getFilename:" (.getFilename file))
        (println "content:" (.toString out "UTF-8"))
        (println "mappings:" (keys (proxy-mappings file)))))
    (finally
      (.close client)
      (.shutdown server))))
