/*
 * Answers every GitAccessService call for the GitHub platform by throwing NotImplementedException,
 * so no connection, project lookup or permission check takes place.
 */
package org.callavik.HIPIE.repo.git.github;

import java.io.IOException;

import org.apache.commons.lang.NotImplementedException;
import org.callavik.HIPIE.repo.GitRepoConfig;
import org.callavik.HIPIE.repo.git.GitAccessService;
import org.callavik.HIPIE.repo.git.exceptions.GitBranchNotFoundException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceNotFoundOnServerException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidGitCredentialsException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidProjectOrNoPermissionsException;
import org.callavik.HIPIE.repo.git.exceptions.NoClonePermissionsException;

/**
 * Implements the GitAccessService interface for Github. This is just a place holder;
 * every method throws NotImplementedException.
 *
 */
public class GithubServiceImpl implements GitAccessService
{
    @Override
    public void populateProjectAndBranchInfo() throws IOException, GitServiceException,
                                                      InvalidProjectOrNoPermissionsException, NoClonePermissionsException, GitBranchNotFoundException
    {
        // NotImplementedException is unchecked, so it passes the declared Git and IO exceptions
        // and any handler written only for those.
        throw new NotImplementedException("GithubPermissionsServiceImpl not implmeneted yet");
    }

    @Override
    public GitPermissions determinePermissions() throws IOException, NoClonePermissionsException
    {
        // No GitPermissions value is ever returned; callers get the runtime exception instead.
        throw new NotImplementedException("GithubPermissionsServiceImpl not implmeneted yet");
    }

    @Override
    public void initialize(GitRepoConfig repoConfig) throws GitServiceException,
                                                            InvalidGitCredentialsException, GitServiceNotFoundOnServerException, IOException,
                                                            InterruptedException
    {
        // GitAccessServiceFactory calls initialize first, so a GITHUB config fails here before
        // populateProjectAndBranchInfo is reached.
        throw new NotImplementedException("GithubPermissionsServiceImpl not implmeneted yet");
    }

    @Override
    public GitRepoConfig getUpdatedRepoConfig()
    {
        // No updated config is available; the runtime exception is thrown instead.
        throw new NotImplementedException("GithubPermissionsServiceImpl not implmeneted yet");
    }

}
