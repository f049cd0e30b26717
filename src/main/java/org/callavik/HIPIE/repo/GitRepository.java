/*
 * Wraps a local clone of a remote Git repository, keeps it in sync with the remote and commits
 * file changes to it. Construction builds a GitRepoConfig, lets the access service refresh it and
 * fetch permissions, then clones or opens the local repository and starts a background thread that
 * pulls at the configured interval. Pulls, saves, deletes, the background cycle and the teardown
 * in close all synchronize on the instance, so none of them overlap. When a Git operation throws
 * NeedToRecheckAndRetryException, permissions are fetched again and the operation is retried once.
 */
package org.callavik.HIPIE.repo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.callavik.HIPIE.repo.git.GitAccessService;
import org.callavik.HIPIE.repo.git.GitAccessServiceFactory;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.repo.git.exceptions.NeedToRecheckAndRetryException;
import org.callavik.HIPIE.repo.git.exceptions.NoPushPermissionsException;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;

public class GitRepository implements IRepository, Runnable
{
  public static final Logger LOGGER = LogManager.getLogger(GitRepository.class);
  /**
   * Map keys are lowercase to match GitRepoConfig, which lowercases incoming keys before looking
   * them up.
   */
  public static final String GIT_ACCESS_METHOD = "gitaccessmethod";
  public static final String PRIVATE_TOKEN = "privatetoken";
  public static final String PRIVATE_KEY_LOCATION = "privatekeylocation";
  public static final String PRIVATE_KEY_PASSPHRASE = "privatekeypassphrase";
  public static final String ENVIRONMENT = "environment";
  public static final String USER = "user";
  public static final String HTTP_REPO_URL = "httprepourl";
  public static final String TYPE = "type";
  public static final String PASSWORD = "password";
  public static final String LOCALDIR = "localdir";
  public static final String BRANCH = "branch";
  public static final String PLATFORM = "platform";
  public static final String READONLY = "readonly";
  public static final String REFRESH_INTERVAL = "refreshinterval";
  public static final String CHECK_PERMISSIONS = "checkpermissions";


  /**
   * Flags stored next to saved secrets that tell GitRepoConfig whether to decrypt those secrets on
   * load.
   */
  public static final String PASSWORD_ENCRYPTED = "passwordencrypted";
  public static final String PRIVATE_TOKEN_ENCRYPTED = "privatetokenencrypted";
  public static final String PASSPHRASE_ENCRYPTED = "passphraseencrypted";


  public enum GitAccessMethod {
    HTTP,
    SSH
  }

  public enum Environment
  {
    LOCAL,
    SERVER
  }

  public enum GitPlatform
  {
    GITLAB,
    GITHUB
  }

  private String name;
  private GitRepoConfig repoConfig;
  private RepositoryType type = null;
  private RepositoryManager rm;

  private Repository gitRepo = null;
  private Git gitApi = null;

  /**
   * Permissions from the last fetch; null if they were never fetched or if the latest fetch
   * failed.
   */
  private GitAccessService.GitPermissions permissions;
  private GitService gitService;
  /**
   * Runs the periodic pull loop in run(); close interrupts it.
   */
  private Thread updateRunner;

  public GitRepository(Map<String, Object> gitConfigMap) throws Exception
  {
    // The caller's map is changed in place: any environment entry it held is overwritten before
    // the config is parsed.
    Environment environment = SystemUtils.IS_OS_WINDOWS ? Environment.LOCAL : Environment.SERVER;
    // The environment is derived from the OS: LOCAL on Windows, SERVER otherwise.
    gitConfigMap.put(GitRepository.ENVIRONMENT, environment );

    repoConfig = new GitRepoConfig(gitConfigMap);
    type = RepositoryType.GIT;
    init();
  }

  private void init() throws Exception
  {
    // The access service is built from the initial config and hands back a config that replaces it
    // before permissions and cloning use it.
    GitAccessService gitAccessService = this.getGitAccessService();
    this.repoConfig = gitAccessService.getUpdatedRepoConfig();
    // A failure here propagates out of the constructor before anything is cloned or opened.
    updateAndVerifyPermissions(gitAccessService);
    String localDir = this.repoConfig.getLocalDir();

    gitService = GitAccessServiceFactory.getGitServiceInstance(this.repoConfig.getGitAccessMethod());
    // When this returns null, the code below opens the existing repository at localDir instead and
    // brings it up to date from origin.
    gitApi = gitService.cloneRepoIfNeeded(repoConfig);

    if(gitApi == null)
    {
      gitRepo = gitService.buildRepo(localDir, repoConfig);
      try
      {
        gitService.verifyRepositoryState(gitRepo);
        gitApi = new Git(gitRepo);
        gitService.updateRepositoryFromOrigin(gitApi, repoConfig);
      }
      catch(Exception e)
      {
        // On failure, the Git handle and repository are closed before rethrowing, so a failed
        // constructor leaves no repository open.
        if(gitApi != null)
          gitApi.close();
        gitApi = null;
        gitRepo.close();
        throw e;
      }
    }
    else
      gitRepo = gitApi.getRepository();

    // The thread starts only after every field is set; run returns at once when no refresh
    // interval is configured.
    updateRunner = new Thread(this);
    updateRunner.start();
  }


  @Override
  @Deprecated
  public ErrorBlock getLatest(String subdir) throws Exception
  {
    // Ignores subdir, does a normal pull and always returns null.
    getLatest(false);
    return null;
  }

  /**
   * A writable repository is first checked for a valid state. It is then reset to origin when that
   * is requested or the repository is read-only, and updated from origin otherwise. After a
   * recheck exception the same step runs once more, and any further failure propagates.
   */
  @Override
  public synchronized ErrorBlock getLatest(boolean resetToOrigin) throws Exception
  {
    if(!resetToOrigin && !this.repoConfig.isReadonly())
      gitService.verifyRepositoryState(gitRepo);

    // Permissions are fetched lazily, only when checking is enabled and none are known yet.
    if(this.repoConfig.isCheckPermissions() && this.permissions == null) updateAndVerifyPermissions(null);

    try
    {
      if(resetToOrigin || this.repoConfig.isReadonly())
        gitService.resetRepo(gitApi, repoConfig);
      else
        gitService.updateRepositoryFromOrigin(gitApi, this.repoConfig);
    }
    catch(NeedToRecheckAndRetryException e)
    {
      updateAndVerifyPermissions(null);
      if(resetToOrigin || this.repoConfig.isReadonly())
        gitService.resetRepo(gitApi, repoConfig);
      else
        gitService.updateRepositoryFromOrigin(gitApi, this.repoConfig);
    }

    return null;
  }


  @Override
  public void saveFile(String filePath, String fileContent, boolean updateRemote) throws Exception
  {
    // A single file is wrapped in a list so every save goes through the same commit path in
    // modifyFiles.
    List<FileData> files = new ArrayList<>(1);
    files.add(new FileData(filePath, fileContent));
    saveFiles(files, "Adding File " + filePath, updateRemote);
  }

  @Override
  public void saveFiles(List<FileData> files, String commitMessage, boolean updateRemote) throws Exception
  {
    this.modifyFiles(files, commitMessage, updateRemote, false);
  }

  @Override
  public void deleteFile(String filePath) throws Exception
  {
    // Defaults to pushing the deletion to the remote.
    this.deleteFile(filePath, true);
  }

  @Override
  public void deleteFile(String filePath, boolean updateRemote) throws Exception
  {
    List<String> filePaths = new ArrayList<>(1);
    filePaths.add(filePath);
    deleteFiles(filePaths, "Deleting file " + filePath, updateRemote);
  }

  @Override
  public void deleteFiles(List<String> filePaths, String commitMessage, boolean pushToRemote) throws Exception
  {
    this.modifyFiles(FileData.toFileData(filePaths), commitMessage, pushToRemote, true);
  }

  private synchronized void modifyFiles(List<FileData> files, String commitMessage, boolean updateRemote, boolean deleteFiles) throws Exception
  {
    // A read-only repository never pushes: updateRemote is forced to false and a warning is
    // logged, but the local commit still goes ahead.
    if(this.repoConfig.isReadonly())
    {
      updateRemote = false;
      Trace.Warning(String.format("%s files %s read-only repo with updateRemote flag set to true; remote update will not occur.",
              (deleteFiles ? "Deleting" : "Saving"), (deleteFiles ? "from" : "to")));
    }

    gitService.verifyRepositoryState(gitRepo);

    // Checked only when checkPermissions is set. Anything other than PUSH triggers one refetch,
    // and still lacking PUSH aborts before any file is touched.
    if(this.repoConfig.isCheckPermissions() && !GitAccessService.GitPermissions.PUSH.equals(this.permissions))
    {
      Trace.Info("User doesnt appear to have push permissions. Checking against the Git Access Service");
      updateAndVerifyPermissions(null);

      if(!GitAccessService.GitPermissions.PUSH.equals(this.permissions))
      {
        Trace.Info(String.format("No Push permissions. Permissions obtained: %s", this.permissions));
        throw new NoPushPermissionsException(repoConfig.getUserName(), repoConfig.getRepoUrl());
      }
    }

    try
    {
      if (deleteFiles)
        gitService.deleteFiles(gitApi, this.repoConfig, FileData.toFilePaths(files), commitMessage, updateRemote);
      else
        gitService.saveFiles(gitApi, this.repoConfig, files, commitMessage, updateRemote);
    }
    catch(NeedToRecheckAndRetryException e)
    {
      // The retry happens once; a second NeedToRecheckAndRetryException, or a permission fetch
      // failure, propagates to the caller.
      Trace.Error(String.format("Need to verify permissions and try %s again", (deleteFiles ? "deleting" : "saving")));
      updateAndVerifyPermissions(null);
      Trace.Info(String.format("Permissions validated. Retrying %s file(s)", (deleteFiles ? "deleting" : "saving")));

      if(deleteFiles)
        gitService.deleteFiles(gitApi, this.repoConfig, FileData.toFilePaths(files), commitMessage, updateRemote);
      else
        gitService.saveFiles(gitApi, this.repoConfig, files, commitMessage, updateRemote);

    }
  }

  /**
   * Built from the current repoConfig on each call, so it reflects the config that init replaced.
   */
  private GitAccessService getGitAccessService() throws ReflectiveOperationException, IOException, GitServiceException, InterruptedException
  {
    GitAccessService gitAccessService = GitAccessServiceFactory.getPermissionsServiceInstance(this.repoConfig);
    return gitAccessService;
  }

  /**
   * Uses the given service, or connects a new one when null. If connecting or determinePermissions
   * throws, the finally block resets permissions to null before the exception propagates, so the
   * next getLatest or modifyFiles fetches again.
   */
  private void updateAndVerifyPermissions(GitAccessService gitAccessService) throws IOException, ReflectiveOperationException, GitServiceException, InterruptedException
  {
    boolean permissionsRetrieved = false;

    try
    {
      if(gitAccessService == null)
      {
        Trace.Debug("Connecting to the Git Access Service");
        gitAccessService = this.getGitAccessService();
        Trace.Debug("Successfully connected to the Git Access Service");
      }
      this.permissions = gitAccessService.determinePermissions();
      permissionsRetrieved = true;
    }
    finally
    {
      if(!permissionsRetrieved)
        this.permissions = null;
    }
  }

  @Override
  public void run()
  {

    // Converts seconds to milliseconds; for example, 60 gives 60000. The default -1 gives -1000,
    // so the thread exits without ever pulling.
    long refreshInterval = this.repoConfig.getRefreshInterval() * 1000;

    if (refreshInterval <= 0) return;

    Trace.Info("Begun pull cycles");

    while (true)
    {
      try
      {
        Thread.sleep(refreshInterval);
        // Holding the lock keeps a background pull from running during a save, a delete or close.
        synchronized (this)
        {
          // Git API is null'd once the repository has been closed.
          if (this.gitApi == null)
            return;

          gitService.verifyRepositoryState(this.gitRepo);
          getLatest(false);
        }
        Trace.Info("Pulled successfully");
      }
      catch (InterruptedException e)
      {
        // close interrupts this thread, which ends the loop; other exceptions are only logged, and
        // the next cycle tries again.
        Trace.Error("Update runner thread interrupted");
        e.printStackTrace();
        break;
      }
      catch (Exception e)
      {
        Trace.Error("Exception when fetching latest from git repo");
        e.printStackTrace();
      }
    }
  }

	@Override
	public RepositoryManager getManager() {
		return rm;
	}

	@Override
	public void setManager(RepositoryManager repositoryManager) {
		rm=repositoryManager;
	}

  @Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String nm) {
		this.name = nm;
	}

	@Override
	public String getLocaldir() {
		// Returns the canonical path computed when the config was built.
		return this.repoConfig.getLocalDir();
	}

	@Override
	public void setLocaldir(String localdir) {
		throw new NotImplementedException();
	}

	@Override
	public RepositoryType getType() {
		return type;
	}

  public void setType(RepositoryType type)
  {
    this.type = type;
  }

  public String getUrl()
  {
    // Returns the SSH or HTTP form, depending on the configured access method.
    return this.repoConfig.getRepoUrl();
  }

  @Override
  public Map<String, Object> getListProperties()
  {
    return this.repoConfig.createListProperties();
  }

  @Override
  public Map<String, Object> getSaveProperties()
  {
    // Unlike getListProperties, this map carries the encrypted secrets and their flags.
    return this.repoConfig.createSaveProperties();
  }

  @Override
	public void open() throws Exception 
	{
	  gitService.verifyRepositoryState(gitRepo);
	}

  @Override
  public void close()
  {
    // Interrupts the pull thread first, then closes the repository and the Git handle under the
    // lock and nulls gitApi, which the pull loop checks before each pull. A second call does
    // nothing.
    if(gitApi != null)
    {
      this.updateRunner.interrupt();
      synchronized (this)
      {
        gitApi.getRepository().close();
        gitApi.close();
        gitApi = null;
      }
    }
  }

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" Repository\n");
		sb.append("Dir=").append(getLocaldir());
		return sb.toString();
	}
}
