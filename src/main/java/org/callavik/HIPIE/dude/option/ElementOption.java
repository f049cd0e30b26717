/*
 * Models one named option on a display element as a list of FieldInstance parameters, plus
 * optional nested suboptions and a list of repeated occurrences of the same option.
 * CreateElementOption takes a plain option and returns a specialised subclass, chosen by its name
 * and sometimes by its container's type, copying state through the protected copy constructor. The
 * result can be turned back into text with toString/paramsToString or into JSON with toJSON.
 * toJSON and validate both rely on the container: non-constant parameters are resolved or checked
 * through it. The container must be set before CreateElementOption runs, because it steers the
 * choice of subclass.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;
import java.util.HashSet;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.IElementOptionContainer;
import org.callavik.HIPIE.dude.OptionList;
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.parsing.Parsable;
import org.lanvira.parsing.ParseContext;

/**
 * This class represents most properties displayed by the Dude.  It includes built in 
 * settable attributes (like weight) as well as plugin specific attributes like
 * selectable flags.
 */

public class ElementOption extends Parsable
{
	/**
	 * Copy constructor used by CreateElementOption; the new object shares the source's params list
	 * and suboptions object rather than copying them. Adding itself to multiplelist makes count()
	 * return 1 and get(0) return this object. setContainer runs last so the shared suboptions are
	 * pointed at the same container. A null source leaves every field at its default.
	 */
	protected ElementOption(ElementOption eo)
	{
		if (eo==null) return;
		this.ctx= eo.ctx;
		this.name = eo.name;
		this.fileName=eo.fileName;
		this.inherited=eo.inherited;
		setParams(eo.params);
		this.suboptions = eo.suboptions;
		this.multiplelist.add(this);
		this.setContainer(eo.container);
	}
	/**
	 * Returns eo itself when no rule matches, otherwise a new subclass wrapping it, so callers
	 * must use the return value. Branch order matters: VALUE, ENABLE, SORT, X, Y, Z and ICON are
	 * also in the visual list but are caught here first, and WEIGHT reaches VisualElementOption.
	 * With no container, parenttype stays null, so VALUE becomes a plain ValueElementOption. A
	 * LABEL under an unlisted container type is returned unchanged.
	 */
	public static ElementOption CreateElementOption(ElementOption eo)
	{
		String parenttype=null;
		if (eo==null) return null;
		if (eo.getContainer()!=null)
		{
			parenttype = eo.getContainer().getType();
		}
		if ("SELECTS".equals(eo.getName()))
		{
			eo = new SelectElementOption(eo);
		}
		else if ("VALUE".equals(eo.getName()))
		{
			
			if ("FORM".equals(parenttype))
			{
				eo = new FormValueElementOption(eo);
			}
			else if ("IMAGE".equals(parenttype))
			{
				eo= new ResourceValueElementOption(eo);
			}
			else
			{
				eo= new ValueElementOption(eo);			
			}
		}
		else if ("ENABLE".equals(eo.getName()))
		{
			eo = new EnableElementOption(eo);		
			
		}
		else if ("SORT".equals(eo.getName()))
		{
			eo = new SortElementOption(eo);	
		}
		else if ("X".equals(eo.getName()))
		{
			eo = new XElementOption(eo);
		}
		else if ("Y".equals(eo.getName()))
		{
			eo = new YElementOption(eo);
		}
		else if ("Z".equals(eo.getName()))
		{
			eo = new ZElementOption(eo);
		}
		else if ("ICON".equals(eo.getName()))
		{
			eo = new IconElementOption(eo);
		}
		else if ("FLAG".equals(eo.getName()))
		{
			eo = new VizEnumElementOption(eo);
		}
		else if ("TYPE".equals(eo.getName()))
		{
			eo = new VizEnumElementOption(eo);
		}
		else if ("FILLED".equals(eo.getName())||"FILLS".equals(eo.getName()))
		{
			eo = new FillElementOption(eo);
		}
		else if ("APPEND".equals(eo.getName()))
		{
			eo = new AppendElementOption(eo);
		}
		else if ("DATABOMB".equals(eo.getName()))
		{
			eo = new DatabombElementOption(eo);
		}
		else if ("PREFIX".equals(eo.getName()))
		{
			eo = new PrefixElementOption(eo);
		}
		else if ("FILTER".equals(eo.getName()))
		{
			eo = new FilterElementOption(eo);
		}		
		else if ("NULL".equals(eo.getName()))
		{
			eo = new NullElementOption(eo);
		}
		else if ("VERSION".equals(eo.getName()))
		{
			eo = new VersionElementOption(eo);
		}
		else if ("LABEL".equals(eo.getName()))
		{
			if ("TABLE".equals(parenttype)||"GROUP".equals(parenttype))
			{
				eo = new TableLabelElementOption(eo);
			}
			else if ("INSTANCE".equals(parenttype))
			{
				eo = new PluginLabelElementOption(eo);
			}
			else if ("FORM".equals(parenttype))
			{
				eo = new FormLabelElementOption(eo);
			}
			else if (eo.getContainer()!=null && eo.getContainer().getType()!=null && 
					 (
						"CHORO".equals(parenttype)||
						"LINE".equals(parenttype)||
						"TIMELINE".equals(parenttype)||
						"PIE".equals(parenttype)||
						"BAR".equals(parenttype)||
						"GRAPH".equals(parenttype)
					 )
					)
			{
				eo = new ChartLabelElementOption(eo);
			}
			
		}		
		else if (eo.getName()!=null && eo.getName().startsWith("_"))
		{
			eo = new CustomElementOption(eo);
		}
		else if (visual.contains(eo.getName()))
		{
			eo = new VisualElementOption(eo);
		}
		else if (quoted.contains(eo.getName()))
		{
			eo = new QuotedElementOption(eo);
		}
		return eo;
	}
	public ElementOption(String name,FieldInstance fi)
	{
		setName(name);
		addParam(fi);
	}
	/**
	 * The quotes are stripped from the name, and every parameter string inherits the single
	 * hadQuotes flag of the whole Property.
	 */
	public ElementOption(String name,Property params)
	{
		setName(Utility.StripQuotes(name));
		for (String s :params)
		{
			addParam(s,params.hadQuotes());
		}
	}
	public ElementOption(String name,FieldInstance fi,ParseContext ctx)
	{
		setName(name);
		addParam(fi);
		setParseContext(ctx);
	}
	public ElementOption(String name,Property params,ParseContext ctx)
	{
		setName(Utility.StripQuotes(name));
		setParseContext(ctx);
		for (String s :params)
		{
			addParam(s,params.hadQuotes());
		}
	}
	private OptionList suboptions = new OptionList();

	public OptionList getSuboptions() {
		return suboptions;
	}
	public void setSuboptions(OptionList suboptions) {
		this.suboptions = suboptions;
		if (suboptions!=null)
			suboptions.setContainer(this.getContainer());
	}
	/**
	 * Names that reach this list without matching an earlier branch of CreateElementOption, such
	 * as WEIGHT or RANGE, become VisualElementOption.
	 */
	static  ArrayList<String> visual = new ArrayList<String>() {
	    private static final long serialVersionUID = 1L;
	    {
	       add("ENABLE");
		   add("STATE");
		   add("COUNTY");
		   add("VALUE");
		   add("FIRST");
		   add("FLAGS");
		   add("RANGE");
		   add("X");
		   add("Y");
		   add("Z");
		   add("SORT");
		   add("WEIGHT");
		   add("UID");
		   add("VISIBILITY");
		   add("LINK");
		   add("ICON");
	    }
	};
	/**
	 * isMultiple consults this list to decide whether an option may occur several times.
	 */
	static ArrayList<String> multiples = new ArrayList<String>() 
	{
		private static final long serialVersionUID = 1L;
	    {
	       add("FLAG");
	       add("SELECTS");
	    }
	};
	/**
	 * Names here become QuotedElementOption in CreateElementOption, provided no earlier branch
	 * matched.
	 */
	static ArrayList<String> quoted = new ArrayList<String>() 
	{
		private static final long serialVersionUID = 1L;
	    {
	       add("SOAP");
	       add("FONT");
	       add("XPATH");
	       add("TITLE");
	       add("FILENAME");
	       add("URL");
	       add("CLUSTER");
	       add("DALIIP");
	    }
	};
	public void addParam(String s)
	{
		addParam(s,false);
	}
	/**
	 * An unquoted "key=value" string becomes a FieldInstance named key with the value as its
	 * assignment. Quoted strings are never split. Because split drops trailing empty pieces, "a="
	 * yields one piece and is kept whole as the name "a=". For "a=b=c" only a and b are used.
	 */
	public void addParam(String s, boolean quoted)
	{
		s=Utility.StripQuotes(s.toString());
		FieldInstance fi=null;
		if (s.contains("=")&& !quoted)
		{
			String[] keyval = s.split("=");
			if (keyval.length>1)
			{
				fi= new FieldInstance(null,Utility.StripQuotes(keyval[0])); 
				fi.setAssignment(Utility.StripQuotes(keyval[1]));
			}
			else
			{
				fi = new FieldInstance(null,s);
			}
		}
		else
		{
			fi = new FieldInstance(null,s);			
		}
		fi.setHadQuotes(quoted);
		addParam(fi);
		
	}
	public void addParam(FieldInstance fi)
	{
		params.add(fi);
	}
	public String toString()
	{
		return toString(false);
	}
	/**
	 * Produces "(" + each formatted parameter, comma separated + suboptions + ")". It returns an
	 * empty string when there is nothing to serialize, so suboptions are never printed for an
	 * option without parameters. A parameter is quoted when forced or when it was quoted on input.
	 */
	public String paramsToString(boolean forceQuotes)
	{
		StringBuilder sb = new StringBuilder();
		ArrayList<FieldInstance> sparms = getParamsToSerialize();
		if (sparms!=null && sparms.size()>0)
		{
			sb.append("(");
			for (int i=0;i<sparms.size();i++)
			{
				String txt= sparms.get(i).toString();
					txt = formatParam(txt,forceQuotes||sparms.get(i).hadQuotes());
				sb.append(txt);
				if (i<sparms.size()-1) sb.append(",");
			}
			sb.append(suboptionsToString());
			sb.append(")");
		}
		return sb.toString();	
	}
	/**
	 * Walks count()/get(i), so a lone option prints as NAME(params) and repeated occurrences print
	 * as NAME(params),NAME(params).
	 */
	public String toString(boolean forceQuotes)
	{
		String so_far="";
		for (int i=0;i<count();i++)
		{
			ElementOption eo = get(i);
			so_far +=eo.getName();
			so_far +=eo.paramsToString(forceQuotes);
			if (i<count()-1 && !so_far.isEmpty())  so_far+=",";
		}
		return so_far;
	}
	public String formatParam(String val,boolean forceQuotes)
	{
		return Utility.AddQuotes(val,forceQuotes);
	}
	/**
	 * Each suboption is prefixed with a comma so that it can follow the last parameter inside the
	 * parentheses.
	 */
	public String suboptionsToString()
	{
		StringBuilder sb = new StringBuilder();
		if (this.getSuboptions()!=null && this.getSuboptions().getOptions()!=null)
		{
			for (ElementOption eo:  this.getSuboptions().getOptions().values())
			{
				sb.append(",").append(eo.toString());
			}
		}
		return sb.toString();
	}
	
	public ElementOption(String name)
	{
		this.name=name;
	}
	
	public ElementOption(String name,ParseContext ctx)
	{
		this.name=name;
		setParseContext(ctx);
	}
	public String getName() {
		return name;
	}
	public Boolean isInherited() {
		return inherited;
	}
	public void setInherited(Boolean inh) {
		this.inherited = inh;
	}
	
	public Integer getParamCount()
	{
		if (params==null)
			return 0;
		return params.size();
	}
	
	public ArrayList<FieldInstance> getParams()
	{
		return params;
	}
	
	public String getParam(int i)
	{
		return params.get(i).toString();
	}
	public String getParamFieldLabel(int i)
	{
		FieldInstance fi = params.get(i);
		if (fi==null) return null;
		return fi.getFieldLabel();
	}
	/**
	 * Returns true for an option with no parameters, since the loop never runs.
	 */
	public boolean isConstant(Contract c)
	{
		for (FieldInstance fi: params)
		{
			if (!fi.isConstant(c))
				return false;
		}
		return true;
	}
	/**
	 * For a parameter parsed from "a=b" this returns b; without an assignment it returns the field
	 * name a.
	 */
	public String getParamRValue(int i)
	{
		// TODO: how to handle multiple assignments?
		FieldInstance fi = params.get(i);
		if (fi.getAssignment()==null)
		return fi.getName();
		return fi.getAssignment().toString();
	}
	public boolean Uses(FieldInstance fii)
	{
		for (FieldInstance fi: params)
		{
			if (fi.equivalent(fii))
			{
				return true;
			}
		}
		return false;
	}

	protected ArrayList<FieldInstance> params= new ArrayList<FieldInstance>();	
	/**
	 * The added option takes this option's container. Unless the copy constructor already put this
	 * object in the list, the first add makes count() 1 and get(0) the added option, not this one.
	 */
	public void add(ElementOption eo)
	{
		eo.setContainer(this.getContainer());
		multiplelist.add(eo);
	}

	/**
	 * An empty list still counts as one occurrence, and get then returns this object whatever
	 * index is passed.
	 */
	public int count()
	{
		if (multiplelist.size()==0)
			return 1;
		return multiplelist.size();
	}

	public ElementOption get(int item)
	{
		if (multiplelist.size()==0)
			return this;
		return multiplelist.get(item);
	}
	private IElementOptionContainer container;

	public IElementOptionContainer getContainer() {
		return container;
	}
	/**
	 * Propagating the container to the suboptions lets nested options resolve and validate fields
	 * against the same element.
	 */
	public void setContainer(IElementOptionContainer p) {
		this.container = p;
		if (suboptions!=null)
		suboptions.setContainer(p);
	}
	
	/**
	 * The base version reports no ECL error attribute names.
	 */
	public HashSet<String> getECLErrorAttributeNames(ContractInstance ci) throws Exception
	{
		HashSet<String> attrs = new HashSet<String>();
		return attrs;
	}
	public void generateDatasource(ContractInstance ci ,HIPIEOutput o) throws Exception
	{
		//Empty
	}
	
	public void generateActions(ContractInstance ci ,HIPIEOutput o) throws Exception
	{
		//Empty
	}
	
	/**
	 * Without a container there is nothing to validate against, so the result is an empty error
	 * block. Otherwise each parameter is checked by the container with no contract instance.
	 */
	public  ErrorBlock validate()
	{
		ErrorBlock eb = new ErrorBlock();
		if (this.getContainer()==null)
			return eb;
		for (FieldInstance fi: params)
		{
			eb.addAll(this.getContainer().validateFieldReference(fi,null));
		}
		return eb;
	}
	public  ErrorBlock validate(ContractInstance ci)
	{
		ErrorBlock eb = new ErrorBlock();
		if (this.getContainer()==null)
			return eb;
		for (FieldInstance fi: params)
		{
			eb.addAll(this.getContainer().validateFieldReference(fi,ci));
		}
		return eb;
	}
	/**
	 * Writes one entry named getJsonAttributeName(): an array for more than one parameter, true
	 * for none, and a single value for exactly one. Constant parameters, or a non-visual
	 * container, give the literal parameter text; otherwise each field is resolved through the
	 * visual element. ci must be non-null whenever parameters exist, because ci.getContract() is
	 * evaluated first.
	 */
	public JSONObject toJSON(JSONObject parent,ContractInstance ci,HIPIEOutput o)
	{
		if (parent==null) parent= new JSONObject();
		VisualElement ve = VisualElement.CastVisualElement(this.getContainer());
		
		if (this.isJSONArray())
		{
			JSONArray jsa =new JSONArray();
			for (int i=0;i<getParamCount();i++)
			{
				if (isConstant(ci.getContract())||ve==null)
				{
					jsa.add(this.getParam(i));
				}
				else
				{
					FieldInstance fi = ve.resolveFieldReference(params.get(i), ci);
					JSONObject val = new JSONObject();
					if (ve!=null&&ve.isDatabomb())
					{
						val = fi.toDatabombJSON(val, ci, o, this.getJsonAttributeName());
						// A databomb result holding fewer than two entries is unwrapped to just
						// its attribute value, so the array holds a bare grouping instead of an
						// object.
						if (val.size()<2)
						{
							jsa.add(val.get(this.getJsonAttributeName())); // a "grouping"
						}
						else
						{
							jsa.add(val);
						}
					}
					else
					{
						jsa.add(fi.getFieldLabel()); // a normal column
					}
				}
			}
			parent.put(this.getJsonAttributeName(),jsa);
		}
		else if (getParamCount()==0)
		{
			parent.put(this.getJsonAttributeName(),true);
		}
		else
		{
			if (isConstant(ci.getContract())||ve==null)
			{
				parent.put(this.getJsonAttributeName(),this.getParam(0));
			}
			else
			{
				/* now we need to put the name of the field, instead of the field literal in */
				FieldInstance fi = ve.resolveFieldReference(params.get(0), ci);
				if (ve!=null&&ve.isDatabomb())
				{
					parent = fi.toDatabombJSON(parent, ci, o, this.getJsonAttributeName());
				}
				else
				{
					parent = fi.toJSON(parent, ci, o,this.getJsonAttributeName());
				}
			}
		}
		return parent;
	}
	public boolean isJSONArray()
	{
		return getParamCount()>1;
	}
	
	/**
	 * FORMFIELD maps to "charttype"; any other name is lowercased, so WEIGHT becomes "weight" and
	 * getJsonArrayName gives "weights".
	 */
	public String getJsonAttributeName()
	{
		if ("FORMFIELD".equals(getName()))
		{
			return "charttype";
		}
		else
		{
			return this.getName().toLowerCase();
		}
	}
	public String getJsonArrayName()
	{
		return this.getJsonAttributeName()+"s";
	}
	public boolean isSourceMapping(Contract c)
	{
		// not constant means mapped to something
		return !isConstant(c);
	}

	public void setParams(ArrayList<FieldInstance> params) {
		this.params = params;
	}
	private Boolean inherited =null;
	private ArrayList<ElementOption> multiplelist = new ArrayList<ElementOption>();
	public boolean isMultiple()
	{
		return multiples.contains(this.getName());
	}
	/**
	 * The container is set before CreateElementOption so that its type can steer the subclass
	 * choice, for example VALUE under a FORM. The base getDefaultParams returns null, so an option
	 * is returned only when the chosen subclass supplies defaults; otherwise the result is null.
	 */
	public static ElementOption GetDefaultOption(IElementOptionContainer parent, String optionname, ContractInstance ci)
	{
		ElementOption eo= new ElementOption(optionname);
		eo.setContainer(parent);
		eo = CreateElementOption(eo);
		ArrayList<FieldInstance> fis = eo.getDefaultParams(ci);
		if (fis!=null)
		{
			eo.setParams(fis);
			return eo;
		}
		return null;
	}
	public ArrayList<FieldInstance> getDefaultParams(ContractInstance ci) {
		return null;
	}
	public ArrayList<FieldInstance> getDefaultParams() {
		return getDefaultParams(null);
	}
	public boolean usesDisabledOutputFields(ContractInstance ci) {
		return false;
	}
	
	/**
	 * paramsToString serializes whatever this returns; the base version returns every parameter.
	 */
	public ArrayList<FieldInstance> getParamsToSerialize()
	{
		return params;
	}
}
