package org.lanvira.error;

/**
 * An IErrorSource can be anything, generally the module where the error was generated.
 *
 */
public interface IErrorSource {
    /**
     * Matched with equals when ErrorBlock filters; enums satisfy name().
     */
    String name();
}
