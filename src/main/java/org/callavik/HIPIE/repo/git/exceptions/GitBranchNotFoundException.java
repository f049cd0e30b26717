/*
 * Reports a missing branch. The arguments come as (branch, projectPath), but the message prints
 * the project first.
 */
package org.callavik.HIPIE.repo.git.exceptions;

public class GitBranchNotFoundException extends GitServiceException
{
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE_FORMAT =
            "The project(%s) does not have a branch named %s";

    public GitBranchNotFoundException(String branch, String projectPath, Throwable cause)
    {
        super(String.format(MESSAGE_FORMAT, projectPath, branch), cause);
    }
}
