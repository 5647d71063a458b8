/*
 * Builds a GridFSDBFile whose overridden methods can each be replaced at run time by a Clojure
 * function stored under the method's name in a persistent map. Each override follows the same
 * path: it looks up the name in the map and, if a function is found, calls it with the proxy
 * itself as the first argument and then the Java arguments. If no function is found, it runs the
 * superclass method. The map is the only state; it is set by __initClojureFnMappings, merged by
 * __updateClojureFnMappings and read fresh on every call. Overloads share one key, so a single
 * function must handle every arity and argument type of that name. _setFrom alone has no
 * superclass to fall back on.
 */
package mongoika.proper_mongo_collection.proxy$com.mongodb.gridfs;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mongoika.proper_mongo_collection_2.GridFSDBFileSettable;

import org.bson.BSONObject;

// Each method delegates to the Clojure function mapped under its name, falling back to the superclass.
public class GridFSDBFile$GridFSDBFileSettable$a434ea16 extends GridFSDBFile implements IProxy, GridFSDBFileSettable {
    /**
     * Volatile, so a map swapped in by one thread is seen by calls on other threads. Before any
     * init it is null, and RT.get on a null collection returns null, so every overridden method
     * except _setFrom then runs its superclass version.
     */
    private volatile IPersistentMap __clojureFnMap;

    /**
     * Replaces the whole map, dropping earlier mappings. Keys are the plain method names as
     * strings, such as "getLength"; values are called through IFn.
     */
    public void __initClojureFnMappings(IPersistentMap m) {
        __clojureFnMap = m;
    }

    public void __updateClojureFnMappings(IPersistentMap m) {
        // Merges rather than replaces: entries in m override the same names and all other mappings
        // stay. If the map was never set, null has no cons, so this throws
        // NullPointerException; call __initClojureFnMappings first.
        __clojureFnMap = (IPersistentMap) __clojureFnMap.cons(m);
    }

    /**
     * Hands out the current persistent map itself; since such maps are immutable, callers cannot
     * change the mappings through it.
     */
    public IPersistentMap __getClojureFnMappings() {
        return __clojureFnMap;
    }

    /**
     * The function's result is cast to DBObject, so returning any other non-null type throws
     * ClassCastException here rather than in the caller.
     */
    public DBObject getMetaData() {
        Object mapped = RT.get(__clojureFnMap, "getMetaData");

        if (mapped != null) {
            Object fn = mapped;
            // Passing this first lets the function read or change the proxy it stands in for.
            DBObject result = (DBObject) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getMetaData();
        }
    }

    /**
     * Any value the function returns is ignored.
     */
    public void save() {
        Object mapped = RT.get(__clojureFnMap, "save");

        if (mapped != null) {
            Object fn = mapped;
            ((IFn) fn).invoke(this);

        } else {
            super.save();
        }
    }

    /**
     * Shares the "writeTo" key with the File and String overloads, so the mapped function receives
     * the stream as its second argument and must dispatch on its type. The result must be a
     * Number; a nil result throws NullPointerException on longValue, and a Double such as 3.7
     * becomes 3.
     */
    public long writeTo(OutputStream stream) throws IOException {
        Object mapped = RT.get(__clojureFnMap, "writeTo");

        if (mapped != null) {
            Object fn = mapped;
            Number result = (Number) ((IFn) fn).invoke(this, stream);

            return result.longValue();
        } else {
            return super.writeTo(stream);
        }
    }

    /**
     * Shares the "putAll" key with the BSONObject overload, so one function sees both a Map and a
     * BSONObject as its second argument.
     */
    public void putAll(Map map) {
        Object mapped = RT.get(__clojureFnMap, "putAll");

        if (mapped != null) {
            Object fn = mapped;
            ((IFn) fn).invoke(this, map);
        } else {
            super.putAll(map);
        }
    }

    /**
     * The result is returned unchecked, so a function returning nil reports the field as absent in
     * the same way the superclass can.
     */
    public Object get(String key) {
        Object mapped = RT.get(__clojureFnMap, "get");

        if (mapped != null) {
            Object fn = mapped;
            Object result = ((IFn) fn).invoke(this, key);

            return result;
        } else {
            return super.get(key);
        }
    }

    public Object removeField(String key) {
        Object mapped = RT.get(__clojureFnMap, "removeField");

        if (mapped != null) {
            Object fn = mapped;
            Object result = ((IFn) fn).invoke(this, key);

            return result;
        } else {
            return super.removeField(key);
        }
    }

    /**
     * The result must be a real Boolean: nil throws NullPointerException on booleanValue, and a
     * truthy non-Boolean such as a number throws ClassCastException.
     */
    public boolean containsField(String key) {
        Object mapped = RT.get(__clojureFnMap, "containsField");

        if (mapped != null) {
            Object fn = mapped;
            Boolean result = (Boolean) ((IFn) fn).invoke(this, key);

            return result.booleanValue();
        } else {
            return super.containsField(key);
        }
    }

    public void markAsPartialObject() {
        Object mapped = RT.get(__clojureFnMap, "markAsPartialObject");

        if (mapped != null) {
            Object fn = mapped;
            ((IFn) fn).invoke(this);

        } else {
            super.markAsPartialObject();
        }
    }

    /**
     * The function receives the GridFS instance; if it does not pass it on to the superclass, that
     * instance is not recorded there.
     */
    public void setGridFS(GridFS fs) {
        Object mapped = RT.get(__clojureFnMap, "setGridFS");

        if (mapped != null) {
            Object fn = mapped;
            ((IFn) fn).invoke(this, fs);
        } else {
            super.setGridFS(fs);
        }
    }

    /**
     * Mapped separately from containsField, so overriding one name does not change the other.
     */
    public boolean containsKey(String key) {
        Object mapped = RT.get(__clojureFnMap, "containsKey");

        if (mapped != null) {
            Object fn = mapped;
            Boolean result = (Boolean) ((IFn) fn).invoke(this, key);

            return result.booleanValue();
        } else {
            return super.containsKey(key);
        }
    }

    public List getAliases() {
        Object mapped = RT.get(__clojureFnMap, "getAliases");

        if (mapped != null) {
            Object fn = mapped;
            List result = (List) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getAliases();
        }
    }

    public Set keySet() {
        Object mapped = RT.get(__clojureFnMap, "keySet");

        if (mapped != null) {
            Object fn = mapped;
            Set result = (Set) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.keySet();
        }
    }

    public long writeTo(File file) throws IOException {
        Object mapped = RT.get(__clojureFnMap, "writeTo");

        if (mapped != null) {
            Object fn = mapped;
            Number result = (Number) ((IFn) fn).invoke(this, file);

            return result.longValue();
        } else {
            return super.writeTo(file);
        }
    }

    /**
     * Any Number works; it is narrowed with longValue, so a Clojure Long passes through unchanged.
     */
    public long getChunkSize() {
        Object mapped = RT.get(__clojureFnMap, "getChunkSize");

        if (mapped != null) {
            Object fn = mapped;
            Number result = (Number) ((IFn) fn).invoke(this);

            return result.longValue();
        } else {
            return super.getChunkSize();
        }
    }

    public String getContentType() {
        Object mapped = RT.get(__clojureFnMap, "getContentType");

        if (mapped != null) {
            Object fn = mapped;
            String result = (String) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getContentType();
        }
    }

    public String getFilename() {
        Object mapped = RT.get(__clojureFnMap, "getFilename");

        if (mapped != null) {
            Object fn = mapped;
            String result = (String) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getFilename();
        }
    }

    /**
     * Narrowed with intValue, so a Long beyond int range wraps: 5000000000 becomes 705032704.
     */
    public int numChunks() {
        Object mapped = RT.get(__clojureFnMap, "numChunks");

        if (mapped != null) {
            Object fn = mapped;
            Number result = (Number) ((IFn) fn).invoke(this);

            return result.intValue();
        } else {
            return super.numChunks();
        }
    }

    public Object getId() {
        Object mapped = RT.get(__clojureFnMap, "getId");

        if (mapped != null) {
            Object fn = mapped;
            Object result = ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getId();
        }
    }

    /**
     * Same Boolean rule as containsField: nil or a non-Boolean result throws instead of reading as
     * false or true.
     */
    public boolean isPartialObject() {
        Object mapped = RT.get(__clojureFnMap, "isPartialObject");

        if (mapped != null) {
            Object fn = mapped;
            Boolean result = (Boolean) ((IFn) fn).invoke(this);

            return result.booleanValue();
        } else {
            return super.isPartialObject();
        }
    }

    public long getLength() {
        Object mapped = RT.get(__clojureFnMap, "getLength");

        if (mapped != null) {
            Object fn = mapped;
            Number result = (Number) ((IFn) fn).invoke(this);

            return result.longValue();
        } else {
            return super.getLength();
        }
    }

    /**
     * Whatever stream the function returns is handed to the caller as is, and the caller is the
     * one that reads and closes it.
     */
    public InputStream getInputStream() {
        Object mapped = RT.get(__clojureFnMap, "getInputStream");

        if (mapped != null) {
            Object fn = mapped;
            InputStream result = (InputStream) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getInputStream();
        }
    }

    public Map toMap() {
        Object mapped = RT.get(__clojureFnMap, "toMap");

        if (mapped != null) {
            Object fn = mapped;
            Map result = (Map) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.toMap();
        }
    }

    public String getMD5() {
        Object mapped = RT.get(__clojureFnMap, "getMD5");

        if (mapped != null) {
            Object fn = mapped;
            String result = (String) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getMD5();
        }
    }

    public void putAll(BSONObject object) {
        Object mapped = RT.get(__clojureFnMap, "putAll");

        if (mapped != null) {
            Object fn = mapped;
            ((IFn) fn).invoke(this, object);
        } else {
            super.putAll(object);
        }
    }

    /**
     * The function's result is returned without a cast or a copy check; a function may return this
     * or any object. Only the fallback can throw CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException {
        Object mapped = RT.get(__clojureFnMap, "clone");

        if (mapped != null) {
            Object fn = mapped;
            Object result = ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.clone();
        }
    }

    /**
     * If equals is mapped, map hashCode too, so that objects that are equal still hash alike in
     * hash-based collections.
     */
    public boolean equals(Object other) {
        Object mapped = RT.get(__clojureFnMap, "equals");

        if (mapped != null) {
            Object fn = mapped;
            Boolean result = (Boolean) ((IFn) fn).invoke(this, other);

            return result.booleanValue();
        } else {
            return super.equals(other);
        }
    }

    public String toString() {
        Object mapped = RT.get(__clojureFnMap, "toString");

        if (mapped != null) {
            Object fn = mapped;
            String result = (String) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.toString();
        }
    }

    public void setMetaData(DBObject metaData) {
        Object mapped = RT.get(__clojureFnMap, "setMetaData");

        if (mapped != null) {
            Object fn = mapped;
            ((IFn) fn).invoke(this, metaData);
        } else {
            super.setMetaData(metaData);
        }
    }

    /**
     * Narrowed with intValue, as in numChunks, so a wide Long hash wraps to an int.
     */
    public int hashCode() {
        Object mapped = RT.get(__clojureFnMap, "hashCode");

        if (mapped != null) {
            Object fn = mapped;
            Number result = (Number) ((IFn) fn).invoke(this);

            return result.intValue();
        } else {
            return super.hashCode();
        }
    }

    public void validate() {
        Object mapped = RT.get(__clojureFnMap, "validate");

        if (mapped != null) {
            Object fn = mapped;
            ((IFn) fn).invoke(this);

        } else {
            super.validate();
        }
    }

    /**
     * The function gets the key and value as its second and third arguments, and its result
     * becomes the return value.
     */
    public Object put(String key, Object value) {
        Object mapped = RT.get(__clojureFnMap, "put");

        if (mapped != null) {
            Object fn = mapped;
            Object result = ((IFn) fn).invoke(this, key, value);

            return result;
        } else {
            return super.put(key, value);
        }
    }

    public Date getUploadDate() {
        Object mapped = RT.get(__clojureFnMap, "getUploadDate");

        if (mapped != null) {
            Object fn = mapped;
            Date result = (Date) ((IFn) fn).invoke(this);

            return result;
        } else {
            return super.getUploadDate();
        }
    }

    /**
     * Third overload on the "writeTo" key; here the second argument is a String file name.
     */
    public long writeTo(String filename) throws IOException {
        Object mapped = RT.get(__clojureFnMap, "writeTo");

        if (mapped != null) {
            Object fn = mapped;
            Number result = (Number) ((IFn) fn).invoke(this, filename);

            return result.longValue();
        } else {
            return super.writeTo(filename);
        }
    }

    /**
     * The only method that cannot fall back: with no "_setFrom" mapping it throws
     * UnsupportedOperationException naming the method. The function gets the proxy, the GridFS and
     * the source file, and must return a GridFSDBFile, or the cast fails.
     */
    public GridFSDBFile _setFrom(GridFS fs, GridFSDBFile file) {
        Object fn = RT.get(__clojureFnMap, "_setFrom");

        if (fn != null) {
            return (GridFSDBFile) ((IFn) fn).invoke(this, fs, file);
        } else {
            throw new UnsupportedOperationException("_setFrom");
        }
    }
}
