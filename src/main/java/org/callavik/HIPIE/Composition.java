package org.callavik.HIPIE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.ws.client.platform.WorkunitInfo;

/**
 * A composition (.cmp) wires contract instances together. Its own INPUTS are the global inputs
 * that instances reference as "^GLOBAL|name"; its INSTANCE blocks are read by CompositionReader.
 * Each generation or run of it is a CompositionInstance.
 */
public class Composition extends Contract {

  /**
   * Application value that tags every workunit a run of this composition starts, so the runs can
   * be found again on the platform.
   */
  public static final String COMPOSITION_ID_KEY = "CompositionId";

  protected ContractBrowser contractBrowser = null;
  protected HPCCManager hpccManager = null;
  protected KelBrowser kelBrowser = null;
  /**
   * Set only when a caller names the module; otherwise it is derived from the user.
   */
  protected String eclModuleName = null;
  /**
   * Instances in file order, keyed by instance id.
   */
  protected LinkedHashMap<String, ContractInstance> contractInstances = new LinkedHashMap<String, ContractInstance>();
  /**
   * Runs keyed by workunit id (or a generated key before a workunit exists).
   */
  protected TreeMap<String, CompositionInstance> compositionInstances = new TreeMap<String, CompositionInstance>();

  /**
   * An empty composition, not read from anything.
   */
  public Composition(String name, ContractBrowser cb, HPCCManager hm, KelBrowser kb, RepositoryManager rm) throws Exception {
    super();
    init(name, cb, hm, kb, rm);
  }

  public Composition(String name, File fname, ContractBrowser cb, HPCCManager hm, KelBrowser kb, RepositoryManager rm) throws Exception {
    super();
    init(name, cb, hm, kb, rm);
    setFileName(fname.getAbsolutePath());
    read();
  }

  public Composition(String name, String content, ContractBrowser cb, HPCCManager hm, KelBrowser kb, RepositoryManager rm) throws Exception {
    super();
    init(name, cb, hm, kb, rm);
    read(content);
  }

  public Composition(String name, File fname, String repo, ContractBrowser cb, HPCCManager hm, KelBrowser kb, RepositoryManager rm) throws Exception {
    super();
    init(name, cb, hm, kb, rm);
    setFileName(fname.getAbsolutePath());
    this.FromRepo = repo;
    read();
  }

  /**
   * A copy made by reading back the text of cmp, so the instances are new objects; file, repository
   * and module name are carried over.
   */
  public Composition(Composition cmp) throws Exception {
    super();
    init(cmp.getName(), cmp.contractBrowser, cmp.hpccManager, cmp.kelBrowser, cmp.repoManager);
    setFileName(cmp.getFileName());
    this.FromRepo = cmp.getRepositoryName();
    read(cmp.toString());
    setRepository(cmp.getRepository());
    setRepositoryLocation(cmp.getRepositoryLocation());
    setLastModified(cmp.getLastModified());
    this.eclModuleName = cmp.eclModuleName;
  }

  private void init(String name, ContractBrowser cb, HPCCManager hm, KelBrowser kb, RepositoryManager rm) {
    setErrorSource(HipieErrorSource.COMPOSITION);
    this.name = name;
    this.contractBrowser = cb;
    this.hpccManager = hm;
    this.kelBrowser = kb;
    this.repoManager = rm;
  }

  /**
   * The reference source of composition-level (global) inputs: "^GLOBAL|name".
   */
  public static String GetOrigin() {
    return "GLOBAL";
  }

  /**
   * Reads the composition text: the contract sections through ContractReader, the INSTANCE blocks
   * through CompositionReader. Instances read before are dropped.
   */
  @Override
  public void read(String text) throws Exception {
    this.setFileText(text);
    contractInstances.clear();
    CompositionReader cr = new CompositionReader(this, contractBrowser, kelBrowser);
    Utility.AntlrParse(getFileText(), cr, this);
  }

  /**
   * The contract text followed by each instance block.
   */
  @Override
  public String toString(Boolean includefilecontent) {
    StringBuilder sb = new StringBuilder(super.toString(includefilecontent));
    for (ContractInstance ci : contractInstances.values()) {
      sb.append(ci.toCompositionString());
    }
    return sb.toString();
  }

  /**
   * The composition's own checks, then every instance's. Instance errors carry the composition's
   * file name.
   */
  @Override
  public ErrorBlock validate() {
    ErrorBlock er = super.validate();
    for (ContractInstance ci : contractInstances.values()) {
      ErrorBlock cie = ci.validate();
      for (HError err : cie) {
        if (err.getFilename() == null)
          err.setFilename(getFileName());
      }
      er.addAll(cie);
    }
    return er;
  }

  // ---- contract instances

  public void addContractInstance(ContractInstance ci) {
    ci.setContainer(this);
    contractInstances.put(ci.getName(), ci);
  }

  public Map<String, ContractInstance> getContractInstances() {
    return contractInstances;
  }

  public ContractInstance getContractInstance(String id) {
    if (id == null)
      return null;
    return contractInstances.get(id);
  }

  /**
   * The "^instance|output" references of every DATASET output of every instance, in instance
   * order. includeGlobals adds the composition's own DATASET inputs as "^GLOBAL|name"; enabledOnly
   * leaves out outputs that their instance has disabled.
   */
  public ArrayList<String> getDatasetOutputs(boolean includeGlobals, boolean enabledOnly) {
    ArrayList<String> dos = new ArrayList<String>();
    if (includeGlobals) {
      for (Element e : getInputElements("DATASET"))
        dos.add("^" + GetOrigin() + "|" + e.getName());
    }
    for (ContractInstance ci : contractInstances.values())
      ci.noteDatasetOutputs(dos, enabledOnly);
    return dos;
  }

  /**
   * The record behind a reference: "^instance|property" asks that instance.
   */
  public RecordInstance getRecordInstance(String ref) throws Exception {
    String source = GetRefSource(ref);
    String prop = GetRefPropertyName(ref);
    if (source == null || prop == null)
      throw new Exception("Invalid reference " + ref + " in composition " + getCanonicalName());
    if (GetOrigin().equals(source))
      throw new Exception("Global input " + prop + " of composition " + getCanonicalName() + " has no record structure");
    ContractInstance ci = getContractInstance(source);
    if (ci == null)
      throw new Exception("Contract instance " + source + " referenced by " + ref + " not found in composition " + getCanonicalName());
    return ci.getRecordInstance(prop);
  }

  /**
   * For each instance with visualizations: instance name -> (DDL attribute name -> DDL JSON). A
   * null output means a string output for the user.
   */
  public HashMap<String, HashMap<String, String>> getVisualizationDDLs(String user, HIPIEOutput o) throws Exception {
    if (o == null) {
      o = new HIPIEOutputString();
      o.setUsername(user);
    }
    HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
    for (ContractInstance ci : contractInstances.values()) {
      String ddl = ci.getContract().getVisualElements().getDDL(ci, o);
      if (ddl == null)
        continue;
      HashMap<String, String> ddls = new HashMap<String, String>();
      ddls.put(ci.getDDLName(o), ddl);
      result.put(ci.getName(), ddls);
    }
    return result;
  }

  // ---- ECL naming

  public void setECLModuleName(String moduleName) {
    this.eclModuleName = moduleName;
  }

  /**
   * The named module, else one module per user (the user's name made ECL-safe), else one named
   * after the composition.
   */
  public String getECLModuleName(String user) {
    if (eclModuleName != null && !eclModuleName.isEmpty())
      return eclModuleName;
    if (user != null && !user.isEmpty())
      return Utility.SafeECLName(user);
    return Utility.SafeECLName(getName());
  }

  /**
   * The composition's attribute within the module: its name made ECL-safe.
   */
  public String getECLAttributeName(String user) {
    return Utility.SafeECLName(getName());
  }

  /**
   * The .mod file the generated ECL is saved to: module/attribute.mod.
   */
  public String getECLModuleFilename(String user) {
    return getECLModuleName(user) + File.separator + getECLAttributeName(user) + ".mod";
  }

  public HPCCManager getHPCCManager() {
    return hpccManager;
  }

  public KelBrowser getKelBrowser() {
    return kelBrowser;
  }

  // ---- runs

  public void addCompositionInstance(CompositionInstance ci) {
    compositionInstances.put(ci.getKey(), ci);
  }

  public TreeMap<String, CompositionInstance> getCompositionInstances() {
    return compositionInstances;
  }

  /**
   * Loads the runs of this composition from every platform connection.
   */
  public void refreshCompositionInstances(boolean refresh) throws Exception {
    if (hpccManager == null)
      return;
    for (HPCCConnection conn : hpccManager.getConnections().values())
      refreshFromConnection(conn, refresh);
  }

  public void refreshCompositionInstances(String connectionLabel, boolean refresh) throws Exception {
    if (hpccManager == null)
      throw new Exception("No platform connections are configured for composition " + getCanonicalName());
    HPCCConnection conn = hpccManager.getConnection(connectionLabel);
    if (conn == null)
      throw new Exception("Platform connection " + connectionLabel + " not found");
    refreshFromConnection(conn, refresh);
  }

  /**
   * Workunits tagged with this composition's id become composition instances. With refresh, runs
   * already known on that connection are dropped first; otherwise known runs are kept and only new
   * workunits are added.
   */
  protected void refreshFromConnection(HPCCConnection conn, boolean refresh) {
    if (refresh) {
      compositionInstances.values().removeIf(ci -> ci.getHPCCConnection() == conn);
    }
    for (WorkunitInfo wu : conn.getWorkunitsbyAppValue(COMPOSITION_ID_KEY, getId())) {
      if (wu == null || wu.getWuid() == null || compositionInstances.containsKey(wu.getWuid()))
        continue;
      // The job name ends with "_" and the user who ran it.
      String user = wu.getOwner();
      if (wu.getJobname() != null && wu.getJobname().contains("_"))
        user = wu.getJobname().substring(wu.getJobname().lastIndexOf('_') + 1);
      CompositionInstance ci = new CompositionInstance(this, conn, user);
      ci.setWorkunit(wu);
      addCompositionInstance(ci);
    }
  }

  public List<CompositionInstance> getRunningWorkunits(String user) throws Exception {
    refreshCompositionInstances(true);
    List<CompositionInstance> running = new ArrayList<CompositionInstance>();
    for (CompositionInstance ci : compositionInstances.values()) {
      if (ci.isRunning() && (user == null || user.equalsIgnoreCase(ci.getCurrentUsername())))
        running.add(ci);
    }
    return running;
  }

  public List<CompositionInstance> getFailedWorkunits(String user) throws Exception {
    refreshCompositionInstances(true);
    List<CompositionInstance> failed = new ArrayList<CompositionInstance>();
    for (CompositionInstance ci : compositionInstances.values()) {
      if (ci.isFailed() && (user == null || user.equalsIgnoreCase(ci.getCurrentUsername())))
        failed.add(ci);
    }
    return failed;
  }

}
