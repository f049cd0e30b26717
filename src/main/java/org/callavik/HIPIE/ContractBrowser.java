package org.callavik.HIPIE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.base.HIPIEBrowser;
import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.base.HIPIEElementReader;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.callavik.HIPIE.utils.Trace;

/**
 * This class handles the discovery & cataloging of Contracts src files in repositories
 *
 */
public class ContractBrowser extends HIPIEBrowser {

    /**
     * Contract browser manager constructor
     *
     * @param base Base path to begin searching Contracts from.
     */
    public ContractBrowser(String base) {
        // "dud" is the file extension that the browser catalogs.
        super(new File(base), "dud");
    }

    /*
     * Contract browser manager constructor
     */
    public ContractBrowser() {
        super("dud");

    }

    /**
     * Registers each repository of the manager under its key. Any failure is rethrown with its
     * message.
     */
    public ContractBrowser(RepositoryManager rm) throws Exception {
        super("dud");

        repoManager = rm;
        try {
            for (Map.Entry<String, IRepository> entry : repoManager.getRepos().entrySet()) {
                this.addRepository(entry.getKey(), entry.getValue().getLocaldir(), "dud");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error loading Contract browser repository info:" + e.getMessage());
        }
    }

    /**
     * Parses the text into a throwaway Contract and returns its parse errors. An exception becomes
     * a single VALIDATE error instead of propagating.
     */
    @Override
    public ErrorBlock validate(String dudecontent) throws Exception {
        ErrorBlock err = new ErrorBlock();
        Contract con = new Contract();
        try {
            con.read(dudecontent);
            return con.getParseErrors();
        } catch (Exception e) {
            err.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.VALIDATE, HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
            return err;
        }
    }

    /**
     * Copies cmp by its text under a new file and name, derives its repository location, saves it
     * to disk and registers it. newfilename must lie under cmp's repository local directory.
     */
    public Contract addContract(Contract cmp, String newname, File newfilename) throws Exception {

        Contract cmp3 = new Contract(cmp.getName(), cmp.toString());
        String parentdir, basedir;
        basedir = parentdir = "";

        cmp3.setFileName(newfilename.getAbsolutePath());
        cmp3.setRepository(cmp.getRepository());

        // set the repository location.
        if ((cmp.getRepositoryLocation() == null) || (cmp.getRepositoryLocation().isEmpty())) {
            // if there's no repository location, derive it from the repository directory name
            if (cmp3.getRepository() != null) {
                // Without a repository, basedir stays empty.
                basedir = new File(cmp3.getRepository().getLocaldir()).getName() + ".";
            }
        } else {
            // Only the part up to and including the first dot is kept, e.g. "base.sub.dir" gives
            // "base.".
            if (cmp.getRepositoryLocation().contains(".")) {
                basedir = cmp.getRepositoryLocation().substring(0, cmp.getRepositoryLocation().indexOf('.') + 1);
            } else {
                basedir = cmp.getRepositoryLocation() + ".";
            }
        }
        if (newfilename != null && newfilename.toString().lastIndexOf(File.separator) > cmp3.getRepository().getLocaldir().length()) {
            // The directory path between the repository root and the file, dotted. For example,
            // root /r and file /r/a/b/x.dud give "a/b", then "a.b", so basedir "repo." yields
            // "repo.a.b".
            parentdir = newfilename.toString().substring(cmp3.getRepository().getLocaldir().length() + 1, newfilename.toString().lastIndexOf(File.separator));
        }
        if (parentdir.contains(File.separator)) {
            parentdir = parentdir.replace(File.separator, ".");
        }
        cmp3.setRepositoryLocation(basedir + parentdir);

        cmp3.setProp("NAME", Utility.GetHipieName(newname));

        // Save the contract file to the filesystem.
        cmp3.save();

        // Save the element.
        ContractElement ce = new ContractElement(cmp3.getName(), new File(cmp3.getFileName()), cmp3.getRepository().getName(), cmp3.getRepositoryManager());
        ce.setRepositoryLocation(cmp3.getRepositoryLocation());
        // Keyed by the absolute file name, the same key that take uses.
        HM.put(ce.getFileName(), ce);

        // Return the contract.
        return cmp3;
    }

    /**
     * Factory function to create the right type of element depending on the file extension This method is called by
     * the rescan, so it is invoked once for each file in the directory passed to the ElementBrowser constructor.
     *
     * @param name Name of file to process
     * @param thefile File to take a look at
     *
     */
    @Override
    public ErrorBlock take(String name, File thefile, String repodir) {
        // Called once per file on rescan. A path that is already cataloged returns an empty block
        // and is not reparsed.
        ErrorBlock eb = new ErrorBlock();
        // If the HIPIE system actually found this filename before, we stop the process
        if (super.has(thefile.getAbsolutePath())) {
            return eb;
        }
        Trace.Info("Loading Contract " + name + ":" + thefile.getPath());
        ContractElement ce = new ContractElement(name, thefile, currentRepo, repoManager);
        // store the file's last modified time on the element
        ce.setLastModified(thefile.lastModified());
        ce.setRepositoryLocation(repodir);
        // The element is registered before the file is read. A file that fails to read or parse
        // therefore stays in the catalog, with errors returned.
        HM.put(thefile.getAbsolutePath(), ce);
        String filetext = "";
        try {
            filetext = new String(Files.readAllBytes(thefile.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            HError err = new HError(HError.ErrorLevel.ERROR, HipieErrorType.PARSE, HipieErrorCode.FILE_READ_ERROR, "Unable to read Contract file from disk:" + e.getMessage());
            if (thefile != null) {
                err.setFilename(thefile.getAbsolutePath());
            }
            eb.add(err);
            return eb;
        }
        // parse the file with the element reader
        DudeBaseListener listener = new HIPIEElementReader(ce);
        try {
            this.currentElement = ce;
            // Reset so that only this file's syntax errors are checked below. currentElement is
            // cleared in finally whatever the outcome.
            parseErrors = new ErrorBlock();
            Utility.AntlrParse(filetext, listener, this);
            if (parseErrors.getErrors().size() > 0) {
                eb.addAll(parseErrors);
                HError err = ce.createError(HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR, "Invalid contract " + ce.getCanonicalName() + ", discarding");
                eb.add(err);
                return eb;
            }
        } catch (Exception e) {
            try {
                eb.add(ce.createError(HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR, "Error extracting basic information from Composition:" + ce.getName() + ":" + e.getMessage()));
            } catch (Exception inner) {
                inner.printStackTrace();
            }
        } finally {
            this.currentElement = null;
        }
        return eb;
    }

    public void updateContract(Contract cmp) {
        for (ContractElement ce : getContracts()) {
            // File names compare case-insensitively, and every matching element gets cmp.
            if (ce.getFileName().equalsIgnoreCase(cmp.getFileName())) {
                ce.setContract(cmp);
            }
        }
    }

    public Contract getContractByFilename(String filename) throws Exception {
        // Get a contract given its filename.
        ContractElement ce = (ContractElement) HM.get(filename);
        if (ce != null) {
            return ce.getContract();
        } else {
            return null;
        }
    }

    /**
     * Get a contract given its name, repo name and version
     *
     * @param matchname Contract name, whole or after a dot, to match
     * @param repo Repo name
     * @param version Contract version
     * @return the matching contract, or null if none is found
     */
    public Contract getContract(String matchname, String repo, String version)
            throws Exception {
        ArrayList<Contract> results = new ArrayList<Contract>();
        // match names case-insensitively
        matchname = matchname.toLowerCase();
        for (HIPIEElement he : HM.values()) {
            ContractElement ce = (ContractElement) he;
            if (ce != null && isNamed(ce.getCanonicalName().toLowerCase(), matchname)
                    && (repo == null || repo.isEmpty() || ce.getRepositoryName().equalsIgnoreCase(repo))
                    && (version == null || version.isEmpty() || ce.getVersion() == null || ce.getVersion().equalsIgnoreCase(version))) {
                // Each match is parsed here if not already cached.
                ce.load();
                results.add(ce.getContract());
            }
        }
        if (results.size() > 1) {
            ArrayList<Contract> unique = new ArrayList<Contract>();
            for (Contract con : results) {
                if (!unique.contains(con)) {
                    unique.add(con);
                }
            }
            if (unique.size() > 1) {
                if (repo != null && !repo.isEmpty()) {
                    throw new IllegalArgumentException("More than one contract found with name " + matchname + " in repository " + repo);
                } else {
                    throw new IllegalArgumentException("More than one contract found with name " + matchname + " in the registered repositories");
                }
            } else {
                logger.warn("Multiple instances of this contract exist; returning first instance");
                return unique.get(0);
            }
        } else if (results.size() == 0) {
            return null;
        } else {
            return results.get(0);
        }
    }

    /**
     * @return the repoManager
     */
    public RepositoryManager getRepositoryManager() {
        return repoManager;
    }

    @Override
    public void reset() {
        for (Map.Entry<String, HIPIEElement> el : HM.entrySet()) {
            ContractElement ce = (ContractElement) el.getValue();
            // Cached contracts are dropped before the map is replaced, so rescan parses every file
            // again.
            ce.Con = null;
            ce = null;
        }
        HM = new HashMap<String, HIPIEElement>();
        rescan();
    }

    public ArrayList<ContractElement> getContracts(ArrayList<String> namePatterns, ArrayList<String> repoIDs) {
        Collection<HIPIEElement> items = super.getItems(namePatterns, repoIDs);
        ArrayList<ContractElement> results = new ArrayList<ContractElement>();
        for (HIPIEElement he : items) {
            results.add((ContractElement) he);
        }
        return results;
    }

    public ArrayList<ContractElement> getContracts() {
        Collection<HIPIEElement> items = super.getItems();
        ArrayList<ContractElement> results = new ArrayList<ContractElement>();
        for (HIPIEElement he : items) {
            results.add((ContractElement) he);
        }
        return results;
    }
}
