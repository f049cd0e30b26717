package org.callavik.HIPIE.repo.git.exceptions;

/**
 * Represents an exception raised when an operation
 * cannot be carried out with the repository in its current state.
 *
 */
public class IncorrectRepositoryStateException extends GitServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * The message and cause are passed to GitServiceException unchanged, so callers can handle it
     * either specifically or as that base type.
     */
    public IncorrectRepositoryStateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
