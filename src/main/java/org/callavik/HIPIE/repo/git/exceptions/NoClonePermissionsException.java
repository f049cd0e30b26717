/*
 * Reports that the user may not clone the project; the message shows the user, then the project
 * path, matching the argument order.
 */
package org.callavik.HIPIE.repo.git.exceptions;

public class NoClonePermissionsException extends GitServiceException
{
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE_FORMAT =
            "The user(%s) does not have clone permissions on the project: %s";

    public NoClonePermissionsException(String userId, String projectPath, Throwable cause)
    {
        super(String.format(MESSAGE_FORMAT, userId, projectPath), cause);
    }
}
