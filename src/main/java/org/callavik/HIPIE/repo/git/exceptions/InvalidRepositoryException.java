package org.callavik.HIPIE.repo.git.exceptions;

/**
 * An exception that indicates that the repository is either empty or does not
 * have any branches by which the contents may be accessed
 *
 */
public class InvalidRepositoryException extends GitServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * Thrown when no branch was configured and the project reports no default branch.
     */
    public InvalidRepositoryException(String message)
    {
        super(message);
    }
}
