/*
 * Collects parsed elements from files found under one base directory or under named repository
 * directories, and keeps them in HM for lookup by name, file name and repository. A DirWalker scan
 * passes each matching file back to this object as its callback. While a repository is being
 * scanned, currentRepo and repositoryDir mark it, and both are reset to empty afterwards. ANTLR
 * parse errors arrive through syntaxError and collect in parseErrors, tagged with the file of
 * currentElement. Callers then query the map through getItems, hasItem and getFilenames.
 */
package org.callavik.HIPIE.base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.apache.log4j.Logger;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.DirWalker;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.error.HError.ErrorLevel;
import org.callavik.HIPIE.utils.Trace;

/**
 * Abstract class that other types of Hipie objects extend 
 * to scan files and add them to a hash map
 *
 */

public abstract class HIPIEBrowser implements  DirWalker.Callback, ANTLRErrorListener {

  /**
   * Holds every loaded element. Subclasses fill it, and getFilenames, getItems and has read it
   * directly, so the views they return change along with it.
   */
  protected HashMap<String, HIPIEElement> HM;

  /**
   * Maps each repository name to its directory. Only the String constructor creates this map, and
   * rescan falls back to baseDir when it is null or empty.
   */
  protected HashMap<String,String> repositoryDirs;
  protected DirWalker DW; 
  protected String baseDir = ".";
  protected String currentRepo = "";
  protected ErrorBlock parseErrors = new ErrorBlock();
  protected String repositoryDir = "";
  protected String filePattern = "";
  protected RepositoryManager repoManager;
  protected HIPIEElement currentElement; //only used for syntax error callback
  protected Logger logger = org.apache.log4j.Logger.getLogger("HIPIE");

  /**
   * Scans baseDir right away through init, so callbacks into a subclass run before that subclass's
   * own field initializers and constructor body.
   */
  public HIPIEBrowser(File base, String filepat) {
    baseDir = base.getAbsolutePath();
    filePattern = filepat;
    init();
  }

  /**
   * Creates empty maps but does not scan; repositories are loaded later through addRepository.
   */
  public HIPIEBrowser(String filepat) {
    HM = new HashMap<String, HIPIEElement >();
    filePattern = filepat;
    repositoryDirs = new HashMap<String,String>();
  }

  /**
   * Adds a repository directory
   * @param name name of the repository
   * @param baseRepoDir directory to scan
   */
  public ErrorBlock addRepository (String name, String baseRepoDir, String extension) {
    ErrorBlock er = new ErrorBlock();
    // Each of these checks only adds an error to the returned block; none of them returns early.
    if (repositoryDirs.containsKey(name)) {
      er.add(new HError(ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.DUPLICATE_REPOSITORY, "Repository  named " + name + " already defined for Contract Browser"));
    }
    if (repositoryDirs.containsValue(baseRepoDir)) {
      er.add(new HError(ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.DUPLICATE_REPOSITORY, "Repository  at " + baseRepoDir + " already defined for Contract Browser"));
    }
    File file = new File(baseRepoDir);
    if(!file.exists()) {
      er.add(new HError(ErrorLevel.ERROR, HipieErrorType.SYSTEM,HipieErrorCode.FILE_NOT_FOUND,
    		  "Directory " + baseRepoDir +" does not exist"));
    }

    try {
      DW = new DirWalker(baseRepoDir, extension);
      // currentRepo is set before scanning so the callback can tell which repository each file
      // belongs to, and the finally block clears it even if the scan throws.
      currentRepo = name;
      repositoryDir = "";
      DW.scan(this);      
      repositoryDirs.put(name, baseRepoDir);
      // Looks up elements by the lowercased repository name because getItems lowercases each
      // element's repository name before comparing. The count includes every element in HM tagged
      // with that name.
      ArrayList<String> checkrepo = new ArrayList<String>();
      checkrepo.add(name.toLowerCase());
      Collection <HIPIEElement> checkcon= this.getItems(null,checkrepo);
      if (checkcon == null || checkcon.size() == 0) {
        Trace.Warning("No files with extension ." + extension + " found in repo " + name + " located at " + new File (baseRepoDir).getAbsolutePath());
      }
    }
    catch (Exception e) {
      // Any exception during scanning becomes an UNCAUGHT_EXCEPTION error in the returned block
      // instead of propagating.
      e.printStackTrace();
      er.add(new HError(ErrorLevel.ERROR, HipieErrorType.SYSTEM,  HipieErrorCode.UNCAUGHT_EXCEPTION,"Error scanning baseRepoDir:" + e.getMessage()));
      return er;
    }
    finally {
      currentRepo = "";
      repositoryDir = "";
    }
    return er;
  }

  public String getBaseDir() {
    return baseDir;
  }


  public String getCurrentRepo() {
    return currentRepo;
  }

  public String getCurrentRepositoryDir() {
    return repositoryDir;
  }

  public void setCurrentRepositoryDir(String currentRepositoryDir) {
    this.repositoryDir = currentRepositoryDir;
  }

  private void init() {
    HM = new HashMap<String, HIPIEElement >();
    DW = new DirWalker(baseDir, filePattern);
    DW.scan(this);
  }

  public boolean has(String name) {
    return HM.containsKey(name);
  }

  public ErrorBlock validate(String dudecontent) throws Exception {
    ErrorBlock err = new ErrorBlock();
    return err;
  }


  public ErrorBlock validate(java.io.File file) throws Exception {
    ErrorBlock err = new ErrorBlock();

    if(!file.exists()) {
      err.add(new HError(ErrorLevel.ERROR,  HipieErrorType.SYSTEM,HipieErrorCode.FILE_NOT_FOUND,
    	"File " + file.getAbsolutePath()+" does not exist"));
      return err;
    }

    // Reads the whole file as UTF-8 and hands the text to the String overload, which in this class
    // returns an empty block.
    String content = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

    err.addAll( validate(content));
    return err;

  }
  public abstract ErrorBlock take(String repoName, java.io.File f,String extension);



  public Set<String> getFilenames() {
    return HM.keySet();
  }


  public HashMap<String, String> getRepositoryDirs() {
    return repositoryDirs;
  }


  /**
   * Rescans each registered repository using filePattern, not the extension given to
   * addRepository, and sets currentRepo for each one. With no repositories registered it walks
   * baseDir instead.
   */
  protected void rescan() {
    if (repositoryDirs != null && repositoryDirs.size() > 0) {
      try {
        for (Map.Entry<String,String> entry : repositoryDirs.entrySet()) {
          DW = new DirWalker(entry.getValue(), filePattern);
          currentRepo = entry.getKey();
          repositoryDir = "";
          DW.scan(this);
        }
      }
      finally {
        currentRepo = "";
        repositoryDir = "";
      }
    }
    else {
      DW = new DirWalker(baseDir, filePattern);
      DW.scan(this);
    }
  }


  protected void unload(){

  }


  protected void reset(){

  }


  /**
   * Both filters are optional, and a null or empty list matches everything. Repository IDs must be
   * lowercase to match. Name patterns match as substrings of the lowercased element name or file
   * name, so "ord" matches name "SalesOrder" but "Ord" does not. The contains check keeps an
   * element from being added twice when several patterns match it.
   */
  public Collection <HIPIEElement> getItems(ArrayList<String> namePatterns, ArrayList<String> repoIDs) {
    ArrayList <HIPIEElement> results = new ArrayList <HIPIEElement>();
    for (HIPIEElement ce: HM.values()) {
      if (repoIDs != null && repoIDs.size() != 0 && !repoIDs.contains(ce.getRepositoryName().toLowerCase())) {
        continue;
      }
      if (namePatterns == null || namePatterns.size() == 0) {
        results.add(ce);
      }
      else {
        for (String pat : namePatterns) {
          if ((ce.getName() .toLowerCase().contains(pat) || ce.getFileName().toLowerCase().contains(pat)) && !results.contains(ce)) {
            results.add(ce);
          }
        }
      }
    }
    return results;
  }


  /**
   * Returns HM's live values view rather than a copy.
   */
  public Collection <HIPIEElement> getItems() {
    return HM.values();
  }

  @Override
  public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
      int lineNum, int colNum, String errorMsg, RecognitionException ex) {
    String msg = errorMsg;
    Integer linenum = lineNum;
    Integer colnum = colNum;
    String additional = "";
    String filename = "";
    // currentElement must be set before parsing so each error carries the right file; otherwise
    // the file name is left empty.
    if (currentElement != null && currentElement.getFileName() != null ) {
      filename = currentElement.getFileName();
    }

    HError parseErr = null;
    try {
      parseErr = new HError(ErrorLevel.ERROR, HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR,
          msg, additional, linenum, colnum, filename);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Errors accumulate across parses, and nothing in this class clears parseErrors.
    this.parseErrors.add(parseErr);
  }

  /**
   * Ambiguity, full-context and context-sensitivity reports are ignored; only syntax errors are
   * recorded.
   */
  @Override
  public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex,
      int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs) {

  }

  @Override
  public void reportAttemptingFullContext(Parser recognizer, DFA dfa,
      int startIndex, int stopIndex, BitSet conflictingAlts,
      ATNConfigSet configs) {

  }

  @Override
  public void reportContextSensitivity(Parser recognizer, DFA dfa,
      int startIndex, int stopIndex, int prediction, ATNConfigSet configs) {

  }
  /**
   * True if name is the exact canonical name or any dotted suffix of it: "c" matches "a.b.c" but
   * not "a.bc".
   */
  public static boolean isNamed(String canonicalName, String name) {
    return canonicalName.equals(name) || canonicalName.endsWith("."+name);
  }

  public boolean hasItem(String name, String repo) {
    for (HIPIEElement e : getItems()) {
      // A null repo matches any repository, and the repo comparison is case-sensitive, unlike
      // getItems.
      if (e.getCanonicalName() != null &&
          isNamed(e.getCanonicalName(), name) &&
          (repo == null || (e.getRepositoryName()!=null && e.getRepositoryName().equals(repo)))) {
        return true;
      }
    }
    return false;
  }

  public void setRepositoryManager(RepositoryManager repositoryManager) {
    this.repoManager = repositoryManager;
  }

  public void setRepository(String reponame) {
    this.currentRepo = reponame;
  }




}
