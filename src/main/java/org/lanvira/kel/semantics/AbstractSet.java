/*
 * Models a named record set for ECL code generation: an ordered field list with a by-name index
 * and a symbol table, optionally nested under a parent set. Layout and label names are built from
 * the set's name and its parent chain. prepare and createRecords emit ECL RECORD definitions into
 * a module container, and do nested non-reference set fields first so their layouts already exist
 * when the outer record refers to them. createRollup picks a rollup shape from the field mix and
 * the RollupSource's properties. Compatibility and implicit-cast checks compare field lists by
 * position, type and name.
 */
package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclInlineRecord;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclPar;
import org.lanvira.kel.ecl.EclRecord;
import org.lanvira.kel.ecl.EclSet;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclUnaryOp;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.symbols.Symbol;
import org.lanvira.kel.symbols.Table;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.DualSetValueType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

public class AbstractSet extends SemanticElement implements Result, Importer
{
    /**
     * name is the semantic name; eclName is the identifier used in generated code, passed through
     * EclName.cased for non-derived sets and copied unchanged for derived or unnamed ones.
     */
    protected String name;
    protected String eclName;
    protected boolean derived;
    /**
     * Parent set when this set is nested, null for a root; it drives qualified names, layout names
     * and the entity/sub-model split.
     */
    protected AbstractSet parent = null;

    /**
     * Fields in declaration order, used for positional access and comparison; fieldsByName indexes
     * the same fields, and a later field with a duplicate name replaces the earlier map entry
     * while the list keeps both.
     */
    protected List<Field> fields = new ArrayList<Field>();
    protected Map<String, Field> fieldsByName = new HashMap<String, Field>();

    /**
     * Holds the fields plus any elements registered through addLookupOnly; lookup and getScope
     * read from it.
     */
    protected Table symbols = new Table();
    protected boolean layoutHasSource = false;
    /**
     * prepared, owningModule and exported record the outcome of the last createRecords run and
     * decide whether a later run must emit the record again.
     */
    protected boolean prepared = false;
    protected EclCont owningModule;
    protected boolean exported;
    protected boolean includeCountField = true;
    /**
     * Set only while importSelf walks the fields, so a field type that leads back to this set
     * returns at once instead of recursing without end.
     */
    protected boolean inImportSelf = false;

    public AbstractSet(SourceLocation source, boolean derived)
    {
        this(null, source, derived);
    }

    public AbstractSet(String name, SourceLocation source, boolean derived)
    {
        super(source);

        if (name != null)
        {
            this.name = name;

            if (!derived)
                this.eclName = EclName.cased(name);
            else
                this.eclName = this.name;
        }
        else
        {
            // An unnamed set gets a generated name from "__ST" and the inherited seq value, used
            // unchanged as the ECL name.
            this.name = "__ST" + seq;
            this.eclName = this.name;
        }

        this.derived = derived;
    }

    /**
     * Sets the owner, appends to the list, indexes by name and registers a symbol, so get,
     * contains and lookup all see the new field.
     */
    public void add(Field f)
    {
        f.setOwner(this);
        fields.add(f);
        fieldsByName.put(f.getName(), f);
        addLookupOnly(f);
    }

    public void addLookupOnly(SemanticElement f)
    {
        symbols.Add(new Symbol(f.getName(), f));
    }

    public String getName()
    {
        return this.name;
    }

    public String getEclName()
    {
        return this.eclName;
    }

    /**
     * Walks up the parent chain; for example, set Addr under Person gives "Person.Addr".
     */
    public String getQualifiedName()
    {
        return this.parent != null ? 
               this.parent.getQualifiedName() + "." + getName() : 
               getName();
    }

    /**
     * Under no parent or a derived parent the ECL name alone is used; under a non-derived parent
     * the dotted qualified name is used.
     */
    public String getUniqueName()
    {
        if (this.parent == null || this.parent.derived)
            return getEclName();
        else
            return getQualifiedName();
    }

    public boolean contains(String name)
    {
        return name != null && this.fieldsByName.containsKey(name);
    }

    public boolean hasField(Field f)
    {
        return this.fieldsByName.containsValue(f);
    }

    public boolean isNestedRollupField(Field f)
    {
        return false;
    }

    public Field getUIDField()
    {
        for (Field f : this.fields)
            if (f.isUID())
                return f;

        return null;
    }

    public boolean hasUIDField()
    {
        return getUIDField() != null;
    }

    public String getLinkingName()
    {
        Field f = getUIDField();
        return f != null ? f.getLinkingName() : null;
    }

    /**
     * Depth-first search: a field whose ECL type references the entity wins first, otherwise
     * nested set types are searched in field order, and the first match is returned.
     */
    public Field getLinkField(String entity)
    {
        for (Field f : this.fields)
        {
            EclTyp t = f.getEclType();
            if (t.isRef() && t.getRefName().equals(entity))
                return f;

            if (f.getType().isSetType())
            {
                Field result = f.getSetFromType().getLinkField(entity);
                if (result != null)
                    return result;
            }
        }

        return null;
    }

    public boolean isDerived()
    {
        return this.derived;
    }

    /**
     * A non-derived root set is an entity; a non-derived nested set is a sub-model; derived sets
     * are neither.
     */
    public boolean isEntity()
    {
        return !this.derived && this.parent == null;
    }

    public boolean isSubModel()
    {
        return !this.derived && this.parent != null;
    }

    /**
     * Both isSimple and isSimpleContainer are vacuously true for a set with no fields.
     */
    public boolean isSimple()
    {
        for (Field f : this.fields)
            if (!f.getType().isValueType())
                return false;

        return true;
    }

    public boolean isSimpleContainer()
    {
        for (Field f : this.fields)
            if (f.getType().isValueType())
                return false;

        return true;
    }

    /**
     * True only when a UID field exists and every value-typed field is single-valued; nested set
     * fields are ignored. The result is cached in singleValued on the first call, so fields added
     * afterwards do not change it.
     */
    public boolean isSingleValued()
    {
        if (this.singleValued == null)
        {
            if (hasUIDField())
            {
                this.singleValued = true;
                for (Field f : this.fields)
                {
                    if (f.getType().isValueType() && !f.isSingleValued())
                    {
                        this.singleValued = false;
                        break;
                    }
                }
            }
            else
            {
                this.singleValued = false;
            }
        }

        return this.singleValued;
    }

    /**
     * Dual role means the first field is a direct value named like the set itself, e.g. a set Age
     * whose first field is Age; calcType then builds a DualSetValueType from that field's type.
     */
    public boolean isDualRole()
    {
        if (this.fields.size() > 0)
        {
            Field first = get(0);
            return first.getType().isDirectValue() && first.getName().equals(this.name);
        }
        else
        {
            return false;
        }
    }

    /**
     * Only non-value fields are tested; in this class isNestedRollupField always returns false, so
     * the result depends on an overriding isNestedRollupField.
     */
    public boolean hasNestedRollup()
    {
        for (Field f : this.fields)
            if (!f.getType().isValueType())
                if (isNestedRollupField(f))
                    return true;

        return false;
    }

    public boolean allNullable()
    {
        for (Field f : this.fields)
            if (!f.getType().isNullable())
                return false;

        return true;
    }

    public int getCount()
    {
        return this.fields.size();
    }

    public Field get(int i)
    {
        return this.fields.get(i);
    }

    public Field get(String name)
    {
        return this.fieldsByName.get(name);
    }

    public Field bind(String name)
    {
        return get(name);
    }

    public List<Field> getFields()
    {
        return this.fields;
    }

    public SemanticElement lookup(String name)
    {
        return this.symbols.GetBinding(name);
    }

    public EntityDeclaration getEntity()
    {
        return null;
    }

    public AbstractSet getParent()
    {
        return this.parent;
    }

    public void setParent(AbstractSet parent)
    {
        this.parent = parent;
    }

    /**
     * Returns the field of this set whose set type is the nested field's owner, and only when this
     * set is that owner's parent, where both comparisons use equals and so match by name.
     */
    public Field getParentOf(Field nestedField)
    {
        AbstractSet nestedOwner = nestedField.getOwner();
        if (equals(nestedOwner.getParent()))
        {
            for (Field f : this.fields)
                if (nestedOwner.equals(f.getSetFromType()))
                    return f;
        }

        return null;
    }

    public AbstractSet getRoot()
    {
        AbstractSet p = this;
        while (!(p.getParent() == null))
            p = p.getParent();
        return p;
    }

    /**
     * Relies on the parent holding a field with the same name as this set.
     */
    public Field getParentField()
    {
        if (this.parent != null)
            return this.parent.get(this.name);
        else
            return null;
    }

    public boolean hasCountField()
    {
        return this.includeCountField;
    }

    public void setIncludeCountField(boolean includeCountField)
    {
        this.includeCountField = includeCountField;
    }

    public void importSelf(ArtifactManager artifacts)
    {
        if (!this.inImportSelf)
        {
            this.inImportSelf = true;
            for (Field f : this.fields)
                f.getType().importSelf(artifacts);
            this.inImportSelf = false;
        }
    }

    public AbstractSet getOverrideSet()
    {
        return null;
    }

    /**
     * With ECL names Person and Addr, a root Person gives "Person_Layout", and Addr under
     * non-derived Person gives "Person_Layout_Addr_Layout"; flat appends "_Flat". The parent part
     * always uses the parent's non-flat layout name.
     */
    public String getLayoutName(boolean flat)
    {
        String flatSuffix = flat ? "_Flat" : "";

        if (this.parent != null && !this.parent.derived)
            return String.format("%s_Layout" + flatSuffix, this.parent.getLayoutName() + "_" + getEclName());
        else
            return String.format("%s_Layout" + flatSuffix, getEclName());
    }

    public String getLayoutName()
    {
        return getLayoutName(false);
    }

    public String getQualifiedLayoutName(EclCont m)
    {
        return getQualifiedLayoutName(m, false);
    }

    public String getQualifiedLayoutName(EclCont m, boolean flat)
    {
        // A flat layout is emitted only when there are nested rollups, so flat is dropped
        // otherwise.
        if (!hasNestedRollup())
            flat = false;

        // prepare runs first so owningModule is set before it is read below.
        prepare(m);

        if (m.inScope(this.owningModule))
            return getLayoutName(flat);
        else
            return this.owningModule.getLabel() + "." + getLayoutName(flat);
    }

    public EclTyp getEclLayout(EclCont m)
    {
        return EclTyp.named(getQualifiedLayoutName(m));
    }

    /**
     * Reads owningModule without preparing, so an earlier prepare or createRecords must have set
     * it.
     */
    public String getQualifiedEclName(EclCont m)
    {
        if (m.inScope(this.owningModule))
            return getEclName();
        else
            return this.owningModule.getLabel() + "." + getEclName();
    }

    public Scope getScope(Scope parent)
    {
        return new Scope(this.symbols, parent);
    }

    /**
     * Builds a left-nested OR of not-null tests, e.g. fields a, b, c give ((a OR b) OR c) over
     * their tests; returns null when there are no fields.
     */
    public EclExp getAnyNotNullExp()
    {
        EclExp filter = null;

        for (Field sf : this.fields)
        {
            EclExp step = EclNull.notNullTest(new EclExp(sf.getEclName()));
            if (filter == null)
                filter = step;
            else
                filter = new EclBinaryOp(EclBinaryOp.Op.or, filter, step);
        }

        return filter;
    }

    protected void createRecords(EclCont m, boolean flat)
    {
        createRecords(m, getEclExportState(), flat);
    }

    protected void createRecords(EclCont m, EclVis visibility, boolean flat)
    {
        // Emits when not yet prepared, or when the record is not exported and m is outside the
        // owning module, so a non-exported record is defined again in each module that needs it.
        if (!this.prepared || (!this.exported && !m.inScope(this.owningModule)))
        {
            this.owningModule = m;
            this.exported = visibility == EclVis.export;

            for (Field f : this.fields)
            {
                // Nested non-reference sets are emitted into m before this record, which refers to
                // their layouts.
                if (f.getType().isSetType() && !f.isRef())
                    f.getSetFromType().createRecords(m, visibility, false);
            }


            m.Add(createRecord(m, visibility, flat));
            // A flat pass leaves prepared false, so the normal pass that prepare runs next still
            // emits the non-flat record.
            this.prepared = !flat;
        }
    }

    protected EclRecord createRecord(EclCont within, EclVis visibility, boolean flat)
    {
        EclRecord r = new EclRecord(getLayoutName(flat), visibility);
        populateFields(within, r, this.includeCountField, "", flat);
        return r;
    }

    /**
     * For example, name "Addr" and field "lines" under prefix "" give "__Addr__lines_", and under
     * "__Person_" give "__Person_Addr__lines_".
     */
    public String buildNestedPrefix(String parentPrefix, Field f)
    {
        // The prefix keeps inlined nested field names distinct when a flat record pulls several
        // nested sets into one record.
        return (parentPrefix.isEmpty() ? "__" : parentPrefix) + this.name + "_" + f.getEclName();
    }

    /**
     * In flat mode a nested rollup field is replaced by the nested set's own fields under a longer
     * prefix, without their count field; __RecordCount defaults to 0 here and is filled by the
     * rollup code.
     */
    protected void populateFields(EclCont module, EclCont rec, boolean includeCount, String prefix, boolean flat)
    {
        for (Field f : this.fields)
        {
            if (flat && isNestedRollupField(f))
            {
                AbstractSet nested = f.getSetFromType();
                nested.populateFields(module, rec, false, buildNestedPrefix(prefix, f), true);
            }
            else
            {
                rec.Add(f.createField(module, false, false, prefix, EclName.Family.user));
            }
        }

        if (includeCount)
            rec.Add(new EclDef(EclTyp.integer, "__RecordCount", EclVis.local, new EclExp("0")));
    }

    /**
     * When the source rows already carry counts, the group count is the SUM of their
     * __RecordCount; otherwise it is COUNT(GROUP).
     */
    protected EclInlineRecord createInlineRecord(boolean sum)
    {
        EclInlineRecord r = new EclInlineRecord();

        for (Field f : this.fields)
            r.Add(new EclDef(f.getEclName()));

        if (this.includeCountField)
        {
            if (sum)
                r.Add(new EclDef(EclTyp.integer, "__RecordCount", EclVis.local, new EclExp("SUM(GROUP,__RecordCount)")));
            else
                r.Add(new EclDef(EclTyp.integer, "__RecordCount", EclVis.local, new EclExp("COUNT(GROUP)")));
        }

        return r;
    }

    /**
     * Same choice as createInlineRecord but over the __recs dataset of the rollup transform.
     */
    public EclDef buildCountRollup(boolean sourceHasCount)
    {
        String aggregate;

        if (sourceHasCount)
            aggregate = String.format("SUM(%s,%s)", "__recs", "__RecordCount");
        else
            aggregate = String.format("COUNT(%s)", "__recs");

        return new EclDef("SELF.__RecordCount", new EclExp(aggregate));
    }

    public EclDef buildCountCopy()
    {
        return new EclDef("SELF.__RecordCount", new EclExp("__r.__RecordCount"));
    }

    /**
     * Builds TRANSFORM "<label>__Rollup" taking the group's first row __r and all its rows __recs;
     * fields for which the source yields null are not assigned here and are left to the trailing
     * SELF assignment from __r.
     */
    protected void createFullRollupTransform(EclCont m, RollupSource source)
    {
        EclCont transform = new EclCont("TRANSFORM",
                            EclTyp.named(getQualifiedLayoutName(m)),
                            String.format("%s__Rollup", source.getLabel()),
                            EclVis.local,
                            new EclPar("__r", EclTyp.named(source.getLayout(m)), null),
                            new EclPar("__recs", EclTyp.dataset(source.getLayout(m)), null));

        for (Field f : this.fields)
        {
            EclExp fieldValue = source.getFieldValue(m, transform, "__recs", true, isSingleValued(), f);
            if (fieldValue != null)
            {
                EclDef fieldDef = new EclDef("SELF." + f.getEclName(), fieldValue);
                transform.Add(fieldDef);
            }
        }

        if (this.includeCountField)
            transform.Add(buildCountRollup(source.hasCount()));

        transform.Add(new EclDef("SELF", new EclExp("__r")));
        m.Add(transform);
    }

    protected EclExp createFullRollup(EclCont m, RollupSource source)
    {
        createFullRollupTransform(m, source);

        EclCall group = null;
        // With a UID the source is distributed by HASH of the UID so grouping can be LOCAL; keys
        // are the UID and multi-valued value fields, and single-valued non-UID fields are rolled
        // into the transform instead.
        if (hasUIDField())
        {
            EclCall hash = new EclCall("HASH", new EclExp(getUIDField().getName()));

            EclCall dist = new EclCall("DISTRIBUTE",
                    source.getValue(m),
                    hash);

            group = new EclCall("GROUP", dist);
            for (Field f : this.fields)
            {
                if (f.getType().isValueType())
                    if (!f.isSingleValued() || f.isUID())
                        group.Add(new EclExp(f.getEclName()));
            }
            group.Add(new EclExp("LOCAL"));
            group.Add(new EclExp("ALL"));
        }
        else
        {
            // Without a UID the data is grouped globally on every value field.
            group = new EclCall("GROUP", source.getValue(m));
            for (Field f : this.fields)
            {
                if (f.getType().isValueType())
                    group.Add(new EclExp(f.getEclName()));
            }
            group.Add(new EclExp("ALL"));
        }

        // ROLLUP over the grouped data calls the transform once per group with LEFT and
        // ROWS(LEFT), matching its __r and __recs parameters.
        String rollupCall = String.format("%s__Rollup", source.getLabel()) + "(LEFT, ROWS(LEFT))";

        EclCall rollup = new EclCall("ROLLUP", group, new EclExp("GROUP"), new EclExp(rollupCall));

        return rollup;
    }

    /**
     * Returns false and adds nothing to m when the source needs no explicit value for any field;
     * createProjectRollup then projects straight to the layout.
     */
    private boolean createProjectRollupTransform(EclCont m, RollupSource source)
    {
        EclCont transform = new EclCont("TRANSFORM",
                EclTyp.named(getQualifiedLayoutName(m)),
                String.format("%s__Rollup", source.getLabel()),
                EclVis.local,
                new EclPar("__r", EclTyp.named(source.getLayout(m)), null));

        boolean hasTransform = false;


        for (Field f : this.fields)
        {
            EclExp fieldValue = source.getFieldValue(m, transform, "__r", false, isSingleValued(), f);
            if (fieldValue != null)
            {
                EclDef fieldDef = new EclDef("SELF." + f.getEclName(), fieldValue);
                transform.Add(fieldDef);
                hasTransform = true;
            }
        }

        // The trailing SELF assignment copies every field not set explicitly from __r.
        if (hasTransform)
        {
            transform.Add(new EclDef("SELF", new EclExp("__r")));
            m.Add(transform);
        }

        return hasTransform;
    }

    protected EclExp createProjectRollup(EclCont m, RollupSource source)
    {
        // A set with only value fields projects straight to the layout with no transform.
        if (isSimpleProjection())
        {
            return new EclCall("PROJECT", source.getValue(m), new EclExp(getQualifiedLayoutName(m)));
        }
        else
        {
            if (createProjectRollupTransform(m, source))
            {
                return new EclCall("PROJECT",
                        source.getValue(m),
                        new EclExp(String.format("%s__Rollup", source.getLabel()) + "(LEFT)"));
            }
            else
            {
                return new EclCall("PROJECT", source.getValue(m), new EclExp(getQualifiedLayoutName(m)));
            }
        }
    }

    /**
     * TABLE groups by every value field with an inline record of field copies plus count; MERGE is
     * added only for a source that is not local, and the result is projected to the qualified
     * layout.
     */
    protected EclExp createSimpleRollup(EclCont m, RollupSource source)
    {
        EclInlineRecord inline = createInlineRecord(source.hasCount());
        EclCall table = new EclCall("TABLE", source.getValue(m), inline);
        for (Field f : this.fields)
        {
            if (f.getType().isValueType())
                table.Add(new EclExp(f.getEclName()));
        }

        if (!source.isLocal())
            table.Add(new EclExp("MERGE"));

        return new EclCall("PROJECT", table, new EclExp(getQualifiedLayoutName(m)));
    }

    /**
     * Used for sets with only nested set fields: each field gets its own local FUNCTION named via
     * makeUniqueName("__EE%d") that takes the source dataset and returns the field value, and a
     * single-row DATASET calls each one on the source.
     */
    protected EclExp createEmptyRollup(EclCont m, RollupSource source)
    {
        EclExp sourceValue = source.getValue(m);
        EclSet dataset = new EclSet();
        EclInlineRecord row = new EclInlineRecord();
        for (Field f : this.fields)
        {
            String sourceFieldLabel = makeUniqueName("__EE%d");

            EclPar funcParam = new EclPar("__recs", EclTyp.dataset(source.getLayout(m)), null);
            EclCont func = new EclCont("FUNCTION", sourceFieldLabel, EclVis.local, funcParam);
            EclExp fvalue = source.getFieldValue(m, func, "__recs", true, isSingleValued(), f);
            func.Add(new EclDef(new EclUnaryOp(EclUnaryOp.Op.ret, fvalue)));
            m.Add(func);

            row.Add(new EclDef(new EclCall(sourceFieldLabel, sourceValue)));
        }

        // The row's count is the SUM of source counts when the source carries them, else a COUNT
        // of the source.
        if (this.includeCountField)
        {
            if (source.hasCount())
                row.Add(new EclDef(
                        new EclCall("SUM", source.getValue(m), new EclExp("__RecordCount"))));
            else
                row.Add(new EclDef(
                    new EclCall("COUNT", source.getValue(m))));
        }

        dataset.Add(row);

        EclCall data = new EclCall("DATASET", dataset, new EclExp(getQualifiedLayoutName(m)));

        return data;
    }

    public boolean isFullProjection()
    {
        return true;
    }

    public boolean isSimpleProjection()
    {
        return isSimple();
    }

    /**
     * True as soon as any field cannot use the source's default transfer.
     */
    public boolean needsCustomRollupTransform(RollupSource source, boolean destIsSingle, boolean parentIsDataset)
    {
        for (Field f : this.fields)
        {
            if (!source.isDefaultTransferOK(parentIsDataset, destIsSingle, f))
                return true;
        }

        return false;
    }

    /**
     * Choice in order: a counted, duplicate-free source that needs no full rollup is passed
     * through or projected; then sets with only nested set fields get createEmptyRollup, sets with
     * only value fields get createSimpleRollup, and anything else or any source needing a full
     * rollup gets createFullRollup. An empty set with no full rollup needed reaches
     * createEmptyRollup.
     */
    public EclExp createRollup(EclCont m, RollupSource source)
    {
        if (isFullProjection() && source.hasCount() && source.hasNoDups() && !source.needsFullRollup())
        {
            if (needsCustomRollupTransform(source, isSingleValued(), false))
                return createProjectRollup(m, source);
            else
                return source.getValue(m);
        }

        if (isSimpleContainer() && !source.needsFullRollup())
            return createEmptyRollup(m, source);

        if (isSimple() && !source.needsFullRollup())
            return createSimpleRollup(m, source);

        return createFullRollup(m, source);
    }

    public EclExp createDedup(EclCont m, EclExp source)
    {
        return new EclCall("DEDUP", source, new EclExp("ALL"));
    }

    /**
     * Returns name unchanged when no field has it. Examples: "Total" with field Total gives
     * "Total_1"; "Amount_3" with field Amount_3 gives "Amount_4"; "Exp1" with field Exp1 gives
     * "Exp2", joining with no separator.
     */
    public String resolveNameConflict(String name)
    {
        boolean conflict = false;

        for (Field f : this.fields)
        {
            if (f.getName().equals(name))
            {
                conflict = true;
                break;
            }
        }

        if (!conflict)
            return name;

        int i = 1;
        String sep = "_";
        String suffix = "";

        if (name.equals("Exp1"))
        {
            name = "Exp";
            sep = "";
            suffix = sep + i++;
        }
        else
        {
            if (name.matches("^.*" + sep + "\\d+$"))
            {
                String num = name.replaceFirst("^.*" + sep + "(\\d+)$", "$1");
                name = name.replaceFirst("^(.*)" + sep + "\\d+$", "$1");
                i = Integer.parseInt(num);
                suffix = sep + i++;
            }
        }

        // A single pass in field order bumps the suffix on each match, so with fields Total then
        // Total_1, "Total" becomes "Total_2".
        for (Field f : this.fields)
        {
            if (f.getName().equals(name + suffix))
                suffix = sep + i++;
        }

        return name + suffix;
    }

    @Override
    public void prepare(EclCont within)
    {
        // The flat layout is emitted first with shared visibility, then the normal record with the
        // set's own export state.
        if (!this.prepared || (!this.exported && within != this.owningModule))
        {
            if (hasNestedRollup())
                createRecords(within, EclVis.shared, true);

            createRecords(within, false);
        }
    }

    @Override
    public String getLabelName(EclCont within)
    {
        return getQualifiedEclName(within);
    }

    private Boolean singleValued = null;

    /**
     * Dual-role sets get a DualSetValueType carrying the first field's value type when
     * allowDualRole permits; every other case is a plain SetType.
     */
    public SetType calcType(boolean nullable, boolean allowDualRole)
    {
        if (allowDualRole && isDualRole())
            return new DualSetValueType(this, nullable, (ValueType) get(0).getType());
        else
            return new SetType(this, nullable);
    }

    /**
     * Null on either side gives false; otherwise compatible if either direction passes.
     */
    public static boolean isCompatible(AbstractSet a, AbstractSet b)
    {
        if (a != null && b != null)
            return a.isCompatible(b) || b.isCompatible(a);
        else
            return false;
    }

    /**
     * A shared name short-circuits to true; otherwise both sets need the same field count with
     * pairwise compatible types and equal names in the same order.
     */
    public boolean isCompatible(AbstractSet other)
    {
        if (other == this || getName().equals(other.getName()))
            return true;

        if (getFields().size() != other.getFields().size())
            return false;

        for (int i = 0; i < getFields().size(); ++i)
        {
            if (!get(i).getType().isCompatible(other.get(i).getType()))
                return false;

            if (!get(i).getName().equals(other.get(i).getName()))
                return false;
        }

        return true;
    }

    /**
     * Per field, the non-nullable forms must cast implicitly, and the types as declared must cast
     * either implicitly or through a nullable cast; field names must also match by position.
     */
    public boolean hasImplicitCast(AbstractSet other)
    {
        if (other == this || getName().equals(other.getName()))
            return true;

        if (getFields().size() != other.getFields().size())
            return false;

        for (int i = 0; i < getFields().size(); ++i)
        {
            BaseType t = get(i).getType();
            BaseType ot = other.get(i).getType();
            if (!t.asNullable(BaseType.NullFlavor.NOTNULLABLE).hasImplicitCast(ot.asNullable(BaseType.NullFlavor.NOTNULLABLE))
            		|| (!t.hasImplicitCast(ot) && !t.hasNullableCast(ot)))
                return false;

            if (!get(i).getName().equals(other.get(i).getName()))
                return false;
        }

        return true;
    }

    /**
     * Sets compare by name, so two instances with the same name are equal; a String compares
     * against the ECL name.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        else if (obj instanceof AbstractSet)
            return getName().equals(((AbstractSet) obj).getName());
        else if (obj instanceof String)
            return getEclName().equals(obj);
        else
            return false;
    }

    /**
     * A ProxySet other decides equivalence itself; any other set falls back to name equality.
     */
    public boolean isEquivalent(AbstractSet other)
    {
        if (other instanceof ProxySet)
            return other.isEquivalent(this);
        else
            return equals(other);
    }

    /**
     * Logs this set's name, then each non-null field one indent level deeper.
     */
    @Override
    public void log(int indent)
    {
        log(String.format("AbstractSet[name=%s]", getName()), indent);
        for (Field f : this.fields)
            if (f != null)
                f.log(indent + 1);
    }
}
