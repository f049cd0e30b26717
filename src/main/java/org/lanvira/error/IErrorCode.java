package org.lanvira.error;

/**
 * An IErrorCode can be anything, but is generally associated with a given IErrorType
 * and is intended to give more detail on the <code>HError</code> that is being thrown.
 *
 */
public interface IErrorCode {
    String name();
    /**
     * Enums satisfy name() directly; getNumVal gives the code's number.
     */
    Integer getNumVal();
}
