/*
 * Interns source files so each distinct path maps to one SourceFile with a sequential id, and
 * links ANTLR CharStreams to the file they were read from. create turns a null path into
 * "(inline)" and reuses an existing entry for the same path; the stream overload also records the
 * file for that stream; get resolves a stream, falling back to a shared "<unknown>" entry. All
 * lookup state is static, so reset restarts ids at 1 and empties both maps before a fresh run.
 */
package org.lanvira.kel.admin;

import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.CharStream;
import org.apache.commons.io.FilenameUtils;

/**
 * Represents a Kel source file
 */
public class SourceFile {
    
    String path;
    String name;
    int id;
    
    /**
     * Shared counter: the first file created after reset gets id 1, the next distinct path gets 2.
     */
    static int nextId = 1;

    static Map<CharStream, SourceFile> streamToSourceLookup = new HashMap<CharStream, SourceFile>();
    static Map<String, SourceFile> nameToSourceLookup = new HashMap<>();
    
    private SourceFile(String path) {
        this.path = path;
        this.name = FilenameUtils.getName(path);
        this.id = nextId++;
    }

    /**
     * Get the source path.
     * 
     * @return
     */
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
    
    public int getId() {
        return id;
    }
    
    public static void reset() {
        nextId = 1;
        streamToSourceLookup.clear();
        nameToSourceLookup.clear();
    }
    
    public static SourceFile create(String path) {
        path = getSourcePathName(path);

        SourceFile s = nameToSourceLookup.get(path);
        if (s == null) {
            s = new SourceFile(path);
            nameToSourceLookup.put(path, s);
        }
        return s;
    }

    public static SourceFile create(String path, CharStream stream) {
        SourceFile s = create(getSourcePathName(path));
        // Only the first mapping for a stream is kept; a later call with the same stream still
        // returns the file for its own path but leaves the lookup pointing at the first one.
        if (streamToSourceLookup.get(stream) == null) {
            streamToSourceLookup.put(stream, s);
        }
        return s;
    }
    
    private static String getSourcePathName(String path) {
        if (path == null) {
            return "(inline)";
        }
        return path;
    }
    
    private static final String UNKNOWN_FILENAME = "<unknown>";

    public static SourceFile get(CharStream stream) {
        SourceFile s = streamToSourceLookup.get(stream);
        if (s == null) {
            // An unregistered stream gets the "<unknown>" entry, created on the first miss and
            // reused afterwards through the name map.
            return create(UNKNOWN_FILENAME);
        }
        return s;
    }
}
