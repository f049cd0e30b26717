/*
 * Indexes composition files found in the repository directories, keyed by absolute file path, and
 * answers lookups over them. The constructor copies repository settings from the contract browser
 * and then scans at once. Each file found goes through take, which reads it and runs a syntax pass
 * through the element reader. The resulting CompositionElement is stored in the shared map HM
 * unless reading or parsing throws. Full Composition objects are built lazily by each element when
 * a lookup asks for them. take writes currentElement and parseErrors on the browser itself, so
 * concurrent takes would interfere with each other.
 */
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
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.callavik.HIPIE.utils.Trace;

public class CompositionBrowser extends HIPIEBrowser
{

    /**
     * Element being parsed by take. It is set before the ANTLR pass and cleared after a pass that
     * returns normally; it stays set if parsing throws.
     */
    ContractElement currentElement;
    ContractBrowser contractBrowser; // for resolving contract properties of
                                     // constituate elements
    KelBrowser kelBrowser; // For resolving dude references
    HPCCManager hpccManager; // For resolving references

    public CompositionBrowser(ContractBrowser cb, HPCCManager hm, KelBrowser kb)
    {
        super("cmp");
        contractBrowser = cb;
        kelBrowser = kb;
        hpccManager = hm;
        // These are assigned before rescan, which runs inside this constructor.
        repositoryDirs = cb.getRepositoryDirs();
        repoManager = cb.getRepositoryManager();
        rescan();
    }

    @Override
    public ErrorBlock validate(String content) throws Exception
    {
    	// Parses the content as a throwaway composition named "test" and returns its parse errors.
    	// An exception during construction becomes a single SYSTEM_ERROR instead of propagating.
    	ErrorBlock err = new ErrorBlock();
    	
    	try {
    		Composition con = new Composition("test", content, contractBrowser, hpccManager, kelBrowser, repoManager);
    		return con.getParseErrors();
    	} catch (Exception e) {
    		err.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.SYSTEM_ERROR, e.getMessage()));
    		return err;
    	}

    }

    @Override
    public ErrorBlock take(String name, File thefile, String repositoryDir)
    {
        // A path already indexed returns an empty block, so repeated scans neither reload nor
        // re-report a file.
        if (super.has(thefile.getAbsolutePath())) return new ErrorBlock();

        Trace.T10("Loading Composition " + name + ":" + thefile.getPath());

        CompositionElement ce = new CompositionElement(name, thefile, currentRepo, contractBrowser, hpccManager, kelBrowser, repoManager);

        ce.setLastModified(thefile.lastModified());
        ce.setRepositoryLocation(repositoryDir);
        String filetext = "";
        try
        {
            filetext = new String(Files.readAllBytes(thefile.toPath()),
                    StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // On a read failure the error is recorded on the element and the method returns before
            // the HM.put below, so the file is not indexed.
            try
			{
				ce.addParseError(HipieErrorCode.FILE_READ_ERROR, "Unable to read composition " + ce.getCanonicalName() + ":" + e.getMessage());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
            return ce.getParseErrors();
        }

        DudeBaseListener cr = new HIPIEElementReader(ce);
        try
        {
            currentElement = ce;
            // Reset per file so the size check below counts only this file's syntax errors, with
            // this browser passed into AntlrParse.
            this.parseErrors = new ErrorBlock();
            Utility.AntlrParse(filetext, cr, this);
            
            // Syntax errors only add an error to the element; it still reaches HM below.
            if (this.parseErrors.size() > 0)
            {
				ce.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR,
						"Discarding invalid composition " + ce.getCanonicalName());
            }

            currentElement = null;
        }
        catch (Exception e)
        {
            // An exception here returns before HM.put, leaving the element unindexed and
            // currentElement still pointing at it.
            try
			{
				ce.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR,
						"Discarding invalid composition " + ce.getCanonicalName()
								+ ". Error extracting basic information from Composition:" + e.getMessage());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
            return ce.getParseErrors();
        }

        // Same key as the has check at the top of take.
        HM.put(thefile.getAbsolutePath(), ce);
        return ce.getParseErrors();
    }


    /**
     * The filename must be the absolute path used as the HM key. The element builds its
     * Composition on demand.
     */
    public Composition getCompositionByFilename(String filename) throws Exception
    {
        CompositionElement ce = (CompositionElement) HM.get(filename);
        if (ce != null) return ce.getComposition();
        return null;
    }

    /**
     * Linear scan that returns the first case-insensitive match in HashMap iteration order.
     */
    public CompositionElement getCompositionElementByCanonicalName(String name)
            throws Exception
    {
        for (HIPIEElement ce : HM.values())
        {
            if (ce.getCanonicalName().equalsIgnoreCase(name))
            {
                return (CompositionElement) ce;
            }
        }
        return null;
    }


    public Composition getComposition(String matchname, String repo,
            String version) throws Exception
    {
        ArrayList<Composition> results = new ArrayList<Composition>();

        // The id comparison below uses the lowercased name and is case-sensitive.
        matchname = matchname.toLowerCase();


        for (HIPIEElement he : HM.values())
        {
        	CompositionElement ce = (CompositionElement)he;
            // The name matches case-insensitively, whole or after a dot, so "sales" matches
            // "acme.Sales" but not "MonthlySales". A null or empty repo or version matches any,
            // and so does an element with no version.
            if (ce != null
                    && (isNamed(ce.getCanonicalName().toLowerCase(), matchname) || ce.getId().equals(
                            matchname))
                    && (repo == null || repo.isEmpty() || ce
                            .getRepositoryName().equalsIgnoreCase(repo))
                    && (version == null || version.isEmpty()
                            || ce.getVersion() == null || ce.getVersion()
                            .equalsIgnoreCase(version)))
            {
        		// Every matching element is loaded, so one lookup may parse several files.
        		ce.Load();
                results.add(ce.getComposition());
            }
        }

        // Duplicates are removed with contains, which uses Composition.equals. Two or more
        // distinct results throw, while results that are all equal log a warning and return the
        // first one.
        if (results.size() > 1)
        {

            ArrayList<Composition> unique = new ArrayList<Composition>();
            for (Composition con : results)
            {
                if (!unique.contains(con)) unique.add(con);
            }

            if (unique.size() > 1)
            {
                if (repo != null && !repo.isEmpty())
                    throw new IllegalArgumentException(
                            "More than one Composition found with name "
                                    + matchname + " in repository " + repo);
                else
                    throw new IllegalArgumentException(
                            "More than one Composition found with name "
                                    + matchname + " in the registered repositories");

            }
            else
            {
                logger.warn("Multiple instances of this Composition exist; returning first instance");
                return unique.get(0);
            }
        }
        else if (results.size() == 0)
        {
            return null;
        }
        else
        {
            return results.get(0);
        }
    }

    /**
     * Clear out existing compositions in browser ready for rebuilding
     */
    @Override
    public void reset()
    {
    	// Drops each element's cached Composition, then replaces the map and rescans, so the index
    	// is rebuilt from the files.
    	for (Map.Entry<String, HIPIEElement> el : HM.entrySet())
		{
			CompositionElement ce = (CompositionElement)el.getValue();
			ce.Comp = null;
			ce = null;
		}
    	HM = new HashMap<String, HIPIEElement>();
        rescan();
    }

    public HashMap<String, CompositionElement> getCompositions(ArrayList<String> namePatterns, ArrayList<String> repoIDs)
    {

        Collection<HIPIEElement>  items = super.getItems(namePatterns, repoIDs);

        HashMap<String, CompositionElement> results = new HashMap<String, CompositionElement>();

        for (HIPIEElement he : items)
        {
            // Keyed by name, so items that share a name keep only the last one iterated.
            results.put(he.getName(), (CompositionElement)he);
        }

        return results;
    }


    public HashMap<String, CompositionElement> getCompositions()
    {
        ArrayList<String> namePatterns = new ArrayList<String>();
        ArrayList<String> repoIds = new ArrayList<String>();

        return getCompositions(namePatterns, repoIds);
    }

    

    /**
     * Add a copy of a composition under a new name and file
     *
     * @param cmp
     *            the composition to copy
     * @param newname
     *            the name to assign
     * @param newfilename
     *            the file to save the copy to
     * @param template
     *            whether the copy is marked as a template
     * @return the new composition
     * @throws Exception
     */
    public Composition addComposition(Composition cmp, String newname,
            File newfilename, Boolean template) throws Exception
    {
        // TEMPLATE is read from the copy before it is renamed, so it reflects the source
        // composition.
        Composition copy = new Composition(cmp);
        String templ = copy.getProperty("TEMPLATE", "", "");

        copy.setName(newname);

        // Template check
        // Set TEMPLATE to the new name when requested and none exists; otherwise clear an existing TEMPLATE.
        if (template && templ.trim().isEmpty())
        {
            copy.setProp("TEMPLATE", newname);
        }
        else if (!templ.trim().isEmpty())
        {
            // A typed null selects the setProp overload that takes a Property.
            Property nval = null;
            copy.setProp("TEMPLATE", nval);

        }

        String basedir = "";
        String parentdir = "";
        copy.setFileName(newfilename.getAbsolutePath());
        // Keeps the source location up to and including its first dot, e.g. "reports.sales" gives
        // "reports.". With no dot, indexOf is -1 and substring(0, 0) gives "".
        if (cmp.getRepositoryLocation() != null && cmp.getRepositoryLocation() != "")
        	basedir = cmp.getRepositoryLocation().substring(0, cmp.getRepositoryLocation().indexOf('.') + 1);
        // Takes the directories between the repository's local dir and the file. For local dir
        // "/repo" and file "/repo/a/b/x.cmp", the last separator (9) is past the length (5), so
        // this yields "a/b". The next step turns that into "a.b", and the location becomes
        // "reports.a.b". A file directly in the local dir leaves parentdir empty.
        if (newfilename != null && newfilename.toString().lastIndexOf(File.separator) > copy.getRepository().getLocaldir().length())
        	parentdir = newfilename.toString().substring(copy.getRepository().getLocaldir().length()+1, newfilename.toString().lastIndexOf(File.separator));
        if (parentdir.contains(File.separator))
        	parentdir = parentdir.replace(File.separator, ".");
        copy.setRepositoryLocation(basedir+parentdir);
        
        // Name check
        copy.setProp("NAME", Utility.GetHipieName(newname));

        // Saved before indexing, so an exception from save leaves HM unchanged.
        copy.save();

        CompositionElement ce = new CompositionElement(copy, contractBrowser, hpccManager, kelBrowser);

        // Keyed by the element's file name, which comes from the absolute path set on the copy
        // above.
        HM.put(ce.getFileName(), ce);

        return copy;
    }

    /**
     * Update Composition object in elements with the HM table
     *
     * @param cmp
     *            the Composition object to update
     */
    public void updateComposition(Composition cmp)
    {
        // Every element whose file name matches, ignoring case, gets this object. setComposition
        // then refreshes its cached metadata.
        for (HIPIEElement he : HM.values())
        {
            CompositionElement ce = (CompositionElement) he;
            if (ce.getFileName().equalsIgnoreCase(cmp.getFileName()))
            {
                ce.setComposition(cmp);
            }
        }
    }

	public void getInstanceInfo()
	{
	}

}
