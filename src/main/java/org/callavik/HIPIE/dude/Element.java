package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.apache.log4j.Logger;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.parsing.Parsable;
import org.lanvira.parsing.ParseContext;

public abstract class Element extends Parsable implements Comparable<Object>,IElementOptionContainer { 
  
    public static final String OPTIONAL = "OPTIONAL";
    public static final String MAPBYTYPE = "MAPBYTYPE";
    public static final String MAPBYNAME = "MAPBYNAME";
    public static final String ENABLE = "ENABLE";
    public static final String DEFINED = "DEFINED";
    public static final String RANGE = "RANGE";
    public static final String LABEL = "LABEL";
    public static final String XPATH = "XPATH";
    public static final String TITLE = "TITLE";

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String DEFAULT = "DEFAULT";
    public static final String MAXLENGTH = "MAXLENGTH";
    public static final String DISABLED = "DISABLED";
    public static final String TYPE = "TYPE";
    public static final String MANY = "MANY";
    public static final String FIELDLENGTH = "FIELDLENGTH";
    public static final String ROWS = "ROWS";
    public static final String FORMFIELD = "FORMFIELD";
    public static final String FILLED = "FILLED";
    public static final String STYLECLASS = "_HTML_STYLECLASS";
    public static final String COLS = "COLS";
    public static final String FILE = "FILE";
    public static final String NULL = "NULL";
    
    
 // Options for HTML GUI attributes
    public static final String DALIIP = "DALIIP";	
    public static final String URL = "URL";
    public static final String FONT = "FONT";
    public static final String VALUE = "VALUE";
    public static final String FILENAME = "FILENAME";
    public static final String CLUSTER = "CLUSTER";
    public static final String SCOREDSEARCH = "SCOREDSEARCH";

    public static final String TYPE_INT = "INT";
    public static final String TYPE_BOOL = "BOOL";
    public static final String TYPE_ENUM = "ENUM";
    public static final String TYPE_REAL = "REAL";
    public static final String TYPE_STRING = "STRING";
    public static final String TYPE_RECORD = "RECORD";
    public static final String TYPE_GROUP = "GROUP";
    public static final String TYPE_DATASET= "DATASET";
    public static final String TYPE_KELBASE= "KELBASE";
    public static final String TYPE_KEL_ENTITY = "ENTITY";
    public static final String TYPE_KEL_ATTRIBUTE = "ATTRIBUTE";
    public static final String TYPE_FIELD= "FIELD";
    public static final String TYPE_ACTION = "ACTION";
    public static final String TYPE_ERROR = "ERROR";
    
    public static final String TEMPLATE = "TEMPLATE";

    public static final String PARSE_ERROR = "Parse";
    public static final String MISSING_ERROR = "Missing";
    public static final String VALIDATE_ERROR = "Validate";

    /**
     * A LinkedHashSet keeps params in the order they were added, so enum values in getJSON come
     * out in declaration order.
     */
    protected HashSet<FieldInstance> params = new LinkedHashSet<FieldInstance>();
    protected String Type = null;
    protected boolean transientElement = false; // Can set on Element level, not on element options level
    protected Element parentContainer = null;
    protected List<Element> kids = new ArrayList<Element>();  
    // These options cascade even when inherited
    protected List<String> inheritedOptions = new ArrayList<String>();
    protected String parentName = null;
    protected String repositoryLocation = "";
    protected ErrorBlock  validationErrors = new ErrorBlock();
    

    
  protected static Logger logger = Logger.getLogger(Element.class);

/**
 * Custom options can have any name, and potentially be placed anywhere
 * Standard options are given up front for error-checking and have standard locations
 */
    
    protected LinkedHashMap<String, ElementOption> customOptions = new LinkedHashMap<String, ElementOption>();
    
/**
 * Accepted option name with an inclusive range of parameter counts. The one-argument form means
 * exactly nl parameters, and the name-only form means none.
 */
protected class option_map { 
    String name;
    int nparam_low,nparam_high;
    
    public option_map(String n,int nl,int nh){name=n;nparam_low=nl;nparam_high=nh;};
    public option_map(String n,int nl){name=n;nparam_low=nl;nparam_high=nl;}
    public option_map(String n){name=n;nparam_low=0;nparam_high=0;}
  }
  
  /**
   * An option is valid when any entry matches both its name and its parameter count. A name can
   * therefore repeat with different counts, as DEFAULT does for 1 to 5 and DISABLED does for 0 and
   * 1.
   */
  protected option_map[] options={
    new option_map("OPTIONAL"),new option_map("DEFINED"),
    new option_map("RANGE",2),new option_map("FILE",1),
    new option_map("DEFAULT",1),new option_map("DEFAULT",2),
    new option_map("DEFAULT",3),new option_map("DEFAULT",4),
    new option_map("DEFAULT",5), new option_map("MAXLENGTH",1),
    new option_map("FIELDLENGTH",1),new option_map("FORMFIELD",1),new option_map("ROWS",1),
    new option_map("MANY"), new option_map("DISABLED",1),
    new option_map("LABEL",1),
    new option_map("ENABLE",1),new option_map("ENABLE",2),new option_map("ENABLE",3),new option_map("ENABLE",4),new option_map("ENABLE",5),
    new option_map("NULL",1),new option_map("NULL",2),new option_map("NULL",3),new option_map("NULL",4),new option_map("NULL",5),
    new option_map("TYPE",1),new option_map("TYPE",2),new option_map("TYPE",3),new option_map("TYPE",4),
    new option_map("MAPBYTYPE"),new option_map("MAPBYNAME"),new option_map("DESCRIPTION",1),
    new option_map("_HTML_STYLECLASS",1),
    new option_map("COLS",1),
    new option_map("SIDE"),
    new option_map("APPEND"),new option_map("WUID"),new option_map("WUID",1),new option_map("WUID",2),
    new option_map("SMALL"),new option_map("FEW"),new option_map("LARGE"),
    new option_map("PREFIX",1), new option_map("TITLE",1), new option_map("PRIMARY"),
    new option_map("EXPLORE"),
    new option_map("SOAP",2),
    new option_map("COLLAPSE"),new option_map("SOAP",1),
    new option_map("FILLED",1),new option_map("FILLED",2),
    new option_map("FILLS",1),new option_map("FILLS",2),
    new option_map("SCOREDSEARCH"),
    new option_map("XPATH",1) ,
    new option_map("TEMPLATE",1),
    new option_map("DATABOMB"),
    new option_map("SELECTS",1),
    new option_map("FILTER",1),
    new option_map("FILTER",2),
    new option_map("FILTER",3),
    new option_map("FILTER",4),
    new option_map("FILTER",5),
    new option_map("FILENAME",1),
    new option_map("URL",1),
    new option_map("DALIIP",1),
    new option_map("CLUSTER",1),
    new option_map("FONT",1),
    new option_map("VALUE",1),
    new option_map("DISABLED"),
  };
  
  /**
   * "a=b" gives param a with the value b, and surrounding quotes are stripped from both. "a="
   * splits to a single piece, so the whole "a=" is kept as the name with an empty value. For
   * "a=b=c", only "b" becomes the value.
   */
  public void addParam(String s){
    if(params==null)params=new LinkedHashSet<FieldInstance>();
    if(s.contains("=")){
      String keyval[]=s.split("=");
      if(keyval.length>1) params.add(new FieldInstance(null, Utility.StripQuotes(keyval[0]), new Property(Utility.StripQuotes(keyval[1]))));
      else params.add(new FieldInstance(null,s, new Property("")));
    } else params.add(new FieldInstance(null,s));
  }
  public HashSet<FieldInstance> getParams(){
    return params;
  }
  
  protected LinkedHashMap<String, ElementOption> O = new LinkedHashMap<String, ElementOption>();
  /**
   * Every constructor runs this, so each element cascades the same set of options from its parent.
   */
  public Element(){
    setErrorSource(HipieErrorSource.CONTRACT);
    inheritedOptions.add(ENABLE);
    inheritedOptions.add(OPTIONAL);
    inheritedOptions.add("PREFIX");
    inheritedOptions.add(MAPBYTYPE);
    inheritedOptions.add(MAPBYNAME);
    inheritedOptions.add(SCOREDSEARCH);
  }
  public Element(ParseContext ctx)
  {
    this();
    setParseContext(ctx);
  }
  public Element(String type, String name, ParseContext parseContext) {
    this();
    setParseContext(parseContext);
    setName(name);
    setType(type);
  }
  public void addOption(String option) {
    addOption(option,getParseContext());
  }
  /**
   * The option is taken with zero parameters. If the name has no zero-parameter entry in options,
   * it is dropped without notice and replaces nothing.
   */
  public void addOption(String option,ParseContext ctx){
    if(this.validOption(option,0)){
      ElementOption eo=new ElementOption(option);
      eo.setContainer(this);
      eo.setParseContext(ctx);
      eo = ElementOption.CreateElementOption(eo);
      O.put(option,eo);
    }  
  }
  public void addCustomOption(String option)
  {
    addCustomOption(option, null);
  }
  public void addCustomOption(ElementOption option)
  {
      addCustomOption(option,getParseContext());
    }
  
  public void addCustomOption(ElementOption option,ParseContext ctx)
  {
    if (option != null)
    {
      option.setContainer(this);
      option.setParseContext(ctx);
      option = ElementOption.CreateElementOption(option);
      customOptions.put(option.getName(),option);
    }
  }
  
  /**
   * The key is the name with quotes stripped, so quoted and unquoted spellings land on the same
   * entry.
   */
  public void addCustomOption(String option, Property params) {
    ElementOption eo=new ElementOption(option, params);
    eo.setContainer(this);
    eo.setParseContext(this.getParseContext());
    eo = ElementOption.CreateElementOption(eo);
    customOptions.put(Utility.StripQuotes(option), eo);
  }
  public LinkedHashMap<String, ElementOption> getOptions() {
    return O;
  }
  public Collection<ElementOption> getOptionValues() {
    if(O==null)return new ArrayList<ElementOption>();
    return O.values();
  }

  
  public void addOption(ElementOption option){
     addOption(option,getParseContext());
  }
  /**
   * Unlike the String overloads, this one skips validOption, so any name is accepted.
   */
  public void addOption(ElementOption option,ParseContext ctx) {
    if ( option== null) return;
    option.setParseContext(ctx);
    option.setContainer(this);
    option = ElementOption.CreateElementOption(option);
    // An option given more than once is merged into the existing one
    if (O.containsKey(option.getName()))
      O.get(option.getName()).add(option);
    else
      O.put(option.getName(),option);

  }

  public void addOption(String option, Property params) {
    addOption(option,params,this.getParseContext());
  }
  public void addOption(String option,FieldInstance fi){
    addOption(option,fi,this.getParseContext());
  }
  /**
   * The parameter count must fit an options entry, or nothing is stored. A valid option replaces
   * any earlier option of the same name.
   */
  public void addOption(String option,Property params,ParseContext ctx) {
    if(this.validOption(option, params.size())){
      ElementOption eo=new ElementOption(option, params,ctx);
      eo.setContainer(this);
      eo = ElementOption.CreateElementOption(eo);
      O.put(Utility.StripQuotes(option), eo);
    }
  }
  
  /**
   * A single FieldInstance counts as one parameter when checking validity.
   */
  public void addOption(String option, FieldInstance param,ParseContext ctx) {
    if (validOption(option,1)) {
      ElementOption eo = new ElementOption(option,param,ctx);
      eo.setContainer(this);
      eo = ElementOption.CreateElementOption(eo);
      O.put(Utility.StripQuotes(option),eo);
    }
  }
  
  /**
   * Custom options can have any name, and potentially be placed anywhere
   * @return
   */
  public LinkedHashMap<String, ElementOption> getCustomOptions()
  {
    return customOptions;
  }
  
  public ElementOption getCustomOption(String option)
  {
    if (customOptions.containsKey(option))
      return customOptions.get(option);
    else return null;
  }
 
  /**
   * For an inherited option, parent params not already present are appended to this element's own
   * option object, so the stored option grows. Calling it again adds nothing, because of the
   * contains check. If only the parent has the option, the parent's object itself is returned.
   */
  public ElementOption getOption(String option) {
    ElementOption parentOption = null;
    ElementOption thisOption = null;
      if(O.containsKey(option)) {
        thisOption = O.get(option);
      }
    // This recurses, so an option can come from any ancestor, not just the direct parent.
    if (inheritedOptions.contains(option) && (getParentContainer() != null) ) {
      parentOption = getParentContainer().getOption(option);
        if (parentOption != null) {
          if (thisOption == null) {
            thisOption = parentOption;
          } else {
            for (FieldInstance fi : parentOption.getParams()) {
              if (!thisOption.getParams().contains(fi)) thisOption.getParams().add(fi);
            }
          }
        }
    }
    return thisOption;
  }
  public String getCanonicalName(){

    // For example, location "lib" and name "Person" give "lib.Person".
    if(this.repositoryLocation!=null&&!this.repositoryLocation.equals(""))return (repositoryLocation+"."+this.getName());
    return this.getName();
  }
  
  public String getRepositoryLocation(){
    return repositoryLocation;
  }
  public void setRepositoryLocation(String repositoryLocation){
    this.repositoryLocation=repositoryLocation;
  }
  
  /**
   * Get option values for string, allowing multiple parameter strings
   * Use concat to join options (e.g. "," for arrays)
   * @param option
   * @param defaultValue - value to return if option not set
   * @param concat - string to insert between multiple params
   * @return
   */
  public String getOptionValue(String option, String defaultValue, String concat) {
    // hasOption looks only at this element, so an option set only on a parent falls back to
    // defaultValue here. Once present, the option must have at least one param. With params a and
    // b and concat ",", the result is "a,b". A single param uses its canonical name instead of
    // toString.
    if (hasOption(option)) {
      ArrayList<FieldInstance> fis = getOption(option).getParams();
      if (fis.size() > 1) {
        String join = "";
        for (FieldInstance fi : fis) {
          if (!join.equals("")) join += concat;
          join += fi.toString();
        }
        return join; 
      }
      return fis.get(0).getCanonicalName(); 
    }
    return defaultValue;
  }
  
  public Boolean hasOption(String option) {
    return(O.containsKey(option));
  }
  protected boolean validOptionHere(String s){
    return false;
  }
  private boolean validOption(String option,int i){
    for (int j = 0; j<options.length; j++) {
      if (option.equals(options[j].name) && i>=options[j].nparam_low && i<=options[j].nparam_high)
        return(true);
    }
    return(false);
  }
  
  /**
   * The result is ":" followed by the space-led list built by OptionsToString. Custom options are
   * appended only when at least one standard option exists.
   */
  protected String optionsToString(){
    String result = OptionsToString(O);
    if (result.length() > 0)
      result = ":" + result;
    String cres = OptionsToString(customOptions);
    if (result.length()>0 && cres.length()>0)
    	result+="," + cres;
    return (result);
  }
  
  /**
   * For keys A and B, this gives " " + A + "," + B. An empty map gives "".
   */
  public static String OptionsToString(LinkedHashMap<String, ElementOption> O){
    Set<String> ss=O.keySet();   
    String s[]=ss.toArray(new String[ss.size()]);
    if(s.length>0){
      String so_far=" ";
      for(int i=0;i<s.length;i++){
        so_far +=O.get(s[i]).toString();
        if(i<s.length-1)so_far+=",";
      }
      return(so_far);
    } else return("");
  }
  
  public String getType() {
    return Type;
  }
  public void setType(String type) {
    this.Type = type;
  }
  
  /**
   * Just like accessing getElement, return the child element if available, or null
   * @param i
   * @return
   */
  public Element getChildElement(int i){
    // i must not be negative. An index past the end returns null.
    if(kids!=null&&kids.size()>i)return kids.get(i);
    return null;
  }
  public Element getChildElement(String s){
    if(kids==null)return null;
    for(Element e:kids)
      if(e.getName().equals(s))return(e);
    return(null);
  }
  public int countChildElements(){
    if(kids==null)return(0);
    return(kids.size());   
  }
  public List<Element> getChildElements(){
    return kids;
  }
  public void setChildElements(ArrayList<Element> kids){
    this.kids=kids;
  }
  
  /**
   * The parent link is set before adding the child. getOption, getBaseDir and getContract all walk
   * this link.
   */
  public void addChildElement(Element el) {
    el.setParentContainer(this);
    this.kids.add(el);
  }
  
  public String getParentName(){
    return(parentName);
  }
  
  public void setParentName(String parentName){
    this.parentName=parentName;
  }
  
  /**
   * When reading in raw Inputs from a contract, they don't know their base directory.
   * Get that from the parent container, or "." if there is none
   * @return
   */
  public String getBaseDir() {
	  if (getParentContainer() != null)
		  return getParentContainer().getBaseDir();
	  return ".";
  }
  
	public Element getParentContainer() {
		return parentContainer;
	}

	public void setParentContainer(Element parentContainer) {
		this.parentContainer = parentContainer;
	}
	
	public String getContractName() {
		Element c = getContract();
		if (c != null)
			return c.getCanonicalName();
		else
			return null;
	}
	
	/**
	 * Walk up the parent-chain to get the containing contract
	 * @return
	 */
	public Contract getContract() {
		if (this instanceof Contract)
			return (Contract)this;
		if (getParentContainer() != null)
			return getParentContainer().getContract();
		return null;
	}
  
	/**
	 * Write the given options into jo, source mappings into src under "mappings",
	 * and custom options under jo's "properties"
	 */
	public void optionsToJSON(JSONObject jo, JSONObject src, String[] tomap, ContractInstance ci, HIPIEOutput o) {
		JSONObject map = new JSONObject();
		// When this element does not set an option, the default from
		// ElementOption.GetDefaultOption is used. Options that are source mappings for the
		// contract go to src, and the rest go to jo.
		for (String op : tomap) {
			ElementOption eop = ElementOption.GetDefaultOption(this, op, ci);
			if (this.hasOption(op)) 
				eop= this.getOption(op);
			if (eop != null) {
				if (eop.isSourceMapping(ci.getContract())) {
					map = eop.toJSON(map, ci, o);
				} else
					jo = eop.toJSON(jo, ci, o);
			}
		}
		// "mappings" is written only when at least one mapping was produced.
		if (map.size() > 0) {
			src.put("mappings", map);
		}

		// Custom props live under 'properties' key in json
		JSONObject properties = new JSONObject();
		// An existing "properties" object in jo is reused, so custom options merge into it instead
		// of replacing it.
		if (jo.get("properties")!=null) {
			properties = (JSONObject)jo.get("properties");
		}
		for (Map.Entry<String, ElementOption> entry : getCustomOptions().entrySet()) {
			properties = entry.getValue().toJSON(properties, ci, o);
		}
		if (properties.size() > 0) {
			jo.put("properties", properties);
		}
	}
	
/**
 * Emits one STORED definition per name. For example, t="STRING" and s="x" write STRING x :=
 * (STRING)'' : STORED('x'). The done set keeps a name from being defined twice.
 */
protected void generateServiceInput(String t, String s, HashSet<String> done, HIPIEOutput o2) throws Exception{
	if(!done.contains(s)){
		o2.write(t + " "+s+" := ("+ t +")'' : STORED('"+s+"');",1);
		done.add(s);
	}
}
	
	public abstract ErrorBlock validate();
	public ErrorBlock validate(String value) {
	return validate(value,null);
	}
	public abstract ErrorBlock validate(String value, ContractInstance ci);
	/**
	 * The result is reversed relative to the names, giving a descending, case-insensitive order:
	 * "A" compares greater than "B". An element with a null name sorts after named ones. o must be
	 * an Element, or the cast throws.
	 */
	public int compareTo(Object o) {
           if(o==null)return(-1);
	    Element e=(Element)o;
	    if(e.name==null)return(-1);
	    if(name==null)return(1);
	    return(e.name.toUpperCase().compareTo(name.toUpperCase()));
	  }
	  
	public ErrorBlock validate(ContractInstance ci, String value, ErrorBlock e) {
		return e;
	}

	/**
	 * Convenience method to validate the inputted values. This assumes a multi-valued property
	 * but can also be used for a single-valued property
	 * @param value
	 * @return
	 */
	public ErrorBlock validate(Property value) {
		return validate(value,null);
	}
	/**
	 * Each value is validated separately, and all errors are collected into one block.
	 */
	public ErrorBlock validate(Property values, ContractInstance ci) {
		ErrorBlock er= new ErrorBlock();

		for(int i = 0; i < values.size(); i++)
			er.addAll(validate(values.get(i), ci));
		return er;
	}
	/**
	 * Convenience method to validate a data row instance
	 * Assumes a single row at a time, no batching
	 * @param ri
	 * @return
	 */
	public abstract ErrorBlock validate(RecordInstance ri);
	
	
	public abstract RecordInstance getRecordInstance(ContractInstance ci, String type) throws Exception;
	
	/**
	 * Return the option that is using this field instance, if any
	 * @param fi
	 * @return
	 */
	public ElementOption getOptionUsing(FieldInstance fi){
		for(ElementOption eo : O.values()){
			if(eo.Uses(fi)) return eo;
		}
		return null;
	}


	/**
	 * Return a list of attribute names that must be available for ECL error log,
	 * collected from this element's options and its child elements
	 * @return
	 */
	public HashSet<String> getECLErrorAttributeNames(ContractInstance ci) throws Exception {
		// This recurses through all descendants. Unlike the child accessors, it expects kids to be
		// non-null.
		HashSet<String> attrs = new HashSet<String>();
		
		for (ElementOption eo : getOptions().values()) {
			attrs.addAll(eo.getECLErrorAttributeNames(ci));
		}
		for (Element e : this.kids) {
			attrs.addAll(e.getECLErrorAttributeNames(ci));
		}
		return attrs;
	}

	/**
	 * Do outbound mapping check without a record instance
	 * @param ci
	 * @return
	 */
	public ErrorBlock validate(ContractInstance ci) {
		return new ErrorBlock();
	}

	/**
	 * Convenience method to get the default value (for options with DEFAULT)
	 * @return
	 */
	
	public String getDefault() {
		// Multiple DEFAULT params are joined with no separator, so a and b give "ab". Without
		// DEFAULT the result is null, not "".
		if (this.hasOption(DEFAULT))
			return getOptionValue(DEFAULT, "", "");
		return null;
	}
	
	/*******
	 * Get JSON representation of this element: its id name, and its type, options,
	 * custom options and enum values under "properties"
	 */
	  public JSONObject getJSON(ContractInstance ci, HIPIEOutput o) throws Exception {
	    JSONObject da = new JSONObject();
	    da.put(this.getJsonIdName(), this.getName());

	    // Custom props live under 'properties' key in json
	    JSONObject properties = new JSONObject();
	    // Standard options are written before custom options into the same object.
	    properties.put("type", this.getJsonType());
	    
    	for (ElementOption eo : this.getOptions().values()) {
    		properties = eo.toJSON(properties, ci, o);
    	}
    	
    	// Custom options go under same key
		for (ElementOption eo : this.getCustomOptions().values()) {
			properties = eo.toJSON(properties, ci, o);
		}

	    // Generate enum values if this is an enum
	    if (TYPE_ENUM.equals(this.Type)) 
	    {
	    	JSONObject selectvals = new JSONObject();
	    	// A param without a value uses its own name as its label. "a=Alpha" gives "a":"Alpha",
	    	// and "b" gives "b":"b".
	    	if (getParams() != null && getParams().size() > 0)
	    	{
	    		for (FieldInstance item : getParams()) 
	    		{
	    			String enumval = item.getName();
	    			Property enumlabel = item.getAssignment();
	    			if (enumlabel == null || enumlabel.toString().isEmpty())
	    				enumlabel = new Property(enumval);
	    			selectvals.put(enumval, enumlabel.toString());
	    		}
	    	}
	    	// "enumvals" is added only when at least one enum value exists.
	    	if (!selectvals.isEmpty())
	 	    	properties.put("enumvals", selectvals);
	    }

	    if (properties.size() >0) {
	    	da.put("properties", properties);
	    }
	    return da;
	  } 
	  
	  public boolean isFieldReference(String val) {
		  FieldInstance fi = new FieldInstance(null, val);
		  return isFieldReference(fi);
	  }
	  
	  
	  /**
	   * Check field instance to see if it is a field reference:
	   * true if its origin is the input element origin, or if the containing
	   * contract has an element of that name with the input element origin
	   * @param fi
	   * @return
	   */
	  public boolean isFieldReference(FieldInstance fi) {
		  // An empty or null name is never a reference. Without a contract, the value is treated
		  // as a literal.
		  if (fi == null || fi.getName() == null || fi.getName().isEmpty())
			  return false;
		  Contract c = this.getContract();
		  
		  // no contract case - may be inline stuff of inputelement so must be a val
		  if (c == null)
			  return false;
		
		  try {		  
			  // Input elements are fields in the record instance
			  if (InputElement.GetOrigin().equals(fi.getOrigin()))  {
				  return true;
			  }
			  
			  // Need to look through contract elements to see it
			  Element exists = null;
			  // The name counts as a reference only if the contract has an element of that name
			  // with the input element origin.
			  exists = c.getElement(fi.getName(), InputElement.GetOrigin());

			  if (exists == null) 
				  return false;
			  else 
				  return true; 
		  } catch (Exception ex) {
			  // Any exception here is printed and the value is treated as not a reference.
			  ex.printStackTrace();
		  }
		  return false;
	  }
	  
	  /**
	   * Either get value from fieldinstance or its corresponding record property
	   * @param fi
	   * @param ci
	   * @return
	   */
	  public FieldInstance resolveFieldReference(FieldInstance fi, ContractInstance ci) {
		  // No instance, return as is
		  if (ci == null) {
			  return fi;
		  }
		  
		  // check if this is a reference to a record field. if we have a record instance, use value
		  if (isFieldReference(fi)) {
			  // The type is kept, but the value is replaced by the composition's property of the
			  // same name.
			  FieldInstance rfi = new FieldInstance(fi.getType(), ci.getProperty(fi.getName()));
			  return rfi;
		  }
		  return fi;
	  }

	  /**
	   * Validate field reference
	   * @param fi
	   * @param ci
	   * @return
	   */
	  public ErrorBlock validateFieldReference(FieldInstance fi, ContractInstance ci) {
		  ErrorBlock eb = new ErrorBlock();
		  if (fi == null || this.getContract() == null)
			  return eb;
		  
		  // Constants and non-references produce no errors.
		  if (fi.isConstant(this.getContract()) || !isFieldReference(fi)) {
			  return eb;
		  }
		  
		  // Now, determine if is field reference and whether the field is existing field anywhere
		  try {
			  Element el = getContract().getElement(fi.getName());
			  
			  // Something like a copy from corresponding case
			  if (el == null) {
				  eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD, "The element \""+fi.getCanonicalName()+"\" referenced in "+getName()+" does not exist."));
				  return eb;
			  }
			  
			  if (ci != null) {
				  String propval = ci.getProperty(fi.getName());
				  
				  // is this a required element and is it specified?
				  if (el instanceof InputElement && el.getOption(OPTIONAL) == null && (propval == null || propval.isEmpty())) {
					  eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD, "The element \""+fi.getCanonicalName()+"\" referenced in "+getName()+" has no value provided by the composition, and is not optional."));
					  
				  }
			  }
		  } catch (Exception e) {
			  e.printStackTrace();
			  // Building the error can itself throw. In that case the block is returned without
			  // this error.
			  try {
				eb.add(createError(HipieErrorType.SYSTEM, HipieErrorCode.UNCAUGHT_EXCEPTION, "Error validating field reference "+fi.getFieldLabel() + ":" + e.getMessage()));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		  }
		  return eb;
	  }
	  
	  public void reset() {}
	  
	  /**
	   * By default the json type of element is the lower-cased element type
	   * @return
	   */
	  public String getJsonType() {
		  // The type must be set, or this throws.
		  return this.getType().toLowerCase();
	  }
	  
	  /**
	   * By default the json key field is 'name'
	   * @return
	   */
	  public String getJsonIdName() {
		  return "name";
	  }

	  /**
	   * Mark this element as transient
	   * @param trans
	   */
	public void setTransient(boolean trans) {
		transientElement = trans;
	}
	public boolean isTransient() {
		return transientElement;
	}

}
