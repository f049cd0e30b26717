/*
 * Reports a project that could not be loaded, covering both a wrong path and a user without
 * access; the message shows the path first, then the user.
 */
package org.callavik.HIPIE.repo.git.exceptions;

public class InvalidProjectOrNoPermissionsException extends GitServiceException
{
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE_FORMAT =
            "Either the path for the project(%s) specified is incorrect or the user(%s) does not have any permissions on the project.";

    public InvalidProjectOrNoPermissionsException(String projectPath, String userId, Throwable cause)
    {
        super(String.format(MESSAGE_FORMAT, projectPath, userId), cause);
    }
}
