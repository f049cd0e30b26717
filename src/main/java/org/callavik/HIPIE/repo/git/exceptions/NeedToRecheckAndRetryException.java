package org.callavik.HIPIE.repo.git.exceptions;

/**
 * Signals that an operation should be retried after rechecking the state
 * of the repository.
 *
 */
public class NeedToRecheckAndRetryException extends GitServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * A subclass of GitServiceException, so a general catch of that type also handles it.
     */
    public NeedToRecheckAndRetryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
