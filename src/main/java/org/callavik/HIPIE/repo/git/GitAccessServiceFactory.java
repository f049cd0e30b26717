/*
 * Chooses and prepares the objects that talk to a Git server. getPermissionsServiceInstance looks
 * up the implementation class for the config's platform, builds it through its public no-argument
 * constructor, then calls initialize and populateProjectAndBranchInfo in that order, so the
 * returned service already holds the project and branch and is ready for determinePermissions and
 * getUpdatedRepoConfig. getGitServiceInstance separately picks the Git client by access method.
 */
package org.callavik.HIPIE.repo.git;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.repo.GitRepoConfig;
import org.callavik.HIPIE.repo.GitRepository;
import org.callavik.HIPIE.repo.GitService;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceNotFoundOnServerException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidGitCredentialsException;
import org.callavik.HIPIE.repo.git.github.GithubServiceImpl;
import org.callavik.HIPIE.repo.git.gitlab.GitlabServiceImpl;
import org.callavik.HIPIE.repo.git.ssh.GitSshService;

public class GitAccessServiceFactory
{
    /**
     * Holds raw Class values, so every entry must implement GitAccessService and have a public
     * no-argument constructor for the cast and reflective call below.
     */
    private static final Map<GitRepository.GitPlatform, Class> GIT_PERMISSIONS_IMPLEMENTATIONS =
            new HashMap<GitRepository.GitPlatform, Class>();

    static
    {
        GIT_PERMISSIONS_IMPLEMENTATIONS.put(GitRepository.GitPlatform.GITLAB, GitlabServiceImpl.class);
        GIT_PERMISSIONS_IMPLEMENTATIONS.put(GitRepository.GitPlatform.GITHUB, GithubServiceImpl.class);
    }

    public static GitAccessService getPermissionsServiceInstance(GitRepoConfig repoConfig)
            throws ReflectiveOperationException, IOException, InvalidGitCredentialsException,
                   GitServiceNotFoundOnServerException, GitServiceException, InterruptedException
    {
        // Only GITLAB and GITHUB are registered here.
        Class implClass = GIT_PERMISSIONS_IMPLEMENTATIONS.get(repoConfig.getPlatform());
        GitAccessService gitService = (GitAccessService) implClass.getConstructor().newInstance();
        gitService.initialize(repoConfig);
        gitService.populateProjectAndBranchInfo();
        return gitService;
    }

    public static GitService getGitServiceInstance(GitRepository.GitAccessMethod gitAccessMethod)
    {
        // Calling equals on the constant keeps a null access method from throwing; null and any
        // non-HTTP value get the SSH service.
        if (GitRepository.GitAccessMethod.HTTP.equals(gitAccessMethod))
        {
            return GitService.getInstance();
        }

        return GitSshService.getInstance();
    }
}
