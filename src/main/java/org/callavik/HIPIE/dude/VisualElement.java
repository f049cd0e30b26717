package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.dude.option.SelectElementOption;
import org.callavik.HIPIE.dude.option.VisualElementOption;
import org.callavik.HIPIE.dude.option.VizEnumElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.lanvira.parsing.ParseContext;

/**
 * A visualization. The contract holds VISUALIZE sections (type VISUALIZE) whose children are the
 * charts; a chart's type is its kind (TABLE, PIE, BAR, LINE, TIMELINE, CHORO, GRAPH, FORM, IMAGE).
 * A chart reads its basis, an output of the contract, optionally narrowed to the fields of its
 * basis qualifier and to the rows of its basis filter. A section's JSON is the dashboard DDL: its
 * datasources (the bases with the fetches the charts share) and its charts.
 */
public class VisualElement extends Element
{
	public static final String VISUALIZE = "VISUALIZE";

	protected OutputElement basis = null;
	protected String basisName = null;
	protected String basisFilter = null;
	protected RecordInstance basisQualifier = null;
	/**
	 * The fetch of the basis this chart shares, noted by calcOutputDependencies.
	 */
	private VisualReference reference = null;

	public VisualElement()
	{
	}

	public VisualElement(ParseContext ctx)
	{
		super(ctx);
	}

	public static String GetOrigin()
	{
		return VISUALIZE;
	}

	/**
	 * The visualization holding an option: the container itself, or the visualization a LINK's
	 * option list belongs to. Null for any other container.
	 */
	public static VisualElement CastVisualElement(IElementOptionContainer container)
	{
		if (container instanceof VisualElement)
			return (VisualElement) container;
		if (container instanceof OptionList)
			return CastVisualElement(((OptionList) container).getContainer());
		return null;
	}

	/**
	 * A VISUALIZE section rather than a chart: nothing visual holds it.
	 */
	public boolean isSection()
	{
		return !(getParentContainer() instanceof VisualElement);
	}

	public List<VisualElement> getCharts()
	{
		List<VisualElement> charts = new ArrayList<VisualElement>();
		for (Element e : getChildElements())
			if (e instanceof VisualElement)
				charts.add((VisualElement) e);
		return charts;
	}

	public OutputElement getBasis()
	{
		return basis;
	}

	public void setBasis(OutputElement basis)
	{
		this.basis = basis;
	}

	public String getBasisName()
	{
		return basisName;
	}

	public void setBasisName(String basisName)
	{
		this.basisName = basisName;
	}

	public String getBasisFilter()
	{
		return basisFilter;
	}

	public void setBasisFilter(String basisFilter)
	{
		this.basisFilter = basisFilter;
	}

	public RecordInstance getBasisQualifier()
	{
		return basisQualifier;
	}

	public void setBasisQualifier(RecordInstance basisQualifier)
	{
		this.basisQualifier = basisQualifier;
	}

	private boolean hasQualifier()
	{
		return basisQualifier != null && (basisQualifier.size() > 0 || basisQualifier.GetChildCount() > 0);
	}

	/**
	 * The fields the chart reads: its qualifier with input references resolved against the
	 * instance, or else every field of its basis. Empty without a basis.
	 */
	public RecordInstance getBasisFields(ContractInstance ci)
	{
		RecordInstance ri = new RecordInstance();
		if (hasQualifier())
		{
			for (FieldInstance fi : basisQualifier)
				ri.add(resolveFieldReference(fi, ci));
			for (RecordInstance child : basisQualifier.getChildren())
				ri.AddChild(child);
			return ri;
		}
		if (basis != null)
		{
			RecordInstance all = basis.getRecordInstance(ci, null);
			if (all != null)
				return all;
		}
		return ri;
	}

	/**
	 * The outputs the visualization reads: a chart's basis, or the bases of a section's charts.
	 */
	public List<OutputElement> getOutputElements(ContractInstance ci)
	{
		List<OutputElement> outs = new ArrayList<OutputElement>();
		if (basis != null)
			outs.add(basis);
		for (VisualElement ve : getCharts())
			for (OutputElement oe : ve.getOutputElements(ci))
				if (!outs.contains(oe))
					outs.add(oe);
		return outs;
	}

	/**
	 * A chart over a DATABOMB output, whose rows travel in the DDL; a section with such a chart.
	 */
	public boolean isDatabomb()
	{
		if (basis != null)
			return basis.hasOption(OutputElement.DATABOMB);
		for (VisualElement ve : getCharts())
			if (ve.isDatabomb())
				return true;
		return false;
	}

	/**
	 * Shown in this instance: each ENABLE condition (its own or its section's) holds, compared
	 * ignoring case, a bare name meaning true, and the basis output is enabled.
	 */
	public boolean isEnabled(ContractInstance ci)
	{
		if (ci == null)
			return true;
		ElementOption enable = getOption(ENABLE);
		if (enable != null)
		{
			for (FieldInstance fi : enable.getParams())
			{
				String actual = ci.getProperty(fi.getName());
				String wanted = fi.getAssignment() == null ? "true" : fi.getAssignment().toString();
				if (actual == null || !actual.equalsIgnoreCase(wanted))
					return false;
			}
		}
		return basis == null || ci.isPropertyEnabled(basis.getName());
	}

	/**
	 * A chart whose options or qualifier read an output field the instance has disabled; a section
	 * all of whose charts do.
	 */
	public boolean usesDisabledOutputFields(ContractInstance ci)
	{
		if (isSection())
		{
			List<VisualElement> charts = getCharts();
			for (VisualElement ve : charts)
				if (!ve.usesDisabledOutputFields(ci))
					return false;
			return charts.size() > 0;
		}
		if (ci == null || basis == null)
			return false;
		for (ElementOption eo : getOptions().values())
			if (eo.usesDisabledOutputFields(ci))
				return true;
		RecordInstance disabled = basis.getDisabledFields(ci);
		if (disabled.size() > 0 && hasQualifier())
			for (FieldInstance fi : basisQualifier)
				if (disabled.sourceForField(resolveFieldReference(fi, ci)))
					return true;
		return false;
	}

	/**
	 * Its rows come from the roxie service generated for a URL-based basis.
	 */
	public boolean needsService(ContractInstance ci)
	{
		if (isSection())
		{
			for (VisualElement ve : getCharts())
				if (ve.needsService(ci))
					return true;
			return false;
		}
		return basis != null && basis.isURLBased() && shown(ci);
	}

	private boolean shown(ContractInstance ci)
	{
		return isEnabled(ci) && !usesDisabledOutputFields(ci);
	}

	/**
	 * Registers each shown chart with its basis: the fields it reads and its FILTER fields, so the
	 * basis builds a fetch the chart can share.
	 */
	public void calcOutputDependencies(ContractInstance ci)
	{
		if (isSection())
		{
			for (VisualElement ve : getCharts())
				ve.calcOutputDependencies(ci);
			return;
		}
		reference = null;
		if (basis == null || !shown(ci))
			return;
		RecordInstance q = hasQualifier() ? basisQualifier : basis.getRecordInstance(ci, null);
		ArrayList<FieldInstance> filter = hasOption("FILTER") ? getOption("FILTER").getParams() : null;
		// Noted once: a second pass before the basis is reset finds the fetch it already shares.
		reference = basis.getVisualReference(this, q, filter, ci);
		if (reference == null || !reference.contains(this))
			reference = basis.noteVisual(this, q, filter, ci);
	}

	public void generateServiceInputs(ContractInstance ci, HashSet<String> done, HIPIEOutput o) throws Exception
	{
		for (VisualElement ve : getCharts())
			ve.generateServiceInputs(ci, done, o);
		if (!isSection() && needsService(ci))
		{
			// Every fetch the service makes takes the Refresh flag.
			generateServiceInput("BOOLEAN", "Refresh", done, o);
			basis.generateServiceInputs(ci, done, o);
		}
	}

	public void generateServiceFetches(ContractInstance ci, HashSet<String> done, HIPIEOutput o) throws Exception
	{
		for (VisualElement ve : getCharts())
			ve.generateServiceFetches(ci, done, o);
		if (!isSection() && needsService(ci))
			basis.generateFetched(ci, done, o);
	}

	/**
	 * The build of each shown chart's basis datasource, once per datasource.
	 */
	public void generateActions(ContractInstance ci, HashSet<String> done, HIPIEOutput o) throws Exception
	{
		for (VisualElement ve : getCharts())
			ve.generateActions(ci, done, o);
		if (!isSection() && basis != null && !basis.hasOption(OutputElement.DATABOMB) && shown(ci))
			basis.generateActions(ci, done, o);
	}

	@Override
	public JSONObject getJSON(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		return isSection() ? getSectionJSON(ci, o) : getChartJSON(ci, o);
	}

	/**
	 * {id, title, section options, datasources: [the bases' JSON], visualizations: [the charts'
	 * JSON]}; charts not shown in the instance are left out.
	 */
	private JSONObject getSectionJSON(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		JSONObject jo = new JSONObject();
		jo.put("id", getName());
		for (ElementOption eo : getOptions().values())
			jo = eo.toJSON(jo, ci, o);
		if (!jo.containsKey("title"))
			jo.put("title", getName());
		JSONArray datasources = new JSONArray();
		JSONArray visualizations = new JSONArray();
		HashSet<OutputElement> listed = new LinkedHashSet<OutputElement>();
		for (VisualElement ve : getCharts())
		{
			if (!ve.shown(ci))
				continue;
			visualizations.add(ve.getJSON(ci, o));
			if (ve.basis != null && ve.reference != null && listed.add(ve.basis))
				datasources.add(ve.basis.getJSON(ci, o));
		}
		jo.put("datasources", datasources);
		jo.put("visualizations", visualizations);
		JSONObject properties = new JSONObject();
		for (ElementOption eo : getCustomOptions().values())
			properties = eo.toJSON(properties, ci, o);
		if (properties.size() > 0)
			jo.put("properties", properties);
		return jo;
	}

	/**
	 * {id, type, source: {id: datasource, output: fetch, mappings}, options...}. A TABLE without
	 * LABEL or VALUE takes their defaults from its basis fields.
	 */
	private JSONObject getChartJSON(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		JSONObject jo = new JSONObject();
		jo.put("id", getName());
		jo.put("type", getJsonType());
		JSONObject source = new JSONObject();
		if (basis != null)
		{
			source.put("id", basis.getDatasourceName(ci));
			if (reference != null)
				source.put("output", reference.getOutputName());
		}
		jo.put("source", source);
		// Options over the basis fields go through the mapping, as do the TABLE defaults; events,
		// enabling, flags and plain settings write their own keys.
		LinkedHashSet<String> tomap = new LinkedHashSet<String>();
		for (Map.Entry<String, ElementOption> eo : getOptions().entrySet())
		{
			if (eo.getValue() instanceof VisualElementOption && !(eo.getValue() instanceof SelectElementOption)
					&& !(eo.getValue() instanceof VizEnumElementOption))
				tomap.add(eo.getKey());
			else
				jo = eo.getValue().toJSON(jo, ci, o);
		}
		if ("TABLE".equals(getType()))
		{
			tomap.add(LABEL);
			tomap.add(VALUE);
		}
		JSONObject mapped = new JSONObject();
		optionsToJSON(jo, mapped, tomap.toArray(new String[tomap.size()]), ci, o);
		if (mapped.get("mappings") != null)
		{
			JSONObject mappings = (JSONObject) source.get("mappings");
			if (mappings == null)
				source.put("mappings", mapped.get("mappings"));
			else
				for (Map.Entry<String, Object> m : ((JSONObject) mapped.get("mappings")).entrySet())
					mappings.put(m.getKey(), m.getValue());
		}
		JSONArray inputs = new JSONArray();
		for (Element e : getChildElements())
			if (e instanceof InputElement)
				inputs.add(e.getJSON(ci, o));
		if (inputs.size() > 0)
			jo.put("inputs", inputs);
		return jo;
	}

	@Override
	public ErrorBlock validate()
	{
		ErrorBlock eb = new ErrorBlock();
		eb.addAll(getParseErrors());
		for (ElementOption eo : getOptions().values())
			eb.addAll(eo.validate());
		for (VisualElement ve : getCharts())
			eb.addAll(ve.validate());
		if (isSection())
			return eb;
		if (basisName != null && basis == null)
		{
			eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_VIZ_OUTPUT_FIELD,
					"Visualization " + getName() + " uses output " + basisName + ", which does not exist"));
		}
		else if (basis != null && basis.getBase() == null && hasQualifier())
		{
			// Without a BASE the output's record is fully declared, so the qualifier can be
			// checked before any instance exists.
			RecordInstance out = basis.getRecordInstance(null, null);
			for (FieldInstance fi : basisQualifier)
			{
				if (!fi.getQuoted() && !isFieldReference(fi) && !out.sourceForField(fi))
					eb.add(qualifierError(fi));
			}
			for (RecordInstance child : basisQualifier.getChildren())
			{
				if (out.GetChild(child.getName()) == null)
					eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD,
							"The dataset " + child.getName() + " used by visualization " + getName() + " is not in output " + basis.getName()));
			}
		}
		return eb;
	}

	private org.lanvira.error.HError qualifierError(FieldInstance fi)
	{
		return createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD,
				"The field " + fi.toString() + " used by visualization " + getName() + " is not in output " + basis.getName());
	}

	/**
	 * Checks a shown chart against the instance: its options, and that each qualifier field,
	 * input references resolved, is a field of the basis.
	 */
	@Override
	public ErrorBlock validate(ContractInstance ci)
	{
		ErrorBlock eb = new ErrorBlock();
		if (isSection())
		{
			for (ElementOption eo : getOptions().values())
				eb.addAll(eo.validate(ci));
			for (VisualElement ve : getCharts())
				eb.addAll(ve.validate(ci));
			return eb;
		}
		if (!shown(ci))
			return eb;
		for (ElementOption eo : getOptions().values())
			eb.addAll(eo.validate(ci));
		if (basis != null && hasQualifier())
		{
			for (FieldInstance fi : basisQualifier)
			{
				if (fi.getQuoted())
					continue;
				FieldInstance resolved = resolveFieldReference(fi, ci);
				if (resolved.getName() == null && !resolved.isFn_form())
					eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY,
							"Visualization " + getName() + " references input " + fi.getName() + ", which is not set"));
				else if (!basis.sourceForField(resolved, ci))
					eb.add(qualifierError(resolved));
			}
		}
		return eb;
	}

	@Override
	public ErrorBlock validate(String value, ContractInstance ci)
	{
		return new ErrorBlock();
	}

	@Override
	public ErrorBlock validate(RecordInstance ri)
	{
		return new ErrorBlock();
	}

	@Override
	public RecordInstance getRecordInstance(ContractInstance ci, String type) throws Exception
	{
		return getBasisFields(ci);
	}

	/**
	 * Writes the section back: VISUALIZE name: options; then its charts, then END. A chart is
	 * TYPE name(basis("filter"){qualifier}): options; or, with inputs of its own, the options
	 * followed by the inputs and END.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (isSection())
		{
			sb.append("\nVISUALIZE ").append(getName()).append(optionsToString()).append(";\n");
			for (VisualElement ve : getCharts())
				sb.append("\t").append(ve.toString());
			sb.append("END\n");
			return sb.toString();
		}
		sb.append(getType()).append(" ").append(getName());
		if (basisName != null)
		{
			sb.append("(").append(basisName);
			if (basisFilter != null)
			{
				String quote = basisFilter.contains("\"") ? "'" : "\"";
				sb.append("(").append(quote).append(basisFilter).append(quote).append(")");
			}
			if (hasQualifier())
				sb.append(basisQualifier.toString(false));
			sb.append(")");
		}
		sb.append(optionsToString());
		// A chart's own inputs follow its options and close with END.
		StringBuilder inputs = new StringBuilder();
		for (Element e : getChildElements())
			if (e instanceof InputElement)
				inputs.append("\t\t").append(e.toString());
		if (inputs.length() == 0)
			sb.append(";\n");
		else
			sb.append("\n").append(inputs).append("\tEND\n");
		return sb.toString();
	}
}
