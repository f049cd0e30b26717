/*
 * Checks a user's access to a GitLab project and branch through the GitLab API client. initialize
 * connects (for HTTP a username and password are exchanged for a private token; otherwise a
 * configured private token is used and the username read back), populateProjectAndBranchInfo then
 * loads the project and branch, and determinePermissions turns them into CLONE or PUSH. These
 * calls share the client, project, branch and a private config copy and must run in that order.
 * Server failures are mapped onto the package's exceptions mostly by matching text in IOException
 * messages.
 */
package org.callavik.HIPIE.repo.git.gitlab;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.models.GitlabAccessLevel;
import org.gitlab.api.models.GitlabBranch;
import org.gitlab.api.models.GitlabPermission;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabProjectAccessLevel;
import org.callavik.HIPIE.repo.GitRepoConfig;
import org.callavik.HIPIE.repo.GitRepository;
import org.callavik.HIPIE.repo.git.GitAccessService;
import org.callavik.HIPIE.repo.git.exceptions.GitBranchNotFoundException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceNotFoundOnServerException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidGitCredentialsException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidProjectOrNoPermissionsException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidRepositoryException;
import org.callavik.HIPIE.repo.git.exceptions.NoClonePermissionsException;
import org.callavik.HIPIE.utils.HttpUtility;
import org.lanvira.common.Utils;
import org.callavik.HIPIE.utils.Trace;

/**
 * Implements the GitAccessService interface and provides GitLab specific implementations for
 * these APIs.
 *
 */
public class GitlabServiceImpl implements GitAccessService
{
    // Maximum 10 seconds sleep after failure for Gitlab to respond. 
    private static final int MAX_RETRY_DELAY_ON_FAILURE = 10000;

    // Minimum 3 seconds sleep after failure for Gitlab to respond.
    private static final int MIN_RETRY_DELAY_ON_FAILURE = 3000;

    // Maximum 2 seconds random sleep before the first connection attempt.
    private static final int INITIAL_MAX_DELAY = 2000;

    /**
     * Set by initialize and used by both later fetches; null until initialize succeeds.
     */
    private GitlabAPI gitlabApi;
    /**
     * Loaded by populateProjectInfo; read by populateBranchInfo and determinePermissions.
     */
    private GitlabProject project;
    /**
     * Loaded by populateBranchInfo; its protected flag decides between CLONE and PUSH for
     * Developer access.
     */
    private GitlabBranch gitlabBranch;
    /**
     * This class fills in the username (SSH access) and the resolved branch here;
     * getUpdatedRepoConfig hands this object back.
     */
    private GitRepoConfig repoConfig;
    /**
     * Projects with a visibility level above this value give any user at least Reporter access in
     * determineGithubAccessLevel.
     */
    private static final int VISIBILITY_LEVEL_PRIVATE = 0;
    /**
     * Number of token requests fetchPrivateToken makes while GitLab keeps asking to retry later.
     */
    private static final int GITLAB_CONNECT_RETRY_ATTEMPTS = 5;

    @Override
    public void initialize(GitRepoConfig gitRepoConfig) throws GitServiceException,
                                                               InvalidGitCredentialsException, GitServiceNotFoundOnServerException, IOException,
                                                               InterruptedException
    {
        // Working on a clone leaves the caller's config untouched while the username and branch
        // are filled in.
        repoConfig = gitRepoConfig.clone();
        // Only the host part of the HTTP repo URL goes to the API client; the project path is
        // taken from the same URL later.
        String hostUrl = HttpUtility.determineHostUrl(repoConfig.getHttpRepoUrl());

        try
        {
            // UnknownHostException is caught before the general IOException clause because it is a
            // subclass of it, and becomes a plain GitServiceException.
            populateGitlabApiAndUserId(hostUrl);
        }
        catch (UnknownHostException e)
        {
            throw new GitServiceException(e);
        }
        catch (IOException e)
        {
            // The client reports HTTP failures as IOExceptions, so the kind is read from the
            // message text: a refused connection or a 500 means no Git service at hostUrl, a 401
            // means bad credentials.
            String message = e.getMessage().toUpperCase();
            if (message.contains("CONNECTION REFUSED: CONNECT") || message.contains("HTTP RESPONSE CODE: 500 FOR URL"))
                throw new GitServiceNotFoundOnServerException(hostUrl, e);
            else if (message.toUpperCase().contains("401 UNAUTHORIZED"))
                throw new InvalidGitCredentialsException(repoConfig.getUserName(), e);
            // Any other IOException, such as a non-retry failure from fetchPrivateToken,
            // propagates unchanged.
            throw e;
        }
    }

    private void populateGitlabApiAndUserId(String hostUrl)
            throws GitServiceException, InterruptedException, IOException
    {
        // HTTP access logs in with username and password; every other access method, including
        // null, takes the token branch and needs a private token in the config.
        if (GitRepository.GitAccessMethod.HTTP.equals(repoConfig.getGitAccessMethod()))
        {
            String userId = repoConfig.getUserName();
            Trace.Debug(String.format("Connecting to %s with user Id %s...", hostUrl, userId));
            String privateToken = fetchPrivateToken(hostUrl);

            gitlabApi = GitlabAPI.connect(hostUrl, privateToken);
        }
        else // ssh access
        {
            Trace.Debug(String.format("Connecting to %s with private token...", hostUrl));
            gitlabApi = GitlabAPI.connect(hostUrl, repoConfig.getPrivateToken());

            // Need to do this to get user name, which is not expected from the user, but needed to
            // set up author information while committing.
            repoConfig.setUserName(gitlabApi.getCurrentSession().getUsername());
        }

        Trace.Debug("Established connection");
    }

    private String fetchPrivateToken(String hostUrl)
            throws GitServiceException, InterruptedException, IOException
    {
        // Sleeps a random 0 to 1999 ms before the first attempt, since Math.random() is below 1
        // and the cast truncates.
        int delay = (int) (INITIAL_MAX_DELAY * Math.random());
        Trace.Debug(String.format("Sleeping for %s ms before connecting to " + "GitlabAPI at %s", delay, hostUrl));
        Utils.sleep(delay);

        // Keeps the latest failure so the final exception can carry it as its cause.
        IOException ioException = null;

        // Retry a limited number of times while Gitlab asks to 'retry later';
        // any other failure is rethrown immediately.
        for (int i = 0; i < GITLAB_CONNECT_RETRY_ATTEMPTS; i++)
        {
            try
            {
                // The username/password session yields the private token that
                // populateGitlabApiAndUserId then uses to open the client.
                return GitlabAPI.connect(hostUrl, repoConfig.getUserName(), repoConfig.getPassword())
                                .getPrivateToken();
            }
            catch (IOException e)
            {
                ioException = e;
                // The message is upper-cased first, so the 'RETRY LATER' match ignores case.
                if (!ioException.getMessage().toUpperCase().contains("RETRY LATER"))
                    throw ioException;
            }

            // Wait a random delay before the next attempt.
            delay = (int) (MIN_RETRY_DELAY_ON_FAILURE + 
                    ((MAX_RETRY_DELAY_ON_FAILURE - MIN_RETRY_DELAY_ON_FAILURE) * Math.random()));

            // The delay lies between 3000 and 9999 ms; a delay also follows the fifth failed
            // attempt, so five retry answers cost up to about 50 s of sleep plus the start delay.
            Trace.Debug(String.format("Gitlab at %s asks to retry. Sleeping for %s ms before retrying",
                                      hostUrl, delay));
            Utils.sleep(delay);
        }

        // Reached only when all five attempts asked to retry; the last of those failures is the
        // cause.
        throw new GitServiceException(String.format("Unable to fetch the private token from %s even after %s tries",
                                                    hostUrl, GITLAB_CONNECT_RETRY_ATTEMPTS), ioException);

    }

    @Override
    public void populateProjectAndBranchInfo() throws IOException, GitServiceException
    {
        // The project must be loaded first because the branch lookup and its error messages read
        // it.
        populateProjectInfo();
        populateBranchInfo();
    }

    /**
     * Derives the project path from the HTTP repo URL and loads that project as the connected
     * user.
     */
    private void populateProjectInfo() throws IOException, GitServiceException
    {
        String projectPath = HttpUtility.determineProjectPath(repoConfig.getHttpRepoUrl());
        String userId = repoConfig.getUserName();

        try
        {
            projectPath = HttpUtility.determineProjectPath(repoConfig.getHttpRepoUrl());
            Trace.Debug(String.format("Fetching project info from %s with user Id %s...",
                                      repoConfig.getHttpRepoUrl(), userId));

            project = gitlabApi.getProject(projectPath);
            Trace.Debug("Successfully fetched project info.");
        }
        catch (MalformedURLException e)
        {
            throw new GitServiceException(e);
        }
        catch (FileNotFoundException e)
        {
            // A FileNotFoundException from the client is reported as an unknown project or missing
            // permissions; other IOExceptions propagate unchanged.
            throw new InvalidProjectOrNoPermissionsException(projectPath, userId, e);
        }
    }

    private void populateBranchInfo()
            throws InvalidRepositoryException, GitBranchNotFoundException,
            NoClonePermissionsException, IOException
    {
        String branch = repoConfig.getBranch();

        // A null, empty or whitespace-only configured branch falls back to the project's default
        // branch.
        String gitBranch = StringUtils.isNotBlank(branch) ? branch : project.getDefaultBranch();
        // A project without a default branch, with no branch configured, is treated as an empty
        // repository.
        if (gitBranch == null)
            throw new InvalidRepositoryException("This appears to be an empty repository. "
                    + "Empty repositories are not supported");

        // Now that we can be sure of what branch we are using.
        repoConfig.setBranch(gitBranch);

        try
        {
            Trace.Debug(String.format("Fetching branch info from %s for branch %s...",
                                      repoConfig.getHttpRepoUrl(), gitBranch));
            // The resolved branch name was stored in repoConfig before this fetch, so the updated
            // config keeps it even if the fetch fails.
            gitlabBranch = gitlabApi.getBranch(project, gitBranch);
            Trace.Debug("Successfully fetched branch info.");
        }
        catch (FileNotFoundException e)
        {
            // This clause must precede the IOException clause, as FileNotFoundException is a
            // subclass; here it means the branch does not exist.
            throw new GitBranchNotFoundException(gitBranch, project.getPath(), e);
        }
        catch (IOException e)
        {
            // A 403 means the project was readable but its branch was not, which is reported as
            // missing clone permission.
            if (e.getMessage().toUpperCase().contains("403 FORBIDDEN"))
                throw new NoClonePermissionsException(repoConfig.getUserName(), project.getPath(), e);

            throw e;
        }
    }

    @Override
    public GitPermissions determinePermissions() throws IOException, NoClonePermissionsException
    {
        // Requires populateProjectAndBranchInfo to have run, since project and gitlabBranch are
        // read without null checks.
        int accessLevel = determineGithubAccessLevel();

        // Checks run from lowest to highest: below Reporter throws, exactly Reporter gives CLONE,
        // and the Developer case is tested next.
        if (accessLevel < GitlabAccessLevel.Reporter.accessValue)
            throw new NoClonePermissionsException(repoConfig.getUserName(), project.getPath(), null);

        if (accessLevel == GitlabAccessLevel.Reporter.accessValue)
            return GitPermissions.CLONE;

        // A Developer on a protected branch gets CLONE; the same user on an unprotected branch, or
        // any level above Developer, falls through to PUSH.
        if (accessLevel == GitlabAccessLevel.Developer.accessValue && gitlabBranch.isProtected())
            return GitPermissions.CLONE;

        return GitPermissions.PUSH;
    }

    private int determineGithubAccessLevel()
    {
        GitlabPermission permissions = project.getPermissions();
        GitlabProjectAccessLevel projectAccessLevel = permissions.getProjectAccess();
        GitlabProjectAccessLevel groupProjectAccessLevel = permissions.getProjectGroupAccess();

        // The result is the highest of three values: Reporter for a non-private project or 0
        // otherwise, the direct project access and the group access. For example, an internal
        // project where the user is a group Guest gives Reporter and so CLONE, while a private
        // project with neither membership gives 0 and NoClonePermissionsException.
        int accessLevel = project.getVisibilityLevel() > VISIBILITY_LEVEL_PRIVATE
                ? GitlabAccessLevel.Reporter.accessValue
                : 0;

        // Either access entry may be null when the user has no membership of that kind; it is then
        // skipped.
        if (projectAccessLevel != null)
        {
            int projectAccessLevelInt = projectAccessLevel.getAccessLevel().accessValue;
            if (projectAccessLevelInt > accessLevel)
                accessLevel = projectAccessLevelInt;
        }

        if (groupProjectAccessLevel != null)
        {
            int groupAccessLevel = groupProjectAccessLevel.getAccessLevel().accessValue;
            if (groupAccessLevel > accessLevel)
                accessLevel = groupAccessLevel;
        }

        return accessLevel;
    }

    @Override
    public GitRepoConfig getUpdatedRepoConfig()
    {
        // Returns the internal copy itself, holding the username and resolved branch after the
        // earlier calls; changes made by the caller affect this service.
        return repoConfig;
    }
}
