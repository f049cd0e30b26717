package org.callavik.HIPIE.repo.git;

import java.io.IOException;

import org.callavik.HIPIE.repo.GitRepoConfig;
import org.callavik.HIPIE.repo.git.exceptions.GitBranchNotFoundException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceNotFoundOnServerException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidGitCredentialsException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidProjectOrNoPermissionsException;
import org.callavik.HIPIE.repo.git.exceptions.NoClonePermissionsException;

/**
 *  Interface to encapsulate all Git APIs
 *
 */
public interface GitAccessService
{
    /**
     * CLONE and PUSH are the only outcomes of determinePermissions(). A user without clone rights
     * gets NoClonePermissionsException instead of a value, so callers never see a "no access"
     * constant.
     */
    public static enum GitPermissions
    {
        // Clone permissions allow the user to pull code to their locally, but not push any changes to the server
        CLONE,

        // Push permissions allow the user to make code changes and push the changes back to the server.
        PUSH
    };

    /**
     * Initialize the Git Permissions Service with the given connection details.
     *
     * @param gitRepoConfig
     * @throws GitServiceException
     * @throws InvalidGitCredentialsException
     * @throws GitServiceNotFoundOnServerException
     * @throws IOException
     * @throws InterruptedException
     */
    void initialize(GitRepoConfig gitRepoConfig) throws GitServiceException, InvalidGitCredentialsException,
                                                        GitServiceNotFoundOnServerException, IOException, InterruptedException;

    /**
     * Fetch information about the project and branch that we will attempt to clone, such as whether the project
     * exists and the user is able to access it and whether the branch to clone exists on the project.
     *
     * @throws IOException
     * @throws GitServiceException
     * @throws InvalidProjectOrNoPermissionsException
     * @throws GitBranchNotFoundException
     * @throws NoClonePermissionsException
     */
    void populateProjectAndBranchInfo()
            throws IOException, GitServiceException, InvalidProjectOrNoPermissionsException, NoClonePermissionsException, GitBranchNotFoundException;

    /**
     * Call only after call to populateProjectAndBranchInfo()
     * @return The permissions that the user has on the project
     * @throws IOException
     * @throws NoClonePermissionsException
     */
    GitPermissions determinePermissions() throws IOException, NoClonePermissionsException;

    /**
     * Returns the configuration as the service left it after initialize() and
     * populateProjectAndBranchInfo(), with any values resolved there (such as user name or
     * branch). Call it after those steps, not before.
     */
    GitRepoConfig getUpdatedRepoConfig();
}
