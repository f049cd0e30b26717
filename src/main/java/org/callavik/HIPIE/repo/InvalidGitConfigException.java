/*
 * Checked exception that carries only a message and no cause.
 */
package org.callavik.HIPIE.repo;

public class InvalidGitConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidGitConfigException(String message) {
        super(message);
    }
}
