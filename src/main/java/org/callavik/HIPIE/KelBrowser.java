/*
 * Loads KEL source files from the registered repositories into a map keyed by absolute path, and
 * parses each one through a KelService that is created on first use. Parsed files and saved Kels
 * are all added to that service under the single id in KELBASE_ID. Files enter the map through
 * take, which reads and parses them, or through saveKel and saveKelAs, which write through the
 * repository manager and then update both the map and the service. getKelByFilename, getKel and
 * getKels read the map, and reset drops the cached Kels and rescans. generateECL compiles KEL text
 * to ECL, using a search path built from the repository directories.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.base.HIPIEBrowser;
import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.io.FileFinder;
import org.lanvira.kel.CompilerInputs;
import org.lanvira.kel.CompilerOutputs;
import org.lanvira.kel.Main;
import org.lanvira.kelbase.Kel;
import org.lanvira.kelbase.KelService;
import org.callavik.HIPIE.utils.Trace;

public class KelBrowser extends HIPIEBrowser {
	/**
	 * Shared id under which take, saveKel and saveKelAs add each Kel. getKelbase reads the
	 * combined entry back.
	 */
	public static final String KELBASE_ID="GLOBAL";

	/**
	 * Builds a search list with a ';' after every directory, e.g. dirs /a and /b give "/a;/b;". It
	 * passes "i" and that list as compiler arguments. Any compiler errors are joined with newlines
	 * into one Exception instead of returning partial output.
	 */
	public String generateECL(String kel) throws Exception {
		String keldirs = "";
		for(String dir : getRepositoryDirs().values()) {
			keldirs += dir + ";";
		}
		for(IRepository repo : this.getRepositoryManager().getRepos().values()) {
			// A repository's local dir is added only when FileFinder.Exists reports a match for
			// KEL followed by up to two digits, such as KEL, KEL1 or KEL12.
			if(FileFinder.Exists(repo.getLocaldir(), "^KEL\\d{0,2}$")) {
				keldirs += repo.getLocaldir() + ";";
			}
		}
		String[] args = new String[]{"i",keldirs};
		CompilerInputs ci = new CompilerInputs(args,kel);
		
		CompilerOutputs co = Main.compile(ci);
		if(co.getErrors() != null && co.getErrors().length > 0)
			throw new Exception(StringUtils.join(co.getErrors(), "\n"));
		
		return co.getOutput();
	}
	
	/**
	 * Pre-builds a Kel holding the raw text. If the service throws, the caller still gets that
	 * object, carrying an UNCAUGHT_EXCEPTION parse error, instead of an exception. On success the
	 * service's Kel replaces it. Neither result is registered under KELBASE_ID.
	 */
	public Kel getKelFromText(String text) {
		Kel k = new Kel();
		k.setSourceText(text);
		
		try {
			k = getKelService().getKelFromText(text);
		} catch (Exception e) {
			try {
				k.addParseError(HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage());
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return k;
	}
	
	/**
	 * Picks the target path: base dir /repo/alice with user alice gives /repo/alice/name.kel, and
	 * base dir /repo gives /repo/alice/name.kel as well. The file is written to currentRepo before
	 * the Kel's name and filename are updated. A new element then replaces any map entry for that
	 * absolute path.
	 */
	public void saveKelAs(String user, Kel k, String name) throws Exception {
		File savefile = null;
		if(getBaseDir().endsWith(File.separator + user)) {
			savefile = new File(getBaseDir(), name + ".kel");
		}
		else {
			savefile = new File(getBaseDir(), user + File.separator + name + ".kel");
		}
		getRepositoryManager().saveFile(this.currentRepo, savefile.getAbsolutePath(), k.toString(),false);
		
		k.setName(name);
		k.setFileName(savefile.getAbsolutePath());
		
		KelElement ce = new KelElement(name,savefile, this.currentRepo, this.repoManager);
		ce.setLastModified(savefile.lastModified());
		ce.setRepositoryLocation(this.currentRepo);
		ce.setKel(k);
		
		// Keyed by absolute path, the same key take uses and getKelByFilename expects.
		HM.put(savefile.getAbsolutePath(), ce);
		
		this.getKelService().addKel(KELBASE_ID, k);
			
		return;
	}
	
	/**
	 * Public and created lazily by getKelService, so an externally assigned service is used as is.
	 */
	public KelService kelsrv;

	public KelBrowser(String base) {
		super(new File(base),"kel");
	}

	public KelBrowser() {
		super("kel");
	}
	
	/**
	 * Registers every repository of the manager under its key and local dir with extension "kel".
	 * Any failure is rethrown as a plain Exception whose message carries the cause's message.
	 */
	public KelBrowser(RepositoryManager rm) throws Exception {
		super("kel");
		repoManager = rm;
		try {
			for(Map.Entry<String, IRepository> entry : repoManager.getRepos().entrySet()) {
				this.addRepository(entry.getKey(), entry.getValue().getLocaldir(), "kel");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new Exception("Error loading Kel browser repository info:" + e.getMessage());
		}
	}
	
	/**
	 * Parses only to collect parse errors. A thrown exception becomes one UNCAUGHT_EXCEPTION error
	 * rather than propagating, and the parsed Kel is not registered.
	 */
	@Override
	public ErrorBlock validate(String dudecontent) throws Exception {
		ErrorBlock err = new ErrorBlock();
		
		try {
			Kel kel = getKelService().getKelFromText(dudecontent);
			return kel.getParseErrors();
		}
		catch(Exception e) {
			err.add(new HError(HError.ErrorLevel.ERROR,HipieErrorType.VALIDATE,HipieErrorCode.UNCAUGHT_EXCEPTION,e.getMessage()));
			return err;
		}
	}
	
	public KelService getKelService() {
		if(kelsrv == null) {
			kelsrv = new KelService();
		}
		return kelsrv;
	}

	/**
	 * Returns an empty block for paths already known, so a repeated scan does not reparse. The
	 * element is put in the map before reading, so a file that fails to read or parse stays
	 * registered with no Kel. A read failure returns a FILE_READ_ERROR. A parse exception is
	 * attached to the element, not to the returned block.
	 */
	@Override
	public ErrorBlock take(String name, File thefile, String repodir) {
		ErrorBlock eb = new ErrorBlock();
		if (super.has(thefile.getAbsolutePath())) {
			return eb;
		}

		Trace.Info("Loading Kel file " + name + ":" + thefile.getPath());
		KelElement ce = new KelElement(name, thefile, this.currentRepo, this.repoManager);
		ce.setLastModified(thefile.lastModified());
		ce.setRepositoryLocation(repodir);
		HM.put(thefile.getAbsolutePath(), ce);

		String filetext = "";

		try {
			filetext = new String(Files.readAllBytes(thefile.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			
			e.printStackTrace();
			HError err = new HError(HError.ErrorLevel.ERROR, HipieErrorType.PARSE, HipieErrorCode.FILE_READ_ERROR,
					"Unable to read Kel file from disk:" + e.getMessage());
			if (thefile != null)
				err.setFilename(thefile.getAbsolutePath());
			eb.add(err);
			return eb;
		}

		try {
			// currentElement points at this element only while parsing and is cleared in finally
			// on every exit. parseErrors restarts empty for each file.
			this.currentElement = ce;
			parseErrors = new ErrorBlock();
			Kel item = getKelService().getKelFromText(filetext);
			// The Kel's name is the file's base name, e.g. Orders.kel becomes Orders.
			item.setName(FilenameUtils.getBaseName(thefile.getName()));
			item.setFileName(thefile.getAbsolutePath());
			getKelService().addKel(KELBASE_ID, item);
			
			Trace.Debug(item.getObjectMap(""));
			ce.setKel(item);
			ce.setName(item.getName());

			Trace.Info("loaded kel " + ce.getCanonicalName());
			eb.addAll(item.getParseErrors());
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				HError err = ce.createError(HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR,
						"Error extracting basic information from Composition:" + ce.getName() + ":" + e.getMessage());
				ce.addParseError(err);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return eb;
		} finally {
			this.currentElement = null;
		}
		return eb;
	}

	/**
	 * Requires both a filename and a name. It looks for the element whose filename string exactly
	 * equals the Kel's, re-registers the Kel, rebinds it and writes the file. With no match it
	 * falls through to saveKelAs, which places the file under the base dir and user instead of at
	 * the Kel's stored filename.
	 */
	public void saveKel(String user, Kel kel) throws Exception {
		if(kel.getFileName() == null || kel.getName() == null)
			throw new Exception("Kel does not have a name and does not exist in the repository, call saveKelAs()");
		
		for(KelElement ce : getKels()) {
			if(ce.getFileName().equals(kel.getFileName())) {
				ce.setName(kel.getName());
				kel.setName(kel.getName());

				getKelService().addKel(KELBASE_ID, kel);
				ce.setKel(kel);
				getRepositoryManager().saveFile(this.currentRepo, new File(kel.getFileName()).getAbsolutePath(), kel.toString(), false);
				return;
			}
		}

		saveKelAs(user, kel, kel.getName());
		return;
	}

	/**
	 * The key must be the absolute path as stored by take or saveKelAs. An unknown path gives
	 * null.
	 */
	public Kel getKelByFilename(String filename) throws Exception {
		KelElement ce = (KelElement)HM.get(filename);
		if (ce != null) {
			return ce.getKel();
		}
		return null;
	}
	
	public Kel getKelbase() {
		return getKelService().getKel(KELBASE_ID);
	}
	
	/**
	 * Case-insensitive match on the whole canonical name or on its part after a dot; matchname
	 * must not be null. Null or empty repo or version matches any, as does an element with no
	 * version. Equal Kels collapse to one, more than one distinct match throws, and no match
	 * returns null.
	 */
	public Kel getKel(String matchname, String repo, String version) throws Exception {
		ArrayList<Kel> results = new ArrayList<Kel>();
		matchname = matchname.toLowerCase();
		// Every map value is cast to KelElement, so the map must hold only KelElements. A matching
		// element whose parse failed contributes a null Kel.
		for (HIPIEElement he : HM.values()) {
			KelElement ce = (KelElement) he;
			if (ce != null) {
				if (isNamed(ce.getCanonicalName().toLowerCase(), matchname)
						&& (repo == null
								|| repo.isEmpty()
								|| ce.getRepositoryName().equalsIgnoreCase(repo))
								&& (version == null
								|| version.isEmpty()
								|| ce.getVersion() == null
								|| ce.getVersion().equalsIgnoreCase(version))) {
					// KelElement.load is empty, so this returns whatever take or a save last set.
					ce.load();
					results.add(ce.getKel());
				}
			}
		}
		if (results.size() > 1) {
			ArrayList<Kel> unique = new ArrayList<Kel>();
			for (Kel con : results) {
				// Duplicates are judged by Kel.equals.
				if (!unique.contains(con)) {
					unique.add(con);
				}
			}
			if (unique.size() > 1) {
				if (repo != null && !repo.isEmpty())
					throw new IllegalArgumentException("More than one kel file found with name " + matchname + " in repository " + repo);
				else
					throw new IllegalArgumentException("More than one kel file found with name " + matchname + " in the registered repositories");
			} else
				logger.warn("Multiple instances of this kel file exist; returning first instance");
			return unique.get(0);
		} else if (results.size() == 0) {
			return null;
		}
		return results.get(0);
	}

	public RepositoryManager getRepositoryManager() {
		return repoManager;
	}

	/**
	 * Clears each element's Kel and swaps in a new empty map before rescan. The KelService and its
	 * KELBASE_ID entries are not cleared here.
	 */
	@Override
	public void reset() {
		for(Map.Entry<String, HIPIEElement> el : HM.entrySet()) {
			KelElement ce = (KelElement)el.getValue();
			ce.kel = null;
			ce = null;
		}
		this.HM = new HashMap<String, HIPIEElement>();
		this.rescan();
	}
	
	/**
	 * Filtering is delegated to getItems. Each result is cast to KelElement.
	 */
	public ArrayList<KelElement> getKels(ArrayList<String>namePatterns, ArrayList<String> repoIDs) {
		Collection<HIPIEElement> items = super.getItems(namePatterns, repoIDs);
		ArrayList<KelElement> results = new ArrayList<KelElement>();
		for (HIPIEElement he: items) {
			results.add((KelElement)he);
		}
		return results;
	}
	
	public ArrayList<KelElement> getKels() {
		Collection<HIPIEElement> items = super.getItems();
		ArrayList<KelElement> results = new ArrayList<KelElement>();
		for (HIPIEElement he: items) {
			results.add((KelElement)he);
		}
		return results;
	}
	
	/**
	 * Strips the first repository dir that prefixes the path, removes ".kel" and turns separators
	 * into dots. For example, dir /r with /r/lib/Orders.kel gives lib.Orders. A null filename
	 * gives "", and a path outside every dir throws.
	 */
	public String getImportName(String filename) throws Exception {
		boolean found = false;
		if(filename == null) return "";
		
		for(String dir : getRepositoryDirs().values()) {
			if(filename.startsWith(dir + File.separator)) {
				filename = filename.replace(dir + File.separator, "");
				found = true;
				break;
			}
		}
		
		if(!found)
			throw new Exception("The file " + filename + " is not located in any registered kel repositories");
		
		filename = filename.replace(".kel", "");
		filename = filename.replace(File.separator, ".");
		
		return filename;
	}

}
