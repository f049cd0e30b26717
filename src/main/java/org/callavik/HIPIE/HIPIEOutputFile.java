package org.callavik.HIPIE;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.utils.Trace;

/**
 * Manages an output stream to a file
 *
 *
 */
public class HIPIEOutputFile extends HIPIEOutput {

    File file;
    BufferedWriter writer;

    /**
     * Creates the file and a writer for it
     *
     * @param s the name of the file to create
     * @throws IOException
     */
    public HIPIEOutputFile(String s) throws IOException {
        file = new File(s);
        // FileWriter truncates an existing file at this path.
        writer = new BufferedWriter(new FileWriter(file));
    }

    /**
     * Closes the output stream
     */
    @Override
    public void close() {
        // The base is closed first, then the writer is flushed and closed. Errors are logged, not
        // thrown.
        super.close();
        try {
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            Trace.Error("Error closing Output stream for HIPIEOutputFile object:" + e.getMessage());
        }

    }

    /**
     * Writes a string into the output
     *
     * @param s the content of the string to write
     * @param level the indentation level
     * @throws IOException
     */
    @Override
    public void write(String s, int level) throws IOException {
        String val = super._write(s, level);
        // Text reaches the file only while no currentOutputType is set.
        if (currentOutputType == null) {
            writer.write(val);
        }
    }
}
