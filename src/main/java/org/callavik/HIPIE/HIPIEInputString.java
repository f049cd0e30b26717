package org.callavik.HIPIE;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import org.callavik.HIPIE.base.IHIPIEInput;

/**
 * String reader used by the Composition Load function
 *
 *
 */
public class HIPIEInputString implements IHIPIEInput {

    /**
     * Line reader over an in-memory string, with the same level rules as HIPIEInputFile.
     */
    String fileText = "";
    String currentLine;
    BufferedReader reader;

    /**
     * Create a StringReader
     *
     * @param f String to read
     * @throws FileNotFoundException
     */
    public HIPIEInputString(String f) throws FileNotFoundException {
        reader = new BufferedReader(new StringReader(f));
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
        if (currentLine == null) {
            getLine();
        }
        String line = currentLine;
        // A mismatched level returns null and keeps the line. read(-1) returns it
        // unindented-stripped, with leading spaces intact.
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
                // Level is leading spaces divided by two, rounded down, so odd indentation leaves
                // one space on the returned text.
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
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    /*
     * Reads the next line that is not made up only of spaces into currentLine, or null at end of input.
     */
    private void getLine() throws IOException {
        // Lines of spaces only are skipped. Null marks the end of the string.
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
