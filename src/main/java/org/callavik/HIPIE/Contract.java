/*
 * Holds one plugin definition parsed from text that comes from a file, a string or a repository,
 * as typed groups of elements (inputs, outputs, customs, resources, generates and visualizations)
 * plus header properties and permissions. The constructors that take a file or text call read at
 * once, which hands the text to Utility.AntlrParse with a ContractReader bound to this contract
 * and with the contract itself as the ANTLR error listener, so syntax errors land in the parse
 * error list. Afterwards callers look up elements by name with clash checks, validate, create
 * ContractInstance objects, drive the code-generation passes and turn the contract back into text
 * with toString, which save, hashCode and equals also rely on. The enabler map is built on first
 * request and cached.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.DuplicateFormatFlagsException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.CustomElement;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.ServiceElement;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.dude.resource.ResourceElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.ParseContext;

public class Contract extends Element implements ANTLRErrorListener {
	
	  /**
	   * Ordered list of the contract's visualizations, with helpers that run a step over every
	   * entry and combine the results, such as the DDL JSON, the service code and the name lookup.
	   */
	  public class visual_list extends ArrayList<VisualElement> {

		private static final long serialVersionUID = 4699939222074365382L;
		
		/**
		 * Each visualization's output dependencies are computed for the instance before its JSON
		 * is requested, because getJSON reads them. Null JSON results are left out, and when none
		 * remain the method returns null instead of the text "[]".
		 */
		public String getDDL(ContractInstance ci, HIPIEOutput o) throws Exception {
	      JSONArray jo = new JSONArray();
	      for (VisualElement ve : this) {
	        ve.calcOutputDependencies(ci);
	        JSONObject vjr = ve.getJSON(ci,o);
	        if (vjr != null) {
	          jo.add(vjr);
	        }
	      }
	      if (jo.size() > 0) {
	        return jo.toJSONString();
	      }
	      return null;
	    }
	    
	    /**
	     * Only the visualizations and their direct children are scanned, one level deep, and the
	     * set drops repeats, so two charts on the same basis add one name.
	     */
	    public HashSet<String> getBasesNames()
	    {
	      HashSet<String> bases = new HashSet<String>();
	      for (Element el : this) {
	        VisualElement ve = (VisualElement)el;
	        if (ve.getBasisName() != null)
	          bases.add(ve.getBasisName());
	        for (Element el2 : ve.getChildElements()) {
	          VisualElement ve2 = (VisualElement)el2;
	          if (ve2.getBasisName() != null)
	            bases.add(ve2.getBasisName());
	        }
	       
	      }
	      return bases;
	    }
	    
	    /**
	     * Builds an assignment such as name := '...'; with the escaped DDL JSON between the
	     * quotes. When getDDL returns null the literal stays empty, so callers always get a
	     * well-formed statement.
	     */
	    public String getText(ContractInstance ci, HIPIEOutput o) throws Exception {
	      String s = ci.getDDLName(o)+" := '";
	      String ddl = getDDL(ci,o);
	      if (ddl != null) {
	        return s + Utility.Escapes(ddl) + "';\n";
	      }
	      else {
	        return s + "';\n";
	      }
	    }
	    
	    /**
	     * A visualization whose own name matches wins. Otherwise its descendants are searched
	     * depth-first through the outer contract's recursive getElement, and the first hit across
	     * the list is returned.
	     */
	    public Element getElement(String s)
	    {
	      for (VisualElement ve : this) {
	        if (ve.getName() != null && ve.getName().equals(s))
	          return ve;
	        else {
	          Element e = Contract.this.getElement(s, ve);
	          if (e != null )
	            return e;          
	        }
	      }
	      return null;
	    }
	    
	    /**
	     * True as soon as any one visualization needs a service. An empty list gives false.
	     */
	    public boolean needsService(ContractInstance ci) {
	      for (VisualElement ve : this) {
	        if (ve.needsService(ci))
	          return true;
	      }
	      return false;
	    }
	    
	    
	    /**
	     * Writes nothing unless needsService is true. The service attribute name is recorded on
	     * the output before any code is written, then come the import, the service inputs, the DDL
	     * output under the fixed name HIPIE_DDL, and the fetches. The done set is cleared between
	     * the input and fetch passes, so each pass suppresses repeats only within itself.
	     */
	    public void GenerateService(ContractInstance ci, HIPIEOutput o) throws Exception{
	      if (!needsService(ci)) return;    
	      String sname = ci.getServiceName(ci.getContainer().getECLModuleName(o.getUsername()),ci.getName());
	      o.noteAttribute(sname.toLowerCase());
	      o.write("IMPORT "+ci.getECLModuleName(o.getUsername())+";",1);
	      HashSet<String> done = new HashSet<String>();
	      o.write("// Inputs to service",1);
	      for (VisualElement ve : this)
	        ve.generateServiceInputs(ci, done, o);
	      
	      o.write("//Descriptor is always returned",1);
	      o.write("OUTPUT("+ci.getECLModuleName(o.getUsername())+"."+ci.getContainer().getECLAttributeName(o.getUsername())+"."+ci.getDDLName(o)+",NAMED('HIPIE_DDL'));",1);
	      o.write("// Instantiate Fetch modules and then output them",1);
	      done.clear();
	      for (VisualElement ve : this)
	        ve.generateServiceFetches(ci, done, o);      
	    }

	    
	    /**
	     * One done set is shared by all visualizations, so an action already produced by an
	     * earlier visualization can be skipped by later ones.
	     */
	    public void generateActions(ContractInstance contractInstance,HIPIEOutput o)
	        throws Exception {
	      HashSet<String> done = new HashSet<String>();
	      for (VisualElement ve : this)
	        ve.generateActions(contractInstance, done, o);
	    }

	    /**
	     * Concatenates each visualization's own text form in list order, with no separator, and
	     * returns an empty string when the list is empty.
	     */
	    public String toString(){
	      StringBuilder sb = new StringBuilder();
	      if (this.size()>0){
	        for (int i = 0;i < visuals.size(); i++)
	          sb.append(visuals.get(i).toString());
	      }
	      return sb.toString();
	    }

	    /**
	     * True only when every visualization uses disabled output fields. An empty list returns
	     * true.
	     */
	    public boolean allDisabled(ContractInstance ci) {
	      for (VisualElement ve : this) {
	        if (!ve.usesDisabledOutputFields(ci))
	          return false;
	      }
	      return true;
	    }
	  }
  /**
   * Header property names that setProp accepts, besides any name starting with an underscore, as
   * validProp checks.
   */
  protected static String[] svp_props={"NAME","LICENSE","TEMPLATE","COPYRIGHT","DESCRIPTION","AUTHOR","VERSION","LABEL","ID","CATEGORY"};
  public static final String NAME = "NAME";
  public static final String ICON = "ICON";
  public static final String ID = "ID";
  public static final String DESCRIPTION = "DESCRIPTION";
  public static final String CATEGORY = "CATEGORY";
  public static final String AUTHOR = "AUTHOR";
  public static final String LABEL = "LABEL";
  public static final String VERSION = "VERSION";
  public static final String LICENSE = "LICENSE";
  public static final String COPYRIGHT = "COPYRIGHT";
  public static final String SMALLICON = "SMALLICON";
  public static final String REPOSITORY = "REPOSITORY";
  public static final String TEMPLATE = "TEMPLATE";
  public static final String FILEEXTENSION = "dud";
  /**
   * Maps lowercase field-name spellings to one shared name; for example "surname", "lname" and
   * "cleanlname" all map to "lastname".
   */
  public static HashMap<String,String> mapByNames= new HashMap<String,String>(){
	private static final long serialVersionUID = 1L;

	{
      put("fname", "firstname");
      put("cleanfname", "firstname");
      put("cleanmname", "middlename");
      put("mname", "middlename");
      put("lname", "lastname");
      put("surname", "lastname");
      put("cleanlname", "lastname");
      put("name", "fullname");
      put("personname", "fullname");
      put("dob", "dateofbirth");
      put("streetaddress1", "address1");
      put("addr1", "address1");
      put("addr2", "address2");
      put("streetaddress2", "address2");
      put("address", "fulladdress");
      put("streetaddress", "fulladdress");
      put("cleanst", "fulladdress");
      put("cityname", "city");
      put("cleanpcityname", "city");
      put("statename", "state");
      put("zipcode", "zip");
      put("cleanzip", "zip");
      put("clean_zip4", "zip4");
      put("clean_geo_lat", "latitude");
      put("clean_geo_long", "longitude");
      put("clean_country", "country");
      put("clean_prim_range", "primrange");
      put("clean_predir", "predir");
      put("clean_prim_name", "primname");
      put("clean_suffix", "suffix");
      put("clean_postdir", "postdir");
      put("clean_unit_desig", "unitdesig");
      put("clean_sec_range", "secrange");
    }
  };
  /**
   * Cached contract text. Once it is set, getFileText returns it and does not read the file again.
   */
  protected String filetext = null;
  protected RepositoryManager repoManager = null;
  
  public RepositoryManager getRepositoryManager() {
    return repoManager;
  }
  
  String FromRepo;
  IRepository repository;
  
  boolean idInFile=false;
  

  /**
   * Each group container is given this contract as its parent in the constructor, and elements
   * added later hang beneath it.
   */
  protected InputElement inputs = new InputElement();
  protected OutputElement outputs = new OutputElement();
  protected CustomElement customs = new CustomElement();
  protected ResourceElement resources = new ResourceElement();
  protected GenerateElement generates = new GenerateElement();
  protected visual_list visuals = new visual_list();
  /**
   * Null until getEnablers first builds it, then reused on every later call.
   */
  private HashMap<String, ArrayList<String>> enablers = null;
  /**
   * Default permissions, with view and run public and edit private. The LinkedHashMap keeps this
   * order when toString writes the PERMISSIONS block.
   */
  public HashMap<Permission.PermissionType, Permission> permissions = new LinkedHashMap<Permission.PermissionType, Permission>() {
    private static final long serialVersionUID = 1L;

    {
      put(Permission.PermissionType.VIEW, new Permission(Permission.PermissionType.VIEW,Permission.PermissionLevel.PUBLIC));
      put(Permission.PermissionType.EDIT, new Permission(Permission.PermissionType.EDIT,Permission.PermissionLevel.PRIVATE));
      put(Permission.PermissionType.RUN, new Permission(Permission.PermissionType.RUN,Permission.PermissionLevel.PUBLIC));
    }
  };
  
  long lastModified;
  
  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long date) {
    this.lastModified = date;
  }
  
  /**
   * Header properties in insertion order, which toString preserves when it writes them out.
   */
  LinkedHashMap<String,Property> svp= new LinkedHashMap<String,Property>();
  
  public LinkedHashMap<String,Property> getProperties(){
    return svp;
  }

  /**
   * setId stores a random UUID as the ID property, so every contract has an ID before its text is
   * read. An ID in the text can then replace it through setProp.
   */
  public Contract() throws Exception {
    setErrorSource(HipieErrorSource.CONTRACT);
    setId(UUID.randomUUID().toString());
    customs.setParentContainer(this);
    resources.setParentContainer(this);
    inputs.setParentContainer(this);
    outputs.setParentContainer(this);
    generates.setParentContainer(this);
  }

  /**
   * Returns the first value of the VERSION property, or null when the property is missing or has
   * no values.
   */
  public String getVersion(){
    if (this.svp == null) return null;
    if (!this.svp.containsKey(Contract.VERSION)) return null;
    if (this.svp.get(Contract.VERSION).size() == 0) return null;
    return this.svp.get(Contract.VERSION).get(0);
  }
  /**
   * True when every output element referenced by every visualization carries the SIDE option. With
   * no visualizations, or with visualizations that reference no outputs, the loops find nothing
   * and the result is true.
   */
  public boolean sideEffectVizOnly(ContractInstance ci) {
    if (visuals == null)
      return false;
    for (VisualElement ve : visuals) {
      for (OutputElement oe : ve.getOutputElements(ci))
        if (!oe.hasOption("SIDE"))
          return false;
    }
    return true;
  }

  /**
   * The file name is stored as an absolute path before read runs, since getFileText opens that
   * path.
   */
  public Contract(String name, File fname) throws Exception {
    this();
    this.name = name;
    setFileName(fname.getAbsolutePath());
    this.read();
  }
  
  /**
   * The text is set before read runs, so getFileText returns it and never touches the file system.
   */
  public Contract(String name,String content) throws Exception {
    this();
    this.name = name;
    this.filetext = content;
    this.read();
  }

  public Contract(String name, File fname, String repo) throws Exception {
    this();
    this.name = name;
    setFileName(fname.getAbsolutePath());
    this.FromRepo = repo;
    this.read();
  }


  /**
   * Any failure while reading or parsing is printed and then rethrown, wrapped with the file name
   * in the message, and the original exception is kept as the cause.
   */
  public void read() throws Exception {

    try {
      read(getFileText());
    }
    catch(Exception e) {
      e.printStackTrace();
      throw new Exception("Error reading contract " + getFileName() + ":" + e.getMessage(),e);
    }
  }
  
  /**
   * Returns the cached text when there is one. Otherwise the file must exist, and it is read whole
   * as UTF-8 and cached. A missing file and a read failure each throw with the file name in the
   * message.
   */
  public String getFileText() throws Exception{
    if(filetext != null)
      return filetext;
    if ( !new File(getFileName()).exists())
      throw new Exception(getFileName() + " does not exist");

    
    try {
      filetext = new String(Files.readAllBytes((new File(getFileName())).toPath()), StandardCharsets.UTF_8);
    }
    catch(Exception e) {
      throw new Exception("Error reading file " + getFileName() + ": Can't read file " + e.getMessage(), e);
    }
    return filetext;
  }
  
  public void setFileText(String dudeText) {
    filetext = dudeText;
  }
  
  public void setRepositoryName(String repo) {
    this.FromRepo = repo;
  }

  /**
   * Replaces the cached text first, so the getFileText call passed to the parser returns exactly
   * this string. Syntax errors reach syntaxError below because this contract is passed as the
   * listener.
   */
  public void read(String dudestring) throws Exception{
	this.setFileText(dudestring);
    ContractReader cr = new ContractReader(this);

    Utility.AntlrParse(getFileText(),cr,this);

  }

  /**
   * Builds the map once from the inputs tree and returns the same map object on every later call,
   * so later changes to the inputs do not show in it.
   */
  public HashMap<String, ArrayList<String>> getEnablers() {
    if (enablers == null) {
      enablers = getEnablers(inputs, enablers);
    }
    return enablers;
  }

  /**
   * Children are handled first, recursively, and then this element. For every field named in an
   * element's ENABLE option, that element's name is appended to the field's list. For example,
   * inputs A and B that both list field F give F -> [A, B]. Elements without ENABLE add nothing.
   */
  private HashMap<String, ArrayList<String>> getEnablers(InputElement in,
      HashMap<String, ArrayList<String>> enablers) {
    if (enablers == null)
      enablers = new HashMap<String, ArrayList<String>>();
    if (in.countChildElements() > 0) {
      for (Element ce : in.getChildElements()) {
        InputElement ice = (InputElement) ce;
        enablers = getEnablers(ice, enablers);
      }
    }
    if (!in.hasOption("ENABLE"))
      return enablers;
    for (FieldInstance fi : in.getOption("ENABLE").getParams()) {
      if (enablers.containsKey(fi.getName())) {
        enablers.get(fi.getName()).add(in.getName());
      } else {
        ArrayList<String> ew = new ArrayList<String>();
        ew.add(in.getName());
        enablers.put(fi.getName(), ew);
      }
    }
    return enablers;
  }
  
  /**
   * Writes the HTML of each top-level input only. Each input renders its own children.
   */
  public void generateHTML(HIPIEOutput ho) throws Exception{
    for(Element e: getInputElements()){
      InputElement ie = (InputElement) e;
      ho.write(ie.generateHTML(this, null, false),1);
    }
  }
  
  /**
   * The only creation path that calls setDefaults, after the file name is copied.
   */
  public ContractInstance createContractInstance() {
    ContractInstance ci = createContractInstance(null);
    ci.setFileName(getFileName());
    ci.setDefaults();
    return ci;
  }

  public ContractInstance createContractInstance(String instanceID) {
    return createContractInstance(instanceID, null);
  }

  /**
   * The instance keeps the contract's file name. Its name is set only when an ID is given;
   * otherwise the name is whatever the ContractInstance constructor leaves.
   */
  public ContractInstance createContractInstance(String instanceID, ParseContext ctx) {
    ContractInstance ci = null;
    ci = new ContractInstance(this,ctx);
    if (instanceID != null)
      ci.setName(instanceID);
    ci.setFileName(getFileName());
    return ci;
  }

  void write(HIPIEOutputFile o) throws IOException {
    o.write(toString(), 0);
  }

  /**
   * A name is accepted when it starts with an underscore or equals one of svp_props exactly, and
   * the comparison is case-sensitive.
   */
  protected boolean validProp(String prop) {
    if (prop.startsWith("_")) {
      return true;
    }
    for (String e: svp_props) {
      if (e.equals(prop)) {
        return true;
      }
    }
    return false;
  }


  /**
   * NAME also sets the element name from the first value. A null value removes the property, and a
   * rejected name is only traced, with svp left unchanged.
   */
  public void setProp(String prop, Property value) {
    if (prop.equals(NAME) && value != null) {
      setName(value.get(0));
    }
    if (validProp(prop)) {
      if (value == null)
        svp.remove(prop);
      else
        svp.put(prop, value);
    } else {
      Trace.T1("Bad Property!" + prop);
    }
  }
  
  /**
   * Wraps the string as a single-value Property. NAME updates the name field directly even when
   * the property itself is rejected.
   */
  public void setProp(String prop, String strvalue) {
    Property value = new Property();
    value.add(strvalue);
    if (prop.equals(NAME)) {
      name = strvalue;
    }
    if (validProp(prop)) {
      svp.put(prop, value);
    } else {
      Trace.T1("Bad Property!" + prop);
    }
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Writes the sections in a fixed order: properties, PERMISSIONS, inputs, outputs, an INTEGRATE
   * block of service elements, customs, visualizations, generates and resources. Each property
   * becomes its key, a space, and its values after Instance.PrepOutputString joined by commas,
   * ending in a semicolon. Only the resources take the includefilecontent flag.
   */
  public String toString(Boolean includefilecontent) {
    StringBuffer sb = new StringBuffer();
    String val = "";
    
    for (Map.Entry<String, Property> e : svp.entrySet()) {
      val = "";
      // A property with no values still prints its key, followed by an empty value.
      Property vals = Instance.PrepOutputString(e.getValue());
      if ((vals != null) && (vals.size() > 0)) {
        val = StringUtils.join(vals, ",");
      }
      sb.append(e.getKey()).append(" ").append(val).append(";\n");
    }
    
    if (permissions != null && permissions.size() > 0) {
      sb.append("PERMISSIONS\n");
      for (Permission perm : permissions.values()) {
        sb.append(perm.toString()).append("\n");
      }
      sb.append("END\n");
    }
    
    if (countInputElement() > 0) {
      sb.append(inputs.toString());
    }
    if (countOutputElement() > 0) {
      sb.append(outputs.toString());
    }    if ((getServiceElements()).size() > 0) {

    sb.append("INTEGRATE\n");
    
    for (Element e: getServiceElements()) {
      sb.append(e.toString());
    }
    
    sb.append("END\n");
    }  
    if (countCustomElement() > 0) {
      sb.append(customs.toString());
    }
    if (countVisualElement() > 0) {
      sb.append(visuals.toString());
    }      
    if (generates !=null)
    	sb.append(generates.toString());
    if (resources != null)
      sb.append(resources.toString(includefilecontent));
    return sb.toString();
  }
  
  public void dump() {
    Trace.T5("Tracing for contract");
    Trace.T10(this.toString());
   }

  /**
   * The parent is set to this contract, not to the inputs container that holds the element.
   */
  protected void addInputElement(InputElement ie) {
    ie.setParentContainer(this);
    inputs.addChildElement(ie);
  }

  public int countInputElement() {
    return inputs.countChildElements();
  }

  public InputElement getInputElement(int i) {
    return (InputElement) inputs.getChildElement(i);
  }

  protected void addOutputElement(OutputElement ie) {
    ie.setParentContainer(this);
    outputs.addChildElement(ie);
  }

  public int countOutputElement() {
    return outputs.countChildElements();  
  }

  public int countVisualElement() {
	  if (visuals != null)  
	  return visuals.size();
	  else
		  return 0;
  }

  public OutputElement getOutputElement(int i) {
    return (OutputElement) outputs.getChildElement(i);
  }

  protected void addVisualElement(VisualElement v) {
    v.setParentContainer(this);
    visuals.add(v);
  }

  protected void addCustomElement(CustomElement ie) {
    ie.setParentContainer(this);
    customs.addChildElement(ie);
  }

  public int countCustomElement() {
    return customs.countChildElements();
  }

  public int countResourceElement() {
    return resources.countChildElements();
  }

  public ResourceElement getResourceElement(int i) {
    return (ResourceElement) resources.getChildElement(i);
  }

  public CustomElement getCustomElement(int i) {
    return (CustomElement) customs.getChildElement(i);
  }


  // find item recursively within children
  public Element getElement(String s, Element parentElement) {
    for (int i = 0; i < parentElement.countChildElements(); i++) {
      Element e = parentElement.getChildElement(i);
      if (e.getName() != null && e.getName().equals(s))
        return e;
      else { // check children
        if (e.countChildElements() > 0) {
          Element e2 = getElement(s, e);
          if (e2 != null)
            return e2;
        }
      }
    }
    return null;
  }

  /**
   * A null group falls back to the full lookup with its clash checks. A group that is not the
   * input, output, resource or visualization origin returns null.
   */
  public Element getElement(String s, String elementGroup)
      throws DuplicateFormatFlagsException {
    if (elementGroup == null)
      return getElement(s);
    if (elementGroup.equals(InputElement.GetOrigin()))
      return getElement(s, inputs);
    else if (elementGroup.equals(OutputElement.GetOrigin()))
      return getElement(s, outputs);
    else if (elementGroup.equals(ResourceElement.GetOrigin()))
      return getElement(s, resources);
    else if (elementGroup.equals(VisualElement.GetOrigin())) {
      for (VisualElement ve : getVisualElements()) {
        Element e = getElement(s, ve);
        if (e != null)
          return e;
      }
    }
    return null;
  }

  // The passed-in string has no suffix other than the name of the field
  // possibly prefixed with some "hints" about the origin
  public Element getElement(String s) throws DuplicateFormatFlagsException {
    if (s.startsWith(InputElement.GetOrigin() + ".")) {
      s = s.replace(InputElement.GetOrigin() + ".", "");
      return getElement(s, inputs);
    }
    if (s.startsWith(OutputElement.GetOrigin() + ".")) {
      s = s.replace(OutputElement.GetOrigin() + ".", "");
      return getElement(s, outputs);
    }
    Element ie = getElement(s, inputs);
    Element oe = getElement(s, outputs);
    Element ve = visuals.getElement(s);
    Element re = getElement(s, resources);
    
    // An output field nested in a DATASET may share its name with an input.
    boolean outputIsDsfield = (oe != null) && (oe.getParentContainer() != null) && (oe.getParentContainer().getType() != null) && oe.getParentContainer().getType().equals("DATASET");

    // INPUTS can't share a name with OUTPUTS unless the output is a dataset field;
    // VISUALIZATIONS can't share a name with INPUTS or OUTPUTS.
    if (ie != null && oe != null && !outputIsDsfield)
      throw new DuplicateFormatFlagsException("Element " + s
          + " found in INPUTS and OUTPUTS");
    if (oe != null && ve != null)
      throw new DuplicateFormatFlagsException("Element " + s
          + " found in VISUALIZATIONS and OUTPUTS");
    if (ie != null && ve != null)
      throw new DuplicateFormatFlagsException("Element " + s
          + " found in INPUTS and VISUALIZATIONS");
    if (ie != null && ve != null && oe != null)
      throw new DuplicateFormatFlagsException("Element " + s
          + " found in INPUTS, OUTPUTS and VISUALIZATIONS");
    
    // Return the first match in priority order.
    if (ie != null)
      return ie;
    if (oe != null)
      return oe;
    if (ve != null)
      return ve;
    if (re != null)
      return re;
       
    return null;
  }

  public List<Element> getInputElements() {    
    return inputs.getChildElements();
  }

  public List<Element> getInputElements(String elementType) {
    return getElementsByType(inputs, elementType);
  }

  public List<Element> getOutputElements(String elementType,
      Boolean includeSideEffects) {
    return getOutputElements(elementType, includeSideEffects, null);
  }

  /**
   * Filters by base first, when one is given, and then drops elements with the SIDE option unless
   * includeSideEffects is true. With a null base the list from getElementsByType is returned as it
   * is.
   */
  public List<Element> getOutputElements(String elementType,
      Boolean includeSideEffects, String base) {
    List<Element> els = getElementsByType(outputs, elementType);
    List<Element> matches = new ArrayList<Element>();
    if (base == null)
      matches = els;
    else {
      for (Element e : els) {
        OutputElement oe = (OutputElement) e;
        if (oe.getBase() != null && oe.getBase().equals(base))
          matches.add(e);
      }
    }

    if (includeSideEffects) {
      return matches;
    }
    List<Element> filtered = new ArrayList<Element>();
    for (Element e : matches) {
      if (!e.hasOption("SIDE"))
        filtered.add(e);
    }
    return filtered;
  }

  /**
   * Collects matches at every depth. An element is tested and then its children, so a parent and
   * its child can both appear, in pre-order.
   */
  public List<Element> getElementsByOption(Element container, String option) {
    ArrayList<Element> matches = new ArrayList<Element>();
    for (Element e : container.getChildElements()) {
      if (e.getOption(option) != null) {
        matches.add(e);
      }
      if (e.countChildElements() > 0) {
        matches.addAll(getElementsByOption(e, option));
      }
    }
    return matches;
  }

  /**
   * Searches only inputs and outputs, with input matches first.
   */
  public List<Element> getElementsByOption(String option) {
    ArrayList<Element> matches = new ArrayList<Element>();
    matches.addAll(getElementsByOption(inputs, option));
    matches.addAll(getElementsByOption(outputs, option));
    return matches;
  }
  
  /**
   * Returns an empty list for a null or empty container. Matches at every depth are gathered in
   * pre-order, and each child's getType is compared with equals, so it must not be null.
   */
  public List<Element> getElementsByType(Element container, String elementType) {
    ArrayList<Element> matches = new ArrayList<Element>();
    if (container == null || container.countChildElements() == 0)
      return matches;
    for (Element e : container.getChildElements()) {
      if (e.getType().equals(elementType)) {
        matches.add(e);
      }
      if (e.countChildElements() > 0) {
        matches.addAll(getElementsByType(e, elementType));
      }
    }
    return matches;
  }
  
  public GenerateElement getGenerateElement()
  {
	  return generates;
  }

  public List<Element> getOutputElements() {
    return outputs.getChildElements();
  }
  
  public List<Element> getGenerateElements() {
    return generates.getChildElements();
  }

  public List<Element> getCustomElements() {
    return customs.getChildElements();
  }

  public Property getProperty(String prop) {
    // Check for a property and return its values
    if (svp.containsKey(prop)) {
      return svp.get(prop);
    }
    return null;
  }

  /**
   * Joins the values with concat, for example ["a","b"] with "," gives "a,b". A missing or empty
   * property yields defaultValue. The separator is added only once the joined text is non-empty,
   * so leading empty values add no separator.
   */
  public String getProperty(String property, String defaultValue, String concat) {
    if (((getProperty(property) != null) && (getProperty(property).size() > 0))) {
      Property prop = getProperty(property);
      String join = "";
      for (String p : prop) {
        if (!join.equals("")) {
          join += concat;
        }
        join += p;
      }
      return join;
    } else {
      return defaultValue;
    }
  }

  @Override
  public ErrorBlock validate() {

    ErrorBlock er = new ErrorBlock();
    er.addAll(getParseErrors());

    // Check that required properties are set
    HashSet<String> requiredProperties = new HashSet<String>();
    requiredProperties.add(AUTHOR);
    requiredProperties.add(VERSION);
    requiredProperties.add(CATEGORY);
    requiredProperties.add(LABEL);
    requiredProperties.add(DESCRIPTION);
    for (String str : requiredProperties) {
      // A property counts as missing when it is absent or all its values join to an empty string.
      if ((getProperty(str) == null) || (getProperty(str, "", "").equals(""))) {
        try {
          er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, str + " property is required"));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
    // Verify that all ENABLE fields exist
    HashSet<String> availableEnablerFields = new HashSet<String>();
    HashSet<String> enableeFields = new HashSet<String>();
    HashSet<String> duplicateInputs = new HashSet<String>();
    HashSet<String> duplicateOutputs = new HashSet<String>();
    if ((inputs != null) &&(inputs.countChildElements() > 0)) {
      for (int i = 0; i < inputs.countChildElements(); i++) {
        er.addAll(((InputElement) inputs.getChildElement(i)).validate());
        InputElement ie = ((InputElement) inputs.getChildElement(i));
        // Both the full and the short name are stored in lowercase. An input whose full name
        // matches any earlier full or short name is recorded once as a duplicate.
        String cname = ie.getFullName().toLowerCase();
        String sname = ie.getName().toLowerCase();
        if(availableEnablerFields.contains(cname)){
          if(!duplicateInputs.contains(cname))
            duplicateInputs.add(cname);
        }
        availableEnablerFields.add(cname);
        availableEnablerFields.add(sname);
        if (ie.hasOption("ENABLE")) {
          ElementOption e = ie.getOption("ENABLE");
          if (e.getParamCount() > 0) {
            for (FieldInstance key: e.getParams()) {
              enableeFields.add(key.getCanonicalName());
            }
          }
        }
      }
    }

    if ((outputs != null) && (outputs.countChildElements() > 0)) {
      for (int i = 0; i < outputs.countChildElements(); i++) {
        er.addAll(((OutputElement) outputs.getChildElement(i)).validate());
        OutputElement ie = ((OutputElement) outputs.getChildElement(i));
        String cname = ie.getFullName().toLowerCase();
        String sname = ie.getName().toLowerCase();
        // The set already holds every input name, so an output whose full name equals an input's
        // name counts as a duplicate output.
        if(availableEnablerFields.contains(cname)){
          if(!duplicateOutputs.contains(cname))
            duplicateOutputs.add(cname);
        }
        availableEnablerFields.add(cname);
        availableEnablerFields.add(sname);
        if (ie.hasOption("ENABLE")) {
          ElementOption e = ie.getOption("ENABLE");
          if (e.getParamCount() > 0) {
            for (FieldInstance key: e.getParams()) {
              enableeFields.add(key.getCanonicalName());
            }
          }
        }
      }
    }

    HashSet<String> chartnames = new HashSet<String>();
    HashSet<String> duplicatecharts = new HashSet<String>();
    if ((getVisualElements() != null) && (getVisualElements() != null)) {
      for (VisualElement ve : getVisualElements()) {
        er.addAll(ve.validate());
        if (ve.hasOption("ENABLE")) {
          ElementOption e = ve.getOption("ENABLE");
          if (e.getParamCount() > 0) {
            for (FieldInstance key: e.getParams()) {
              enableeFields.add(key.getCanonicalName());
            }
          }
        }
        // chartnames spans all visualizations and their direct children, so a child named like any
        // earlier chart or child is recorded as a duplicate.
        chartnames.add(ve.getName());
        

        // check that child elements don't have duplicate names
        for (Element ve2 : ve.getChildElements()) {
          if(chartnames.contains(ve2.getName())){
            duplicatecharts.add(ve2.getName());
          }else{
            chartnames.add(ve2.getName());
          }
        }
        
        if(duplicatecharts.size() > 0){
          for(String invalid: duplicatecharts){
            try {
              er.add(ve.createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_VISUALIZATION,"More than one visualization with name '" + invalid + "'"));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    // Canonical names from ENABLE options are lowercased and looked up among the lowercased full
    // and short names of inputs and outputs. Visualization names are not in that set.
    for (String en : enableeFields) {
      if (!availableEnablerFields.contains(en.toLowerCase())) {
        try {
          er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_ENABLE, getName() + "'s ENABLE option references non-existant "
              + " field " + en));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
    if(duplicateInputs.size()>0){
      for(String input: duplicateInputs){
        try {
          er.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.DUPLICATE_INPUT,"There are more than one Inputs named "+input));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if(duplicateOutputs.size()>0){
      for(String output: duplicateOutputs){
        try {
          er.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.DUPLICATE_OUTPUT,"There are more than one Outputs named "+output));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
    //Check output base inputs exist.
    if ((outputs != null) && (outputs.countChildElements() > 0)) {
      for (int i = 0; i < outputs.countChildElements(); i++) {
        OutputElement o = ((OutputElement) outputs.getChildElement(i));
        // Only DATASET outputs that have both a base and a name are checked. The base must resolve
        // among the inputs to a RECORD or a DATASET, otherwise INVALID_OUTPUT_BASE is added.
        if("DATASET".equals(o.getType()) && o.getBase() != null && o.getName() != null){
          Element nmd =null;
          try{
            nmd=getElement(o.getBase(),InputElement.GetOrigin());
          }
          catch(Exception e){
              try {
                er.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.DUPLICATE_INPUT,"Output Dataset "+o.getName()+" is based on input "+o.getBase()+", and multiple input elements exist with the name "+o.getBase()+"."));
              } catch (Exception e1) {
                e1.printStackTrace();
              }
          }
          if(nmd == null || !nmd.getType().equals("RECORD") && !nmd.getType().equals("DATASET")){
            try {
              er.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_OUTPUT_BASE,"Output Dataset "+o.getName()+" is based on input "+o.getBase()+", which does not define valid record structure"));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    
    er.addAll(resources.validate());
    er.addAll(generates.validate());
    
    if(er.getErrors().size()==0){
      Trace.T10("Contract is valid");
    }
    else{
      Trace.T10("Invalid Contract :"+er.toString());
    }
    
    return er;
  }

  /**
   * Runs the full validate and then adds the parse errors to the result.
   */
  public ErrorBlock getErrors() {
    ErrorBlock er = validate();
    er.addAll(this.getParseErrors());
    return er;
  }

  public String getRepositoryName() {
    return this.FromRepo;
  }

  public String getType() {
    return "plugin";
  }

  public List<Element> getResourceElements() {
    return resources.getChildElements();
  }

  /**
   * The parent is the resources container, not this contract. The element stored is the one
   * returned by ResourceElement.CreateResourceElement, after the file name was copied onto the
   * argument.
   */
  protected void addResourceElement(ResourceElement ie) {
    ie.setParentContainer(resources);
    ie.setFileName(getFileName());
    ResourceElement re = ResourceElement.CreateResourceElement(ie);
    resources.addChildElement(re);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof Contract) {
      if (obj == this) {
        return true;
      } else {
        Contract c2 = (Contract) obj;
        return (this.hashCode() == c2.hashCode());
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    String text = this.toString().toUpperCase();
    text = StringUtils.replace(text, " ", "");
    text = StringUtils.replace(text, "\n", "");
    text = text.toUpperCase();
    text = StringUtils.replace(text, "\"", "");
    return text.hashCode();
  }

  /**
   * Ambiguity reports from the parser are ignored. Only syntaxError records anything.
   */
  @Override
  public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex,
      int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs) {}

  @Override
  public void reportAttemptingFullContext(Parser recognizer, DFA dfa,
      int startIndex, int stopIndex, BitSet conflictingAlts,
      ATNConfigSet configs) {}

  @Override
  public void reportContextSensitivity(Parser recognizer, DFA dfa,
      int startIndex, int stopIndex, int prediction, ATNConfigSet configs) {}

  @Override
  public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
      int line, int charPositionInLine, String errorMessage,
      RecognitionException ex) {
    String msg = errorMessage;

    Integer linenum = line;
    Integer colnum = charPositionInLine;

    String additional = "";

    try {
      String[] lines = getFileText().split("\n");
      int begin = (line - 1) < 0 ? 0 : line - 1;
      int end = (line + 1) > lines.length ? lines.length : line + 1;
      for (int i = begin - 1; i < end; i++) {
        if (i == line - 1)
          additional += "    >";
        else
          additional += "     ";
        // i starts at begin - 1, which can be -1, so negative indexes write only the padding and
        // the newline.
        if (i > -1)
          additional += lines[i];
        additional += "\n";
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      getParseErrors().add(
          new HError(HError.ErrorLevel.ERROR, HipieErrorType.PARSE,
              HipieErrorCode.ANTLR_SYNTAXERROR, msg, additional, linenum, colnum,
              getFileName()));
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public ErrorBlock validate(String value, ContractInstance ci) {
    return null;
  }

  @Override
  public ErrorBlock validate(Property value, ContractInstance ci) {
    return null;
  }

  /**
   * Returns the folder holding the contract file, or "." when there is no file name. With a bare
   * relative name, File.getParent gives null.
   */
  public String getBaseDir() {
    if (getFileName() != null)
      return (new File(getFileName())).getParent();
    else
      return ".";
  }

  @Override
  public ErrorBlock validate(RecordInstance value) {
    return null;
  }

  protected void addGenerateElement(GenerateElement g)
  {
	  generates.addChildElement(g);
  }

@Override
public RecordInstance getRecordInstance(ContractInstance contractInstance,String property) {
	return null;
}

/**
 * Datasources are written for all top-level inputs first and then for all outputs.
 */
protected void writeDatasources(ContractInstance ci, HIPIEOutput o)
	      throws Exception {
	    for (Element ie : getInputElements())
	      ((InputElement) ie).generateDatasource(ci, o);
	    for (Element oe : getOutputElements())
	      ((OutputElement) oe).generateDatasource(ci, o);
	  } // writeDatasources

/**
 * Inputs, outputs and generates produce their actions in that order, and the visualizations come
 * last, sharing one done set between them.
 */
protected void generateActions(ContractInstance ci, HIPIEOutput o)
	      throws Exception {
	    for (Element ie : getInputElements())
	      ((InputElement) ie).generateActions(ci, o);
	    for (Element oe : getOutputElements())
	      ((OutputElement) oe).generateActions(ci, o);
	    for (Element oe : getGenerateElements())
		      ((GenerateElement) oe).generateActions(ci, o);
	    visuals.generateActions(ci, o);
	  }


protected void getECLErrors(ContractInstance ci, HashSet<String> s)
	      throws Exception {
	    for (Element oe : getOutputElements())
	      ((OutputElement) oe).getECLErrors(ci, s);
	  } // getECLErrors

  /**
   * The file name is lowercased when saving; the repository's own folder keeps its case.
   */
  public void save() throws Exception{
    String dir = getRepository().getLocaldir();
    String file = getFileName();
    if (dir != null && file.startsWith(dir))
      file = dir + file.substring(dir.length()).toLowerCase();
    else
      file = file.toLowerCase();
    setFileName(file);
    getRepository().saveFile(file, this.toString(), true);
  }

  public IRepository getRepository() {
    return repository;
  }

  /**
   * The repository's name is copied only when no repository name is set yet, so a name given at
   * construction is kept.
   */
  public void setRepository(IRepository repository) {
    this.repository = repository;
    if (repository != null && getRepositoryName() == null)
      setRepositoryName(repository.getName());
  }
  /**
   * Each allowed value's assignment text is scored against the input name. 6 means equal ignoring
   * case; 5 means the value, lowercased and stripped to letters, digits and underscores, equals
   * the input; 4 means the input starts or ends with it; 3 adds the case where the input contains
   * it between underscores; 2 means containment; 1 means a shared four-character prefix or suffix,
   * or for shorter values a shared prefix. The highest score wins. For input "zip" with values
   * "ZIP" and "zipcode", "ZIP" scores 6 and is returned.
   */
  public static String bestMatch(String inputElement,
      HashSet<FieldInstance> allowedValues) {
    String dataset = null;
    String bestMatchField = null;
    TreeMap<Integer, String> allScores = new TreeMap<Integer, String>();

    for (FieldInstance fi : allowedValues) {
      String val = fi.getAssignment().toString();

      dataset = val.toLowerCase().replaceAll("[^0-9A-Za-z_]", "");

      // The TreeMap holds one value per score, so a later value with the same score replaces an
      // earlier one, and the set's iteration order settles ties.
      if (inputElement.equalsIgnoreCase(val))
        allScores.put(6, val);
      if (dataset.equals(inputElement))
        allScores.put(5, val);
      if (inputElement.startsWith(val) || inputElement.endsWith(val))
        allScores.put(4, val);
      if (inputElement.startsWith(val) || inputElement.endsWith(val) || inputElement.contains("_" + val + "_"))
        allScores.put(3, val);
      if ((inputElement.contains(val)))
        allScores.put(2, val);

      if (val.length() >= 4) {
        if (inputElement.startsWith(val.substring(0, 4))
            || inputElement.endsWith(val.substring(val.length() - 4, val.length())))
          allScores.put(1, val);
      } else if (val.length() > 0) {
        if (inputElement.startsWith(val.substring(0, val.length())))
          allScores.put(1, val);
      }
    }
    
    
    // take the value with the highest score
    if (allScores.size() > 0)
      bestMatchField = allScores.lastEntry().getValue();
    return bestMatchField;
  }
  
public void setLabel(String string) {
	this.setProp("LABEL", string);
}

public String getLabel() {
	return this.getProperty("LABEL","","");
}

public void setDescription(String string) {
	this.setProp("DESCRIPTION", string);		
}

public String getDescription() {
	return this.getProperty("DESCRIPTION","","");
}

public void setAuthor(String string) {
	this.setProp("AUTHOR", string);
}

public String getAuthor() {
	return this.getProperty("AUTHOR", "", ",");
}

public visual_list getVisualElements() {
  return visuals;
}

public HashMap<Permission.PermissionType, Permission> getPermissions(){
  return permissions;
}

/**
 * Reads a reference of the form ^source|property: for "^src|prop" index 0 gives "src" and index 1
 * gives "prop". A null value, a missing caret, a missing bar, or a split that does not yield
 * exactly two parts, such as "^a|b|c", gives null.
 */
private static String GetRef(String value, int arrItem){
  if(value!=null && value.startsWith("^") && value.contains("|")){
    String[] vals = value.substring(1).split("\\|");
    if(vals.length != 2){
      return null;
    }
    return vals[arrItem];
  }else{
    return null;
  }
}

public static String GetRefPropertyName(String value){
  return GetRef(value,1);
}

public static String GetRefSource(String value){
  return GetRef(value,0);
}
/**
 * Only top-level outputs that are ServiceElement instances are included, in output order.
 */
public List<Element> getServiceElements() {
  List<Element> ses = new ArrayList<Element>();
  for (Element e : this.getOutputElements()) {
    if (e instanceof ServiceElement)
      ses.add(e);
  }
  return ses;
}

/**
 * The names from inputs, outputs, resources and each visualization are merged into one set, so
 * repeats appear once.
 */
public HashSet<String> getECLErrorAttributeNames(ContractInstance ci) throws Exception {
  HashSet<String> attrs = new HashSet<String>();
  attrs.addAll(inputs.getECLErrorAttributeNames(ci));
  attrs.addAll(outputs.getECLErrorAttributeNames(ci));
  attrs.addAll(resources.getECLErrorAttributeNames(ci));
  for (Element e: this.getVisualElements())
    attrs.addAll(e.getECLErrorAttributeNames(ci));
  return attrs;
}

@Override
public String getId() {
	if (getProperty(ID) == null)
		setProp(ID,UUID.randomUUID().toString());
	return getProperty(ID, "", "");
}

@Override
public void setId(String val) {
	setProp(ID,val);
}

public boolean isIdInFile() {
	return idInFile;
}



} // end class Contract
