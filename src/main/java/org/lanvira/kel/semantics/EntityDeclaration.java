package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.ImportManager;
import org.lanvira.kel.admin.PersistManager;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclFilter;
import org.lanvira.kel.ecl.EclInlineRecord;
import org.lanvira.kel.ecl.EclModule;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclPar;
import org.lanvira.kel.ecl.EclRecord;
import org.lanvira.kel.ecl.EclSet;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclValue;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.algebra.IndexDefinition;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ValueType;

/**
 * An ENTITY or ASSOCIATION declaration. The fields come from the field mappings, the model groups
 * them into the main set and its submodels, logic properties and constants are added to the model,
 * and the USE statements that produce the entity's data are noted here. prepare writes the
 * entity's ECL module: the intake layout, one mapped source per USE, the model layouts and the
 * rolled-up result.
 */
public class EntityDeclaration extends SemanticElement implements Persistable, Importer, Result
{
    public enum EntityType { ENTITY, ASSOCIATION };

    /**
     * A generator production: rows of the entity built by a projection, under a predicate that may
     * be null. Generators that share a predicate share the same predicate object.
     */
    public static class Generator
    {
        private Exp predicate;
        private Projection definition;

        public Generator(Exp predicate, Projection definition)
        {
            this.predicate = predicate;
            this.definition = definition;
        }

        public Exp getPredicate() { return predicate; }
        public Projection getDefinition() { return definition; }
    }

    /**
     * A USE statement that produces this entity, with the entity's part of it.
     */
    private static class Source
    {
        Use use;
        EntityMapping mapping;

        Source(Use use, EntityMapping mapping)
        {
            this.use = use;
            this.mapping = mapping;
        }
    }

    private EntityType entityType;
    private String name;
    private List<Mapping> mappings = new ArrayList<Mapping>();
    private EntityModel model;
    private List<EntityField> fields = null;
    private List<LogicField> logicFields = new ArrayList<LogicField>();
    private List<EntityConstant> constants = new ArrayList<EntityConstant>();
    private List<Generator> generators = new ArrayList<Generator>();
    private List<Source> sources = new ArrayList<Source>();
    private boolean needShell = false;
    private boolean unused = false;
    private boolean resolved = false;
    private boolean resolving = false;
    private Scope globalScope;
    private Exp checkedGenerator;
    private boolean prepared = false;
    private EclModule module;


    public EntityDeclaration(EntityType entityType, String name, SourceLocation source)
    {
        super(source);
        this.entityType = entityType;
        this.name = name;
    }

    // ------------------------------------------------------------------ declaration (Builder, Use)

    /**
     * Only one mapping may be given per file type; a second one reports 3003 and is dropped.
     */
    public void addFieldMapping(Mapping m)
    {
        for (Mapping other : mappings)
            if (other.type.equals(m.type))
            {
                ErrorManager.errors.report(Errors.MULTIPLE_MAPPINGS, m.getSource(), m.type);
                return;
            }
        mappings.add(m);
    }

    /**
     * A second model reports 3004 and the first one is kept.
     */
    public void setModel(EntityModel model)
    {
        if (this.model != null)
            ErrorManager.errors.report(Errors.MULTIPLE_MODELS, model.getSource());
        else
        {
            model.setEntity(this);
            this.model = model;
        }
    }

    /**
     * An entity declared without a model gets a single-row model of all its fields.
     */
    public EntityModel getModel()
    {
        if (model == null)
            model = new EntityModel(name, this, true, source);
        return model;
    }

    /**
     * A property whose submodel is "*" reports 3064 and is not added.
     */
    public void addProduction(String submodel, String name, Exp predicate, Exp value,
                              SourceLocation propSource, SourceLocation submodelSource)
    {
        if ("*".equals(submodel))
        {
            ErrorManager.errors.report(Errors.STAR_PROPS_DISABLED, submodelSource);
            return;
        }
        logicFields.add(new LogicField(this, submodel, name, predicate, value, propSource, submodelSource));
    }

    public void addGenerator(Exp predicate, Projection definition)
    {
        generators.add(new Generator(predicate, definition));
    }

    public void addConstant(String name, Exp value, SourceLocation source)
    {
        constants.add(new EntityConstant(this, name, value, source));
    }

    public void NoteSource(Use use, EntityMapping mapping)
    {
        sources.add(new Source(use, mapping));
    }

    // ------------------------------------------------------------------ accessors

    @Override
    public String getName()
    {
        return name;
    }

    public EntityType getEntityType()
    {
        return entityType;
    }

    public String getCasedName()
    {
        return EclName.cased(name);
    }

    public String getModuleName()
    {
        return EclName.entity(name);
    }

    @Override
    public String getPersistName()
    {
        return getCasedName();
    }

    public List<Generator> getGenerators()
    {
        return generators;
    }

    /**
     * The generators merged with the entity's own rows and checked; built once, after resolve has
     * given the global scope.
     */
    public Exp getCheckedGenerator()
    {
        if (checkedGenerator == null)
            checkedGenerator = ArtifactManager.checkGenerators(this, globalScope);
        return checkedGenerator;
    }

    public List<LogicField> getLogicFields()
    {
        return logicFields;
    }

    /**
     * Finds the logic property of that name declared on the given model: null is the main model,
     * and a submodel matches the properties declared with its name.
     */
    public LogicField getLogicField(String name, EntityModel context)
    {
        for (LogicField f : logicFields)
        {
            if (!f.getName().equals(name))
                continue;
            if (context == null ? f.getSubmodelName() == null :
                                  f.getSubmodel() == context || context.getName().equals(f.getSubmodelName()))
                return f;
        }
        return null;
    }

    /**
     * The top-level fields of the entity: those of its main model.
     */
    public List<Field> getFields()
    {
        return getModel().getFields();
    }

    public Reference asReference()
    {
        return new Reference(name, this, source);
    }

    public boolean hasUID()
    {
        for (EntityField f : getEntityFields())
            if (f.isUID())
                return true;
        return false;
    }

    public Field getUID()
    {
        return getModel().getUIDField();
    }

    public boolean needsShell()
    {
        return needShell;
    }

    /**
     * The shell that needs the entity reports its own errors at its location.
     */
    public void setNeedShell(boolean needShell, SourceLocation source)
    {
        this.needShell = needShell;
    }

    public boolean isResolved()
    {
        return resolved;
    }

    public void setUnused(boolean unused)
    {
        this.unused = unused;
    }

    @Override
    public BaseType calcType()
    {
        return getModel().calcType();
    }

    // ------------------------------------------------------------------ fields

    /**
     * One field per distinct mapped name, in order of first mention. A name mapped again is
     * merged into the first field (3006 when the types conflict). A constructed UID keeps its
     * list of key fields. Every field but the UID and the references is nullable.
     */
    private List<EntityField> getEntityFields()
    {
        if (fields == null)
        {
            fields = new ArrayList<EntityField>();
            Map<String, EntityField> byName = new HashMap<String, EntityField>();
            for (Mapping m : mappings)
                for (ElementMapping em : m)
                {
                    BaseType t = em.getType();
                    if (!"UID".equals(em.getName()) && !t.isRef())
                        t = t.asNullable(BaseType.NullFlavor.NULLABLE);
                    EntityField f = new EntityField(this, em.getName(), t, false, em.source);
                    List<String> uidList = em.getMapping(m.type, null).uid_list;
                    EntityField first = byName.get(em.getName());
                    if (first != null)
                    {
                        first.merge(f);
                        if (uidList != null && first.uid_list == null)
                            first.setUIDList(uidList);
                    }
                    else
                    {
                        if (uidList != null)
                            f.setUIDList(uidList);
                        byName.put(em.getName(), f);
                        fields.add(f);
                    }
                }
        }
        return fields;
    }

    // ------------------------------------------------------------------ resolution

    @Override
    public void resolve(Scope symbols)
    {
        if (resolved || resolving)
            return;
        resolving = true;
        globalScope = symbols.getGlobal();

        List<EntityField> entityFields = getEntityFields();
        for (Mapping m : mappings)
            m.checkNulls();
        if (mappings.isEmpty())
            ErrorManager.errors.report(Errors.MISSING_MAPPING, source);

        // Entity references in the field types
        int refs = 0;
        for (EntityField f : entityFields)
        {
            if (f.getType().isRef() && name.equals(f.getType().getEclType().getRefName()))
            {
                ErrorManager.errors.report(Errors.ENTITY_SELF_REFERENCE, f.getSource(), name);
                f.entity = this;
                f.type = ValueType.unk;
            }
            f.resolve(globalScope);
            if (f.getType().isRef())
                refs++;
        }
        if (entityType == EntityType.ASSOCIATION && refs < 2)
            ErrorManager.errors.report(Errors.ASSOC_TWO_REFS_REQ, source);

        resolveModel(entityFields);
        resolveProperties();
        checkSources();

        if (sources.isEmpty() && generators.isEmpty() && !mappings.isEmpty() && !unused)
            ErrorManager.errors.report(Errors.NO_USES, source, name);

        resolving = false;
        resolved = true;
    }

    /**
     * Wildcard models take the fields that no other part of the model names: the main model when
     * it is a single-row model, or its remainder submodel (ROWS).
     */
    private void resolveModel(List<EntityField> entityFields)
    {
        EntityModel m = getModel();
        List<EntityModel> wildcards = new ArrayList<EntityModel>();
        if (m.isWildcard())
            wildcards.add(m);
        for (EntityModel sm : m.getChildren())
            if (sm.isWildcard())
                wildcards.add(sm);

        if (!wildcards.isEmpty())
        {
            Set<String> used = new HashSet<String>();
            m.markUsedFields(used);
            for (EntityModel wm : wildcards)
            {
                int added = 0;
                for (EntityField f : entityFields)
                    if (!used.contains(f.getName()) && !(wm != m && f.isUID()))
                    {
                        wm.add(f.getName(), f.getSource());
                        used.add(f.getName());
                        added++;
                    }
                if (added == 0 && !entityFields.isEmpty())
                    ErrorManager.errors.report(Errors.NO_FIELDS_FOR_WILDCARD, wm.getSource());
            }
        }

        m.resolve(new ArrayList<Field>(entityFields));

        boolean hasValueField = false;
        for (Field f : m.getFields())
            if (!f.getType().isSetType() || f.isRef())
                hasValueField = true;
        if (!hasValueField && !entityFields.isEmpty())
            ErrorManager.errors.report(Errors.NO_FIELDS_IN_MAIN_MODEL, m.getSource());
    }

    /**
     * Logic properties join the model (or the submodel they name) for lookup only: a name already
     * used by a field reports 3042, one already used by another property of the same model 3043.
     * Constants join the main model the same way.
     */
    private void resolveProperties()
    {
        EntityModel m = getModel();
        Set<String> declared = new HashSet<String>();
        for (LogicField lf : logicFields)
        {
            EntityModel owner = m;
            if (lf.getSubmodelName() != null)
            {
                owner = findSubmodel(m, lf.getSubmodelName());
                if (owner == null)
                {
                    ErrorManager.errors.report(Errors.UNKNOWN_IDENTIFIER, lf.getSubmodelNameLocation(), lf.getSubmodelName());
                    owner = m;
                }
                else
                    lf.setSubmodel(owner);
            }
            lf.setOwner(owner);

            String key = owner.getName() + "." + lf.getName();
            if (owner.contains(lf.getName()))
                ErrorManager.errors.report(Errors.FIELD_ALREADY_DECLARED, lf.getSource(), lf.getName());
            else if (!declared.add(key))
                ErrorManager.errors.report(Errors.PROP_ALREADY_DECLARED, lf.getSource(), lf.getName());
            else
                owner.addLookupOnly(lf);
        }

        for (EntityConstant c : constants)
        {
            if (m.contains(c.getName()))
                ErrorManager.errors.report(Errors.FIELD_ALREADY_DECLARED, c.getSource(), c.getName());
            else if (!declared.add(m.getName() + "." + c.getName()))
                ErrorManager.errors.report(Errors.PROP_ALREADY_DECLARED, c.getSource(), c.getName());
            else
                m.addLookupOnly(c);
        }
    }

    private EntityModel findSubmodel(EntityModel m, String name)
    {
        for (EntityModel sm : m.getChildren())
        {
            if (sm.getName().equals(name))
                return sm;
            EntityModel found = findSubmodel(sm, name);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Checks each USE of the entity against the entity's mapping for the USE's file type.
     */
    private void checkSources()
    {
        for (Source s : sources)
        {
            Mapping m = getMapping(s.mapping);
            if (m == null)
            {
                ErrorManager.errors.report(Errors.MISSING_MAPPING, s.mapping.source);
                continue;
            }

            // Overrides may not touch the parts of a constructed UID.
            for (int i = 0; i < s.mapping.size(); i++)
            {
                ElementMapping o = s.mapping.get(i);
                EntityField f = findEntityField(o.getName());
                if (f != null && f.uid_list != null && o.hasMapping())
                    ErrorManager.errors.report(Errors.UID_USE_MESSING_ABOUT, o.source, o.getName());
                if (o.hasNull() && isConstructedUidPart(o.getName()))
                    ErrorManager.errors.report(Errors.NO_USE_NULL, o.source);
            }

            // References to an entity with a constructed UID must construct it too, and only then.
            for (ElementMapping.MappingPair p : m.getMappings(s.mapping))
            {
                EntityField f = findEntityField(p.destName);
                if (f == null || f.isUID() || !f.getType().isRef() || f.getRefEntity() == null)
                    continue;
                EntityDeclaration ref = f.getRefEntity();
                if (ref.hasConstructedUID() && p.uid_list == null)
                    ErrorManager.errors.report(Errors.UID_SHOULD_BE_CONSTRUCTED, p.source, p.destName, p.destName);
                else if (!ref.hasConstructedUID() && p.uid_list != null)
                    ErrorManager.errors.report(Errors.UID_NOT_CONSTRUCTED, p.source, p.destName, ref.getName());
            }

            // Two fields read from one source field
            Map<String, String> bySource = new HashMap<String, String>();
            for (ElementMapping.MappingPair p : m.getMappings(s.mapping))
            {
                if (p.isConstant || p.uid_list != null)
                    continue;
                String other = bySource.put(p.sourceName, p.destName);
                if (other != null)
                    ErrorManager.errors.report(Errors.SOURCE_MAPPING_DUPED, s.mapping.source, other, p.destName, p.sourceName);
            }
        }
    }

    private EntityField findEntityField(String name)
    {
        for (EntityField f : getEntityFields())
            if (f.getName().equals(name))
                return f;
        return null;
    }

    private boolean isConstructedUidPart(String name)
    {
        for (EntityField f : getEntityFields())
            if (f.uid_list != null && f.uid_list.contains(name))
                return true;
        return false;
    }

    private boolean hasConstructedUID()
    {
        for (Mapping m : mappings)
            if (m.isLookupUID())
                return true;
        return false;
    }

    /**
     * The entity's mapping for the file type of a USE.
     */
    private Mapping getMapping(EntityMapping em)
    {
        for (Mapping m : mappings)
            if (m.type.equals(em.getUseType()))
                return m;
        return null;
    }

    public void resolveLogicFields(Scope symbols)
    {
        resolve(symbols);
        for (LogicField lf : logicFields)
            lf.resolve(symbols);
    }

    /**
     * Each constant resolves itself in the entity's model (see EntityConstant.resolve).
     */
    public void resolveConstants(Scope symbols)
    {
        resolve(symbols);
        for (EntityConstant c : constants)
            c.resolve(symbols);
    }

    // ------------------------------------------------------------------ artifacts and indexes

    /**
     * Registers the entity's module and imports it where the definitions are being resolved; the
     * module is written then, so that every module importing it finds it.
     */
    @Override
    public void importSelf(ArtifactManager artifacts)
    {
        artifacts.addDefinition(this);
        artifacts.importDefinition(this);
        if (!CompilerProperties.props.SYNTAX_CHECK_ONLY)
            prepare(null);
    }

    /**
     * Indexes read the entity as the query sees it: annotated when the query adds properties.
     */
    public Exp getIndexBase(ArtifactManager artifacts)
    {
        Exp annotated = artifacts.getAnnotatedEntity(this);
        return annotated != null ? annotated : asReference();
    }

    /**
     * An entity with a UID gets the payload index keyed by UID that index reads join back to.
     */
    public void addIndexes(ArtifactManager artifacts)
    {
        if (hasUID() && artifacts.getPayloadIndex(this) == null)
        {
            IndexDefinition index = new IndexDefinition(String.format(Names.UID_INDEX_NAME, getCasedName()),
                    getIndexBase(artifacts), this, String.format(Names.UID_INDEX_FILENAME, getCasedName()), source);
            index.addKey(getUID());
            // Every field of the base, properties included: index reads are cast back to its type.
            for (Field f : index.getBase().getSetFromType().getFields())
                if (!f.isUID())
                    index.addPayload(f);
            artifacts.addPayloadIndex(this, index);
        }
    }

    // ------------------------------------------------------------------ ECL

    @Override
    public String getLabelName(EclCont within)
    {
        if (module != null && within != null && within.inScope(module))
            return Names.FINAL_INTERNAL_NAME;
        return getModuleName() + "." + Names.FINAL_INTERNAL_NAME;
    }

    /**
     * Writes the entity's module once, whatever container asks for it.
     */
    @Override
    public void prepare(EclCont within)
    {
        if (prepared)
            return;
        prepared = true;

        String moduleName = getModuleName();
        ImportManager.imports.resolving(moduleName);
        module = new EclModule(moduleName, EclVis.export);

        module.Add(createInLayout());

        List<String> converted = new ArrayList<String>();
        if (hasConstructedUID())
            addUidLookup();
        for (int i = 0; i < sources.size(); i++)
        {
            String s = addSource(sources.get(i), i);
            if (s != null)
                converted.add(s);
        }

        // Rows without a UID cannot belong to any entity: they are set aside as invalid.
        List<String> valid = new ArrayList<String>();
        for (String c : converted)
        {
            if (hasUID())
            {
                module.Add(new EclDef(String.format(Names.INVALID_SOURCE_NAME, c), EclVis.shared,
                        new EclFilter(new EclExp(c), new EclExp("UID = 0"))));
                valid.add(c + "(UID <> 0)");
            }
            else
                valid.add(c);
        }

        EclExp inData;
        if (valid.isEmpty())
            inData = EclTyp.dataset(Names.INLAYOUT_NAME).GetNull();
        else
            inData = new EclExp(String.join(" + ", valid));
        module.Add(new EclDef(Names.COMBINEDSOURCE_NAME, EclVis.export, inData));

        // The model's layouts belong to this module.
        getModel().prepare(module);
        addChecks();

        EclExp rollup = getModel().createRollup(module, new IntakeSource(Names.COMBINEDSOURCE_NAME, "__" + getCasedName(), false, getModel().hasUIDField()));
        module.Add(new EclDef(Names.AlMOST_FINAL_INTERNAL_NAME, EclVis.shared, rollup));
        EclDef result = new EclDef(Names.FINAL_INTERNAL_NAME, EclVis.export, new EclExp(Names.AlMOST_FINAL_INTERNAL_NAME));
        PersistManager.persistEntity(this, result);
        module.Add(result);
        module.Add(new EclDef(Names.FINAL_NAME, EclVis.export, EclNull.unwrap(new EclExp(Names.FINAL_INTERNAL_NAME))));

        if (needShell && hasUID())
            module.Add(createComposite());

        ImportManager.imports.resolved();
        module.Print();
    }

    /**
     * The checks of the intake: per USE file and field, the count of null values; and counts of
     * the rows without a UID and of the entities given several values for a single-valued field.
     */
    private void addChecks()
    {
        EclRecord countLayout = new EclRecord(Names.NULL_COUNTS_NAME + "_Layout", EclVis.export);
        countLayout.Add(new EclDef(EclTyp.string, "FileName", EclVis.local));
        countLayout.Add(new EclDef(EclTyp.string, "FieldName", EclVis.local));
        countLayout.Add(new EclDef(EclTyp.integer, "Cnt", EclVis.local));
        EclCall counts = new EclCall("DATASET");
        EclSet rows = new EclSet();

        EclRecord sanityLayout = new EclRecord(Names.SANITY_NAME + "_Layout", EclVis.export);
        EclInlineRecord sanity = new EclInlineRecord();

        for (int i = 0; i < sources.size(); i++)
        {
            Source s = sources.get(i);
            Mapping m = getMapping(s.mapping);
            if (m == null)
                continue;
            String base = String.format(Names.SOURCE_NAME, i);
            for (ElementMapping.MappingPair p : m.getMappings(s.mapping))
            {
                if (p.isConstant || p.destName.equals("UID"))
                    continue;
                EclInlineRecord row = new EclInlineRecord();
                row.Add(new EclDef(new EclValue(s.use.getFieldName())));
                row.Add(new EclDef(new EclValue(p.destName)));
                row.Add(new EclDef(new EclCall("COUNT", new EclFilter(new EclExp(base),
                        EclNull.nullTest(new EclExp(EclName.ident(p.destName)))))));
                rows.Add(row);
            }
            if (hasUID())
            {
                String invalid = String.format(Names.INVALID_SOURCE_NAME, base);
                sanityLayout.Add(new EclDef(EclTyp.integer, s.use.getFieldName() + "_Invalid", EclVis.local));
                sanity.Add(new EclDef(new EclCall("COUNT", new EclExp(invalid))));
            }
        }

        if (hasUID())
            for (Field f : getFields())
                if (!f.isUID() && !f.getType().isDirectSet() && f.isSingleValued())
                {
                    String invalid = String.format(Names.INVALID_SINGLE_VALUE, f.getEclName());
                    module.Add(new EclDef(invalid, EclVis.export, new EclCall(Names.INTAKE_MULTI_CHECK,
                            new EclExp(Names.COMBINEDSOURCE_NAME), new EclExp(f.getEclName()))));
                    sanityLayout.Add(new EclDef(EclTyp.integer, invalid, EclVis.local));
                    sanity.Add(new EclDef(new EclCall("COUNT", new EclExp(invalid))));
                }

        counts.Add(rows);
        counts.Add(new EclExp(countLayout.getLabel()));
        module.Add(countLayout);
        module.Add(new EclDef(Names.NULL_COUNTS_NAME, EclVis.export, counts));

        if (hasUID())
        {
            EclCall check = new EclCall("DATASET");
            EclSet one = new EclSet();
            one.Add(sanity);
            check.Add(one);
            check.Add(new EclExp(sanityLayout.getLabel()));
            module.Add(sanityLayout);
            module.Add(new EclDef(Names.SANITY_NAME, EclVis.export, check));
        }
    }

    /**
     * One nullable column per entity field, as the intake reads them, and a count of one per row.
     */
    private EclRecord createInLayout()
    {
        EclRecord r = new EclRecord(Names.INLAYOUT_NAME, EclVis.export);
        for (EntityField f : getEntityFields())
            r.Add(f.createField(module, !f.isUID(), !f.isUID(), "", EclName.Family.user));
        r.Add(new EclDef(EclTyp.integer, Names.SOURCECOUNT_NAME, EclVis.local, new EclExp("1")));
        return r;
    }

    /**
     * The text key of a constructed UID: its parts read from the source and joined with '|'.
     */
    private String buildKey(Mapping m, EntityMapping em, List<String> parts, String prefix)
    {
        StringBuilder key = new StringBuilder();
        for (String part : parts)
        {
            String source = m.getMappedName(part, em);
            if (source.equals(part) && em.getPrefix() != null)
                source = em.getPrefix() + part;
            if (key.length() > 0)
                key.append(" + '|' + ");
            key.append("TRIM((STRING)").append(prefix).append(source).append(")");
        }
        return key.toString();
    }

    /**
     * The source of each USE, filtered when the USE gives a filter.
     */
    private String getSourceName(Source s, int i)
    {
        String base = String.format(Names.SOURCE_NAME, i);
        if (s.mapping.getFilter() != null)
            return String.format(Names.KEL_FILTERED_SOURCE_NAME, base);
        return s.use.getLabelName();
    }

    /**
     * The UID lookup numbers every distinct key text found in the entity's sources.
     */
    private void addUidLookup()
    {
        EclRecord layout = new EclRecord(Names.LOOKUP_DATASET + "_Layout", EclVis.export);
        layout.Add(new EclDef(EclTyp.uid, "UID", EclVis.local));
        layout.Add(new EclDef(EclTyp.string, Names.LOOKUP_KEY_VALUE, EclVis.local));
        module.Add(layout);

        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < sources.size(); i++)
        {
            Source s = sources.get(i);
            Mapping m = getMapping(s.mapping);
            if (m == null || !m.isLookupUID())
                continue;
            addSourceAlias(s, i);
            String keyName = String.format(Names.SOURCE_NAME, i) + "_Keys";
            EclInlineRecord rec = new EclInlineRecord();
            rec.Add(new EclDef(EclTyp.string, Names.LOOKUP_KEY_VALUE, EclVis.local,
                    new EclExp(buildKey(m, s.mapping, m.getLookupUID(s.mapping), ""))));
            module.Add(new EclDef(keyName, EclVis.shared, new EclCall("TABLE", new EclExp(getSourceName(s, i)), rec)));
            keys.add(keyName);
        }
        if (keys.isEmpty())
            return;

        EclExp all = new EclCall("DEDUP", new EclCall("SORT", new EclExp(String.join(" + ", keys)), new EclExp(Names.LOOKUP_KEY_VALUE)),
                new EclExp(Names.LOOKUP_KEY_VALUE));
        EclExp numbered = new EclCall("PROJECT", all, new EclCall("TRANSFORM", new EclExp(layout.getLabel()),
                new EclExp("SELF.UID := COUNTER"), new EclExp("SELF := LEFT")));
        EclDef lookup = new EclDef(Names.LOOKUP_DATASET, EclVis.export, numbered);
        PersistManager.persistUIDLookup(this, lookup);
        module.Add(lookup);
    }

    private Set<Integer> aliasedSources = new HashSet<Integer>();

    /**
     * Names the USE's file inside the module, with its filter applied.
     */
    private void addSourceAlias(Source s, int i)
    {
        if (!aliasedSources.add(i))
            return;
        ImportManager.imports.mod1(s.use.getFilename());
        module.Add(new EclDef(s.use.getLabelName(), EclVis.shared, new EclExp(s.use.getFilename())));
        if (s.mapping.getFilter() != null)
        {
            String filtered = String.format(Names.KEL_FILTERED_SOURCE_NAME, String.format(Names.SOURCE_NAME, i));
            module.Add(new EclDef(filtered, EclVis.shared,
                    new EclFilter(new EclExp(s.use.getLabelName()), new EclExp(s.mapping.getFilter()))));
        }
    }

    /**
     * A USE becomes rows of the intake layout: constructed UIDs are looked up, the mapping
     * specification names each field's source column and null value, and constant mappings are
     * assigned by a transform.
     */
    private String addSource(Source s, int i)
    {
        Mapping m = getMapping(s.mapping);
        if (m == null)
            return null;
        addSourceAlias(s, i);
        String base = String.format(Names.SOURCE_NAME, i);
        String current = getSourceName(s, i);

        int step = 0;
        for (ElementMapping.MappingPair p : m.getMappings(s.mapping))
        {
            if (p.uid_list == null)
                continue;
            EntityDeclaration owner = p.destName.equals("UID") ? this : refEntityOf(p.destName);
            if (owner == null)
                continue;
            List<String> parts = p.destName.equals("UID") ? m.getLookupUID(s.mapping) : p.uid_list;
            String lookupName = Names.LOOKUP_DATASET;
            if (owner != this)
            {
                owner.prepare(null);
                ImportManager.imports.internal(owner.getModuleName());
                lookupName = owner.getModuleName() + "." + Names.LOOKUP_DATASET;
            }
            String dest = EclName.ident(p.destName);
            String joined = String.format(Names.FILTERED_SOURCE_NAME, base) + (step++ == 0 ? "" : "_" + step);
            EclInlineRecord outRec = new EclInlineRecord();
            outRec.Add(new EclDef(new EclExp("RECORDOF(LEFT)")));
            outRec.Add(new EclDef(EclTyp.uid, dest, EclVis.local));
            EclCall join = new EclCall("JOIN", new EclExp(current), new EclExp(lookupName),
                    new EclExp(buildKey(m, s.mapping, parts, "LEFT.") + " = RIGHT." + Names.LOOKUP_KEY_VALUE),
                    new EclCall("TRANSFORM", outRec, new EclExp("SELF." + dest + " := RIGHT.UID"), new EclExp("SELF := LEFT")),
                    new EclExp("LEFT OUTER"), new EclExp("HASH"));
            module.Add(new EclDef(joined, EclVis.shared, join));
            current = joined;
        }

        String mappingName = Names.MAPPING_NAME + i;
        // The specification's null constants are already escaped for a place inside quotes.
        module.Add(new EclDef(mappingName, EclVis.shared, new EclExp("'" + m.getMappingSpec(s.mapping) + "'")));
        EclExp rows = new EclCall(Names.FROMFLAT_MACRO, new EclExp(current), new EclExp(Names.INLAYOUT_NAME), new EclExp(mappingName));

        if (m.needsMappingTransform(s.mapping))
        {
            String transformName = String.format(Names.MAPPING_TRANSFORM, base);
            EclCont transform = new EclCont("TRANSFORM", EclTyp.named(Names.INLAYOUT_NAME), transformName, EclVis.shared,
                    new EclPar(Names.MAPPING_TRANSFORM_PARAM, EclTyp.named(Names.INLAYOUT_NAME), null));
            m.populateMappingTransform(transform, s.mapping);
            transform.Add(new EclDef("SELF", new EclExp(Names.MAPPING_TRANSFORM_PARAM)));
            module.Add(transform);
            rows = new EclCall("PROJECT", rows, new EclExp(transformName + "(LEFT)"));
        }

        module.Add(new EclDef(base, EclVis.shared, rows));
        return base;
    }

    private EntityDeclaration refEntityOf(String fieldName)
    {
        EntityField f = findEntityField(fieldName);
        return f == null ? null : f.getRefEntity();
    }

    /**
     * The shell's composite: the entity's result written to a file with an index by UID, all
     * built by BuildAll.
     */
    private EclModule createComposite()
    {
        String ns = CompilerProperties.props.GEN_FILE_NAMESPACE;
        EclModule c = new EclModule(Names.COMPOSITE_MODULE, EclVis.export);
        String dataFile = String.format(Names.COMPOSITE_DATA_FILENAME, ns, getPersistName());
        String indexFile = String.format(Names.COMPOSITE_INDEX_FILENAME, ns, getPersistName());

        c.Add(new EclDef(Names.COMPOSITE_FILE, EclVis.export,
                new EclCall("DATASET", new EclValue(dataFile), new EclExp(getModel().getLayoutName()), new EclExp("THOR"))));
        c.Add(new EclDef(Names.COMPOSITE_BUILD_DATA, EclVis.export,
                new EclCall("OUTPUT", new EclExp(Names.FINAL_INTERNAL_NAME), new EclExp(""), new EclValue(dataFile), new EclExp("OVERWRITE"))));

        EclInlineRecord key = new EclInlineRecord();
        key.Add(new EclDef("UID"));
        EclInlineRecord payload = new EclInlineRecord();
        for (Field f : getFields())
            if (!f.isUID())
                payload.Add(new EclDef(f.getEclName()));
        c.Add(new EclDef(Names.COMPOSITE_INDEX, EclVis.export,
                new EclCall("INDEX", new EclExp(Names.COMPOSITE_FILE), key, payload, new EclValue(indexFile))));
        c.Add(new EclDef(Names.COMPOSITE_BUILD_INDEX, EclVis.export,
                new EclCall("BUILD", new EclExp(Names.COMPOSITE_INDEX), new EclExp("OVERWRITE"))));
        c.Add(new EclDef(Names.COMPOSITE_BUILD_ALL, EclVis.export,
                new EclCall("SEQUENTIAL", new EclExp(Names.COMPOSITE_BUILD_DATA), new EclExp(Names.COMPOSITE_BUILD_INDEX))));
        return c;
    }

    /**
     * The intake rows rolled up into the model: with a UID, each single-valued field takes the one
     * value its rows give it; a submodel is rolled up from the intake rows of its owner's group.
     */
    private class IntakeSource implements RollupSource
    {
        private String value;
        private String label;
        private boolean local;
        private boolean byUID;

        /**
         * byUID: rows are rolled up per UID even where plain deduplication would do, so each
         * single-valued field gets its one value.
         */
        IntakeSource(String value, String label, boolean local, boolean byUID)
        {
            this.value = value;
            this.label = label;
            this.local = local;
            this.byUID = byUID;
        }

        @Override public EclExp getValue(EclCont cont) { return new EclExp(value); }
        @Override public String getLayout(EclCont cont) { return Names.INLAYOUT_NAME; }
        @Override public boolean isLocal() { return local; }
        @Override public boolean hasCount() { return true; }
        @Override public boolean hasNoDups() { return false; }
        @Override public boolean needsFullRollup() { return byUID; }

        @Override
        public boolean isDefaultTransferOK(boolean parentIsDataset, boolean destIsSingleValued, Field f)
        {
            return !f.getType().isDirectSet() && !(destIsSingleValued && !f.isUID());
        }

        @Override
        public EclExp getFieldValue(EclCont cont, EclCont defCont, String dest, boolean parentIsDataset,
                                    boolean resultIsSingleValued, Field f)
        {
            if (!f.getType().isDirectSet())
            {
                if (f.isUID() || !f.isSingleValued())
                    return null;
                return new EclCall(Names.INTAKE_SINGLE, new EclExp(dest), new EclExp(f.getEclName()));
            }
            AbstractSet child = f.getSetFromType();
            EclExp rollup = child.createRollup(cont, new IntakeSource(dest, label + "_" + child.getEclName(), true, false));
            if (child.allNullable())
                rollup = new EclFilter(rollup, child.getAnyNotNullExp());
            return rollup;
        }

        @Override public String getLabel() { return label; }
    }

    @Override
    public void log(int indent)
    {
        log(String.format("EntityDeclaration[name=%s,type=%s]", name, entityType.name()), indent);
        if (model != null)
            model.log(indent + 1);
        for (LogicField f : logicFields)
            f.log(indent + 1);
    }
}
