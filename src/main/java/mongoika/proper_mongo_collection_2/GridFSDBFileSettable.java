/*
 * Declares one operation that takes a GridFS and a stored file and returns a GridFS file.
 */
package mongoika.proper_mongo_collection_2;

import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;

// A GridFSDBFile that can be filled from another file of a GridFS.
public interface GridFSDBFileSettable {
    GridFSDBFile _setFrom(GridFS fs, GridFSDBFile file);
}
