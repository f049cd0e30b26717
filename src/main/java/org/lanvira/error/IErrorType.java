package org.lanvira.error;

/**
 * An IErrorType can be anything, generally a designation of the classification of an error.
 *
 */
public interface IErrorType {
    /**
     * Matched with equals when ErrorBlock filters; enums satisfy name().
     */
    String name();
}
