/*
 * Keeps a map from repository names to repositories. The map is built from the JSON held in the
 * REPOSITORIES property and written back to the property store whenever repositories are added or
 * removed. load reads an optional property file; then init resolves BASEDIR, rebuilds the map
 * through loadRepositories and checks DEFAULT_COMPOSITION_REPO against it. RepositoryFactory
 * creates each repository from its property map, with its local directory resolved against the
 * base directory. Load and refresh failures are collected per repository into an ErrorBlock so the
 * others still proceed, while the add, remove and save methods throw.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PropertyManager;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ArrayOfEspException;

public class RepositoryManager {

    /**
     * Key looked up by getDefaultRepository; it is separate from the DEFAULT_COMPOSITION_REPO
     * property.
     */
    public static final String DEFAULT_REPO_NAME = "default";

    /**
     * Repositories keyed by name; init replaces the whole map, and toPropertyString serialises it
     * back for the REPOSITORIES property.
     */
    private HashMap<String, IRepository> repos = new HashMap<>();
    /**
     * This value is only used until init reads BASEDIR and turns it into an absolute path.
     */
    private String baseRepoDir = "HIPIERepos";

    private static Logger logger = Logger.getLogger(RepositoryManager.class);

    /**
     * Loading errors do not make construction fail; they are only reported through Trace.Error, so
     * the manager may hold fewer repositories than configured.
     */
    public RepositoryManager(String configFilename, Boolean refresh) throws Exception {
        ErrorBlock er = load(configFilename, refresh);
        if (er.getErrors().size() > 0) {
            Trace.Error(er.toECLErrorString());
        }
    }

    /**
     * Leaves the map empty and the base directory at its initial relative value until load or the
     * setters are called.
     */
    public RepositoryManager() throws Exception {
        return;
    }

    public ErrorBlock load(String configFilename, Boolean refresh) throws Exception {
        ErrorBlock er = new ErrorBlock();
        // A null or missing file name is skipped, so init then works on whatever properties are
        // already loaded.
        if (configFilename != null && new File(configFilename).exists()) {
            PropertyManager.LoadFromFile(configFilename);
        }
        er.addAll(init(refresh));
        return er;
    }

    public void saveFile(String repoName, String fileName, String fileContent, Boolean updateRemote) throws Exception {
        IRepository repo = getRepos().get(repoName);
        if (repo == null) {
            throw new Exception("Repository " + repoName + " does not exist");
        }
        // The name is lowercased before saving, so 'Foo.ecl' and 'foo.ecl' address the same file.
        repo.saveFile(fileName.toLowerCase(), fileContent, updateRemote);
    }

    public void removeRepository(String repoName, Boolean deleteOnDisk) throws Exception {
        IRepository repo = repos.get(repoName);
        if (repo == null) {
            logger.error("Cannot delete Repository: Repository " + repoName + " does not exist ");
            throw new Exception("Cannot delete Repository: Repository " + repoName + " does not exist ");
        }
        // The repository is closed and dropped from the map before the properties are rewritten,
        // so the saved REPOSITORIES list no longer contains it.
        repo.close();

        String repodir = repo.getLocaldir();

        repos.remove(repoName);

        PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());
        try {
            saveRepositoryProperties();
        } catch (Exception e) {
            logger.error("Cannot delete Repository " + repoName + ": Unable to update repository properties. " + e.getMessage());
            // If saving fails, the repository is reopened and put back, so the in-memory map again
            // holds it as before the call.
            repo.open();
            repos.put(repoName, repo);
            throw new Exception("Cannot delete Repository " + repoName + ": Unable to update repository properties. " + e.getMessage(), e);
        }

        // Local files are deleted only after the properties were saved, using the path read before
        // the repository left the map.
        if (deleteOnDisk) {
            try {
                FileUtils.deleteDirectory(new File(repodir));
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Cannot delete local Repository files for " + repoName + ":" + e.getMessage());
                throw new Exception("Cannot delete local Repository files for " + repoName + ":" + e.getMessage(), e);
            }
        }
    }

    protected ErrorBlock init(Boolean refresh) {
        ErrorBlock er = new ErrorBlock();
        // Clears the map first, so a repeated init keeps nothing from an earlier configuration.
        repos = new HashMap<>();
        try {
            String defaultrepo = PropertyManager.GetProperty("DEFAULT_COMPOSITION_REPO");
            baseRepoDir = new File(PropertyManager.GetProperty("BASEDIR")).getAbsolutePath();
            String repstring = PropertyManager.GetProperty("REPOSITORIES");
            // The error block from loading replaces the empty one, so an error from the
            // default-repo check below is added to it.
            er = loadRepositories(repstring, refresh);
            
            // A configured default composition repo that failed to load or is absent from
            // REPOSITORIES becomes an INIT_ERROR entry rather than an exception to the caller.
            if (defaultrepo != null && !defaultrepo.isEmpty() && !repos.containsKey(defaultrepo)) {
                throw new Exception("Default composition repo " + defaultrepo + " specified in repository config file does not exist.");
            }
        } catch (Exception e) {
            er.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.INIT_ERROR, e.getMessage()));
        }
        return er;
    }

    /**
     * Registers an already built repository and updates the REPOSITORIES property in memory only;
     * unlike the map overload it does not call setManager, and nothing reaches the file until
     * saveRepositoryProperties.
     */
    public void addRepository(String name, IRepository repo) throws Exception {

        if (repos.containsKey(name)) {
            throw new Exception("A repository named " + name + " already exists");
        }
        repo.setName(name);
        repos.put(name, repo);
        PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());
    }

    public void addRepository(String name, HashMap<String, Object> repoProps) throws Exception {
        if (repos.containsKey(name)) {
            throw new Exception("A repository named " + name + " already exists");
        }

        // The default local directory is the repository name under the base directory, e.g. base
        // /r and name x give /r/x.
        String localrepodir = baseRepoDir + File.separator + name;
        File test = new File(localrepodir);
        // An existing directory is moved into "<dir>backup", so base /r and name x leave the old
        // files at /r/xbackup/x, or at /r/xbackupN/x with the first free N if that is taken.
        if (test.exists()) {
            File backup = new File(test + "backup");
            for (int i = 1; new File(backup, test.getName()).exists(); i++) {
                backup = new File(test + "backup" + i);
            }
            FileUtils.moveDirectoryToDirectory(test, backup, true);
        }

        // A caller-supplied localdir is kept as given, although the backup move above still acts
        // on the default location.
        if (!repoProps.containsKey("localdir")) {
            repoProps.put("localdir", localrepodir);
        }
        IRepository repo = RepositoryFactory.getInstance().GetRepo(repoProps);
        repo.setName(name);
        repo.setManager(this);
        
        repos.put(name, repo);

        PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());
    }

    /**
     * Writes both the base directory and the current repository list, so load can rebuild the same
     * map from this file.
     */
    public void saveRepositoryProperties(String filename) throws Exception {
        PropertyManager.GetProperties().put("BASEDIR", getBaseRepoDir());
        PropertyManager.GetProperties().put("REPOSITORIES", toPropertyString());
        PropertyManager.SaveToFile(filename);
    }

    public void saveRepositoryProperties() throws Exception {
        saveRepositoryProperties(PropertyManager.GetPropertyFilename());
    }

    /**
     * Each entry of the parsed JSON object is built on its own, so one failing repository adds an
     * error and the loop goes on with the next.
     */
    @SuppressWarnings("unchecked")
    public ErrorBlock loadRepositories(String repstring, Boolean refresh) {
        ErrorBlock er = new ErrorBlock();
        JSONObject json = (JSONObject) JSONValue.parse(repstring);

        // Unparseable text gives null here, and the whole list is rejected with a single error.
        if (json == null) {
            er.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.INIT_ERROR, "Invalid repository json in " + repstring));
            return er;
        }
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String repoName = "";
            try {
                // Each value must be a JSON object; anything else throws ClassCastException and is
                // reported under that name.
                HashMap<String, Object> repoProps = (HashMap<String, Object>) entry.getValue();
                repoName = entry.getKey();
                
                File basedir =  new File(baseRepoDir);
                File localdir = null;
                if (repoProps.containsKey("localdir")) {
                    localdir = new File((String) repoProps.get("localdir"));
                }
                // Resolve the repository's local directory against the base dir
                if (repoProps.containsKey("localdir") && repoProps.get("localdir") != null && !repoProps.get("localdir").equals("")) {
                    if (localdir != null && !localdir.exists() && !localdir.getAbsolutePath().startsWith(basedir.getAbsolutePath())) {
                        // localdir specified but does not exist, create a relative path to the basedir
                        repoProps.put("localdir", new File(new File(baseRepoDir), localdir.getName()).getAbsolutePath());
                    } else if (localdir != null && localdir.getAbsolutePath().equals(basedir.getAbsolutePath())) {
                        // localdir specified is basedir, use path under base dir with repo name
                        localdir = new File(basedir, repoName);
                        repoProps.put("localdir", localdir.getAbsolutePath());
                    } else if (localdir != null && new File(baseRepoDir, (String) repoProps.get("localdir")).exists()) {
                        // repo localdir is relative to base repo dir, update to absolute path.
                        repoProps.put("localdir", new File(baseRepoDir, (String) repoProps.get("localdir")).getAbsolutePath());
                    }
                } else {
                    // default repo stored under basedir using repo name
                    localdir = new File(basedir, repoName);
                    repoProps.put("localdir", localdir.getAbsolutePath());
                }

                // Without a property file on disk, the repository directory and its parent are
                // created here if absent.
                if (!(new File(PropertyManager.GetPropertyFilename())).exists()) {
                    Trace.Info("No config file given, using repository in " + (String) repoProps.get("localdir"));
                    // Create repo directory if it does not exist
                    File check = new File((String) repoProps.get("localdir"));
                    if (!check.exists()) {
                        if (!new File(check.getParent()).exists()) {
                            Files.createDirectory(new File(check.getParent()).toPath());
                        }
                        Files.createDirectory(check.toPath());
                    }
                }

                IRepository repo = RepositoryFactory.getInstance().GetRepo(repoProps);
                repo.setManager(this);
                repo.setName(repoName);
                Trace.Info("Initialized repository " + repo.getName());
                // With refresh set, each repository fetches its latest content before it is
                // registered, so a failure there keeps it out of the map.
                if (refresh) {
                    repo.getLatest(false);
                }

                repos.put(repoName, repo);
            } catch (Exception e1) {
                // Rip out the actual error message.
                String exception = e1.getMessage();
                // An ESP fault wrapped as the cause is unwrapped so its individual messages are
                // reported, joined by commas: messages 'a' and 'b' give 'a,b'. Otherwise the
                // exception's own message is used.
                if (e1.getCause() != null && e1.getCause() instanceof ArrayOfEspException) {
                    e1 = (ArrayOfEspException) (e1.getCause());
                }
                if (e1 instanceof ArrayOfEspException) {
                    ArrayOfEspException ae = (ArrayOfEspException) e1;
                    if (ae != null && ae.getException() != null && ae.getException().length > 0) {
                        exception = "";
                        for (int i = 0; i < ae.getException().length; i++) {
                            if (exception.length() > 0)
                                exception += ",";
                            exception += ae.getException()[i].getMessage();
                        }
                    }
                }
                HError e = new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.INIT_ERROR, "Error loading plugins and compositions from repository " + repoName
                        + ":" + exception);
                er.add(e);
                
            }
        }
        return er;
    }

    public HashMap<String, IRepository> getRepos() {
        return repos;
    }

    public void setRepos(HashMap<String, IRepository> repos) {
        this.repos = repos;
    }

    public String getBaseRepoDir() {
        return baseRepoDir;
    }

    public void setBaseRepoDir(String baseRepoDir) {
        this.baseRepoDir = baseRepoDir;
    }

    /**
     * Calls getLatest on every registered repository and collects one error per failure, with the
     * same ESP message extraction as loadRepositories.
     */
    public ErrorBlock refreshAll() throws Exception {
        ErrorBlock eb = new ErrorBlock();

        for (IRepository repo : repos.values()) {
            String repoName = repo.getName();
            try {
                repo.getLatest(false);
            } catch (Exception e1) {
                // Rip out the actual error message.
                String exception = e1.getMessage();
                if (e1.getCause() != null && e1.getCause() instanceof ArrayOfEspException) {
                    e1 = (ArrayOfEspException) (e1.getCause());
                }
                if (e1 instanceof ArrayOfEspException) {
                    ArrayOfEspException ae = (ArrayOfEspException) e1;
                    if (ae != null && ae.getException() != null && ae.getException().length > 0) {
                        exception = "";
                        for (int i = 0; i < ae.getException().length; i++) {
                            if (exception.length() > 0)
                                exception += ",";
                            exception += ae.getException()[i].getMessage();
                        }
                    }
                }
                HError e = new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.INIT_ERROR, "Error loading plugins and compositions from repository " + repoName + ":"
                        + exception);
                eb.add(e);
            }
        }
        return eb;
    }

    /**
     * Maps each name to its getListProperties result; one repository that throws aborts the whole
     * listing.
     */
    public HashMap<String, Object> listRepositories() throws Exception {
        HashMap<String, Object> allrepos = new HashMap<>();

        for (Map.Entry<String, IRepository> repo : repos.entrySet()) {
            allrepos.put(repo.getKey(), repo.getValue().getListProperties());
        }
        return allrepos;
    }

    /**
     * Produces the JSON stored under REPOSITORIES, in the shape loadRepositories parses back.
     */
    public String toPropertyString() {
        HashMap<String, Object> repomap = new HashMap<>();

        for (Map.Entry<String, IRepository> r : repos.entrySet()) {
            repomap.put(r.getKey(), r.getValue().getSaveProperties());
        }

        return JSONObject.toJSONString(repomap);
    }

    public IRepository getDefaultRepository() {
        if (repos.containsKey(DEFAULT_REPO_NAME)) {
            return repos.get(DEFAULT_REPO_NAME);
        }

        return null;
    }
    
    /**
     * Returns null when the property is unset or names no registered repository.
     */
    public IRepository getDefaultCompositionRepository() {
        String name = PropertyManager.GetProperty("DEFAULT_COMPOSITION_REPO");
        if (repos.containsKey(name)) {
            return repos.get(name);
        }

        return null;
    }

    public void writeECLToRepository(IRepository repo, HPCCConnection conn, String filename, String ecl) throws Exception {
        long beginTime = System.currentTimeMillis();
        // The primary copy uses the lowercased name, while the legacy copy below uses the name as
        // given.
        repo.saveFile(filename.toLowerCase(), ecl, true);

        long legacyBeginTime = System.currentTimeMillis();
        // In legacy mode, also write the file to the connection's HPCC repository unless it is the target already
        if (conn.isLegacyFlag() && !(repo instanceof HPCCRepository)) {
            // The HPCC repository is looked up by the connection's server host. On first use it is
            // created with its local directory at <base>/<host> and registered under that host.
            HPCCRepository repo2 = (HPCCRepository) repo.getManager().getRepos().get(conn.getServerHost());
            if(repo2 == null){
                repo2 = new HPCCRepository(conn, getBaseRepoDir() + File.separator + conn.getServerHost());
                repo2.setLocaldir(new File(getBaseRepoDir(), conn.getServerHost()).getAbsolutePath());
                addRepository(repo2.getServerHost(), repo2);
            }
            repo2.saveFile(filename, ecl, true);
            
                
            // When DELETE_TEMP_FILES is 'true' in any case, the directory that held the written
            // file is removed afterwards.
            if ("true".equalsIgnoreCase(PropertyManager.GetProperty("DELETE_TEMP_FILES"))) {
                File dir = new File(repo2.getLocaldir(), filename).getParentFile();

                if (dir != null) {
                    if (dir.exists()) {
                        Trace.Info("Deleting temporary dir " + dir.getAbsolutePath());
                        dir.delete();
                    }
                }
            }
        }

        // The legacy timing is logged even when the legacy branch was skipped.
        Trace.Trace("RepositoryManager.writeECLToRepository() legacy timing:" + (System.currentTimeMillis() - legacyBeginTime));
        Trace.Trace("RepositoryManager.writeECLToRepository() timing:" + (System.currentTimeMillis() - beginTime));
    }

}
