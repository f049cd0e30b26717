/*
 * Index entry for one composition file: it holds the file's metadata and builds the full
 * Composition on first request. Entries built from a file start with no Composition and create it
 * in Load, called from getComposition. Entries built from an existing Composition take it directly
 * and copy its properties into the inherited metadata fields. getContract hands back the same
 * cached object.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.util.Date;

import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.lanvira.error.IErrorSource;

public class CompositionElement extends ContractElement
{
	/**
	 * Null until loaded or set; CompositionBrowser.reset nulls it to force a rebuild.
	 */
	protected Composition Comp;
	protected ContractBrowser contractBrowser;
	protected KelBrowser kelBrowser;
	protected HPCCManager hpccManager;
	protected String hpccStatus;

	CompositionElement(String n, File f, String repo, ContractBrowser cb, HPCCManager hm, KelBrowser kb, RepositoryManager rm)
	{
		super(n, f, repo, rm);
		this.hpccManager = hm;
		this.kelBrowser = kb;
		this.contractBrowser = cb;
		this.Comp = null;
	}

	CompositionElement(Composition cmp, ContractBrowser cb, HPCCManager hm, KelBrowser kb)
	{
		super(cmp.getName(), new File(cmp.getFileName()), cmp.getRepositoryName(), cmp.getRepositoryManager());
		this.hpccManager = hm;
		this.kelBrowser = kb;
		this.contractBrowser = cb;
		this.setComposition(cmp);
	}

	protected void Load() throws Exception
	{
		// Does nothing if already loaded.
		if (this.Comp == null)
		{
			Comp = new Composition(this.getName(), new File(this.getFileName()), this.getRepositoryName(),this.contractBrowser, this.hpccManager, this.kelBrowser, this.repoManager);
			Comp.setRepositoryLocation(this.getRepositoryLocation());
			try
			{
				IRepository repo = this.contractBrowser.getRepositoryManager().getRepos().get(this.getRepositoryName());
		        Comp.setRepository(repo);
			} catch (Exception e) 
			{
				// Cleared so that a later call retries the load, and the cause is replaced by a
				// message naming the repository.
				this.Comp = null;
				throw new Exception("Could not retrieve composition repository " + this.getRepositoryName());
			}
			Comp.setLastModified(this.lastModified);
			// An id stored in the file wins; the element's id is used only when the file has none.
			if (!Comp.isIdInFile())
			{
				Comp.setId(this.getId());
			}
		}
	}

	public Composition getComposition() throws Exception
	{
		if (this.Comp == null)
		{
			this.Load();
		}
		return this.Comp;
	}

	@Override
	public Contract getContract() throws Exception {
		return getComposition();
	}

	
	public void setComposition(Composition cmp)
	{
		this.Comp = cmp;
		this.name = cmp.getName();
		this.repositoryLocation = cmp.getRepositoryLocation();
		// AUTHOR is first set from the list's first entry, then overwritten by the getProperty
		// call further down, whose value is the one that remains.
		if (cmp.getProperty("AUTHOR") != null && cmp.getProperty("AUTHOR").size()>=1) {this.author = cmp.getProperty("AUTHOR").get(0);}
		// Uses the current time, not the file's modification time.
		this.lastModified = (new Date()).getTime();
		this.label = cmp.getProperty("LABEL", "", "");
		this.version = cmp.getProperty("VERSION", "", "");
		this.category = cmp.getProperty("CATEGORY", "", "");
		this.description = cmp.getProperty("DESCRIPTION", "", "");
		this.author = cmp.getProperty("AUTHOR", "", "");
		// Unlike the other fields, TEMPLATE is read with a null second argument.
		this.templateName = cmp.getProperty("TEMPLATE", null, "");
		this.permissions = cmp.getPermissions();
	}

	public String getHpccStatus()
	{
		return hpccStatus;
	}

	public void setHpccStatus(String hpccStatus)
	{
		this.hpccStatus = hpccStatus;
	}

	@Override
	public String toString()
	{
		// Reports only whether Comp is loaded, without triggering a load.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("hpccStatus:").append(String.valueOf(this.hpccStatus)).append("\n");
		sb.append("Composition object:");
		if (this.Comp == null) sb.append("not loaded yet");
		else sb.append("loaded");
		sb.append("\n");
		return sb.toString();
	}

	@Override
	public IErrorSource getErrorSource() {return HipieErrorSource.COMPOSITION;}

}
