package org.callavik.HIPIE.repo.git.exceptions;

/**
 * An exception that indicates that the user has no push permissions on the
 * repository.
 *
 */
public class NoPushPermissionsException extends GitServiceException
{
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE =
            "User %s has no rights to push code to the repository %s";

    /**
     * There is no cause parameter. The message is built only from the user name and repository
     * URL.
     */
    public NoPushPermissionsException(String userName, String repoUrl)
    {
        super(String.format(MESSAGE, userName, repoUrl));
    }
}
