/*
 * Groups visual elements that share one record and filter set into a single fetch view, then emits
 * that view's JSON descriptor and its ECL fetch code. The constructors resolve the record's fields
 * and the filters against the given element and store the element as entry 0. has() tests whether
 * a requested record and filter could be served by this view. setAccess must run before getJSON
 * (for non-URL, non-DATABOMB parents), getFetchFilterECL, GenerateFetch or ResetGenerate, because
 * each of them dereferences accessPath. GenerateFetchCondition defines the _Changed flag that the
 * final IF in GenerateFetch reads, and GenerateFetchOutput publishes both.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;

/**
 * The list holds the elements named in the notify array; element 0 supplies the view name, and
 * each constructor adds one.
 */
class VisualReference extends ArrayList<VisualElement> {

	private static final long serialVersionUID = 4557578976350101897L;
	/**
	 * Record fetched for the view; it may be null, and then has() matches only a null record.
	 */
	RecordInstance record;
	/**
	 * Filter fields that key the fetch: the first constructor always leaves a list, possibly
	 * empty, while the second leaves it null when given null.
	 */
	protected ArrayList<FieldInstance> filters;
	/**
	 * Assigned only by setAccess.
	 */
	protected AccessPath accessPath;
	String basisfilter;
	OutputElement parent;

	//This constructor works when all records and filters reference visual elements, not drilldown data
	//OR originate directly from the output element
	
	public VisualReference(VisualElement element, RecordInstance record, FieldInstance filter, ContractInstance ci, OutputElement parent) {
		this.parent = parent;
		RecordInstance resolved = new RecordInstance();
		if (record != null) {
			for (FieldInstance fi : record) {
				FieldInstance resolvedFi = element.resolveFieldReference(fi, ci);
				resolved.add(resolvedFi);
			}
			this.record = resolved;
		} else {
			this.record = record;
		}
		this.record = record;

		// A null filter gives an empty list rather than null, so has() with a null filter returns
		// false for a view built this way.
		filters = new ArrayList<FieldInstance>();
		if (filter != null) {
			filters.add(filter);
		}
		this.add(element);
	}
	
	   
	
	// This constructor is for drilldown elements, where the field names may need to be resolved
	public VisualReference(VisualElement element, RecordInstance record, ArrayList<FieldInstance> filters, ContractInstance ci, OutputElement parent) {
		this.parent = parent;
		RecordInstance resolved = new RecordInstance();
		if (record != null) {
			for (FieldInstance fi : record) {				
				FieldInstance resolvedFi = element.resolveFieldReference(fi, ci);
				resolved.add(resolvedFi);
			}
			// Child records are carried over as they are; only the top-level fields go through
			// resolveFieldReference.
			for(int i=0; i<record.GetChildCount(); i++) {
				resolved.AddChild(record.GetChild(i));
			}
			this.record = resolved;
		} else {
			this.record = record;
		}
		
		if (filters != null) {
			ArrayList<FieldInstance> resolvedFilters = new ArrayList<FieldInstance>();
			for (FieldInstance fitem : filters) {
				resolvedFilters.add(element.resolveFieldReference(fitem, ci));
			}
			this.filters = resolvedFilters;
		}
		basisfilter = element.getBasisFilter();
		this.add(element);		
	}

	public boolean has(RecordInstance record, FieldInstance filter) {
		// A null record on either side matches only a null record on the other; otherwise the
		// requested record must be projectable from the stored one.
		if (record != null || this.record != null) {
			if (record == null || this.record == null) {
				return false;
			}
			if (!record.isProjectableFrom(this.record)) {
					return false;
			}
		}
		if (filter == null && this.filters == null) {
			return true;
		}
		// True when any stored filter is equivalent to the requested one; a null on just one side
		// falls through to false.
		if ((filter != null && this.filters != null)) {
			boolean result = false;
			for (FieldInstance fi : this.filters) {
				if (filter.equivalent(fi)) {
					result = true;
				}
			}
			return result;
		}
		return false;
	}

	public String getOutputName() {
		return "View_" + this.get(0).getName();
	}

	public Object getJSON(ContractInstance ci) {
		JSONObject jo = new JSONObject();

		jo.put("id", this.getOutputName());

		JSONArray ja = new JSONArray();
		for (VisualElement ve : this) {
			ja.add(ve.getName());
		}
		jo.put("notify", ja);

		// URL-based and DATABOMB parents read from the view's own export name; all other parents
		// point at the datasource's access-path attribute and list the filter field names.
		if (!parent.isURLBased() && !parent.hasOption("DATABOMB")) {
			jo.put("from", parent.getDatasourceName(ci)+"_"+accessPath.getName());
			ArrayList<String> filterNames = this.getFilter();
			if (filterNames.size() > 0) {
				ja = new JSONArray();
				for (String s : filterNames) {
					ja.add(s);
				}
				jo.put("filter", ja);
			}
		} else {
			jo.put("from", this.fetch_name());
		}

		return jo;

	}

	public ArrayList<String> getFilter() {
		if(this.filters == null){
			return new ArrayList<String>();
		}
		ArrayList<String> names = new ArrayList<String>();
		for (FieldInstance fi : filters) {
			names.add(fi.getName());
		}
		return names;
	}

	protected String change_name() {
		return this.getOutputName() + "_Changed";
	}

	protected String fetch_name() {
		return this.getOutputName();
	}

	public void GenerateFetchCondition(HIPIEOutput output) throws Exception {
		output.write("// Logic for " + change_name(), 2);
		// With filters a and b this writes EXPORT View_X_Changed := Refresh OR a_Changed OR
		// b_Changed; with no filters it is Refresh alone.
		String line = "EXPORT " + change_name() + " := Refresh";
		if (getFilter().size() > 0) {
			for (String name : this.getFilter()) {
				line += " OR " + name + "_Changed";
			}
		}
		output.write(line + ";", 2);
	}

	public String getFetchFilterECL(String into, ContractInstance ci) {
		String line = into + " := Build_" + this.parent.getDatasourceName(ci) + "." + accessPath.getName();
		// For into the_data, datasource DS, path P and filters a, b this gives the_data :=
		// Build_DS.P(KEYED( param_a=a AND param_b=b) plus the generateWildTo text and a closing
		// parenthesis; without filters it is just the_data := Build_DS.P;.
		if(filters != null && filters.size() > 0) {
			line +="(KEYED( ";
			String keyfields = "";
			for(String name : this.getFilter()) {
				if(!keyfields.equals("")){
					keyfields +=" AND ";
				}
				keyfields += "param_" + name +"="+name;
			}
			line += keyfields;
			line+=")";
			line += accessPath.r.generateWildTo(getFilter()); 
			line += ")";			
		} 
			
		return line+";";
	}

	public void GenerateFetch(ContractInstance ci, HIPIEOutput output) throws Exception {
		String cname = "the_data";
		output.write(getFetchFilterECL(cname, ci),3);

		// Each aggregation pass reads from cname and then replaces it, so the final export selects
		// the_data, aggregated or aggregated1.
		if (this.record.hasAggregate()) {
			this.record.AddAggregateIngredients();
			// The grouping TABLE is built only when the access path's record does not already
			// contain this record, or when the parent is a service output.
			if (!accessPath.r.isContainedWithin(this.record, false) || this.parent.isServiceOutput()) {


				String nn = "aggregated";
				String line = nn + " := TABLE(" + cname + ",{";
				String buf = "";
				for (FieldInstance fi : this.record) {
					// Fields that the access path marks as aggregated use level 2 and the others
					// level 1; substring(1) then drops the first character of the joined text.
					buf += fi.toECLAgg(accessPath.isAggregated(fi)?2:1, parent.isServiceOutput());
				}

				line += buf.substring(1) + "}";

				// Fields not in function form are appended after the brace list as grouping keys,
				// followed by FEW.
				for(FieldInstance fi: this.record){
					if (!fi.isFn_form()){
						line += "," + fi.getName();
					}
				}

				line += ",FEW);";
				output.write(line,3);
				cname = nn;
			}

			// A further pass at level 3 runs over the result of the previous step.
			if (this.record.has3Phase()) {
				String nn = "aggregated1";
				String line = nn + " := TABLE(" + cname + ",{";
				String buf = "";
				for (FieldInstance fi : this.record) {
					buf += fi.toECLAgg(3);
				}
				line += buf.substring(1) + "}); // Last pass to finalize variables that are not simple global aggregates";
				output.write(line,3);
				cname = nn;
			}
		}
		String line = "EXPORT " + fetch_name() + " := IF (" + change_name() + "," + cname;

		output.write(line + ");\n",2);
	}

	public void GenerateFetchOutput(ContractInstance ci, HIPIEOutput output) throws Exception {
		output.write("OUTPUT(Fetched_" + this.parent.getDatasourceName(ci) + "." + fetch_name() + ",NAMED('" + fetch_name()
				+ "'),ALL);",1);
		output.write("OUTPUT(Fetched_" + this.parent.getDatasourceName(ci) + "." + change_name() + ",NAMED('" + fetch_name()
				+ "_changed'));",1);
	}

	public void setAccess(AccessPath access_path) {
		this.accessPath = access_path;
	}

	public void ResetGenerate() {
		accessPath.ResetGenerate();

	}

}
