package org.callavik.HIPIE.dude;

import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.resource.ResourceElement;
import org.callavik.HIPIE.utils.Utility;

/**
 * A field, literal or aggregate reference as it appears in options, records and enum parameters.
 *
 * The type holds either the field's data type or, for the function form, the aggregate function:
 * SUM(amount) has type SUM and name amount, COUNT has type COUNT and no name. A name may carry an
 * origin prefix, so INPUTS.x has origin INPUTS and name x.
 */
public class FieldInstance
{
	/**
	 * Aggregate functions of the function form. A field whose type is one of these is an aggregate
	 * rather than a data field.
	 */
	public static final List<String> AGGREGATES = Arrays.asList("COUNT", "SUM", "AVE", "MIN", "MAX");

	protected String Type = null;
	protected String Name = null;
	protected String Origin = null;
	/**
	 * The number of the six-child function form F(f,n): the result is rounded to n decimals in the
	 * last aggregation pass. 0 when not given.
	 */
	protected int Number = 0;
	protected Property Assignment = null;
	protected boolean fn_form = false;
	protected boolean had_quotes = false;
	/**
	 * The field this one is computed from: the inner aggregate of a nested function form, or the
	 * unprefixed field of a prefixed output field.
	 */
	protected FieldInstance sourcefi = null;
	protected String sortorder = null;

	public FieldInstance(String type, String name)
	{
		this.Type = type;
		this.Name = name;
		this.fn_form = type != null && AGGREGATES.contains(type.toUpperCase());
		parseName();
	}

	public FieldInstance(String type, String name, int number)
	{
		this(type, name);
		this.Number = number;
	}

	public FieldInstance(String type, String name, Property assignment)
	{
		this(type, name);
		this.Assignment = assignment;
	}

	/**
	 * Splits an origin prefix off the name: INPUTS.x gives origin INPUTS and name x. Only the
	 * contract's own section names count as origins, so viz.field is left whole.
	 */
	protected void parseName()
	{
		if (Name == null || !Name.contains("."))
			return;
		String prefix = Name.substring(0, Name.indexOf('.'));
		if (prefix.equals(InputElement.GetOrigin()) || prefix.equals(OutputElement.GetOrigin())
				|| prefix.equals(VisualElement.GetOrigin()) || prefix.equals(ResourceElement.GetOrigin()))
		{
			Origin = prefix;
			Name = Name.substring(prefix.length() + 1);
		}
	}

	public String getName()
	{
		return Name;
	}

	public String getType()
	{
		return Type;
	}

	public void setType(String type)
	{
		this.Type = type;
	}

	public String getOrigin()
	{
		return Origin;
	}

	public Property getAssignment()
	{
		return Assignment;
	}

	public void setAssignment(Property assignment)
	{
		this.Assignment = assignment;
	}

	public void setAssignment(String assignment)
	{
		this.Assignment = new Property(assignment);
	}

	public FieldInstance getSourceFieldInstance()
	{
		return sourcefi;
	}

	public void setSourceFieldInstance(FieldInstance fi)
	{
		this.sourcefi = fi;
	}

	public void setSortOrder(String sortorder)
	{
		this.sortorder = sortorder;
	}

	public boolean hadQuotes()
	{
		return had_quotes;
	}

	public void setHadQuotes(boolean q)
	{
		had_quotes = q;
	}

	/**
	 * True for a quoted literal, whether the quotes were stripped on reading or are still in the
	 * name.
	 */
	public boolean getQuoted()
	{
		return had_quotes || (Name != null && Utility.HasQuotes(Name));
	}

	public boolean isFn_form()
	{
		return fn_form;
	}

	/**
	 * An aggregate that cannot be got by aggregating again what an earlier pass aggregated: AVE is
	 * finished from its SUM and COUNT ingredients, and a rounded aggregate is rounded last.
	 */
	public boolean is3Phase()
	{
		return fn_form && ("AVE".equalsIgnoreCase(Type) || Number != 0);
	}

	/**
	 * The ECL type of the field in a record layout. Aggregates take the type of their result, and
	 * the contract's INT and BOOL become their ECL names.
	 */
	public String getTypeBase()
	{
		if (fn_form)
		{
			if ("COUNT".equalsIgnoreCase(Type))
				return "INTEGER";
			if ("AVE".equalsIgnoreCase(Type) || Number != 0 || sourcefi == null || sourcefi.getType() == null)
				return "REAL";
			return sourcefi.getTypeBase();
		}
		if (Type == null || Type.isEmpty() || Type.equals(sortorder))
			return "STRING";
		if (Type.equalsIgnoreCase(Element.TYPE_INT))
			return "INTEGER";
		if (Type.equalsIgnoreCase(Element.TYPE_BOOL))
			return "BOOLEAN";
		return Type;
	}

	/**
	 * origin.name, or the name alone with no origin. COUNT, which has no name, gives its function.
	 */
	public String getCanonicalName()
	{
		if (Name == null)
			return fn_form ? Type : null;
		if (Origin != null && !Origin.isEmpty())
			return Origin + "." + Name;
		return Name;
	}

	/**
	 * The column COUNT is aggregated into; COUNT itself is an ECL keyword, so it can't name it.
	 */
	public static final String COUNT_LABEL = "cnt";

	/**
	 * The column name in JSON and in aggregated ECL: the name for a field, the function and the
	 * field for an aggregate (SUM(amount) gives sum_amount, COUNT gives cnt), after any sort order.
	 */
	public String getFieldLabel()
	{
		String label;
		if (fn_form && "COUNT".equalsIgnoreCase(Type) && Name == null)
			label = COUNT_LABEL;
		else if (fn_form)
		{
			label = Type.toLowerCase();
			String of = getAggregatedName();
			if (of != null)
				label += "_" + of;
			if (Number != 0)
				label += "_" + Number;
		}
		else
			label = Name;
		if (sortorder != null && label != null)
			label = sortorder + label;
		return label;
	}

	/**
	 * The column an aggregate reads: the inner aggregate's column for a nested form, else the name.
	 */
	private String getAggregatedName()
	{
		if (sourcefi != null && sourcefi.isFn_form())
			return sourcefi.getFieldLabel();
		if ("COUNT".equalsIgnoreCase(Name))
			return COUNT_LABEL;
		return Name;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * The option parameter text: origin.name, F(f), F(f,n) or COUNT, after any sort order and
	 * followed by =value when assigned. With includeType a data field is led by its type, as in
	 * STRING name.
	 */
	public String toString(boolean includeType)
	{
		StringBuilder sb = new StringBuilder();
		if (sortorder != null)
		{
			sb.append(sortorder);
			if (Character.isLetter(sortorder.charAt(sortorder.length() - 1)))
				sb.append(" ");
		}
		if (fn_form)
		{
			sb.append(Type);
			String of = (sourcefi != null && sourcefi.isFn_form()) ? sourcefi.toString() : getCanonicalNameOrNull();
			if (of != null || Number != 0)
			{
				sb.append("(");
				if (of != null)
					sb.append(of);
				if (Number != 0)
					sb.append(",").append(Number);
				sb.append(")");
			}
		}
		else
		{
			if (includeType && Type != null && !Type.equals(sortorder))
				sb.append(Type).append(" ");
			if (Name != null)
				sb.append(getCanonicalName());
		}
		if (Assignment != null && !Assignment.isEmpty())
			sb.append("=").append(Assignment.toString(true));
		return sb.toString();
	}

	private String getCanonicalNameOrNull()
	{
		return Name == null ? null : getCanonicalName();
	}

	/**
	 * Same field for record and key matching: the same name (ECL names ignore case), and for
	 * aggregates the same function, number and source.
	 */
	public boolean equivalent(FieldInstance fi)
	{
		if (fi == null)
			return false;
		if (fn_form != fi.fn_form)
			return false;
		if (Name == null ? fi.Name != null : fi.Name == null || !Name.equalsIgnoreCase(fi.Name))
			return false;
		if (!fn_form)
			return true;
		if (!Type.equalsIgnoreCase(fi.Type) || Number != fi.Number)
			return false;
		boolean nested = sourcefi != null && sourcefi.isFn_form();
		boolean finested = fi.sourcefi != null && fi.sourcefi.isFn_form();
		if (nested != finested)
			return false;
		return !nested || sourcefi.equivalent(fi.sourcefi);
	}

	/**
	 * True when aggfield is an aggregate computed from this field: COUNT needs no field, other
	 * aggregates read this field or, nested, this inner aggregate.
	 */
	public boolean isSourceForAggField(FieldInstance aggfield)
	{
		if (aggfield == null || !aggfield.isFn_form())
			return false;
		if (aggfield.getName() == null)
			return "COUNT".equalsIgnoreCase(aggfield.getType());
		FieldInstance from = aggfield.getSourceFieldInstance();
		if (from != null && from.isFn_form())
			return equivalent(from);
		return !fn_form && Name != null && Name.equalsIgnoreCase(aggfield.getName());
	}

	/**
	 * Adds to the record what a later pass needs to finish this aggregate: the SUM and COUNT an
	 * AVE is finished from, and the inner aggregate of a nested form.
	 */
	public void AddAggregateIngredients(RecordInstance ri)
	{
		if (!fn_form)
			return;
		if (sourcefi != null && sourcefi.isFn_form())
			ri.addUnique(sourcefi);
		if ("AVE".equalsIgnoreCase(Type))
		{
			FieldInstance sum = new FieldInstance("SUM", Name);
			sum.setSourceFieldInstance(sourcefi);
			ri.addUnique(sum);
			ri.addUnique(new FieldInstance("COUNT", null));
		}
	}

	/**
	 * A literal rather than a reference: a quoted value, a number or a boolean. A bare name refers
	 * to a field or an element even when the contract doesn't declare it (an output's fields may
	 * come from its BASE); aggregates are never constant.
	 */
	public boolean isConstant(Contract c)
	{
		if (fn_form)
			return false;
		if (getQuoted() || Name == null || isNumber(Name))
			return true;
		return Name.equalsIgnoreCase("true") || Name.equalsIgnoreCase("false");
	}

	private static boolean isNumber(String s)
	{
		try
		{
			Double.parseDouble(s);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * The field as the visualization's basis output knows it: a copy typed from the basis field of
	 * the same name. Fields the basis does not hold, aggregates and literals come back unchanged.
	 */
	public FieldInstance mapToBasis(Element visual)
	{
		VisualElement ve = VisualElement.CastVisualElement(visual);
		if (fn_form || getQuoted() || ve == null || ve.getBasis() == null || Name == null)
			return this;
		Element e = ve.getBasis().getChildElement(Name);
		if (e == null)
			return this;
		FieldInstance fi = copy();
		fi.setType(e.getType());
		return fi;
	}

	private FieldInstance copy()
	{
		FieldInstance fi = new FieldInstance(Type, Name, Number);
		fi.Origin = Origin;
		fi.Assignment = Assignment;
		fi.had_quotes = had_quotes;
		fi.sourcefi = sourcefi;
		fi.sortorder = sortorder;
		return fi;
	}

	public String toECLAgg(int level)
	{
		return toECLAgg(level, false);
	}

	/**
	 * One entry, led by a comma, of an aggregating TABLE's record. Level 1 aggregates raw rows,
	 * level 2 aggregates again columns an earlier pass aggregated (a service output returns raw rows,
	 * so there level 2 is level 1), level 3 is the last, ungrouped pass that finishes AVE from its
	 * ingredients and rounds. A data field is a grouping column at every level.
	 */
	public String toECLAgg(int level, boolean serviceOutput)
	{
		if (!fn_form)
			return "," + Name;
		String label = getFieldLabel();
		if (level >= 3)
		{
			String value = label;
			if ("AVE".equalsIgnoreCase(Type))
			{
				FieldInstance sum = new FieldInstance("SUM", Name);
				sum.setSourceFieldInstance(sourcefi);
				String count = new FieldInstance("COUNT", null).getFieldLabel();
				value = "IF(" + count + "=0,0," + sum.getFieldLabel() + "/" + count + ")";
			}
			if (Number != 0)
				value = "ROUND(" + value + "," + Number + ")";
			return is3Phase() ? "," + label + " := " + value : "," + label;
		}
		if (level == 2 && !serviceOutput)
		{
			String function = "COUNT".equalsIgnoreCase(Type) ? "SUM" : Type.toUpperCase();
			return "," + label + " := " + function + "(GROUP," + label + ")";
		}
		if ("COUNT".equalsIgnoreCase(Type))
			return "," + label + " := COUNT(GROUP)";
		return "," + label + " := " + Type.toUpperCase() + "(GROUP," + getAggregatedName() + ")";
	}

	/**
	 * Puts the field's column label under attr.
	 */
	public JSONObject toJSON(JSONObject parent, ContractInstance ci, HIPIEOutput o, String attr)
	{
		if (parent == null)
			parent = new JSONObject();
		parent.put(attr, getFieldLabel());
		return parent;
	}

	/**
	 * A databomb's rows are aggregated by the viewer, so an aggregate also tells its function and
	 * the columns it reads; a data field writes only its label under attr.
	 */
	public JSONObject toDatabombJSON(JSONObject parent, ContractInstance ci, HIPIEOutput o, String attr)
	{
		if (parent == null)
			parent = new JSONObject();
		parent.put(attr, getFieldLabel());
		if (fn_form)
		{
			parent.put("function", Type.toUpperCase());
			JSONArray reads = new JSONArray();
			if (getAggregatedName() != null)
				reads.add(getAggregatedName());
			parent.put("params", reads);
			if (Number != 0)
				parent.put("number", Number);
		}
		return parent;
	}

	/**
	 * Equal by name, so a set of enum values or parameters holds each name once.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof FieldInstance))
			return false;
		String other = ((FieldInstance) o).Name;
		return Name == null ? other == null : Name.equals(other);
	}

	@Override
	public int hashCode()
	{
		return Name == null ? 0 : Name.hashCode();
	}
}
