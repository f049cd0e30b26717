/*
 * Groups visual references that can be served by one generated index or output, keeping r as the
 * union of the fields they need, with key fields first. Each added reference puts its filter
 * fields into this leading key part and merges its record fields and child records into r.
 * compatible runs the same key checks without changing r, so a reference can be tested before it
 * is added. Analyse then splits r once into plain and calculated fields, and GenerateIndex writes
 * ECL that slims the base data, builds the In table, and exports either a keyed INDEX or a named
 * OUTPUT, depending on whether the owning element is URL based.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.base.HIPIEOutput;

class AccessPath extends ArrayList<VisualReference> {
    private static final long serialVersionUID = 1350317308386596801L;
    /**
     * Union of the fields every reference needs; positions below fixed_leading hold the key fields
     * in key order.
     */
    RecordInstance r = new RecordInstance();
    /**
     * Number of leading entries of r that form the index key; grows by one on each positional
     * add_leading insert.
     */
    int fixed_leading = 0;
    /**
     * Filter from the most recently added reference; on URL-based paths compatible requires new
     * references to match it, ignoring case.
     */
    String basisfilter = null;
    boolean generated = false;
    /**
     * Owning output element, read for its options, its child elements and its URL-based mode.
     */
    OutputElement parent = null;

    AccessPath(VisualReference vr, OutputElement parent) {
        this.parent = parent;
        add(vr);
    }

    public void ResetGenerate() {
        generated = false;
    }

    public boolean add(VisualReference vr) {
        basisfilter = vr.basisfilter;
        RecordInstance added = new RecordInstance();
        if (vr.filters != null) {
            for (FieldInstance fi : vr.filters) {
                // The result is ignored here: a filter that add_leading rejects is simply not made
                // a key field. added holds this reference's earlier filters, so they do not count
                // as keys above the new one.
                add_leading(fi, true, added);
                added.add(fi);
            }
        }
        append_fields(vr.record);
        // Links the reference back to this path before it joins the list.
        vr.setAccess(this);
        return super.add(vr);
    }

    private void append_fields(RecordInstance q) {
        if (q == null)
            return;
        // Top-level fields are added once each; a child record whose name is already in r gets its
        // missing fields merged in, and a new child record is attached whole.
        for (FieldInstance fi : q) {
            if (!r.containsField(fi))
                r.add(fi);
        }
        for (int i = 0; i < q.GetChildCount(); i++) {
            RecordInstance exists = r.GetChild(q.GetChild(i).getName());
            if (exists != null) {
                for (FieldInstance fi : q.GetChild(i)) {
                    if (!exists.contains(fi))
                        exists.add(fi);
                }
            } else {
                r.AddChild(q.GetChild(i));
            }
        }
    }

    private void add_leading(int pos, FieldInstance f) {
        // Inserting grows the key part by one; fields from the key part onward that are equivalent
        // to f are then dropped, so f is not also kept as a plain field.
        r.add(pos, f);
        fixed_leading++;
        for (int i = fixed_leading; i < r.size(); i++) {
            if (r.get(i).equivalent(f)) {
                r.remove(i);
            }
        }
    }

    private boolean IsLowCard(String s) {
        // A field counts as low-cardinality only when the parent has a child element of that name
        // carrying the FEW option; unknown names count as high.
        OutputElement e = (OutputElement) parent.getChildElement(s);
        return e != null && e.hasOption("FEW");
    }

    /**
     * Decides whether f may become a key field and, when do_add is set, inserts it. Keys from
     * other references count as above; once any of them is not FEW, or more than two exist, f is
     * accepted only if it is FEW and fewer than three are above, and it then goes to the front.
     * Example with a parent that is not SMALL: keys [a FEW, b not FEW] and f FEW gives [f, a, b];
     * if f is not FEW, the result is false. Otherwise f is appended after the existing keys.
     */
    private boolean add_leading(FieldInstance f, boolean do_add, RecordInstance but_after) {
        FieldInstance already = r.getField(f.getName());
        if (already != null && already.isFn_form()) {
            // if a field that is calculated in this path is referenced, then we cannot be in this
            // path.
            return false;
        }
        int above = 0;
        boolean leading_high = false;
        for (int i = 0; i < fixed_leading; i++) {
            FieldInstance fl = r.get(i);
            // Already a key, so there is nothing to add.
            if (f.equivalent(fl))
                return true;
            if (!but_after.containsField(fl)) {
                above++;
                if (!IsLowCard(fl.getName()))
                    leading_high = true;
            }
        }
        if (above > 2)
            leading_high = true;
        if (leading_high && parent.hasOption("SMALL") == false) {
            OutputElement e = (OutputElement) parent.getChildElement(f.getName());
            if (above < 3 && e != null && e.hasOption("FEW")) {
                if (do_add) {
                    add_leading(0, f);
                }
                return true;
            }
            return false;
        } else {
            if (do_add)
                add_leading(fixed_leading, f);
            return true;
        }
    }

    public boolean compatible(VisualReference v) {
        // URL-based paths serve keyed lookups, so the new filters must fit as keys; other paths
        // only need their aggregation to match.
        if (parent.isURLBased() == true) {
            // Both filters must be null or equal ignoring case; null against non-null fails in
            // either direction.
            if (basisfilter == null && v.basisfilter != null || basisfilter != null
                    && !basisfilter.equalsIgnoreCase(v.basisfilter))
                return false;
            if (v.filters != null) {
                RecordInstance added = new RecordInstance();
                for (FieldInstance fi : v.filters) {
                    // Dry run with do_add false, so r is not changed while testing.
                    if (!add_leading(fi, false, added)) {
                        return false;
                    }
                    added.add(fi);
                }
                // LARGE paths also need r to be able to source every field of the reference.
                if (parent.hasOption("LARGE")) {
                    for (FieldInstance fi : v.record) {
                        if (!r.sourceForField(fi))
                            return false; // must be source for required field
                    }
                }
                return true;
            } else {
                if (parent.hasOption("SMALL")) {
                    return true; // if there are not restricting fields we only care if everything is
                                 // there
                } else {
                    for (FieldInstance fi : v.record) {
                        if (!r.containsField(fi))
                            return false;
                    }
                    if (parent.hasOption("LARGE")) {
                        // Same size plus containment means r holds no fields beyond v's.
                        if (v.record.size() != r.size())
                            return false; // must be exact match
                    }
                    return true;
                }
            }
        } else {
            // References without aggregates on either side always share a path; otherwise the
            // non-aggregate fields must be contained both ways, and the second check is skipped
            // when v has no record.
            if(!r.hasAggregate() && (v.record==null || !v.record.hasAggregate())){
                return true; // If neither has aggregates they all match.
            } else {
            // compatible if everything that needs aggregating is in this one
            // and everything that is in this one needs aggregating
                return r.containsAllNonAggregate(v.record) && ((v.record==null) || v.record.containsAllNonAggregate(r));
            }
        }
    }

    public String getName() {
        // Named after the first reference, which the constructor always adds.
        return get(0).getOutputName();
    }

    private RecordInstance fixed = new RecordInstance();
    private RecordInstance agg = new RecordInstance();
    private boolean all_in_mem = false;
    private boolean analyzed = false;

    /**
     * Runs once; later calls return immediately, so fields added after the first call are not
     * reclassified.
     */
    private void Analyse() {
        if (analyzed)
            return;
        all_in_mem = parent.hasOption("SMALL");
        // Aggregate ingredients are added to r first, so they are classified with the rest.
        r.AddAggregateIngredients();
        for (FieldInstance fi : r) {
            if (fi.isFn_form())
                agg.add(fi);
            else
                fixed.add(fi);
        }
        for (int i = 0; i < agg.size(); i++) {
            // Drops calculated fields that a plain field can already source; i-- steps back, so
            // the element shifted into slot i is still checked.
            if (agg.get(i).getName() != null && fixed.sourceForField(agg.get(i))) {
                agg.remove(i--);
            }
        }
        // all_low starts true, so a path with no plain fields is also treated as fitting in
        // memory.
        boolean all_low = true;
        for (FieldInstance fi : fixed) {
            all_low = IsLowCard(fi.getName()) && all_low;
        }
        all_in_mem = (all_in_mem || all_low);
        analyzed = true;
    }

    public boolean isAggregated(FieldInstance fi) {
        return agg.containsField(fi);
    }

    /**
     * Analyse must run first because fixed and agg supply the table layout and the key list.
     */
    public void GenerateIndex(ContractInstance ci, HIPIEOutput o) throws Exception {
        Analyse();
        for (VisualReference ve : this) {
            o.write("// Will be used by " + ve.getOutputName(), 2);
        }
        // access path analysed
        String filter = "";
        if (basisfilter != null) {
            GenerateElement ge = new GenerateElement(basisfilter);
            String txt = ge.getText(ci, new HIPIEOutputString());
            filter = "(" + txt + ")";
        }
        // Without qualified children, Base1 is used as is; otherwise it is projected to a slim
        // layout built from r.
        if (!r.hasQualifiedChildren()) {
            o.write("Base:=Base1" + filter + ";", 2);
        } else {
            o.write("l_slim:=" + r.toECL(true) + ";", 2);
            o.write("Base:=PROJECT(Base1" + filter + ",TRANSFORM(l_slim,SELF:=LEFT;));", 2);
        }
        String l;
        l = "In := TABLE(Base,{";
        boolean first = true;
        for (FieldInstance fi : fixed) {
            if (!first)
                l += ",";
            first = false;
            l += fi.getName();
        }
        for (FieldInstance fi : agg) {
            // Each entry leads with a comma, dropped when nothing comes before it.
            l += first ? fi.toECLAgg(1).substring(1) : fi.toECLAgg(1);
            first = false;
        }
        for (int i = 0; i < r.GetChildCount(); i++) {
            if (!first)
                l += ",";
            first = false;
            l += "DATASET(RECORDOF(" + r.GetChild(i).getName() + "))" + r.GetChild(i).getName()
                    + ":=" + r.GetChild(i).getName();
        }
        l += "}";
        // With aggregates, the plain fields become the grouping list; for example, fixed [state,
        // city] ends the call with {...},state,city,FEW when all_in_mem, else ,MERGE.
        if (agg.size() > 0) {
            for (FieldInstance fi : fixed) {
                l += "," + fi.getName();
            }
            l += (all_in_mem ? ",FEW" : ",MERGE");
        }
        o.write(l + ");", 3);
        String s = "EXPORT " + getName() + " := ";
        if (parent.isURLBased() == true) {
            s += "INDEX(in,{";
            // With no key fields, a single constant FetchMe column serves as the key; otherwise
            // key names come from the start of fixed, which keeps r's order.
            if (fixed_leading == 0) {
                s += "UNSIGNED1 FetchMe := 1";
            } else {
                for (int i = 0; i < fixed_leading; i++)
                    s += (i == 0 ? "" : ",") + fixed.get(i).getName();
            }
            // The logical file name joins the module, datasource and path name under ~keys.
            o.write(s
            + "},{in},'~keys::" + ci.getContainer().getECLModuleName(o.getUsername()) + "::"
            + parent.getDatasourceName(ci) + "::" + getName()
                    + "');", 2);
        } else {
            // Non-URL paths output the table, with ALL, under the name datasource_path.
            o.write(s + "OUTPUT( in, NAMED('" + parent.getDatasourceName(ci) + "_" + getName()
                    + "'),ALL);", 2);
        }
    }

    public String getFetchStructureECL(ContractInstance ci) {

        return "";
    }
}
