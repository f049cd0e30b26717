package org.callavik.HIPIE.repo.git.exceptions;

/**
 * An exception thrown when the receiving end does not update a ref
 * because the update is not a fast-forward and would discard commits.
 *
 */
public class NonFastForwardRejectedException extends GitServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries a message only, with no cause, unlike most exceptions here.
     */
    public NonFastForwardRejectedException(String message)
    {
        super(message);
    }
}
