package org.callavik.HIPIE.repo.git.exceptions;

/**
 * An exception that notifies callers that a user provided an incorrect username / password or private token.
 *
 */
public class InvalidGitCredentialsException extends GitServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * Only the user name goes into the message. The password and private token are never included.
     */
    public InvalidGitCredentialsException(String userName, Throwable cause)
    {
        super("Either the username(" + userName + ")/password provided or the private token is incorrect.", cause);
    }
}
