package org.callavik.HIPIE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.callavik.HIPIE.base.IHIPIEInput;

/**
 * File reader used by the Composition Load function
 *
 *
 */
public class HIPIEInputFile implements IHIPIEInput {

    /**
     * Holds one line of lookahead in currentLine. It stays there until a read at its level, or
     * read(-1), consumes it.
     */
    BufferedReader reader;
    String currentLine;
    FileReader fileReader;

    /**
     * Create a File reader and read in the filename f
     *
     * @param f the File to read
     * @throws FileNotFoundException
     */
    public HIPIEInputFile(File f) throws FileNotFoundException {
        fileReader = new FileReader(f);
        reader = new BufferedReader(fileReader);
    }

    /**
     * Read a line at a specified level
     *
     * @param level Returns a line only if it is in the proper position (level*2 spaces)
     * @return Returns the line as filled by the reader
     * @throws IOException
     */
    @Override
    public String read(int level) throws IOException {
        // A line at another level is kept, and null is returned, so the caller can try another
        // level. read(-1) returns the next line with its indentation intact. For example, "    X"
        // is level 2, and read(2) returns "X". At end of input, null is returned.
        if (currentLine == null) {
            getLine();
        }
        String line = currentLine;
        if (currentLine != null && level != -1) { //this is done to allow read(-1) to return a value
            if (level == getLevel()) {
                currentLine = null;
                return line.substring(level * 2);
            } else {
                return null;
            }
        } else {
            currentLine = null;
            return line;
        }
    }

    /**
     * Parses the current line to determine the indentation
     *
     * @return the indent value as an integer
     */
    private int getLevel() {
        if (currentLine == null) {
            return -1;
        }
        for (int i = 0; i < currentLine.length(); i++) {
            if (currentLine.charAt(i) != ' ') {
                // Level is the count of leading spaces halved and rounded down. With three spaces,
                // read(1) returns " X". Tabs count as content.
                return i / 2;
            }
        }
        return -1;
    }

    /**
     * Closes the reader stream elemeent
     */
    @Override
    public void close() {
        // Both readers are closed and close errors are ignored.
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (Exception e) {
            }
        }
    }

    /*
     * Reads the next line that is not made up only of spaces into currentLine, or null at end of input.
     */
    private void getLine() throws IOException {
        // Skips lines made only of spaces. A line holding only a tab counts as content.
        while (true) {
            currentLine = reader.readLine();
            if (currentLine == null) {
                break;
            }
            boolean nonWhiteSpace = false;
            for (int i = 0; i < currentLine.length(); i++) {
                if (currentLine.charAt(i) != ' ') {
                    nonWhiteSpace = true;
                    break;
                }
            }
            if (nonWhiteSpace) {
                break;
            }
        }
    }
}
