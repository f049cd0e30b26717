/*
 * Keeps a local working copy of a configured remote Git repository in sync through JGit and writes
 * changes back to it. It clones when the local directory is missing, hard-resets or pulls from
 * origin, writes or deletes files, commits everything, and can push. Every JGit call goes through
 * callGitCommand, which turns GitAPIException into GitServiceException subtypes. Push results are
 * checked ref by ref, and a non-fast-forward rejection triggers one pull and one second push. One
 * shared instance is exposed through getInstance, and all fields are static, so no per-repository
 * state is held between calls.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.CleanCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.callavik.HIPIE.repo.git.GitUtils;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.repo.git.exceptions.IncorrectRepositoryStateException;
import org.callavik.HIPIE.repo.git.exceptions.InvalidRepositoryException;
import org.callavik.HIPIE.repo.git.exceptions.NeedToRecheckAndRetryException;
import org.callavik.HIPIE.repo.git.exceptions.NonFastForwardRejectedException;
import org.callavik.HIPIE.utils.HPCCUtility;
import org.lanvira.common.Utils;
import org.lanvira.io.FileUtils;
import org.callavik.HIPIE.utils.Trace;

public class GitService {
    public final static Logger LOGGER = LogManager.getLogger(GitService.class);
    /**
     * Created eagerly when the class loads; the constructor is protected, so subclasses can still
     * be built outside getInstance.
     */
    private static GitService gitService = new GitService();
    /**
     * Repository states in which work may go on: SAFE, or a revert, cherry-pick or merge whose
     * conflicts are already resolved.
     */
    private static final Set<RepositoryState> VALID_REPOSITORY_STATES;
    /**
     * Pull outcomes treated as success; any other MergeStatus, such as a conflict, makes
     * updateRepositoryFromOrigin throw.
     */
    private static final Set<MergeResult.MergeStatus> SUCCESSFUL_MERGE_STATUS;
    /**
     * Only these two per-ref statuses pass validatePushResults; pre-receive and non-fast-forward
     * rejections are sorted out before this set is consulted.
     */
    private static final Set<RemoteRefUpdate.Status> SUCCESSFUL_PUSH_STATES;
    /**
     * Format template taking two %s arguments, the ref update status and then its message.
     */
    private static String MESSAGE_PUSH_ERROR;

    static {
        VALID_REPOSITORY_STATES = new HashSet<RepositoryState>();
        VALID_REPOSITORY_STATES.add(RepositoryState.SAFE);
        VALID_REPOSITORY_STATES.add(RepositoryState.REVERTING_RESOLVED);
        VALID_REPOSITORY_STATES.add(RepositoryState.CHERRY_PICKING_RESOLVED);
        VALID_REPOSITORY_STATES.add(RepositoryState.MERGING_RESOLVED);

        SUCCESSFUL_MERGE_STATUS = new HashSet<MergeResult.MergeStatus>();
        SUCCESSFUL_MERGE_STATUS.add(MergeResult.MergeStatus.ALREADY_UP_TO_DATE);
        SUCCESSFUL_MERGE_STATUS.add(MergeResult.MergeStatus.FAST_FORWARD);
        SUCCESSFUL_MERGE_STATUS.add(MergeResult.MergeStatus.MERGED);

        SUCCESSFUL_PUSH_STATES = new HashSet<RemoteRefUpdate.Status>();
        SUCCESSFUL_PUSH_STATES.add(RemoteRefUpdate.Status.OK);
        SUCCESSFUL_PUSH_STATES.add(RemoteRefUpdate.Status.UP_TO_DATE);

        MESSAGE_PUSH_ERROR = "An error occured when pushing to remote. Status: %s, Message: %s";
    }

    protected GitService() {
    }

    public static GitService getInstance() {
        return gitService;
    }

    /**
     * Any state outside VALID_REPOSITORY_STATES is rejected, for example an unresolved MERGING
     * state. The exception carries a null cause because there is no underlying error.
     */
    public void verifyRepositoryState(Repository repo) throws IncorrectRepositoryStateException {
        RepositoryState repoState = repo.getRepositoryState();
        if (!(VALID_REPOSITORY_STATES.contains(repoState))) {
            throw new IncorrectRepositoryStateException("Invalid repository state - " + repoState, null);
        }
    }

    /**
     * Returns a Git handle only when it has just cloned. If the directory already existed it
     * returns null even for a valid repository, so callers must open it themselves, for example
     * through buildRepo. An existing directory without a .git folder is not cloned into and fails
     * the check below.
     */
    public Git cloneRepoIfNeeded(GitRepoConfig repoConfig) throws IOException, GitServiceException {
        File localDir = FileUtils.newFile(repoConfig.getLocalDir());
        Git gitApi = null;

        if (!(localDir.exists())) {
            Trace.Info(String.format("Local directory %s doesn't exist. Cloning %s...", repoConfig.getLocalDir(),
                    repoConfig.getRepoUrl()));
            gitApi = cloneRepo(repoConfig);
        } else {
            Trace.Info(String.format("Local directory %s found. Not cloning %s.", repoConfig.getLocalDir(),
                    repoConfig.getRepoUrl()));
        }

        // Checked after the clone attempt, so a fresh clone and a pre-existing directory are
        // validated the same way.
        File gitFolder = FileUtils.newFile(localDir.getCanonicalPath() + "/.git");
        // A .git that is a plain file, or an empty .git directory, counts as invalid and ends in
        // InvalidRepositoryException.
        if (gitFolder.exists() && gitFolder.isDirectory() && gitFolder.list().length != 0) {
            return gitApi;
        } else {
            throw new InvalidRepositoryException("Not a valid Git Repository: " + gitFolder.getCanonicalPath());
        }
    }

    /**
     * Opens the repository whose git directory is localDir plus "/.git". readEnvironment lets the
     * standard GIT_* environment variables adjust the builder. repoConfig is used only in the log
     * messages.
     */
    public Repository buildRepo(String localDir, GitRepoConfig repoConfig) throws IOException {
        Trace.Info(String.format("Building local repo %s for %s", localDir, repoConfig.getRepoUrl()));
        FileRepositoryBuilder builder = GitUtils.newFileRepoBuilder();
        builder.setGitDir(FileUtils.newFile(localDir + "/.git"));
        builder.readEnvironment();
        builder.findGitDir();
        Trace.Info(String.format("Local Repo %s for %s built successfully", localDir, repoConfig.getRepoUrl()));
        return builder.build();
    }

    /**
     * Throws away all local commits and uncommitted edits. It fetches first so that
     * origin/<branch> is current, then hard-resets the checked-out branch to it, then removes
     * untracked files with CleanCommand's default options. Each step goes through callGitCommand,
     * so any failure stops the later steps.
     */
    public void resetRepo(Git gitApi, GitRepoConfig repoConfig) throws Exception {
        FetchCommand fetchCommand = gitApi.fetch();
        populateUserCredentials(fetchCommand, repoConfig);
        Trace.Info(String.format("Fetching from origin %s, %s branch...", repoConfig.getRepoUrl(),
                gitApi.getRepository().getBranch()));
        callGitCommand(fetchCommand);
        Trace.Info(String.format("Fetched latest from origin %s, %s branch", repoConfig.getRepoUrl(),
                gitApi.getRepository().getBranch()));

        ResetCommand resetCommand = gitApi.reset();
        resetCommand.setMode(ResetCommand.ResetType.HARD);
        // The target comes from the configured branch, not the local one; with branch "main" the
        // current branch is moved to "origin/main", whatever branch is checked out.
        resetCommand.setRef("origin/" + repoConfig.getBranch());
        Trace.Debug(String.format("Resetting local copy of %s at %s to %s%s...", repoConfig.getRepoUrl(),
                repoConfig.getLocalDir(), "origin/", repoConfig.getBranch()));
        callGitCommand(resetCommand);
        Trace.Debug(String.format("Reset local copy of %s at %s to %s%s completed", repoConfig.getRepoUrl(),
                repoConfig.getLocalDir(), "origin/", repoConfig.getBranch()));

        CleanCommand cleanCommand = gitApi.clean();
        Trace.Info(String.format("Cleaning local copy of git repo %s at %s to remove untracked files...",
                repoConfig.getRepoUrl(), repoConfig.getLocalDir()));
        callGitCommand(cleanCommand);
        Trace.Info("Cleaned repository.");
    }

    /**
     * Pulls with the same credentials into the checked-out branch. The pull succeeds when the
     * merge is up to date, fast-forwarded or merged; anything else throws GitServiceException
     * naming the status.
     */
    public void updateRepositoryFromOrigin(Git gitApi, GitRepoConfig repoConfig) throws Exception {
        PullCommand pullCommand = gitApi.pull();
        populateUserCredentials(pullCommand, repoConfig);
        Trace.Debug(String.format("Pulling %s from origin to %s...", repoConfig.getRepoUrl(), repoConfig.getLocalDir()));
        PullResult pullResult = (PullResult) callGitCommand(pullCommand);
        Trace.Debug("Pulled latest from origin.");
        MergeResult mergeResult = pullResult.getMergeResult();
        if (!(SUCCESSFUL_MERGE_STATUS.contains(mergeResult.getMergeStatus()))) {
            throw new GitServiceException(String.format("An error occured when merging down %s to %s. Status:%s",
                    repoConfig.getRepoUrl(), repoConfig.getLocalDir(), mergeResult.getMergeStatus()));
        }

    }

    /**
     * Each path is resolved against the local directory and must exist. The first missing path
     * throws before any commit, but files already deleted earlier in the loop stay deleted. Once
     * all are removed, the deletions are committed and optionally pushed.
     */
    public void deleteFiles(Git gitApi, GitRepoConfig repoConfig, List<String> filePaths, final String commitMessage,
            final boolean pushToRemote) throws Exception {
        for (String filePath : filePaths) {
            String updatedFilePath = FileUtils.validateAndDetermineFilePath(repoConfig.getLocalDir(), filePath);
            File file = FileUtils.newFile(updatedFilePath);
            // Used only in log and error messages; the lookup and the delete use updatedFilePath.
            String canonicalPath = fixCase(updatedFilePath);
            if (!file.exists()) {
                throw new GitServiceException(String.format("Cannot delete file/directory %s as it doesn't exist",
                        canonicalPath));
            }
            Trace.Debug("Attempting to delete file " + canonicalPath);
            // commons-io deleteQuietly removes a file or a whole directory tree and reports
            // failure by its return value, which is ignored here.
            org.apache.commons.io.FileUtils.deleteQuietly(file);
            Trace.Debug("Deleted file " + canonicalPath);
        }
        commitAndPush(gitApi, repoConfig, commitMessage, pushToRemote);
    }

    /*
     * Method to ensure that files delete/retrieved/added is/are consistent if the filesystem is NOT
     * case sensitive
     */
    private String fixCase(String filePath) {

        // Lowercases the whole path, including the local directory prefix, e.g. "Repo/Src/A.ecl"
        // becomes "repo/src/a.ecl". On a case-insensitive filesystem both forms name the same
        // file.
        if (!(FileUtils.isFilesystemCaseSensitive())) {
            return filePath.toLowerCase();
        }

        return filePath;
    }

    /**
     * Writes every file first and then makes one commit for the batch. If a write fails partway,
     * the earlier files stay on disk uncommitted.
     */
    public void saveFiles(Git gitApi, GitRepoConfig repoConfig, List<FileData> files, final String commitMessage,
            final boolean pushToRemote) throws Exception {
        for (FileData fileData : files) {
            String filePath = FileUtils.validateAndDetermineFilePath(repoConfig.getLocalDir(),
                    fileData.getRelativePath());
            // The lowercased result is passed through validateAndDetermineFilePath a second time
            // before it is written.
            filePath = fixCase(filePath);
            writeToFileSystem(repoConfig, fileData,
                    FileUtils.validateAndDetermineFilePath(repoConfig.getLocalDir(), filePath));
        }
        commitAndPush(gitApi, repoConfig, commitMessage, pushToRemote);
    }

    /**
     * The commit always happens; the push only when pushToRemote is true, and then with one retry
     * on a non-fast-forward rejection.
     */
    private void commitAndPush(Git gitApi, GitRepoConfig repoConfig, final String commitMessage,
            final boolean pushToRemote) throws Exception {
        commitToRepo(gitApi, repoConfig, commitMessage);

        if (pushToRemote) {
            pushToRemoteWithRetry(gitApi, repoConfig);
        }
    }

    /**
     * Writes the content with commons-io, which creates missing parent directories and uses the
     * platform default charset for this overload. The ".mod" suffix test is case-sensitive and
     * runs on the path after any lowercasing.
     */
    private void writeToFileSystem(GitRepoConfig repoConfig, FileData fileData, String path) throws IOException,
            Exception {
        Trace.Debug(String.format("Attempting to save file %s to repository %s...", path, repoConfig.getLocalDir()));
        // The full file content is logged at debug level.
        Trace.Debug(String.format("File contents:\n%s.", fileData.getFileContent()));
        org.apache.commons.io.FileUtils.write(FileUtils.newFile(path), fileData.getFileContent());
        Trace.Debug(String.format("File %s written successfully to %s.", path, repoConfig.getLocalDir()));

        if (path.endsWith(".mod")) {
            Trace.Info(String.format("Exploding mod file %s...", path));
            // The content, not the written file, is passed along with the local directory root.
            HPCCUtility.ExplodeModFile(repoConfig.getLocalDir(), fileData.getFileContent());
            Trace.Info(String.format("Exploded mod file %s.", path));
        }
    }

    /**
     * add(".") stages new and modified files, and setAll(true) also stages changes and deletions
     * of tracked files, so removals made by deleteFiles are part of the commit.
     */
    private void commitToRepo(Git gitApi, GitRepoConfig repoConfig, final String commitMessage) throws Exception {
        callGitCommand(gitApi.add().addFilepattern("."));
        Trace.Debug(String.format("Commiting changes to %s...", repoConfig.getLocalDir()));
        callGitCommand(gitApi.commit().setMessage(commitMessage).setAll(true));
        Trace.Debug("Successfully commited staged data.");
    }

    /**
     * Retries at most once. A non-fast-forward rejection leads to a pull, which throws if the
     * merge does not succeed, and then to a second push whose errors, including another rejection,
     * propagate. Other exceptions from the first push are not caught.
     */
    private void pushToRemoteWithRetry(Git gitApi, GitRepoConfig repoConfig) throws Exception {
        try {
            Trace.Debug(String.format("Pushing changes for %s to %s branch %s...", repoConfig.getLocalDir(),
                    repoConfig.getRepoUrl(), gitApi.getRepository().getBranch()));
            pushToRemote(gitApi, repoConfig);
            Trace.Debug("Succeeded.");

        } catch (NonFastForwardRejectedException e) {
            Trace.Error("Non fast forward rejected.");
            Trace.Info("Trying a pull in order to fast forward");
            updateRepositoryFromOrigin(gitApi, repoConfig);
            Trace.Info("Fast forward succeeded");
            Trace.Debug(String.format("Second try at pushing changes for %s to %s branch %s...",
                    repoConfig.getLocalDir(), repoConfig.getRepoUrl(), gitApi.getRepository().getBranch()));
            pushToRemote(gitApi, repoConfig);
            Trace.Debug("Succeeded.");
        }
    }

    /**
     * The push is limited to the HEAD ref and uses the configured credentials. A remote that
     * answers without an exception may still have refused individual refs, which
     * validatePushResults checks.
     */
    public void pushToRemote(Git gitApi, GitRepoConfig repoConfig) throws Exception {
        PushCommand pushCommand = gitApi.push();
        populateUserCredentials(pushCommand, repoConfig);
        pushCommand.add(gitApi.getRepository().getAllRefs().get("HEAD"));
        Iterable<PushResult> pushResults = null;

        Trace.Debug(String.format("Pushing %s to origin %s branch %s...", repoConfig.getLocalDir(),
                repoConfig.getRepoUrl(), gitApi.getRepository().getBranch()));
        // JGit returns one PushResult per remote URI that was pushed to.
        pushResults = (Iterable<PushResult>) callGitCommand(pushCommand);
        Trace.Info("Pushed changes to origin...");
        Trace.Debug("Push results:\n" + pushResults);
        validatePushResults(pushResults);
    }

    /**
     * The same username and password provider is set on every transport command here: clone,
     * fetch, pull and push.
     */
    protected void populateUserCredentials(TransportCommand<?, ?> transportCommand, GitRepoConfig repoConfig) {
        transportCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(repoConfig.getUserName(),
                repoConfig.getPassword()));
    }

    /**
     * Stops at the first ref that is not OK or UP_TO_DATE, and the order of checks decides the
     * exception. A pre-receive hook decline becomes NeedToRecheckAndRetryException. A
     * non-fast-forward rejection becomes NonFastForwardRejectedException, which
     * pushToRemoteWithRetry catches. Anything else becomes GitServiceException.
     */
    private void validatePushResults(Iterable<PushResult> pushResults) throws NeedToRecheckAndRetryException,
            GitServiceException {
        // validate push status
        for (PushResult pushResult : pushResults) {
            for (RemoteRefUpdate refUpdate : pushResult.getRemoteUpdates()) {
                RemoteRefUpdate.Status refUpdateStatus = refUpdate.getStatus();
                String refUpdateMessage = refUpdate.getMessage();
                // A null message becomes empty, so the contains check and the format call below
                // still work.
                refUpdateMessage = refUpdateMessage != null ? refUpdateMessage : "";
                // Upper-casing makes the hook message match regardless of case.
                if (RemoteRefUpdate.Status.REJECTED_OTHER_REASON.equals(refUpdateStatus)
                        && refUpdateMessage.toUpperCase().contains("PRE-RECEIVE HOOK DECLINED")) {
                    throw new NeedToRecheckAndRetryException(refUpdateStatus + ": " + refUpdateMessage, null);
                }
                if (RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD.equals(refUpdateStatus)) {
                    throw new NonFastForwardRejectedException(refUpdateMessage);
                }
                if (!(SUCCESSFUL_PUSH_STATES.contains(refUpdateStatus))) {
                    throw new GitServiceException(String.format(MESSAGE_PUSH_ERROR, refUpdateStatus, refUpdateMessage));
                }

            }
        }
    }

    /**
     * Either throws or returns, and callers always write "throw wrapAndReturnException(e)", so
     * every path ends in a throw. For example, a TransportException whose message contains "Auth
     * fail" is thrown here as a GitServiceException about the private key. A TransportException
     * mentioning neither a missing file nor an auth failure is returned as
     * NeedToRecheckAndRetryException. A WrongRepositoryStateException becomes
     * IncorrectRepositoryStateException, and any other exception becomes a plain
     * GitServiceException.
     */
    private GitServiceException wrapAndReturnException(Exception e) throws GitServiceException {
        String message = null;
        if (e instanceof InvalidRemoteException || e instanceof TransportException) {
            if (e instanceof TransportException) {
                // Matches on the fully qualified class name java.io.FileNotFoundException
                // appearing in the message text.
                if (e.getMessage().contains(FileNotFoundException.class.getName())) {
                    throw new GitServiceException(
                            "It appears that the private key is not available at the specified location. Please see the cause for more details",
                            e);
                } else if (e.getMessage().contains("Auth fail")) {
                    throw new GitServiceException(
                            "Authentication via the Private Key failed. Please check the private key and the public key updated on the git server for the user.",
                            e);

                } else {
                    message = "It appears that the Git Service is not available. Please recheck and retry. See exception cause.";
                }
            } else {
                // Only InvalidRemoteException reaches this branch.
                message = "It appears that the user does not have clone access to the project. In case you are accessing GIT via SSH, please verify that the private key for the right user is being used. Please recheck permissions and retry. See exception cause.";
            }
            return new NeedToRecheckAndRetryException(message, e);
        } else if (e instanceof WrongRepositoryStateException) {
            return new IncorrectRepositoryStateException(e.getMessage(), e);
        } else {
            return new GitServiceException("An exception occured when talking to the Git Server", e);
        }
    }

    /**
     * Makes a non-bare clone of the configured branch into the local directory. callGitCommand
     * wraps clone failures the same way as for other commands.
     */
    private Git cloneRepo(GitRepoConfig repoConfig) throws GitServiceException {
        CloneCommand cloneCommand = Git.cloneRepository();
        cloneCommand.setDirectory(new File(repoConfig.getLocalDir()));
        cloneCommand.setURI(repoConfig.getRepoUrl());
        cloneCommand.setBranch(repoConfig.getBranch());
        cloneCommand.setBare(false);
        populateUserCredentials(cloneCommand, repoConfig);
        return (Git) callGitCommand(cloneCommand);
    }

    /**
     * Every JGit call goes through here, and callers cast the Object result to the command's own
     * result type. A GitAPIException is converted by wrapAndReturnException. A
     * NullPointerException whose stack trace text contains the
     * CredentialsProviderUserInfo.promptPassword frame is replaced by a GitServiceException
     * listing likely key and permission causes, without the original as cause. Any other
     * NullPointerException is rethrown unchanged.
     */
    private Object callGitCommand(GitCommand<?> command) throws GitServiceException {
        try {
            return command.call();
        } catch (GitAPIException e) {
            throw wrapAndReturnException(e);
        } catch (NullPointerException e) {
            String exceptionString = Utils.convertExceptionToString(e);
            if (exceptionString.contains("CredentialsProviderUserInfo.promptPassword")) {
                throw new GitServiceException(String.format(
                        "An exception occured, most likely due to one of the following reasons\n\t%s\n\t%s\n\t%s\n\t%s",
                        "The private key file is not available",
                        "The private key is outdated/has an incorrect key, or the public key has not been updated against the user's profile",
                        "The private key has a passphrase which has not been provided, or the passphrase provided is incorrect",
                        "The user does not have clone permissions on the project"));
            }
            throw e;
        }
    }
}
