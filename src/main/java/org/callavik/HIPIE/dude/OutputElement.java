/*
 * Models one declared contract output, such as a dataset, a field, an action, an error or a
 * service block, nested through its child elements. It checks itself against its contract and
 * against contract instances, prints itself back as declaration text, and builds the record
 * structure that instances see. It also generates ECL code for datasource builds, fetch modules
 * and actions. noteVisual fills the shared used_by and paths lists, and getFilter caches a union
 * of filter names from them. These must be filled before getJSON, generateDatasource,
 * generateRoxieService or generateFetched run; reset clears them for a fresh pass.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.Parsable;
import org.lanvira.parsing.ParseContext;

public class OutputElement extends org.callavik.HIPIE.dude.Element
{

	/**
	 * Option names compared through getOption and hasOption; WUID and DATABOMB decide how data is
	 * served, and PREFIX supplies a field-name prefix.
	 */
	public static final String SMALL = "SMALL";
	public static final String LARGE = "LARGE";
	public static final String SIDE = "SIDE";
	public static final String PREFIX = "PREFIX";
	public static final String WUID = "WUID";
	public static final String ONLY = "ONLY";
	public static final String FEW = "FEW";
	public static final String APPEND = "APPEND";
	public static final String FILLS = "FILLS";
	public static final String DATABOMB = "DATABOMB";


	/**
	 * Name of an instance property this dataset is based on; used for validation, to inherit the
	 * base record, and to find a referenced datasource.
	 */
	protected String Base =null;

	public OutputElement()
	{}

	public OutputElement(ParseContext parseContext)
	{
		super(parseContext);
	}

	public OutputElement(String type, String name, ParseContext ctx)
	{
		super(type,name,ctx);
	}
	
	public String getFullName()
	{
		// For an output named res this gives "OUTPUTS.res".
		return GetOrigin()+"."+name;
	}

	public static String GetOrigin()
	{
		return "OUTPUTS";
	}

	/**
	 * Joins parameter names with commas and appends "=assignment" where one is set, so params a
	 * and b=1 give "(a,b=1)"; a null or empty list gives "".
	 */
	protected String paramsToString()
	{
		if (params!=null && params.size()>0)
		{
			String so_far="(";
			int i=0;
			for (FieldInstance fi:this.params)
			{
				if (i>0)
					so_far+=",";
				so_far+=fi.getName();
				if (fi.getAssignment()!=null && !fi.getAssignment().isEmpty())
					so_far+="="+fi.getAssignment().toString(true);
				i++;
			}
			so_far+=")";
			return so_far;
		}
		else return "";
	}

	public String getBase()			{	return Base;	}
	public void setBase(String base){	this.Base=base;}

	public void dump()
	{
		Trace.T10(this.toString());
	}

	@Override
	public ErrorBlock validate(ContractInstance ci, String value,ErrorBlock e)
	{

		// Appends to the caller's block and returns that same block; the names built here only
		// feed the error message, e.g. "Canonical(inst)" when the instance has a contract.
		Composition c = ci.getContainer();
		String ciname=ci.getName();
		if (ci.getContract()!=null)
			ciname=ci.getContract().getCanonicalName()+"("+ciname+")";
		String canonicalname="composition null (this contract is unassociated with a composition)";
		if (c != null)
		{
			canonicalname="composition "+c.getCanonicalName();
		}

		// Every option gets its own instance-level check before the base check below.
		for(ElementOption eo:getOptions().values())
		{
			e.addAll(eo.validate(ci));
		}
		// A based DATASET needs its base property set on the instance; a null or empty value adds
		// a REQUIRED_PROPERTY error.
		if (Type.equals("DATASET") && this.getBase()!=null) //no need to bother if no base
		{

			String baseval=ci.getProperty(getBase());
			if (baseval==null||baseval.equals(""))
			{
				String errstr =  "Specified output dataset '"+this.getName()+"' in Contract Instance "+ciname+" in "+canonicalname+" is based on input property "+this.getBase()+", which is null";
				// If building the error throws, the trace is printed, that error is dropped and
				// validation carries on.
				try {
					e.add(ci.createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error. HipieErrorCode.REQUIRED_PROPERTY,
						     errstr));
				} catch (Exception e1) {
					e1.printStackTrace();}
			}
		}
		return e;
	}
	@Override
	public ErrorBlock validate(String value,ContractInstance ci) 
	{
		// RANGE errors go against the contract instance when one is given, otherwise against this
		// element.
		Parsable errElement=this;
		if(ci!=null){errElement=ci;}
		ErrorBlock e = new ErrorBlock();	
		ElementOption o=this.getOption("RANGE");
		// Checks that the base names an INPUTS element of the contract; it is skipped when there
		// is no contract or the base is empty.
		if (Type.equals("DATASET") && this.getBase()!=null && !this.getBase().equals("")) //no need to bother if no base
		{
		
			String prop = this.getBase();
			Contract c = this.getContract();
					
			try {
				// A null lookup means the input is absent; an exception from the lookup is
				// reported as a duplicate input name instead.
				if(c !=null &&c.getElement(prop,InputElement.GetOrigin())==null)
				{
					e.add(createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error. HipieErrorCode.INVALID_OUTPUT_BASE,"Output Dataset "+this.getName()+" in Contract "+c.getName()+" is based on non-existant input dataset "+prop));
				}
			}
			catch (Exception errr) {
				try {
					e.add(createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error. HipieErrorCode.INVALID_OUTPUT_BASE,"Output Dataset "+this.getName()+" in Contract "+c.getName()+" is based on duplicate input dataset "+prop));
				} catch (Exception e1) {e1.printStackTrace();}
			}
		
		}
		// RANGE bounds are inclusive and all three values are parsed as integers, so RANGE(1,10)
		// accepts "10" and rejects "11"; a non-numeric value makes Integer.parseInt throw out of
		// this method.
		if (o!=null)
		{
			int v=Integer.parseInt(value);
			int low=Integer.parseInt(o.getParam(0));
			int high=Integer.parseInt(o.getParam(1));
			if (v<low || v>high)
			{
				try {
					e.add(errElement.createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error. HipieErrorCode.INVALID_NUMBER,"Invalid integer value "+value));
				} catch (Exception e1) {e1.printStackTrace();}
			}
		}
		return e;
	}
	@Override
	public String toString()
	{
		// A container with no type or name but with children is the top-level OUTPUTS block; its
		// header is left out when every child is a service.
		StringBuffer sb = new StringBuffer();
		if (Type==null && getName()==null&&kids!=null&&kids.size()>0)
		{
			//Multiple outputs, no init - important only at top level
			if(!onlyServiceChildren())
			{
				sb.append("\nOUTPUTS\n");
			}
		}
		else
		{
			// A dataset res based on inp with no children renders as "DATASET res(inp)" plus
			// params and options, then ";\n".
			sb.append(Type).append(" ").append(getName());
			if (Type.equalsIgnoreCase("DATASET") && this.Base!=null && !this.Base.equals(""))
					sb.append("(").append(this.Base).append(")");
			sb.append(this.paramsToString()).append(this.optionsToString());
			if (kids==null||kids.size()==0)
					sb.append(";\n");
			else
					sb.append("\n\t");
		}
		// Service children are not printed here, and each other child is cast to OutputElement.
		if (kids!=null&&kids.size()>0)
		{
			Iterator<Element> it = kids.iterator();
			while (it.hasNext())
			{
				Element ie =it.next();
				if (!(ie instanceof ServiceElement))
					sb.append("\t").append(((OutputElement)ie).toString());
			}
			// END follows the same rule as the header, so a block holding only services gets
			// neither.
			if (!onlyServiceChildren())
				sb.append("END\n");

		}
		return sb.toString();
	}

	@Override
	public ErrorBlock validate()
	{
		// Checks the contract on its own, with no instance: options, ENABLE references, ECL export
		// tags, then children.
		ErrorBlock e= new ErrorBlock();
		for(ElementOption eo:getOptions().values())
		{
			e.addAll(eo.validate());
		}
		// Each ENABLE parameter must resolve to exactly one element with that name and origin.
		if (this.hasOption("ENABLE"))
		{
			ElementOption o= this.getOption("ENABLE");
			for (int j=0;j<o.getParamCount();j++)
			{
				Element checke=null;
				boolean ambiguous=false;
				try {
					// The lookup throws when the name is ambiguous; the ambiguous flag stops a
					// second "does not exist" error for the same parameter.
					checke = this.getContract().getElement(o.getParams().get(j).getName(),o.getParams().get(j).getOrigin());
				} catch (Exception err) 
				{
					ambiguous=true;
					try {
						e.add(o.createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error. HipieErrorCode.INVALID_ENABLE, "Multiple properties exist with the name "+o.getParamFieldLabel(j)+" ( used for Output "+getName()+"'s option "+o.toString()+"). Qualify ENABLE field as INPUTS."+o.getParamFieldLabel(j)+" or OUTPUTS."+o.getParamFieldLabel(j)+"."));} 
					catch (Exception e1) 
					{
						e1.printStackTrace();
					}

				}
				if (checke==null && !ambiguous)
				{
					try {
						e.add(o.createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error. HipieErrorCode.INVALID_ENABLE, "Enable field "+o.getParamFieldLabel(j)+" used for Output "+this.getName()+"'s option "+o.toString()+" does not exist"));} 
					catch (Exception e1) 
					{
						e1.printStackTrace();
					}
				}
				
			}
		}
		
	
		//If this is a dataset with child elements but it is not the child of 
	//another dataset, then it must have an ECL 
	//export block in the GENERATE INLINE section of the plugin metadata than 
	//has a %^e*% export tag for it
			
		if (this.getType().equals("DATASET") && this.getChildElements().size() > 0 
				&& ((this.getParentContainer()==null)
				|| ((this.getParentContainer().getType()==null) 
				|| (this.getParentContainer().getType()!=null) 
				&& !this.getParentContainer().getType().equals("DATASET")))
				&& this.getContract() !=null && this.getContract().getGenerateElements().size() > 0)
			{
				
				//Look through generate inlines for an %^eOUTPUTNAME%
				boolean exported=false;
				// The export tag is %^e followed by the name, so output res needs %^eres% in some
				// GENERATE ECL raw text. This check covers only datasets with children whose
				// parent is absent or not a DATASET.
				for(Element el : this.getContract().getGenerateElements())
				{
					if(el instanceof org.callavik.HIPIE.dude.GenerateEclElement && ((org.callavik.HIPIE.dude.GenerateElement)el).getRawText()!=null
							&& ((org.callavik.HIPIE.dude.GenerateElement)el).getRawText().contains("%^e"+this.getName()+"%"))
						exported=true;
				}
				// When no tag is found, one MISSING_ECL_EXPORT error is added for each ECL
				// generate element that has raw text.
				for(Element el : this.getContract().getGenerateElements())
				{
					
					org.callavik.HIPIE.dude.GenerateElement ge = (org.callavik.HIPIE.dude.GenerateElement)el;
					if(ge!=null && ge instanceof org.callavik.HIPIE.dude.GenerateEclElement)
					{

						if(!exported && ge.getRawText()!=null)
						{
							try {
								e.add(this.createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error. HipieErrorCode.MISSING_ECL_EXPORT, "Output element "+this.getName()+" is not exported in the plugin's GENERATE INLINE section."));} 
							catch (Exception e1) 
							{
								e1.printStackTrace();
							}
						}
					}
				}
			}
		
		// Children are validated recursively and all their errors are merged into this block.
		for(Element el : this.getChildElements())
		{
			e.addAll(el.validate());
		}
		return e;
	}
	
	@Override
	public ErrorBlock validate(RecordInstance value)
	{
		// Record values are always rejected for outputs, so the block always holds one
		// INVALID_PROPERTY_VALUE error.
		ErrorBlock er = new ErrorBlock();
		try {
			er.add(createError(org.callavik.HIPIE.error.HipieErrorType.VALIDATE, org.callavik.HIPIE.error.HipieErrorCode.INVALID_PROPERTY_VALUE, "Record structures not valid as output "+this.getName()+":"));
		} catch (Exception e) {e.printStackTrace();}
		return er;
	}
	@Override
	public RecordInstance getRecordInstance(ContractInstance contractInstance,String property)
	{
		// The property argument is unused; any exception is printed and null is returned.
		RecordInstance ri=null;
		try {
			ri = createRecordInstance(this,contractInstance);
		} catch (Exception e) 
		{e.printStackTrace();}

		return ri;
	}
	/**
	 * Starts from an empty record named after o, but when o has a base that the instance resolves,
	 * that base record is used instead. Non-disabled children are then added: DATASET children
	 * recursively as child records, others as fields. The prefix always comes from this element,
	 * even in recursive calls. With prefix "p_", field name becomes "p_name", with a source field
	 * "name".
	 */
	public RecordInstance createRecordInstance(OutputElement o, ContractInstance ci) throws Exception
	{
		RecordInstance bse = new RecordInstance();
		bse.setName(o.getName());
		if (o.getBase()!=null && ci!=null)
		{
				RecordInstance bse2=ci.getRecordInstance(o.getBase());
				if (bse2!=null)
					bse=bse2;
		}
		String prefix = this.getPrefix(ci);
		for(int i=0;i<o.countChildElements();i++)
		{
			OutputElement o2 = (OutputElement) o.getChildElement(i);
			if (!o2.hasDisabledFields(ci))
			{
				if (o2.getType().equals("DATASET"))
				{
					RecordInstance kid = createRecordInstance(o2,ci);
					if (!prefix.isEmpty())
						kid.setName(prefix+kid.getName());
					bse.AddChild(kid);
				}
				else
				{
					FieldInstance newfi = new FieldInstance(o2.getType(),prefix+o2.getName());
					if (!prefix.isEmpty())
					{
						newfi.setSourceFieldInstance(new FieldInstance(o2.getType(),o2.getName()));
					}
					bse.add(newfi);
				}
			}
		}
		return bse;
	}
	@Override
	public void reset()
	{
		// Clears the visual bookkeeping and the cached filter so the next generation pass rebuilds
		// them from new noteVisual calls.
		paths = new ArrayList<AccessPath>();
		used_by = new ArrayList<VisualReference>();
		filter = null;
	}
	/**
	 * Groups of compatible visual references; each group becomes one index in the Build module and
	 * one entry in BuildAll.
	 */
	private ArrayList<AccessPath> paths=new ArrayList<AccessPath>();
	/**
	 * Adds v to the first compatible path, or starts a new path if none is compatible, so paths
	 * stay in first-seen order.
	 */
	private void note_vr(VisualReference v)
	{

		for(AccessPath ap:paths)
		{
			if (ap.compatible(v))
			{
				//add to what's there
				ap.add(v);
				return;
			}
		}
		paths.add(CreateAP(v));
	}
	/**
	 * Service outputs hand path creation to their parent container; others own the path
	 * themselves.
	 */
	protected AccessPath CreateAP(VisualReference v) {
		if (isServiceOutput())
		{   
			return ((OutputElement)this.getParentContainer()).CreateAP(v);
		}
		else
		{
			return new AccessPath(v,this);
		}
	}
	/**
	 * URL-based means neither WUID nor DATABOMB is set; URL-based outputs get BUILDINDEX entries,
	 * a Roxie fetch service and a URL in JSON.
	 */
	public boolean isURLBased()
	{
		return this.getOption(WUID)==null && this.getOption(DATABOMB)==null;
	}
	private ArrayList<VisualReference> 
	used_by = new ArrayList<VisualReference>();
	/**
	 * Returns the first known reference that already holds the visual, or that has a filter field,
	 * resolved through the visual, in record q; null if none matches.
	 */
	VisualReference getVisualReference(VisualElement visualElement,
			RecordInstance q, ArrayList<FieldInstance> filter, ContractInstance ci)
	{
		VisualReference vr = null;
		for(VisualReference v:used_by)
		{
			if (v.contains(visualElement))
			{
				return v;
			}
			if (filter!=null)
			{
				for(FieldInstance fi:filter)
				{
					{
						FieldInstance fi2 = visualElement.resolveFieldReference(fi,ci);
						if (v.has(q, fi2))
						{
							return v;
						}
					}
				}
			}
		}
		return vr;
	}
	/**
	 * Visuals that use disabled output fields are ignored and get null. Otherwise a reference is
	 * reused or created, then registered once in used_by and in a path. The filter is cached, so a
	 * visual noted after getFilter has run is not reflected until reset.
	 */
	public VisualReference noteVisual(VisualElement visualElement,
			RecordInstance q, ArrayList<FieldInstance> filter,ContractInstance ci) {
		if(visualElement.usesDisabledOutputFields(ci))
			return null;
		VisualReference vr = getVisualReference(visualElement, q, filter,ci);
		if (vr==null)
		{
			vr = CreateVR(visualElement, q, filter,ci);
		}
		else if (!vr.contains(visualElement))
		{
			vr.add(visualElement);
		}
		if (!used_by.contains(vr))
		{
			used_by.add(vr);
			note_vr(vr);
		}
		return vr;
	}
	/**
	 * Like CreateAP, service outputs let their parent container build the reference.
	 */
	protected VisualReference CreateVR(VisualElement v, RecordInstance q, ArrayList<FieldInstance> f,ContractInstance ci) 
	{
		if (isServiceOutput())
		{   
			return ((OutputElement)this.getParentContainer()).CreateVR(v, q, f,ci);
		}
		else
		{
			VisualReference vr = new VisualReference(v, q,f,ci,this);
			return vr;
		}
	}
	/**
	 * Lazily built union of the filter names of all references in used_by; null means not yet
	 * built.
	 */
	private HashSet<String> filter = null;
	private HashSet<String> getFilter()
	{
		if (filter==null)
		{
			filter = generateFilter();
		}
		return filter;
	}
	HashSet<String> generateFilter()
	{
		HashSet<String> f = new HashSet<String>();
		for(VisualReference v:used_by)
		{
			f.addAll(v.getFilter());
		}
		return f;
	}
	/**
	 * DATABOMB outputs keep their bare name; others are qualified by instance, e.g. instance ci3
	 * and output res give "ci3_res".
	 */
	public String getDatasourceName(ContractInstance ci)
	{
		if (this.hasOption("DATABOMB"))
			return this.getName();
		else
			return ci.getInstanceID()+"_"+this.getName();
	}
	@Override
	public JSONObject getJSON(ContractInstance ci,org.callavik.HIPIE.base.HIPIEOutput o) throws Exception 
	{
		JSONObject jo = new JSONObject();
		jo.put("id", getDatasourceName(ci));
		if (isURLBased())
		{
			// The leading and trailing quotes splice $.HIPIEConfig.RoxieServiceURL into a
			// surrounding single-quoted string, followed by the service path and "/json".
			jo.put("URL","' + $.HIPIEConfig.RoxieServiceURL + '"+ci.getServiceName(ci.getContainer().getECLModuleName(o.getUsername()), ci.getName())+"/json");
		}
		else if (this.hasOption(DATABOMB))
		{
			jo.put(DATABOMB.toLowerCase(),Boolean.TRUE);
		}
		else
		{
			jo.put(WUID,Boolean.TRUE);
		}
		JSONArray ja = new JSONArray();
		for(VisualReference v:used_by)
		{
			ja.add(v.getJSON(ci));
		}
		// The filter key is only written when at least one reference filters.
		if (getFilter().size()>0)
		{
			JSONArray fil = new JSONArray();
			for(String s:getFilter())
			{
				fil.add(s);
			}
			jo.put("filter", fil);
		}
		jo.put("outputs", ja);
		return jo;
		}
	public void generateDatasource(org.callavik.HIPIE.ContractInstance ci, org.callavik.HIPIE.base.HIPIEOutput o) throws Exception
	{
		// Both lookups use the base name; they only matter for the referenced-datasource case
		// below.
		String refsource = ci.getRefSource(getBase());
		String refpropname= ci.getRefPropertyName(getBase());
		
		// Options and children generate before the early return, so children still get their own
		// modules when this output has no visuals.
		for(ElementOption eo:getOptions().values())
		{
			
			eo.generateDatasource(ci, o);
		}
		for(Element oo:getChildElements())
		{
			((OutputElement)oo).generateDatasource(ci, o);
		}
		if (used_by.size()==0)
			return;
		o.write("// Generate code for datasource "+getDatasourceName(ci),0);
		o.write("EXPORT Build_"+getDatasourceName(ci)+" := MODULE",1);
		String dsource =getDatasourceName(ci);
		ElementOption wuid = this.getOption("WUID");
		// WUID(x,ONLY) reads workunit x as a DATASET with this output's record layout; WUID(x)
		// with any other second parameter uses x as written.
		if (wuid!=null && wuid.getParamCount()>0)
		{
			if (wuid.getParamCount()>1 && wuid.getParam(1).equals("ONLY"))
				dsource="DATASET(WORKUNIT('"+wuid.getParam(0)+"'),"+getRecordInstance(ci,this.getName()).toECL(true)+")";
			else
				dsource=wuid.getParam(0);
		}
		else if ( this.getChildElements().size()==0 && this.getBase()!=null&&this.getContract().getGenerateElements().size() == 0 && refsource != null && refpropname != null)
		{
			{
				//get parent dataset to find element from
				org.callavik.HIPIE.ContractInstance pci =ci.getContainer().getContractInstance(refsource);
			
				// A leaf based output with no generate elements reuses the datasource name of the
				// output it references in another contract instance.
				OutputElement poe = (OutputElement)pci.getContract().getElement(refpropname);
				if (poe!=null )
				{	
					dsource=poe.getDatasourceName(pci);
				}
			}
		}
		// Base1 is the name the per-path index code builds from.
		o.write("SHARED Base1 := "+dsource+";",2);
		for(AccessPath p:paths)
		{
			p.GenerateIndex(ci,o);
		}
		// With paths p1 and p2 on a URL-based output this gives
		// "PARALLEL(BUILDINDEX(p1,OVERWRITE),BUILDINDEX(p2,OVERWRITE))"; otherwise just the path
		// names.
		String l = "EXPORT BuildAll := PARALLEL(";
		boolean first=true;
		for(AccessPath p:paths)
		{
			if (!first)
			{
				l+=",";
			}
			if (isURLBased())
				l+="BUILDINDEX("+p.getName()+",OVERWRITE)";
			else
				l+=p.getName();
			first=false;
		}
		o.write(l+");",2);
		o.write("END;",1);
		if (isURLBased())
		{
			generateRoxieService(ci,o);
		}
	}

	/**
	 * Writes Fetch_<datasource>(BOOLEAN Refresh, then for each filter name a typed Param_ and a
	 * BOOLEAN _Changed flag) as a module of fetch code per reference. Children are always
	 * recursed, even when this output has no visuals.
	 */
	public void generateRoxieService(ContractInstance ci,
			HIPIEOutput o) throws Exception
	{
		for(VisualReference vr:used_by)
		{
			// Generation state on every reference is reset before the fetch code is written.
			vr.ResetGenerate();
		}
		if (used_by.size()>0)
		{
			String l = "EXPORT Fetch_"+getDatasourceName(ci)+"(BOOLEAN Refresh";
			if (getFilter().size()>0)
			{
				//need filter params
				RecordInstance ri = getRecordInstance(ci,null);
				ri = changeFilterFieldTypes(ri);
				FieldInstance fi ;
				List<Element>inputFields = null;
				if(this.isServiceOutput())
				{
					inputFields = ((ServiceElement)this.getParentContainer()).getInputElements();
				}
				// A type comes from the output record field (after scored-search retyping), else
				// from a same-named parent service input, else STRING. Filter zip with a STRING5
				// field gives ",STRING5 Param_zip, BOOLEAN zip_Changed".
				for(String s:getFilter())
				{
					l+=",";
					fi=ri.getField(s);
					if(fi!=null && fi.getType()!=null)
						l+=fi.getType()+" ";
					else if (fi==null && inputFields!=null)
					{
						String inputtype="STRING"; 
						for(Element e : inputFields )
						{
							if(e.getName().equals(s))
							{
								inputtype = e.getType()+" ";
								break;
							}
						
						}
							l+=inputtype+" ";
					}
					else 
					{
						l+="STRING ";
					}
					l+="Param_"+s+", BOOLEAN "+s+"_Changed";
				}
			}
			l+=')';
			o.write(l+" := MODULE",1);
			for(VisualReference vr:used_by)
			{
				vr.GenerateFetchCondition(o);
				vr.GenerateFetch(ci,o);
			}
			o.write("END;",1);
		}
		for(Element e:getChildElements())
		{
			OutputElement oe = (OutputElement) e;
			oe.generateRoxieService(ci,o);
		}
	}
	/**
	 * Declares the service inputs that the fetch parameters need: a BOOLEAN name_Changed plus a
	 * typed input for each filter name. A name found neither in the record nor in the direct
	 * parent service's inputs throws.
	 */
	public void generateServiceInputs(ContractInstance ci,
			HashSet<String> done, HIPIEOutput o) throws Exception
	{
		RecordInstance ri = createRecordInstance(this,ci);
		ServiceElement se = null;
		if (this.isServiceOutput())
			se = (ServiceElement)this.getParentContainer();
		ri = changeFilterFieldTypes(ri);
		for(String s:getFilter())
		{
			generateServiceInput("BOOLEAN",s+"_Changed",done,o);
			FieldInstance fi =ri.getField(s);
			if(fi==null)
			{
				if(se!=null)
				{
					boolean serviceInputFilter = false;
					for (Element ie:se.getInputElements())
					{
						if (ie.getName().equals(s))
						{
							serviceInputFilter = true;
							generateServiceInput(ie.getType(),s, done, o);
							break;
						}
					}
					if(!serviceInputFilter)
					{
						throw new Exception("Field "+s+" does not exist in output dataset "+
								getName()+" or in the output's parent SERVICE inputs");
					}
				}
				else{
					throw new Exception("Field "+s+" does not exist in output dataset "+getName());
				}
				
			}
			else
			{
			generateServiceInput(ri.getField(s).getType(),s,done,o); 
			}
		}
	}


/**
 * Only URL-based outputs generate here, at most once per datasource name in done. Arguments come
 * from the same cached filter set as generateRoxieService, so they match that parameter order.
 */
public void generateFetched(ContractInstance ci,
			HashSet<String> done,HIPIEOutput o) throws Exception
	{
		String dn = getDatasourceName(ci);
		if (!done.contains(dn))
		{
			if (isURLBased())
			{
				String l="Fetched_"+dn+" := "+ci.getECLModuleName(o.getUsername())+"."+ci.getContainer().getECLAttributeName(o.getUsername())+".Fetch_"+dn+"(Refresh";
				for(String s:getFilter())
				{
					l+=","+s+","+s+"_Changed";
				}
				o.write(l+");",1);
				for(VisualReference vr:used_by)
				{
					vr.GenerateFetchOutput(ci,o);
				}
				done.add(dn);
			}
		}
	
	}
	/**
	 * Non-service outputs write module.attribute.Build_<datasource>.BuildAll once per datasource
	 * name in done, and note the datasource as an attribute.
	 */
	public void generateActions(ContractInstance ci,
			HashSet<String> done, HIPIEOutput o) throws Exception 
	{
		String dn = getDatasourceName(ci);
		if (!done.contains(dn) && !this.isServiceOutput())
		{
			o.noteAttribute(dn);
			String output = 
				ci.getECLModuleName(o.getUsername())+".";  
			
			output+=
					ci.getContainer().getECLAttributeName(o.getUsername())+"."+
					"Build_"+dn+".BuildAll";
			o.write(output,1);
			done.add(dn);
		}
	}
	/**
	 * Only ACTION outputs write their module-qualified instance_name reference; options and
	 * children are always visited.
	 */
	public void generateActions(ContractInstance ci,HIPIEOutput o) throws Exception
	{
		String modname = ci.getContainer().getECLAttributeName(o.getUsername())+"."+
		ci.getInstanceID()+"_"+this.getName();
		
		if(this.getType().equals("ACTION"))
		{
			modname=ci.getECLModuleName(o.getUsername())+"."+modname;
			o.noteAttribute(this.getName());
			o.write(modname,1);
		}
		for(ElementOption eo:getOptions().values())
		{
			eo.generateActions(ci,o);
		}
		
		for(Element oo:getChildElements())
		{
			((OutputElement)oo).generateActions(ci,o);
		}
	}

	public void getECLErrors(ContractInstance ci,HashSet<String> s) throws Exception
	{
		
		// ERROR outputs add "instanceName_outputName" to the caller's set.
		if(this.getType().equals("ERROR"))
		{
			
			s.add(ci.getName()+"_"+this.getName());
		}
	}
	
	/**
	 * A prefix is read only when the first PREFIX parameter refers to INPUTS and an instance is
	 * given; it is that instance property's value, and a missing value gives "".
	 */
	public String getPrefix(ContractInstance ci)
	{
		String prefix="";
		ElementOption pre = this.getOption(PREFIX);
		if(pre ==null || pre.getParamCount()==0)
			return prefix;
		else if(org.callavik.HIPIE.dude.InputElement.GetOrigin().equals(
				pre.getParams().get(0).getOrigin()) && ci!=null)
			prefix=ci.getProperty(pre.getParams().get(0).getName());
		if (prefix==null)
			prefix="";
		return prefix;
	}
	/**
	 * Returns true for an empty child list as well.
	 */
	private boolean onlyServiceChildren() 
	{
		Boolean onlyservices=Boolean.TRUE;
		for (Element kid:kids) 
		{
			if (!(kid instanceof org.callavik.HIPIE.dude.ServiceElement)) 
				onlyservices=Boolean.FALSE;
		}
		return onlyservices;
	}	


	/**
	 * Changes field types in place on ri and returns it; with SCOREDSEARCH set, the parent must be
	 * a ServiceElement.
	 */
	public RecordInstance changeFilterFieldTypes(RecordInstance ri)
	{
		//for scored searches, matching fields take the types of the service inputs
		if(this.getOption("SCOREDSEARCH")!=null)
		{
			List<Element> els = ((ServiceElement)this.getParentContainer()).getInputElements();
			for (Element e : els)
			{
				if(e.getName()!=null && ri.getField(e.getName())!=null)
				{
					ri.getField(e.getName()).setType(e.getType());
				}
			}
		}
		return ri;
	}


	/**
	 * True for services and for any output reached from one through a chain of OutputElement
	 * parents.
	 */
	public boolean isServiceOutput()
	{
		if (this instanceof ServiceElement)
			return true;
		if(this.getParentContainer()!=null && this.getParentContainer() instanceof OutputElement)
		{
			return ((OutputElement)this.getParentContainer()).isServiceOutput();
		}
		return false;
	}

	/**
	 * Matches the field against this output's record; service outputs also accept a name that
	 * matches an input of the enclosing service.
	 */
	public boolean sourceForField(FieldInstance fimatch,ContractInstance ci) {
		RecordInstance outputRec = this.getRecordInstance(ci, null);
		boolean inrec = outputRec.sourceForField(fimatch);
		if(!inrec && this.isServiceOutput())
		{
			ServiceElement svc = null;
			if(this.getParentContainer()!=null && this.getParentContainer() instanceof ServiceElement)
			{
				svc = (ServiceElement)this.getParentContainer();
			}
			else if (this instanceof ServiceElement)
			{
				svc = (ServiceElement)this;
			}
			else
			{
				// Walks up the parents until the enclosing ServiceElement is reached.
				OutputElement p = this;
				while (!(p instanceof ServiceElement))
					p = (OutputElement)p.getParentContainer();
				svc = (ServiceElement)p;
			}
			if(svc.getInputElements()!=null)
			{
				for(Element e:svc.getInputElements())
				{
					if(fimatch.getName().equals(e.getName()))
					{
						return true;
					}
				}
			}
		}
		return inrec;
	}
	
	/**
	 * False without a base or when resolving the base record throws; otherwise reports whether
	 * that record contains fi.
	 */
	public boolean isBaseField(FieldInstance fi, ContractInstance ci) 
	{
		if(this.getBase()==null)return false;
	
		RecordInstance bse2;
		try {
			bse2 = ci.getRecordInstance(this.getBase());
			if(!bse2.containsField(fi))
			{
				return false;
			}
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	
		return false;
	}

	public boolean isChildDataset()
	{
		// True whenever the parent is a DATASET, whatever this element's own type.
		if (this.getParentContainer()!=null && "DATASET".equals(this.getParentContainer().getType()))
			return true;
		return false;
	}
	
	public String getDisabledPropertyName()
	{
		if(this.isChildDataset())
		{
			// Nested datasets share the property of their outermost DATASET ancestor, e.g. fields
			// under res read "res.disabledfields".
			return ((OutputElement)this.getParentContainer()).getDisabledPropertyName();
		}
		else
		{
			return this.getName()+".disabledfields";
		}
	}

	/**
	 * Only outputs with an OPTIONAL option somewhere below can be disabled, and only when an
	 * instance is given.
	 */
	public boolean hasDisabledFields(ContractInstance ci) 
	{
		if(ci!= null && hasOptionals())
		{
			String disabledfields = ci.getProperty(this.getDisabledPropertyName());
			if(disabledfields==null || disabledfields.isEmpty())
				return false;
			else
			{//Disabled fields will contain the names of fields (when directly disabled)
				//Or, if there is a disabled field within the dataset, so that the parent will get
				//Disabled as well since it no longer has a full set of children
				String[] fields = StringUtils.split(disabledfields,"~|~");
				for(int i=0;i<fields.length;i++)
				{
					if(fields[i].equalsIgnoreCase(this.getName()))
					{
						return true;
					}
				}
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * True if this output or any descendant carries OPTIONAL.
	 */
	public boolean hasOptionals() 
	{
		if (hasOption("OPTIONAL")) 
			return true;
		for(int i=0; i<this.countChildElements();i++)
		{
			OutputElement o2 = (OutputElement) this.getChildElement(i);
			if(o2.hasOptionals())
				return true;
		}
		return false;
	}

	/**
	 * Collects descendants marked OPTIONAL as type-less fields. A field whose parent is itself a
	 * child dataset is qualified, e.g. inner.f when inner sits in another dataset.
	 */
	public RecordInstance getOptionalFields() 
	{
		RecordInstance ri = new RecordInstance();
		for(Element e : this.getChildElements())
		{
			OutputElement oe = (OutputElement)e;
			if (oe.hasOption("OPTIONAL"))
			{
				String fieldname = oe.getName();
				if(oe.isChildDataset() && ((OutputElement)oe.getParentContainer()).isChildDataset())
				{
					fieldname = ((OutputElement)oe.getParentContainer()).getName()+"."+fieldname;
				}
				ri.add(new FieldInstance(null,fieldname)); //Send only names, to be matched against INPUTS field value
			}
			if(oe.countChildElements()>0)
			{
				ri.addAll(oe.getOptionalFields());
			}
		}
		return ri;
	}


	/**
	 * Returns descendants marked OPTIONAL whose exact name appears in the disabled property, with
	 * their types; an unset property gives an empty record.
	 */
	public RecordInstance getDisabledFields(ContractInstance ci) 
	{
		RecordInstance ri = new RecordInstance();
		String disabledval = ci.getProperty(this.getDisabledPropertyName());
		if(disabledval==null || disabledval.isEmpty())
			return ri;
		// Names here are split by InputElement.SplitInputString and matched case-sensitively.
		ArrayList<String> disabledfields = InputElement.SplitInputString(disabledval);
		for(Element e : this.getChildElements())
		{
			OutputElement oe = (OutputElement)e;
			if (oe.hasOption("OPTIONAL")
					&& disabledfields.contains(oe.getName()))
			{
				oe.getName();
				ri.add(new FieldInstance(oe.getType(),oe.getName()));
			}
			// Children are searched recursively, and each reads the property through its own
			// getDisabledPropertyName.
			if(oe.countChildElements()>0)
			{
				ri.addAll(oe.getDisabledFields(ci));
			}
		}
		return ri;
	}
}
