/*
 * Base checked exception of the Git package, which every exception here extends; the cause-only
 * constructor supplies a generic connection message.
 */
package org.callavik.HIPIE.repo.git.exceptions;

public class GitServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GitServiceException(String message)
    {
        super(message);
    }

    public GitServiceException(Throwable cause)
    {
        super("An exception occured when connecting to the Git Server. Please see the cause for more details.",
              cause);
    }

    public GitServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
