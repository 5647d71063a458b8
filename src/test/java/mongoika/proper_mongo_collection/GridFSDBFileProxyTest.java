/*
 * Tests a proxy of the driver's GridFSDBFile that also implements GridFSDBFileSettable, against an
 * in-memory Mongo server. Each proxy method looks up a function by its name in the proxy's
 * mapping. When a function is found, it is called with the proxy first and then the method's
 * arguments. When none is found, the driver's own GridFSDBFile behaviour runs. One file is stored
 * before any test, and the tests fill fresh proxies from it through the mapped "_setFrom"
 * function. Server, client, fs and stored are static and shared, so storeFile must run before the
 * tests and stopServer after them.
 */
package mongoika.proper_mongo_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.RT;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mongoika.proper_mongo_collection.proxy$com.mongodb.gridfs.GridFSDBFile$GridFSDBFileSettable$a434ea16;

import org.bson.BSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GridFSDBFileProxyTest {
    /**
     * init-proxy replaces a proxy's whole mapping, update-proxy merges into it, proxy-mappings
     * reads it back, and eval turns a read form into a function or map.
     */
    private static final IFn INIT = Clojure.var("clojure.core", "init-proxy");
    private static final IFn UPDATE = Clojure.var("clojure.core", "update-proxy");
    private static final IFn MAPPINGS = Clojure.var("clojure.core", "proxy-mappings");
    private static final IFn EVAL = Clojure.var("clojure.core", "eval");

    // What a caller maps under "_setFrom": the driver's putAll is unsupported, so each field is put.
    private static final String SET_FROM =
        "(fn [this fs file] (.setGridFS this fs) (doseq [k (.keySet file)] (.put this k (.get file k))) this)";
    /**
     * The 13 bytes fit in a single chunk, which is why numChunks is asserted to be 1 later.
     */
    private static final byte[] CONTENT = "hello, gridfs".getBytes(StandardCharsets.UTF_8);

    private static MongoServer server;
    private static MongoClient client;
    private static GridFS fs;
    private static GridFSDBFile stored;

    @BeforeClass
    public static void storeFile() {
        // bind starts the in-memory server on a local address and returns it, so the client
        // connects to that server and not to a real database.
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        fs = new GridFS(client.getDB("test"));
        GridFSInputFile file = fs.createFile(CONTENT);
        file.setFilename("hello.txt");
        file.setContentType("text/plain");
        file.save();
        // Reading the file back gives a GridFSDBFile with the id and MD5 assigned on save, and
        // every copy is compared against it.
        stored = fs.findOne("hello.txt");
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdown();
    }

    /**
     * Reads exactly one form from the source and evaluates it.
     */
    private static Object clj(String source) {
        return EVAL.invoke(Clojure.read(source));
    }

    /**
     * A new proxy starts with no mapping at all, so init-proxy must install one before any update.
     * init-proxy returns the same proxy, which is why the result can be cast back.
     */
    private static GridFSDBFile$GridFSDBFileSettable$a434ea16 proxy(Object mappings) {
        return (GridFSDBFile$GridFSDBFileSettable$a434ea16) INIT.invoke(new GridFSDBFile$GridFSDBFileSettable$a434ea16(), mappings);
    }

    /**
     * Each call builds a fresh proxy, so a test that remaps or renames one copy leaves the other
     * tests' copies unchanged.
     */
    private static GridFSDBFile$GridFSDBFileSettable$a434ea16 copyOfStored() {
        var p = proxy(RT.map("_setFrom", clj(SET_FROM)));
        p._setFrom(fs, stored);
        return p;
    }

    /** A function that records the arguments it gets, the proxy first, and returns 7. */
    private static AFn recorder(List<Object> calls) {
        return new AFn() {
            // This one-argument arity serves methods without parameters, and the two-argument
            // arity below serves methods with one parameter.
            public Object invoke(Object self) {
                calls.add(self);
                return 7;
            }

            public Object invoke(Object self, Object arg) {
                calls.add(self);
                calls.add(arg);
                return 7;
            }
        };
    }

    @Test
    public void initReplacesUpdateMergesAndMappingsAreRead() {
        var p = new GridFSDBFile$GridFSDBFileSettable$a434ea16();
        // Merging into a proxy that has no mapping yet throws, which shows init-proxy has to come
        // first.
        assertThrows(NullPointerException.class, () -> UPDATE.invoke(p, RT.map()));

        Object one = clj("(fn [this] \"one\")");
        Object two = clj("(fn [this] \"two\")");
        Object type = clj("(fn [this] \"text/x\")");
        INIT.invoke(p, RT.map("getFilename", one, "getContentType", type));
        // The update replaces only getFilename, so getContentType keeps the function it got from
        // the earlier init.
        UPDATE.invoke(p, RT.map("getFilename", two));
        assertEquals(RT.map("getFilename", two, "getContentType", type), MAPPINGS.invoke(p));
        assertEquals("two", p.getFilename());
        assertEquals("text/x", p.getContentType());

        // init-proxy discards the old mapping completely. getFilename then falls back to the
        // driver, which finds no filename field in the empty document and returns null.
        INIT.invoke(p, RT.map("getContentType", one));
        assertEquals(RT.map("getContentType", one), MAPPINGS.invoke(p));
        assertEquals(null, p.getFilename());
    }

    @Test
    public void metadataComesFromTheFileOrIsNarrowedFromTheFunction() {
        // SET_FROM copied every field of the stored document, so the driver's own getters read the
        // stored values.
        var p = copyOfStored();
        assertEquals("hello.txt", p.getFilename());
        assertEquals("text/plain", p.getContentType());
        assertEquals(CONTENT.length, p.getLength());
        assertEquals(stored.getMD5(), p.getMD5());
        assertEquals(1, p.numChunks());

        // Mapped functions return Clojure values, and the proxy narrows each one to the method's
        // Java return type. For example, 4294967298 is 2^32 + 2, so as an int numChunks yields 2,
        // and (int 5) comes back from getLength as the long 5.
        UPDATE.invoke(p, clj("{\"getFilename\" (fn [this] \"f\") \"getContentType\" (fn [this] \"t\")"
            + " \"getLength\" (fn [this] (int 5)) \"getChunkSize\" (fn [this] (int 6)) \"numChunks\" (fn [this] 4294967298)"
            + " \"getId\" (fn [this] :id) \"getUploadDate\" (fn [this] (java.util.Date. 0)) \"getAliases\" (fn [this] [\"a\"])"
            + " \"getMD5\" (fn [this] \"m\") \"getMetaData\" (fn [this] (com.mongodb.BasicDBObject. \"k\" \"v\"))"
            + " \"setMetaData\" (fn [this m] (throw (IllegalStateException. (str m))))}"));
        assertEquals(Arrays.asList("f", "t", 5L, 6L, 2, Clojure.read(":id"), new Date(0), List.of("a"), "m"),
            Arrays.asList(p.getFilename(), p.getContentType(), p.getLength(), p.getChunkSize(), p.numChunks(), p.getId(),
                p.getUploadDate(), p.getAliases(), p.getMD5()));
        assertEquals(new BasicDBObject("k", "v"), p.getMetaData());
        // A void method still reaches its function, so an exception thrown inside the function
        // propagates to the caller.
        assertThrows(IllegalStateException.class, () -> p.setMetaData(null));
    }

    @Test
    public void documentFieldsFallBackToTheDriverOrGoToTheFunction() {
        // With an empty mapping, put, get and containsField use the driver's document storage,
        // while putAll throws as the driver does.
        var p = proxy(RT.map());
        p.put("colour", "blue");
        assertEquals("blue", p.get("colour"));
        assertTrue(p.containsField("colour"));
        assertTrue(p.keySet().contains("colour"));
        assertThrows(UnsupportedOperationException.class, () -> p.putAll(Map.of("a", 1)));

        UPDATE.invoke(p, clj("{\"put\" (fn [this k v] [this k v]) \"get\" (fn [this k] [k]) \"removeField\" (fn [this k] [k])"
            + " \"containsField\" (fn [this k] true) \"containsKey\" (fn [this k] false) \"keySet\" (fn [this] #{})"
            + " \"toMap\" (fn [this] {}) \"isPartialObject\" (fn [this] true)}"));
        // The function's result is returned as it is, even when it is not the previous value, and
        // the function receives the proxy, the key and the value.
        assertEquals(Arrays.asList(p, "size", 3), p.put("size", 3));
        assertEquals(List.of("colour"), p.get("colour"));
        assertEquals(List.of("colour"), p.removeField("colour"));
        assertTrue(p.containsField("absent") && !p.containsKey("absent"));
        assertEquals(Set.of(), p.keySet());
        assertEquals(Map.of(), p.toMap());
        assertTrue(p.isPartialObject());

        List<Object> calls = new ArrayList<>();
        // Both putAll overloads, taking a Map or a BSONObject, go through the single "putAll"
        // function.
        UPDATE.invoke(p, RT.map("putAll", recorder(calls), "markAsPartialObject", recorder(calls)));
        BSONObject object = new BasicDBObject();
        p.putAll(Map.of());
        p.putAll(object);
        p.markAsPartialObject();
        // markAsPartialObject takes no argument, so its call records only the proxy.
        assertEquals(Arrays.asList(p, Map.of(), p, object, p), calls);
    }

    @Test
    public void contentIsReadFromGridFSOrByTheOneWriteToFunction() throws Exception {
        // The copy got the GridFS through setGridFS inside SET_FROM, so writeTo and getInputStream
        // read the stored chunks and writeTo returns the 13 bytes written.
        var p = copyOfStored();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(CONTENT.length, p.writeTo(out));
        assertEquals(Arrays.toString(CONTENT), Arrays.toString(out.toByteArray()));
        assertEquals(Arrays.toString(CONTENT), Arrays.toString(p.getInputStream().readAllBytes()));

        List<Object> calls = new ArrayList<>();
        // The three writeTo overloads, taking an OutputStream, a File or a String, all share the
        // one "writeTo" function.
        UPDATE.invoke(p, RT.map("writeTo", recorder(calls), "getInputStream", clj("(fn [this] nil)")));
        assertNull(p.getInputStream());
        File file = new File("unused");
        // Each call returns the recorder's 7, and three calls sum to 21, so no overload reached
        // the driver.
        assertEquals(21, p.writeTo(out) + p.writeTo(file) + p.writeTo("name"));
        assertEquals(Arrays.asList(p, out, p, file, p, "name"), calls);
    }

    @Test
    public void saveWritesTheDocumentOrCallsTheFunction() {
        var p = copyOfStored();
        // The driver's save writes the files document under the same id, so a lookup by the new
        // filename finds this copy.
        p.put("filename", "renamed.txt");
        p.save();
        assertEquals(p.getId(), fs.findOne("renamed.txt").getId());

        List<Object> calls = new ArrayList<>();
        UPDATE.invoke(p, RT.map("save", recorder(calls), "validate", recorder(calls), "setGridFS", recorder(calls)));
        p.save();
        p.validate();
        p.setGridFS(fs);
        assertEquals(Arrays.asList(p, p, p, fs), calls);

        // A proxy never filled from a file still fails the driver's validate, even with a GridFS
        // set.
        var empty = proxy(RT.map());
        empty.setGridFS(fs);
        assertThrows(MongoException.class, empty::validate);
    }

    @Test
    public void objectMethodsFallBackOrAreDecidedByTheFunction() throws Exception {
        var p = proxy(RT.map());
        // With no function mapped, clone reaches an inherited implementation that throws.
        assertThrows(CloneNotSupportedException.class, p::clone);

        // Methods inherited from Object are looked up in the mapping in the same way.
        UPDATE.invoke(p, clj("{\"equals\" (fn [this o] true) \"hashCode\" (fn [this] 42)"
            + " \"toString\" (fn [this] \"text\") \"clone\" (fn [this] :copy)}"));
        assertTrue(p.equals(new Object()));
        assertEquals(42, p.hashCode());
        assertEquals("text", p.toString());
        assertEquals(Clojure.read(":copy"), p.clone());
    }

    @Test
    public void setFromIsOnlyWhatTheFunctionDoes() {
        var p = proxy(RT.map());
        // An interface method with no mapped function throws UnsupportedOperationException, with
        // the method name as its message.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> p._setFrom(fs, stored));
        assertEquals("_setFrom", e.getMessage());

        INIT.invoke(p, RT.map("_setFrom", clj(SET_FROM)));
        // SET_FROM ends by returning this, so _setFrom hands back the very proxy it filled.
        assertSame(p, p._setFrom(fs, stored));
    }
}
