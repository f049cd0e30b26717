/*
 * Collects output in memory. write appends the text formatted by the base _write only while no
 * output type is current, and toString returns what was collected.
 */
package org.callavik.HIPIE;

import java.io.IOException;

import org.callavik.HIPIE.base.HIPIEOutput;

public class HIPIEOutputString extends HIPIEOutput {

    StringBuilder buffer = new StringBuilder();

    public HIPIEOutputString() throws IOException {

    }

    @Override
    public void close() {
        super.close();
        // Emptying the buffer means toString after close returns an empty string.
        buffer = new StringBuilder();
    }

    @Override
    public void write(String s, int level) throws IOException {
        String val = super._write(s, level);
        if (currentOutputType == null) {
            buffer.append(val);
        }
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
