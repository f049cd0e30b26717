/*
 * Catalog entry for one contract file that builds its Contract lazily. On first need, load creates
 * the Contract from the file name, repository name, repository location and last-modified time,
 * and getContract calls it while Con is null; setContract replaces the cached object.
 */
package org.callavik.HIPIE;

import java.io.File;

import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.lanvira.error.IErrorSource;

public class ContractElement extends HIPIEElement {

    protected Contract Con = null;

    ContractElement(String n, File f, String repo, RepositoryManager rm) {
        super(n, f, repo, rm);
    }

    /**
     * Load the underlying contract object using the lower level HIPIE API.
     *
     */
    @Override
    protected void load() throws Exception {
        if (Con == null) {
            Con = new Contract(getName(), new File(getFileName()), repositoryName);
            Con.setRepositoryLocation(getRepositoryLocation());
            Con.setLastModified(lastModified);
            // The repository is looked up by name only when a manager exists; otherwise none is
            // set.
            if (repoManager != null)
                Con.setRepository(repoManager.getRepos().get(repositoryName));
        }
    }


    /**
     * Get the instance label of the contract
     *
     *
     */
    @Override
    public String getLabel() {
        // Falls back to the element name when no label is set.
        if (label == null) {
            return name;
        } else {
            return label;
        }
    }

    public Contract getContract() throws Exception {
        if (Con == null) {
            load();
        }
        return Con;
    }

    public void setContract(final Contract cmp) {
        Con = cmp;
    }

    @Override
    public IErrorSource getErrorSource() {
        return HipieErrorSource.CONTRACT;
    }
 }
