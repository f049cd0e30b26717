/*
 * Binds a Contract to one named use inside a Composition, holding property values keyed by the
 * contract's element names and turning them into ECL, HTML forms and composition text. Each
 * setProperty overload looks up the named input element in the parent contract, reports a lookup
 * failure as an error block, validates the value against the element and stores it. Reads go
 * through getProperty and getFormatted, which follow stored reference values either to the
 * composition's global inputs or to another contract instance in the same container. Generation is
 * ordered by precursors: canGenerate stays false until every instance referenced by this
 * instance's properties has its generated flag set, and generate sets that flag. Options live in
 * an insertion-ordered map keyed by option name.
 */
package org.callavik.HIPIE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateSALTElement;
import org.callavik.HIPIE.dude.IElementOptionContainer;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.ParseContext;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ContractInstance extends Instance implements IElementOptionContainer{
	/**
	 * Contract whose elements decide which property names are valid; nearly every lookup in this
	 * class goes through it.
	 */
	private Contract Parent;
	/**
	 * Composition holding this instance; reference resolution, precursor building and ECL naming
	 * dereference it directly, so it must be set before those calls.
	 */
	Composition Container;
	public static final String TYPE_INSTANCE = "INSTANCE";
	
	public void setContainer(Composition container){
		Container = container;
	}
	
	/**
	 * Leaves the parse context and file name unset; only the parent and error source are recorded.
	 */
	public ContractInstance(Contract me){
		Parent = me;
		setErrorSource(HipieErrorSource.CONTRACTINSTANCE);
	}
	
	/**
	 * Records the parse context on the inherited field before the parent is set.
	 */
	public ContractInstance(Contract me, ParseContext ctx){
		super();
		this.ctx = ctx;
		setErrorSource(HipieErrorSource.CONTRACTINSTANCE);
		Parent = me;
	}
	
	/**
	 * Copies the contract's file name, then applies every property in props through
	 * setAllProperties, which also fills defaults; the returned error block is not kept.
	 */
	public ContractInstance(Contract me, Instance props) {
		super();
		setErrorSource(HipieErrorSource.CONTRACTINSTANCE);
		Parent = me;
		setFileName(me.getFileName());
		setAllProperties(props.getProps());
	}

	/**
	 * Sets the parent of this instance
	 * @param c
	 */
	public void setParent(Contract c) {
		Parent = c;
	}
	
	/**
	 * Gets the parent contract of this instance
	 * @return
	 */
	public Contract getParent() {
		return Parent;
	}
	
	/**
	 * Applies each entry through setProperty(String, Property), then fills defaults, and returns
	 * the combined errors. A null map returns an empty block before setDefaults runs, so no
	 * defaults are applied in that case. The names built first only label trace output, for
	 * example contract canonical name "Foo" and instance "a1" give "Foo(a1)".
	 */
	public ErrorBlock setAllProperties(Map<String, Property> map){
		ErrorBlock er = new ErrorBlock();
		 String name = getName();
		 if(getContract() != null)
			 name = getContract().getCanonicalName() + "("+name+")";
		 String containername = "";
		 if(getContainer() != null)
			 containername = getContainer().getCanonicalName();
		if(map == null)
			return er;
		// Values are joined with "~|~" only for the trace line; the Property itself is passed on
		// unchanged.
		for(String key : map.keySet()){
			String value = "null";
			if(map.get(key) != null)
				value = StringUtils.join(map.get(key), "~|~");
			Trace.Trace("Setting property "+key + " = '"+value+"' for Contract Instance "+name+" in Composition "+containername);
			er.addAll(setProperty(key, map.get(key)));
		}
		// Runs after the explicit values are stored so that defaults only fill properties that are
		// still unset.
		setDefaults();
		// When the container is set, its file name is stamped on each collected error.
		for(HError err : er){
			if(getContainer() != null)
				err.setFilename(getContainer().getFileName());
		}
		return er;
	}

	/**
	 * Gets the InstanceID for this ContractInstance
	 * @return
	 */
	public String getInstanceID(){
		// The instance ID is the name held by the base Instance.
		return super.getName();
	}

	@Override
	public Contract getContract(){
		return Parent;
	}
	
	/**
	 * Converts the int to its decimal string and routes it to setProperty(Element, String), so
	 * this path gets the instance-level validation pass that setProperty(Element, int) skips. A
	 * throwing lookup is reported as a duplicate input and a null lookup as a missing property;
	 * either way nothing is stored.
	 */
	public ErrorBlock setProperty(String property, int val){
		String value = String.valueOf(val);
		ErrorBlock er = new ErrorBlock();
		Element e = null;
		try{
			e = Parent.getElement(property, InputElement.GetOrigin());
		}catch(Exception err){
			try {
				// If building the error itself throws, the failure is printed and an empty block
				// is returned.
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_INPUT, "More than one input property named "+property+" exists in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}
		if(e == null){
			try {
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.PROPERTY_NOT_FOUND, "Property "+property+" does not exist in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}
		return setProperty(e, value);
	}
	
	/**
	 * Returns the ECL representation of the property value.
	 * The property may be given as "origin.name". Record properties are
	 * returned as ECL record text, output elements as the instance-qualified
	 * name; otherwise the property value is returned, following references
	 * to other contract instances.
	 * @param property - the property to retrieve
	 * @return - the value
	 * @throws Exception 
	 */
	public String getFormatted(String property) throws Exception{
		// A dotted name is split only when it has exactly two parts; "a.b.c" is looked up whole
		// with no origin.
		String propOrigin = null;
		String propName = property;
		if(property.contains(".")){
			String[] fullval = property.split("\\.");
			if(fullval.length == 2){
				propOrigin = fullval[0];
				propName = fullval[1];
			}
		}
		Element e = null;
		// The composition origin is matched case-insensitively here, and such names are resolved
		// among the container's elements rather than the contract's.
		if(propOrigin != null && propOrigin.equalsIgnoreCase(Composition.GetOrigin())){
			e = getContainer().getElement(propName);
		}
		else{
			e = Parent.getElement(propName, propOrigin);
		}
		if(e != null && e.getType().equals("RECORD")){
			// Uses the full property string, origin prefix included, to fetch the array that
			// becomes the record text.
			RecordInstance ri = new RecordInstance(this.getArray(property));
			return ri.toECL(true);
		}else if(e != null && e instanceof OutputElement){
			// Output elements are named by instance, for example instance "a1" and property "out"
			// give "a1_out".
			return getName() + "_" + property;
		}else{
			String res = getProperty(propName)	;
			String refSource = getRefSource(propName);
			// A reference to another instance recurses into that instance with the referenced
			// property name; when that instance is not in the container, the raw value is returned
			// instead.
			if(refSource != null && !Composition.GetOrigin().equals(refSource)){
				ContractInstance ci = Container.getContractInstance(refSource);
				if(ci != null){
					return ci.getFormatted(getRefPropertyName(propName));
				}else{
					return res;
				}
			}else{
				return res;
			}
		}
	}
	
	public void setDefaults(){
		// For each element carrying a DEFAULT option, stores the option's first parameter through
		// setProperty(String, String), so the default is validated; the errors are discarded.
		List<Element> defs = Parent.getElementsByOption("DEFAULT");
		for(Element e : defs){
			// getProperty already falls back to NULL or DEFAULT options of input elements, so the
			// store happens only when that whole lookup still yields null.
			if(getProperty(e.getName()) == null){
				setProperty(e.getName(), e.getOption("DEFAULT").getParam(0));
			}
		}
	}
	
	/**
	 * Returns the value of the property, or null if not found
	 * @param property
	 * @return
	 */
	public String getProperty(String property){
		// Starts from the raw stored value; the steps below may replace it.
		String result = get(property);		
		String reforigin = getRefSource(property);
		// When the value references the composition origin, the DEFAULT of the matching
		// composition input replaces the stored reference text.
		if(reforigin != null && reforigin.equals(Composition.GetOrigin())){
			Element e = null;
			try{
				e = Container.getElement(getRefPropertyName(property), InputElement.GetOrigin());
				if(e != null && e.hasOption("DEFAULT")){
					result=e.getOption("DEFAULT").getParam(0);
				}
			}catch(Exception err){//TODO - need to handle errors here
				err.printStackTrace();
			}
		}
		
		// For a still-missing value, the contract input's NULL option takes precedence over its
		// DEFAULT option; a lookup that throws yields null.
		if(result == null){
			Element e = null;
			try{
				e = Parent.getElement(property, InputElement.GetOrigin());
			}catch(Exception err){
				return null;
			}
			if(e != null){
				if(e.hasOption("NULL")){
					return e.getOptionValue("NULL", "", "");
				}else if(e.hasOption("DEFAULT")){
					return e.getOptionValue("DEFAULT", "", "");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A composition reference is checked against the container's input names case-sensitively, and
	 * a reference to another instance recurses into it. When neither matches, including a missing
	 * referenced instance, control falls through to checking the parent contract; a throwing
	 * lookup counts as absent.
	 */
	public boolean eclPropertyExists(String property){
		if(getRefSource(property) != null){
			if(Composition.GetOrigin().equals(getRefSource(property))){
				for(Element e : getContainer().getInputElements()){
					if(e.getName().equals(property)){
						return true;
					}
				}
			}else{
				ContractInstance otherci = getContainer().getContractInstance(getRefSource(property));
				if (otherci != null){
					return otherci.eclPropertyExists(getRefPropertyName(property));
				}
			}
		}
		try {
			if(getParent().getElement(property) == null)
				return false;
			else
				return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String getECLProperty(String property, Boolean quoted, HIPIEOutput o) throws Exception{
		// A reference source is checked first, so the quote character is only applied to plain
		// values.
		String quot = quoted ? "'" : "";
		if(getRefSource(property) != null){
			if(Composition.GetOrigin().equals(getRefSource(property))){
				// Composition references become module globals, for example referenced property
				// "limit" gives "<module>.GLOBAL_LIMIT".
				return getECLModuleName(o.getUsername())+".GLOBAL_"+getRefPropertyName(property).toUpperCase();
			}else{
				// References to another instance become "<instance>_<property>", matching the
				// names getFormatted gives output elements.
				return getRefSource(property)+"_"+getRefPropertyName(property);
			}
		}
		// Past the reference branch getRefSource is always null, so quoted reads the raw property
		// value and unquoted goes through getFormatted. For example, quoted with value x gives
		// 'x'.
		String inputval = quoted && getRefSource(property) == null ? getProperty(property) : getFormatted(property);
		if (inputval == null){
			// A null value is returned without quotes, so callers see null rather than a quoted
			// empty string.
			return inputval;
		}else{
			return "" + quot + inputval + quot;
		}
	}
	
	/**
	 * Same lookup and error reporting as the int overload; a found element goes to
	 * setProperty(Element, String).
	 */
	public ErrorBlock setProperty(String property, String value){
		Element e = null;
		try{
			e = Parent.getElement(property, InputElement.GetOrigin());		
		}catch(Exception err){
			ErrorBlock er = new ErrorBlock();
			try {
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_INPUT, "More than one property named "+property+" exists in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}
		if(e == null){
			ErrorBlock er = new ErrorBlock();
			try {
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.PROPERTY_NOT_FOUND, property+" does not exist in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}
		return setProperty(e, value);
	}
	
	/**
	 * Same lookup pattern, delegating to the Property overload, which validates with this instance
	 * as context.
	 */
	public ErrorBlock setProperty(String property, Property value){
		Element e = null;
		try{
			e = Parent.getElement(property, InputElement.GetOrigin());		
		}catch(Exception err){
			ErrorBlock er = new ErrorBlock();
			try {
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_INPUT, "More than one input property named "+property+" in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}	
		if(e == null){
			ErrorBlock er = new ErrorBlock();
			try {
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.PROPERTY_NOT_FOUND, "Property "+property+" does not exist in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}
		return setProperty(e, value);
	}	
	
	/**
	 * Same lookup pattern, delegating to the RecordInstance overload.
	 */
	public ErrorBlock setProperty(String property, RecordInstance value){
		Element e = null;
		try{
			e = Parent.getElement(property, InputElement.GetOrigin());
		}catch(Exception err){
			ErrorBlock er = new ErrorBlock();
			try {
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_INPUT, "There are more than one input properties named "+property+" in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}
		if(e == null){
			ErrorBlock er = new ErrorBlock();
			try {
				er.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.PROPERTY_NOT_FOUND, property+" does not exist in Contract "+getContract().getName()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return er;
		}
		return setProperty(e, value);
	}
	
	public ErrorBlock setProperty(Element e, RecordInstance value){
		// The value is stored whether or not validation found errors; the caller gets the errors
		// to act on.
		ErrorBlock er = e.validate(value);
		set(e.getName(), value.toProperty());
		return er;
	}
	
	public ErrorBlock setProperty(Element e, String value){
		// Element-level checks run first; the instance-aware pass below adds to the same block
		// only when that first pass is clean. The value is stored in either case.
		ErrorBlock er = e.validate(value);
		if(er.getErrors().size() == 0){
			validate(e, value, er);
		}
		set(e.getName(), value);
		return er;
	}

	public ErrorBlock setProperty(Element e, Property value){
		// The element validates the whole Property with this instance available for cross-property
		// checks.
		ErrorBlock er = e.validate(value, this);
		set(e.getName(), value);
		return er;
	}
	
	public ErrorBlock setProperty(Element e, int value){
		String s = String.valueOf(value);
		// Only the element-level check runs here, with no instance-level second pass.
		ErrorBlock er = e.validate(s);
		set(e.getName(), s);
		return er;
	}

	/**
	 * Emits the text form "INSTANCE <canonical name>(<id>)", then ":" and the options if any, then
	 * one tab-indented key=value line per property with values comma-joined, then "END".
	 */
	public String toCompositionString() {
		StringBuffer sb = new StringBuffer();
		sb.append("INSTANCE ").append(Parent.getCanonicalName()).append("(").append(getInstanceID()).append(")");
		if(O.size() > 0)
			sb.append(":").append(Element.OptionsToString(O));
		sb.append("\n");
		for(String key : pl.keySet()){
			String outputValue = StringUtils.join(PrepOutputString(pl.get(key)), ",");
			// Properties whose prepared output is blank are left out entirely, not written as
			// empty assignments.
			if (outputValue.trim().equals(""))
				continue;
			sb.append("\t").append(key).append("=").append(outputValue).append("\n");
		}
		sb.append("END\n");
		return sb.toString();
	}

	/**
	 * An element without an ENABLE option is always enabled. Otherwise every ENABLE parameter is a
	 * name=value condition that must match the current property value case-insensitively; a
	 * missing value disables. A lookup that throws counts as disabled.
	 */
	public boolean isPropertyEnabled(String propname){
		Element e = null;
		try{
			e = Parent.getElement(propname);
		}catch(Exception err){
			return false;
		}
		ElementOption o = e.getOption("ENABLE");
		if(o == null)
			return true;
		for(FieldInstance enableprop : o.getParams()){
			String actualval = getProperty(enableprop.getName());
			String checkval = enableprop.getAssignment().toString();
			if(actualval == null || !actualval.equalsIgnoreCase(checkval))
				return false;
		}
		return true;
	}
	
	public void generateHTML(HIPIEOutput ho, Boolean includeJavascript, Boolean includeValidation) throws Exception{
		// Writes nothing at all when the contract has no input elements.
		if(getParent().getInputElements() == null)
			return;
		ho.write("<style>"+InputElement.GetHtmlStyles()+"</style>", 1);
		if (includeJavascript)
			ho.write("<script>"+InputElement.GetJavascript()+"</script>", 1);
		for(Element e : getParent().getInputElements()){
			// Each input element is cast to InputElement to render its own HTML with this
			// instance's current values.
			InputElement ie = (InputElement)e;
			ho.write(ie.generateHTML(getContract(), this, includeValidation), 1);
		}
		// With validation on, a full validate() of this instance is rendered into an errors div,
		// which is written even when empty.
		if(includeValidation){
			String valdiv = "<div id='errors' class='propertyformerrors'>";
			ErrorBlock eb = new ErrorBlock();
			eb.addAll(validate());
			if(eb.getErrors().size() > 0){
				valdiv += eb.toHtmlErrorString();
			}
			valdiv += "</div>";
			ho.write(valdiv, 1);
		}
	}

	/**
	 * Instance-aware validation; the element appends any errors to ers.
	 */
	private void validate(Element e, String value, ErrorBlock ers) {
		e.validate(this, value, ers);
	}
	
	/**
	 * Gets the parent composition (container) of this instance
	 * @return the container of this instance
	 */
	public Composition getContainer() {
		return Container;
	}

	public ErrorBlock validate() {
		// Start time for the trace line written at the end.
		long beginTime = System.currentTimeMillis();
		ErrorBlock errors = new ErrorBlock();
		
		// Checks inputs, then outputs, visuals, the generate element and resources, all into one
		// block. An exception from any single element becomes an UNCAUGHT_EXCEPTION error so the
		// remaining elements are still checked.
		for(Element ie : Parent.getInputElements()){
			try{
				// Global-variable references are only checked when the input has a value.
				if(getProperty(ie.getName()) != null){			
					errors.addAll(checkGlobalVars(ie));
				}
				ie.validate(this, getProperty(ie.getName()), errors);
			}catch(Exception e){
				try {
					errors.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.UNCAUGHT_EXCEPTION, "Could not validate "+ie.getName()+":"+e.getMessage()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		
		for(Element oe : Parent.getOutputElements()){
			try{
				oe.validate(this, getProperty(oe.getName()), errors);
			}catch(Exception e){
				try {
					errors.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.UNCAUGHT_EXCEPTION, "Could not validate "+oe.getName()+":"+e.getMessage()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		
		for(Element ve : Parent.getVisualElements()){
			try{
				errors.addAll(ve.validate(this));
			}catch(Exception e){
				try {
					errors.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.UNCAUGHT_EXCEPTION, "Could not validate "+ve.getName()+":"+e.getMessage()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		
		if(Parent.getGenerateElement() != null){
			try{
			errors.addAll(Parent.getGenerateElement().validate(this));
			}catch(Exception e){
				try {
					errors.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.UNCAUGHT_EXCEPTION, "Could not validate GENERATES:"+e.getMessage()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		// Not wrapped like the steps above, so an exception from resource validation propagates
		// out of validate.
		errors.addAll(Parent.resources.validate(this));
		Trace.Trace("ContractInstance.validate() timing for "+getName()+" ("+getContract().getName()+"):"+String.valueOf(System.currentTimeMillis()-beginTime));
		return errors;
	}
	
	/**
	 * Only values referencing the composition origin are checked. The named global must exist
	 * among the container's inputs: a throwing lookup, a null result or a null referenced name
	 * each yield INVALID_PROPERTY_VALUE.
	 */
	public ErrorBlock checkGlobalVars(Element e) throws Exception{
		ErrorBlock errors = new ErrorBlock();
		String refsource = getRefSource(e.getName());
		if(refsource != null && refsource.equals(Composition.GetOrigin())){
			String refprop = getRefPropertyName(e.getName());
			Element el = null;
			try{
				if(refprop != null){
					el = getContainer().getElement(refprop, InputElement.GetOrigin());
				}
			}catch(Exception ex){
				errors.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_PROPERTY_VALUE, "The global variable '"+refprop+"' used in property "+e.getName()+" does not exist."));
				return errors;
			}
			if(el == null){
				errors.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_PROPERTY_VALUE, "The global variable '"+refprop+"' used in property "+e.getName()+" does not exist."));
				return errors;
			}
		}
		return errors;
	}
	
	/**
	 * Returns 0 when the name is not an input GROUP or the group has no children, and 1 for a MANY
	 * group. Otherwise it returns the entry count shared by the children that have values;
	 * children without values are ignored. For example, children [x,y] and [p,q] give 2, while [x]
	 * and [p,q] throw.
	 */
	public int getGroupValueSize(String groupname) throws Exception{
		List<Integer> sizes = new ArrayList<Integer>();
		Element e = getParent().getElement(groupname, getParent().inputs);
		if(e != null && e instanceof InputElement){
			InputElement ie = (InputElement)e;
			if(!ie.getType().equals("GROUP") || ie.countChildElements() == 0)
				return 0;
			if(ie.hasOption("MANY"))
				return 1;
			for(Element ce : ie.getChildElements()){
				InputElement ice = (InputElement)ce;
				
				Property props = getArray(ice.getName());
				if(props != null){
					Integer size = props.size();
					if(!sizes.contains(size))
						sizes.add(size);
				}
			}
			if(sizes.size() > 1)
				throw new Exception("Child elements of group "+groupname+" have differing numbers of entries");
			if(sizes.isEmpty())
				return 0;
			return sizes.get(0);
		}
		return 0;
	}

	/**
	 * Builds the reference string "^<instance>|<element>", for example "^a1|out". It returns null
	 * when the contract has no such element or the lookup throws. addPrecursor stores this string
	 * and checks its "^" prefix.
	 */
	public String getReference(String s) {
		Element e = null;
		try{
			e = Parent.getElement(s);
		}catch(Exception err){
			return null;
		}
		if(e != null)
			return '^' + getName() + '|' +s ;
		return null;
	}

	/**
	 * List of other contract instances used as precursors
	 */
	private HashMap<String, ContractInstance> precursors = null;
	
	/**
	 * Gets the list of other contract instances used as precursors (if any)
	 * The list is only calculated on the first call.
	 * @return
	 */
	public HashMap<String, ContractInstance> getPrecursors(){
		// Built once and cached; later property changes are not reflected until resetGenerate
		// rebuilds it.
		if (precursors == null){
			buildPrecursors();
		}
		return precursors;
	}
	
	/**
	 * Builds the list of other contract instances used as precursors
	 * for each property that is a reference to another contract instance
	 * @return
	 */
	private HashMap<String, ContractInstance> buildPrecursors() {
		// Scans every value of every property. References to the composition origin are skipped
		// because they name globals, not instances; references whose instance is missing from the
		// container are only traced.
		precursors = new HashMap<String, ContractInstance>();
		for (Map.Entry<String, Property> sa : pl.entrySet()) {
			for (String s : sa.getValue()) {
				String reforigin = Composition.GetRefSource(s);
				if (reforigin != null && !Composition.GetOrigin().equals(reforigin)) {
					ContractInstance ci = Container.getContractInstance(reforigin);
					if (ci != null){
						precursors.put(sa.getKey(), ci);
					}else{
						Trace.T5("Failed to follow instance " + reforigin);
					}
				}
			}
		}		
		return precursors;
	}

	/**
	 * Set by generate or setGenerated; read by the instances that list this one as a precursor.
	 */
	private boolean generated = false;
	
	/**
	 * True while any referenced instance has not been generated yet.
	 */
	public boolean hasUnresolvedPreGens() {
		for(ContractInstance ci : getPrecursors().values() )
			if(!ci.generated)
				return true;
		return false;
	}

	/**
	 * Clears the flag and rebuilds the precursor map so property changes since the last build are
	 * picked up.
	 */
	public void resetGenerate(){
		generated = false;
		buildPrecursors();
	}
	public boolean canGenerate() {
		// Used to order generation: an instance may run once, and only after all of its
		// precursors.
		return !generated && !hasUnresolvedPreGens();
	}

	public void generate(HIPIEOutput o) throws Exception {
		// Output and generate elements are reset first so that state from an earlier run does not
		// carry over.
		for(Element oe : Parent.getOutputElements()){
			oe.reset();
		}
		for(Element oe : Parent.getGenerateElements()){
			oe.reset();
		}
		if(Parent.visuals != null)
			for(VisualElement ve : Parent.visuals){
				ve.calcOutputDependencies(this);
			}
		Parent.generates.generate(this, o);
		// The visuals are exported only when there is at least one and not all are disabled for
		// this instance.
		if(Parent.visuals.size() > 0 && !Parent.visuals.allDisabled(this))
			o.write("EXPORT " + Parent.visuals.getText(this, o),1);
		Parent.writeDatasources(this, o);
		
		// Set last, so an exception during generation leaves the instance ungenerated and still
		// blocks its dependents.
		generated = true;
	}

	public void generateServices(HIPIEOutput o) throws Exception {
		// Services are generated only for contracts with visuals.
		if(Parent.visuals.size() > 0)
			Parent.visuals.GenerateService(this, o);
	}

	public void noteDatasetOutputs(ArrayList<String> dos) throws Exception {
		// Includes every DATASET output regardless of ENABLE options.
		noteDatasetOutputs(dos, false);
	}

	/**
	 * Appends the reference string of each DATASET output; with enabledOnly, outputs whose ENABLE
	 * conditions fail are skipped.
	 */
	public void noteDatasetOutputs(ArrayList<String> dos, boolean enabledOnly) {
		for(int i=0;i<Parent.countOutputElement();i++){
			OutputElement o = Parent.getOutputElement(i);
			if(o.getType().equals("DATASET") && (isPropertyEnabled(o.getName()) || !enabledOnly))
				dos.add(getReference(o.getName()));
		}
	}

	public RecordInstance getRecordInstance(String string) throws Exception {
		// References are resolved by the container; plain names must be elements of the contract,
		// otherwise an exception is thrown.
		if(Composition.GetRefSource(string) != null){
			return Container.getRecordInstance(string);
		}else{
			Element e = Parent.getElement(string);
			if(e == null)
				throw new Exception("Contract "+Parent.getName()+" does not contain the element  named "+string);
			return e.getRecordInstance(this, string);
		}
	}
	public String getECLModuleName(String username) throws Exception{
		// The module name comes from the container, so every instance in one composition shares
		// it.
		return Container.getECLModuleName(username);
	}

	public void generateActions(HIPIEOutput o) throws Exception {
		// After the contract's own actions, contracts with visuals also get an OUTPUT of the DDL
		// attribute named after the DDL name.
		Parent.generateActions(this, o);
		if(Parent.visuals.size() > 0){
			o.noteAttribute(getDDLName(o));
			o.write("OUTPUT(" + getECLModuleName(o.getUsername())+"."+getContainer().getECLAttributeName(o.getUsername())+"."+getDDLName(o)+",NAMED('"+getDDLName(o)+"'))",1);
		}
	}

	public void getECLErrors(HashSet<String> o) throws Exception{
		Parent.getECLErrors(this,o);
	}

	public void generateDashboardLink(HIPIEOutput o) throws Exception{
		// Writes a set of JavaScript cell renderers only when visuals exist and produce DDL. The
		// first builds a dashboard link from the page's host, port and protocol (its trailing
		// colon removed, so "https:" becomes "https"), the workunit ID and the DDL result name.
		// The path segment comes from the VISUALIZATION_VERSION property.
		if(Parent.visuals.size() > 0 && Parent.visuals.getDDL(this,o) != null){
			String desc = "Dashboard for " + this.getContract().getLabel()+"("+this.getName()+")";
			o.noteAttribute(desc);
			String link = "{'var c=c||__cell;c.innerHTML = \"<a href=\\'http://viz.lanvira.com/"+PropertyManager.GetProperty("VISUALIZATION_VERSION")+"/legacyDash.html?Hostname=\" + document.location.hostname + \"&Port=\" + document.location.port + \"&Protocol=\" + document.location.protocol.substring(0,document.location.protocol.length-1) + \"&Wuid=\" + this.Wuid + \"&ResultName=\" + \""+getDDLName(o)+"\" + \"\\'>" + desc + "</a>\"','var c=c||__cell;c.innerHTML = document.location.hostname;', 'var c=c||__cell;c.innerHTML = document.location.port;', 'var c=c||__cell;c.innerHTML = this.Wuid;', 'var c=c||__cell;c.innerHTML = \""+getDDLName(o)+"\"', 'var c=c||__cell;c.innerHTML = this.Sequence;'}";
			o.write(link,1);
		}
	}

	/**
	 * Adds a ContractInstance as a precursor to a given ContractInstance.
	 * The ContractInstance to be added as a precursor is added to the 
	 * Composition container of the given ContractInstance, if that container
	 * does not already exist.  Alternatively, the given ContractInstance
	 * is added to the existing Composition of the ContractInstance to be
	 * added as a precursor
	 * @param ci - ContractInstance to add as a precursor
	 * @throws Exception 
	 */
	public void addPrecursor(ContractInstance ci) throws Exception {
		addPrecursor(ci, null, null);
	}
	
	/**
	 * Adds a ContractInstance as a precursor to a given ContractInstance.
	 * The ContractInstance to be added as a precursor is added to the 
	 * Composition container of the given ContractInstance, if that container
	 * does not already exist.  Alternatively, the given ContractInstance
	 * is added to the existing Composition of the ContractInstance to be
	 * added as a precursor
	 * @param ci - ContractInstance to add as a precursor
	 * @param previousOutputDatasetName - name of the output dataset of the 
	 * precursor ContractInstance
	 * @param inputDatasetName - name of the input dataset of the given 
	 * ContractInstance
	 * @throws Exception
	 */
	public void addPrecursor(ContractInstance ci, String previousOutputDatasetName, String inputDatasetName) throws Exception {
		// A given output name must exist in the precursor's contract. When none is given and
		// several DATASET outputs exist, the single non-child dataset is chosen, and a second one
		// throws. When exactly one exists it is used; when none exist the call throws.
		if (previousOutputDatasetName != null){
			if(ci.getContract().getElement(previousOutputDatasetName) == null) {
				throw new Exception("Contract Instance " + ci.getName() + " doesn't contain an output dataset named " + previousOutputDatasetName);
			}
		}else{
			List<Element> outputElements = ci.getParent().getOutputElements("DATASET",false);
			if(outputElements.size() > 1 && previousOutputDatasetName == null){
				for(Element e : outputElements){
					if(!((OutputElement)e).isChildDataset()){
						if(previousOutputDatasetName != null){							
							throw new Exception("Plugin "+ci.getContract().getName() + " Has multiple outputs; specify output name to connect to");
						}
						previousOutputDatasetName = e.getName();
					}
				}
			}else if(outputElements.size() == 0){
				throw new Exception("Plugin " + ci.getContract().getName() + " Has no outputs to connect to.");
			}else{
				previousOutputDatasetName = outputElements.get(0).getName();
			}
		}
		
		
		// The input side is stricter: without a name, this contract must have exactly one DATASET
		// input.
		if (inputDatasetName != null){
			if (getContract().getElement(inputDatasetName) == null) {
				throw new Exception("Contract Instance " + getName() + " doesn't contain an input dataset named " + inputDatasetName);
			}
		}else{				
			List<Element> inputElements = getParent().getInputElements("DATASET");
			if(inputElements.size() > 1){
				throw new Exception("Plugin "+getContract().getName() + " Has multiple inputs; specify input name to connect to");				
			}else if(inputElements.size() == 0){
				throw new Exception("Plugin " + getContract().getName() + " Has no inputs to connect to.");
			}else{
				inputDatasetName = inputElements.get(0).getName();
			}
		}

		//check for circular dependency
		List<Element> inputEls = ci.getParent().getInputElements("DATASET");
		// Refuses the link when any dataset input of ci already holds a reference starting with
		// "^" plus this instance's name, meaning this instance already feeds ci.
		for (Element e : inputEls) {
			String prop = ci.getProperty(e.getName());
			if (prop != null && prop.startsWith("^"+getName())) {
				throw new Exception("Contract Instance " + ci.getName() + " cannot be added as a precursor of " + getName() + ", it is already an output of " + getName());
			}
		}
		// Connects the input by storing ci's reference string, "^<ci>|<output>"; validation errors
		// from this store are discarded.
		setProperty(inputDatasetName, ci.getReference(previousOutputDatasetName));
		
		// When only one of the two instances has a container, the other joins it; when both or
		// neither have one, containers are left unchanged.
		if(getContainer() == null && ci.getContainer() != null){
			ci.getContainer().addContractInstance(this);
		}else if(ci.getContainer() == null && getContainer() != null){
			getContainer().addContractInstance(ci);
		}
	}
	
	/**
	 * Removes a precursor ContractInstance from this instance
	 * @param ci - precursor ContractInstance to remove
	 * @throws Exception
	 */
	public void removePrecursor(ContractInstance ci) throws Exception{
		removePrecursor(ci, null);
	}

	/**
	 * Removes a precursor ContractInstance from this instance
	 * @param ci - precursor ContractInstance to remove
	 * @param input - name of the input dataset to remove
	 * @throws Exception
	 */
	public void removePrecursor(ContractInstance ci, String input) throws Exception{
		// Without an input name, clears every DATASET input whose reference source equals ci's
		// name and throws if none did. With a name, that input is cleared without checking that it
		// points to ci.
		boolean ciFound = false;
		// A typed null variable selects the setProperty(String, String) overload; a bare null
		// literal would be ambiguous among the String, Property and RecordInstance overloads.
		String nullval = null;
		if(input == null || input.equals("")){
			List<Element> inputDatasets = getParent().getInputElements("DATASET");
			for(Element e : inputDatasets){
				if(ci.getName().equals(getRefSource(e.getName()))){
					ciFound = true;
					setProperty(e.getName(), nullval);
				}
			}
		}else{
			ciFound = true;
			setProperty(input, nullval);
		}
		if (!ciFound){
			throw new Exception("Contract Instance " + ci.getName()  + " is not linked to any input in Contract Instance " + getName());
		}
	}

	public void generateImports(HIPIEOutput o) throws Exception {
		// Registers the shared composition module as an import of the generated output.
		o.noteImport(getECLModuleName(o.getUsername()));		
	}

	/**
	 * Lets callers mark the instance generated or ungenerated without running generate.
	 */
	public void setGenerated(boolean b) {
		this.generated = b;
	}
	
	public String getServiceName(String username,String outputname) throws Exception{
		// For user "u" and instance "a1", a null output or "a1" gives "u.a1_Service", and "out"
		// gives "u.a1.out_Service".
		if(outputname == null)
			outputname=getName();
		else if(!outputname.equals(getName()))
			outputname = getName() + "." + outputname;
		return  username+"."+outputname+"_Service";
	}
	
	public String getDDLName(HIPIEOutput o) throws Exception{
		// Combines the composition's attribute name and this instance's name, for example
		// "<attr>_a1_DDL".
		return getContainer().getECLAttributeName(o.getUsername()) + "_" + getName() + "_DDL";
	}

	public String getScoredSearchInput() {
		// Returns the value of the base-file property of the first SALT generate element whose
		// method is SCOREDSEARCH, or null when there is none.
		if(getContract().getGenerateElement() != null){
			for(Element e : getContract().getGenerateElements()){
				if(e instanceof GenerateSALTElement){
					GenerateSALTElement gse = (GenerateSALTElement)e;
					if(gse.getMethod() != null && gse.getMethod().equals("SCOREDSEARCH"))
						return getProperty(gse.getBaseFile());
				}
			}
		}
		return null;
	}
	
	public String getRefSource(String propName){
		// Parses the raw stored value rather than getProperty, so NULL and DEFAULT fallbacks are
		// never treated as references.
		return Contract.GetRefSource(get(propName));
	}
	
	public String getRefPropertyName(String propName){
		// Reads the raw stored value for the same reason as getRefSource.
		return Contract.GetRefPropertyName(get(propName));
	}
	

	public HashMap<String,OutputElement> getDisabledOptionOutputs(){
		// Collects outputs that have at least one field disabled for this instance, keyed by
		// output name; every output element is cast to OutputElement.
		HashMap<String,OutputElement> disabledOutputs = new HashMap<String, OutputElement>();
		for(Element e : getContract().getOutputElements() ){ 
			RecordInstance ri = ((OutputElement)e).getDisabledFields(this);
			if(ri.size() > 0){
				disabledOutputs.put(e.getName(), (OutputElement)e);
			}
		}
		return disabledOutputs;
	}


	public HashSet<String> getECLErrorAttributeNames() throws Exception {
		return getContract().getECLErrorAttributeNames(this);
	}

	//Element Options
	protected LinkedHashMap<String,ElementOption> O = new LinkedHashMap<String, ElementOption>();
	
	//Option support methods
	@Override
	public void addOption(String option){
		addOption(option, getParseContext());
	}
	@Override
	public void addOption(String option, ParseContext ctx){
		// Keys by the raw option string, while the Property and FieldInstance overloads strip
		// quotes from the key first.
		ElementOption eo = new ElementOption(option);
		eo.setContainer(this);
		eo.setParseContext(ctx);
		// The factory may return a different option object, and that returned object is the one
		// stored.
		eo = ElementOption.CreateElementOption(eo);
		O.put(option, eo);
	}

	@Override
	public String getType() {
		return TYPE_INSTANCE;
	}

	
	@Override
	public ErrorBlock validateFieldReference(FieldInstance fi, ContractInstance ci) {
		// Instances have no fields of their own, so field references always validate with no
		// errors and are never treated as references.
		return new ErrorBlock();
	}

	@Override
	public Element getParentContainer() {
		return Container;
	}

	@Override
	public int countChildElements() {
		return 0;
	}

	@Override
	public boolean isFieldReference(FieldInstance fi) {
		return false;
	}

	@Override
	public boolean isFieldReference(String val) {
		return false;
	}

	@Override
	public FieldInstance resolveFieldReference(FieldInstance fi, ContractInstance ci) {
		return fi;
	}
	
	@Override
	public Boolean hasOption(String option){
		// Option names are matched exactly, case included.
		return O.containsKey(option);
	}
	@Override
	public ElementOption getOption(String option){
		if(O.containsKey(option)){
			return O.get(option);
		}
		return null;
	}
	public LinkedHashMap<String, ElementOption> getOptions(){
		return O;
	}
	public Collection<ElementOption> getOptionValues(){
		if(O == null)
			return new ArrayList<ElementOption>();
		// Returns the live values view, so later additions appear in it.
		return O.values();
	}
	public void addOption(ElementOption option){
		addOption(option, getParseContext());
	}
	public void addOption(String option, Property params){
		addOption(option, params, getParseContext());
	}
	public void addOption(String option, FieldInstance fi){
		addOption(option, fi, getParseContext());
	}
	public void addOption(String option, Property params, ParseContext ctx){
		ElementOption eo = new ElementOption(option,params,ctx);
		eo.setContainer(this);
		eo = ElementOption.CreateElementOption(eo);
		O.put(Utility.StripQuotes(option), eo);
	}
	public void addOption(String option, FieldInstance param, ParseContext ctx) {
		ElementOption eo = new ElementOption(option,param,ctx);
		eo.setContainer(this);
		eo = ElementOption.CreateElementOption(eo);
		O.put(Utility.StripQuotes(option), eo);
	}
	public void addOption(ElementOption option, ParseContext ctx){
		// A null option is ignored. An option whose name already exists is added into the existing
		// entry instead of replacing it.
		if(option != null) {
			option.setParseContext(ctx);
			option.setContainer(this);
			option = ElementOption.CreateElementOption(option);
			if(O.containsKey(option.getName())){
				O.get(option.getName()).add(option);
			}else
				O.put(option.getName(),option);
		}
	}
	//End Element Option Support
	
}
