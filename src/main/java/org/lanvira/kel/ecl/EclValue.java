package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents an ECL literal: an integer, a real, a boolean (TRUE/FALSE) or a string, which is
 * printed quoted and escaped (unlike EclExp(String), which prints raw text).
 */
public class EclValue extends EclExp {

    private Object value;

    public EclValue(long value) {
        this.value = value;
    }

    public EclValue(double value) {
        this.value = value;
    }

    public EclValue(boolean value) {
        this.value = value;
    }

    public EclValue(String value) {
        this.value = value;
    }

    @Override
    public void Print() {
        EclWriter.writer.print(toString());
    }

    @Override
    public String toString() {
        if (value instanceof Boolean)
            return ((Boolean) value) ? "TRUE" : "FALSE";
        if (value instanceof String)
            return quote((String) value);
        return value.toString();
    }

    /**
     * Quotes s as an ECL string literal, escaping the backslash, the quote and control characters.
     */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\\':
                b.append("\\\\");
                break;
            case '\'':
                b.append("\\'");
                break;
            case '\n':
                b.append("\\n");
                break;
            case '\r':
                b.append("\\r");
                break;
            case '\t':
                b.append("\\t");
                break;
            default:
                b.append(c);
            }
        }
        return b.append("'").toString();
    }
}
