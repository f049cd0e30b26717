package org.lanvira.kel.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.ImportManager;
import org.lanvira.kel.admin.PersistManager;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclModule;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityConstant;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.EntityModel;
import org.lanvira.kel.semantics.ErrorExp;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.LogicField;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.Proxy;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.algebra.IndexDefinition;
import org.lanvira.kel.semantics.algebra.WrappedIndex;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.tools.MultiMap;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.FormulaInfo;
import org.lanvira.kel.transform.calculus.ResolveAnnotatedEntityRefs;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.GenericValueType;
import org.lanvira.kel.types.SetType;

/**
 * The ArtifactManager manages ECL artifacts for a given query layer, either
 * the base query layer or a nested query layer.
 * The main roles performed by the ArtifactManager are:
 * <ol>
 * <li>Resolve and scan entities as they are used in the query, finding calculated fields and other artifacts that must me managed.</li>
 * <li>Create calculated fields and other annotations that are needed  by the query, and create new ArtifactManagers to manage them in nested query layers.</li>
 * <li>Generate artifacts requested by entities, export calculated fields, and other annotations that should be exported</li>
 * <li>Capture artifact definitions so that other modules can refer to them and cause ECL IMPORT statements to be constructed as needed.</li>
 * </ol>
 */
public class ArtifactManager
{
    private static final boolean logAnnotationTransform = true;
    
    /**
     * This static flag is shared by all managers, unlike the per-instance state.
     */
    private static boolean inErrorCheck = false;

    //  Collected information about what is going on...
    private MultiMap<EntityDeclaration, Field> fieldsInUse = new MultiMap<EntityDeclaration, Field>();
    private MultiMap<EntityDeclaration, LogicField> fieldsToAdd = new MultiMap<EntityDeclaration, LogicField>();
    private Map<EntityDeclaration, AnnotationInfo> annotations = new HashMap<EntityDeclaration, AnnotationInfo>();
    private Map<AbstractSet, AbstractSet> typeMap = new HashMap<AbstractSet, AbstractSet>();
    private Map<AbstractSet, AbstractSet> reverseTypeMap = new HashMap<AbstractSet, AbstractSet>();
    private Map<SemanticElement, EntityDeclaration> entityMap = new HashMap<SemanticElement, EntityDeclaration>();
    private MultiMap<EntityDeclaration, IndexDefinition> indexes = new MultiMap<EntityDeclaration, IndexDefinition>();
    private Map<EntityDeclaration, IndexDefinition> payloadIndexes = new HashMap<EntityDeclaration, IndexDefinition>();
    private Map<IndexDefinition, WrappedIndex> indexWrappers = new HashMap<IndexDefinition, WrappedIndex>();

    private Map<Object, Definition> locations = new HashMap<Object, Definition>();
    
    private ArtifactManager nestedManager;
    private ArtifactManager parentManager;
    
    private int nestingLevel = 0;
    
    private boolean annotationsBuilt = false;
    
    
    public ArtifactManager(int nestingLevel, ArtifactManager parent)
    {
        this.parentManager = parent;
        this.nestingLevel = nestingLevel;
    }
    
    public int getNestingLevel()
    {
        return this.nestingLevel;
    }
    
    public static boolean isInErrorCheck()
    {
        return inErrorCheck;
    }

    public static void setInErrorCheck(boolean inErrorCheck)
    {
        ArtifactManager.inErrorCheck = inErrorCheck;
    }

    public void addDefinition(Object key, BaseType type, String location)
    {
        // Only the root manager, the one with no parent, stores definitions. Nested managers pass
        // each one up the chain, so a key registered at any nesting level is visible to lookups
        // from every level. Registering an equal key again replaces the earlier entry.
        if (parentManager != null)
            parentManager.addDefinition(key, type, location);
        else
        {
            Definition def = new Definition();
        
            def.type = type;
            def.location = location;
            locations.put(key, def);
        }
    }
    
    public void addDefinition(EntityDeclaration entity)
    {
        addDefinition(entity.getName(), entity.getType(), entity.getModuleName());
        addDefinition(entity, entity.getType(), entity.getModuleName());
        addDefinition(entity.getModel(), entity.getType(), entity.getModuleName());
    }
    
    public void addDefinition(IndexDefinition index)
    {
        addDefinition(index.getEntity());
        addDefinition(index, index.getType(), buildModuleName(index.getEntity()));
    }
    
    public void addDefinition(EntityDeclaration entity, int nestingLevel, SemanticElement annotation)
    {
        addDefinition(annotationName(entity, nestingLevel), annotation.getType(), buildModuleName(entity, nestingLevel));
        addDefinition(annotation, annotation.getType(), buildModuleName(entity, nestingLevel));
    }
    
    public void addDefinition(WrappedIndex wrapper)
    {
        addDefinition(wrapper, wrapper.getType(), buildModuleName(wrapper.getEntity()));
    }
    
    /**
     * This follows the same chain as addDefinition and returns null for keys never registered.
     */
    private Definition getDefinition(Object key)
    {
        if (parentManager != null)
            return parentManager.getDefinition(key);
        else
            return locations.get(key);
    }
    
    /**
     * Keys that were never registered are ignored. Otherwise the module holding the definition
     * becomes an internal import, and the type's importSelf brings in any set types it depends on.
     */
    public void importDefinition(Object key)
    {
        Definition def = getDefinition(key);
        if (def != null)
        {
            ImportManager.imports.internal(def.location);
            //  Retrigger event to manage set types that need to be imported
            def.type.importSelf(this);
        }
    }
    
    /**
     * Every resolving call must be paired with resolved. The definition is imported while the
     * named module is the one being resolved.
     */
    public void importDefinition(Object key, String module)
    {
        ImportManager.imports.resolving(module);
        importDefinition(key);
        ImportManager.imports.resolved();
    }
    
    /**
     * True only when this level holds an annotation for the entity and the entity's checked
     * generator differs from the plain entity reference.
     */
    private boolean generatesRowsFor(EntityDeclaration entity)
    {
        //  nested query has a generator that needs to be added
        AnnotationInfo annotation = annotations.get(entity);
        
        return (annotation != null && annotation.generated != null && !annotation.generated.equals(annotation.entityRef));        
    }
    
    /**
     * Fields are matched by position: target i is renamed to the entity's i-th model field. For
     * example, an entity with fields a, b, c and a generator projecting two values reports 3074
     * and names only a and b. Projecting four values reports 3075 at the fourth value. The result
     * is a DEDUP projection typed as the entity.
     */
    private static Projection buildGeneratorProjection(Projection raw, EntityDeclaration entity)
    {
        //  Build a projection preset with the appropriate type and ALL the natural fields for the entity...
        Projection full = new Projection(raw.getBase(), true, false, Projection.ProjectionKind.DEDUP, raw.getSource());
        
        full.setTypeOverride(entity.getType());
        
        List<Field> expected = entity.getModel().getFields();
        for (int i=0; i<expected.size(); i++)
        {
            if (i >= raw.getTargets().size())
            {
                ErrorManager.errors.report(Errors.NOT_ENOUGH_INITS, raw.getSource(), expected.size(), entity.getEntityType().name(), entity.getName());//  Not all fields in entity...
                break;
            }
            full.add(raw.getTarget(i), expected.get(i).getName());
        }
        
        if (raw.getTargets().size() > expected.size())
            ErrorManager.errors.report(Errors.EXTRA_INITS, raw.getTarget(expected.size()).getSource(), entity.getEntityType().name(), entity.getName());//  Too many fields...
        
        return full;
    }
    
    /**
     * The __GENERATOR__ arguments are the entity reference, then the predicate (Constant.t when
     * there is none), then one projection for each generator whose predicate is the very same
     * object, compared by identity.
     */
    private static Exp buildGeneratorForPredicate(Exp predicate, EntityDeclaration entity)
    {
        List<Exp> paramList = new ArrayList<Exp>();
        paramList.add(entity.asReference());
        paramList.add(predicate != null ? predicate : Constant.t);
        
        for(EntityDeclaration.Generator generator : entity.getGenerators())
        {
            if (generator.getPredicate() == predicate)
                paramList.add(buildGeneratorProjection(generator.getDefinition(), entity));
        }
        
        return new Apply("__GENERATOR__", predicate != null ? predicate : entity.asReference(), paramList.toArray(new Exp[0]));
    }
    
    /**
     * An entity without generators returns base unchanged. Otherwise one __GENERATOR__ call per
     * distinct predicate is merged with the base rows. The merge is deduplicated over every model
     * field and typed as the entity.
     */
    private static Exp buildGenerators(Reference base, EntityDeclaration entity)
    {
        if (!entity.getGenerators().isEmpty())
        {
            List<Exp>       mergeList = new ArrayList<Exp>();
            Set<Exp>        predicates = new HashSet<Exp>();
            mergeList.add(base);
            
            for(EntityDeclaration.Generator generator : entity.getGenerators())
            {
                // Distinct predicates are found through equals and hashCode; all generators
                // without a predicate share one null entry.
                if (!predicates.contains(generator.getPredicate()))
                {
                    predicates.add(generator.getPredicate());
                    Exp generatorExp = buildGeneratorForPredicate(generator.getPredicate(), entity);
                    mergeList.add(generatorExp);
                }
            }
            
            Exp merge = new Apply("__MERGE__", base, mergeList.toArray(new Exp[0]));
            Projection dedup = new Projection(merge, true, false, Projection.ProjectionKind.DEDUP, merge.getSource());
            dedup.setTypeOverride(entity.getType());
            
            for(Field f : entity.getModel().getFields())
            {
                Reference r = new Reference(f.getName(), f.getSource());
                dedup.add(r);
            }
            
            return dedup;
        }
        
        return base;
    }
    
    //  Functions for managing EntityDeclaration internals...
    
    /**
     * Syntax checks the generators for an entity.
     * @param entity
     * @param globalSymbols
     * @return the checked generator expression
     */
    public static Exp checkGenerators(EntityDeclaration entity, Scope globalSymbols)
    {
        Exp generators = buildGenerators(entity.asReference(), entity);
        // Generators are checked at nesting level 1, with the global symbols as both scopes and no
        // entity context.
        QueryProcessor processor = new QueryProcessor(generators, 1, globalSymbols, globalSymbols, BaseType.any, null, null, false);
        
        return processor.getChecked();
    }
    
    /**
     * Resolves a CALCULATION attached to a model field.
     * 
     * @param entity The entity the calculation comes from (used to build a full name for any calculated fields used in the calculation).
     * @param f The logic field that is being built.
     * @param symbols Resolution scope for the field.
     */
    public static void resolveLogicField(EntityDeclaration entity, LogicField f, Scope symbols)
    {
        // Fields already resolved are left alone, so repeated calls do nothing.
        if (!f.isResolved())
        {
            EntityModel owningModel = f.getModel();
            Scope local = owningModel.getScope(symbols.getGlobal());
            Exp entityContext = entity.asReference();
            // A field declared on a submodel is evaluated against entity.<submodel name>. A field
            // on the top-level model uses the entity itself.
            Exp effContext = owningModel.getParent() == null ? entityContext : FieldSelect.createAndBind(entityContext, owningModel.getName(), owningModel.getSource());
            QueryProcessor processor = new QueryProcessor(f.getValue(), 1, symbols.getGlobal(), local, BaseType.any, entityContext, effContext, false);
            if (processor.isRefType())
            {
                //  Reference types need to be cast to a set
                processor.castToSet();
            }
            // An error placeholder value is kept rather than replaced with the checked result.
            if (f.getValue() != ErrorExp.exp)
                f.setValue(processor.getChecked());
        }
    }
    
    public static void resolveConstant(EntityDeclaration entity, EntityConstant c, Scope symbols)
    {
        if (!c.isResolved())
        {
            //  Constants are resolved in the context of the entity's core model.
            EntityModel model = entity.getModel();
            Scope local = model.getScope(symbols.getGlobal());
            Exp entityContext = entity.asReference();
            // A constant must yield an entity value (GenericValueType.evalue), and the entity
            // reference serves as both contexts.
            QueryProcessor processor = new QueryProcessor(c.getValue(), 1, symbols.getGlobal(), local, GenericValueType.evalue, entityContext, entityContext, false);

            if (c.getValue() != ErrorExp.exp)
                c.setValue(processor.getChecked());
        }
    }

    //  The following methods manage the entity generation process...
    
    
    /**
     * Scans an expression for references to fields that are in use.
     * @param e Expression to scan.
     * @return the entities that need annotations
     */
    public Set<EntityDeclaration> scan(Exp e)
    {
        Set<EntityDeclaration> neededAnnotations = new HashSet<EntityDeclaration>();

        ExpSearcher searcher = new ExpSearcher()
        {
            private void use(SemanticElement item, SourceLocation source)
            {
                Field f = (Field)item;
                if (f instanceof LogicField)
                {
                    //  A calculated field always needs an annotation for its owning entity
                    if (useField((LogicField)f, source))
                        neededAnnotations.add(f.getOwningEntity());
                }
                else if (useField(f, source))
                {
                    neededAnnotations.add(f.getOwningEntity());
                }
            }
            
            @Override
            protected int visit(Reference r)
            {
                if (r.getDef() instanceof Field)
                    use(r.getDef(), r.getSource());
                
                return super.visit(r);
            }
            
            @Override
            protected int visit(FieldSelect fs)
            {
                if (fs.getBinding() instanceof Field)
                    use(fs.getBinding(), fs.getSource());
                
                return super.visit(fs);
            }
        };
        
        //  If we have a projection that is selecting all the fields of an entity then indrectly
        //  the fields are used even though the field identifiers are not usd individually.  We want
        //  to catch that case...
        if (isExposedWholeEntity(e))
        {
            EntityDeclaration entity = e.getSetFromType().getEntity();
            
            // Every logic field of the entity is marked in use and queued for the annotation, not
            // only those named in the expression.
            for (LogicField lf : entity.getLogicFields())
                useField(lf, e.getSource());
            
            //  Only the top-level fields of the entity are included in the exposure
            for (Field f : entity.getFields())
                useField(f, e.getSource());
            
            // The annotation is requested even when the entity has no generators or logic fields.
            neededAnnotations.add(entity);
        }
        
        searcher.search(e);
        
        return neededAnnotations;
    }
    
    /**
     * This is a linear search among the fields queued for this entity's annotation only.
     */
    public boolean usesLogicField(EntityDeclaration entity, String name)
    {
        for (LogicField f : fieldsToAdd.get(entity))
            if (f.getName().equals(name))
                return true;
        
        return false;
    }
    
    public boolean usesField(EntityDeclaration entity, String name)
    {
        for (Field f : fieldsInUse.get(entity))
            if (f.getName().equals(name))
                return true;
        
        return false;
    }
    
    private Comparator<EntityDeclaration> compareEntities = new Comparator<EntityDeclaration>()
    {
        @Override
        public int compare(EntityDeclaration first, EntityDeclaration second)
        {
            return first.getName().compareTo(second.getName());
        }
    };
    
    
    private Comparator<IndexDefinition> compareIndexes = new Comparator<IndexDefinition>()
    {
        @Override
        public int compare(IndexDefinition first, IndexDefinition second)
        {
            return first.getName().compareTo(second.getName());
        }
    };
    
    private Comparator<ModuleInfo> compareModuleInfo = new Comparator<ModuleInfo>()
    {
        @Override
        public int compare(ModuleInfo first, ModuleInfo second)
        {
            return first.sortkey.compareTo(second.sortkey);
        }
    };
    
    private String annotationName(EntityDeclaration e)
    {
        return annotationName(e, this.nestingLevel);
    }
    
    private String annotationName(EntityDeclaration e, int nestingLevel)
    {
        return "__ENH_" + e.getCasedName() + (nestingLevel > 0 ? "_" + nestingLevel : "");
    }
    
    private Exp translateAnnotationExp(EntityDeclaration entity, Exp e, Exp entityContext)
    {
        // The annotation is processed one level deeper, and entity references inside it resolve
        // through the nested manager, so they pick up that level's annotations. nestedManager must
        // already be set.
        QueryProcessor processor = new QueryProcessor(e, nestingLevel+1, SetType.eset, entityContext, entityContext, new ResolveAnnotatedEntityRefs(nestedManager, nestingLevel+1), true);

        // In syntax-check-only mode no plan is built; the checked expression is returned instead.
        return CompilerProperties.props.SYNTAX_CHECK_ONLY ? processor.getChecked() : processor.getMainPlan();
    }
    
    private Exp removeDuplicateCalculations(Projection basic, Exp ref, EntityDeclaration entity)
    {
        //  Duplicate calculations are the calculated fields in the projection that are also used in the
        //  nested query.  Those are replaced by references to the field bound in the base set.
        
        boolean hasCalcField = false;  // Assume there is no calculated field in the original entity
        AbstractSet set = basic.getSetFromType();
        AbstractSet baseSet = basic.getBase().getSetFromType();
        for(int i=0; i<set.getFields().size(); i++)
        {
            Field f = set.getFields().get(i);
            
            if (f.isCalculated())
            {
                if (nestedManager.usesLogicField(entity, f.getName())) // Already calculated in the nested context so use the field binding from the base set
                {
                    // The replacement refers to the same-named field of the base set, which
                    // carries the value computed at the nested level.
                    Field nestedField = baseSet.bind(f.getName());
                    Reference r = new Reference(f.getName(),  nestedField, f.getSource());
                    r.setContext(BaseType.any);
                    basic.setTarget(i, r);
                }
                else
                    hasCalcField = true;
            }
        }
       
        //  If nestedManager generates something for this entity then we need to preserve the full expression.
        if (nestedManager.generatesRowsFor(entity))
        {
            // The projection is rebuilt on ref, the plain entity reference, keeping all of basic's
            // targets.
            ProjectionBuilder builder = new ProjectionBuilder();
            builder.setup(ref, basic.getKind(), basic.getSource());
            builder.addAll(basic, true);
            return builder.getProjection();
        }
        else if (hasCalcField)
        {
            basic.rebuild(true);
            return basic;
        }
        else 
            return basic.getBase(); // Return the base reference if nothing has been modified.
    }
    
    /**
     * Only an Alpha whose targets are a projection is checked; annotations of any other shape pass
     * through unchanged.
     */
    private void validateProperties(EntityDeclaration e, Exp annotation)
    {
        //  When we build the basic field projection for an entity we don't know what properties are being assigned...
        //  If a logic field is single valued then the expression it is projected from must be single valued as well.
        
        if (annotation.getCode() == Exp.Codes.ALPHA)
        {
            Alpha alpha = (Alpha)annotation;
            
            if (alpha.getTargets().getCode() == Exp.Codes.PROJECTION)
            {
                Projection p = (Projection)alpha.getTargets();
                AbstractSet set = p.getSetFromType();
                for (int i=0; i<set.getCount(); i++)
                {
                    Field f = set.get(i);
                    
                    if(f.isCalculated())
                    {
                        // Calculated fields that are not declared logic fields of the entity are
                        // skipped.
                        LogicField lf = e.getLogicField(f.getName(), null);
                        if (lf != null)
                        {
                            if (lf.isSingleValued())
                            {
                                //  Check with the FormulaClassifier that the projected expression is single valued
                                //  and matches the base of the projection...
                                FormulaInfo info = FormulaClassifier.classifier.getSingleStatusForInProjection(p, p.getTarget(i)); 
                                // Error 3056 is reported when the projected value is not single.
                                // It is also reported when the projection has a base that is not
                                // true and is not the single variable the value depends on.
                                if (!info.single || !(p.getBase().isTrue() || info.matchesSingleVar(p.getBase())))
                                {
                                    ErrorManager.errors.report(Errors.PROP_NOT_SINGLE, lf.getCalc().getSource());
                                }
                            }
                            //  And now we need to change the derivation to the new CALCULATED TYPED value.
                            lf.setValue(p.getTarget(i));
                        }
                    }
                    p.rebuild(true);
                }
            }
        }
    }
    
    
    /**
     * A raw annotation is the field projection onto an entity model with the generators.
     * @param annotation
     * @param entity
     */
    private void buildBasicAnnotation(AnnotationInfo annotation, EntityDeclaration entity)
    {
        annotation.entityRef = entity.asReference();
        annotation.generated = entity.getCheckedGenerator();
        annotation.basic = new Projection(annotation.generated, Projection.ProjectionKind.REORDER, annotation.source);
        
        List<LogicField> fields = fieldsToAdd.getAsList(entity);
        // Sorting by name keeps the order of the added calculated fields, and so the generated
        // output, stable between runs.
        Collections.sort(fields, new Comparator<LogicField>()
            {
                @Override
                public int compare(LogicField first, LogicField second)
                {
                    return first.getName().compareTo(second.getName());
                }   
            });

        //  Figure out what submodels are in use so that some extra processing can be done
        List<EntityModel> submodels = new ArrayList<EntityModel>();
        // Each submodel is listed once, in order of first use.
        for(LogicField f : fields)
            if (f.getSubmodel() != null && !submodels.contains(f.getSubmodel()))
                submodels.add(f.getSubmodel());
        
        addFieldsForModel(fields, submodels, entity.getModel(), annotation.basic);
    }
    
    private void addFieldsForModel(List<LogicField> fields, List<EntityModel> models, EntityModel m, Projection p)
    {
        for(Field f : m.getFields())
        {
            Reference fr = new Reference(f.getName(), f, f.getSource());
            fr.setContext(f.getType());
            
            // A set-valued field whose submodel has used logic fields becomes a nested projection
            // carrying those fields. The recursion passes null for the model list, so only one
            // submodel level is expanded.
            if (models != null && f.getType().isDirectSet() && models.contains(f.getSetFromType()))
                addSubmodelFields(fields, (EntityModel)f.getSetFromType(), p, fr);
            else
                p.add(fr, fr.getId());
        }
        
        addLogicFieldsForModel(fields, m, p);
    }
    
    private void addSubmodelFields(List<LogicField> fields, EntityModel m, Projection p, Reference base)
    {
        Projection subProj = new Projection(base, Projection.ProjectionKind.REORDER, base.getSource());
        addFieldsForModel(fields, null, m, subProj);
        p.add(subProj, base.getId());
    }
    
    private void addLogicFieldsForModel(List<LogicField> fields, EntityModel m, Projection p)
    {
        // Only logic fields declared on model m are added, and they come after all of m's natural
        // fields.
        for (LogicField f : fields)
            if (f.getModel() == m)
                p.add(f.getValue(), f.getName());
    }
    
    
    /**
     * The nested manager must have scanned basic before this runs.
     */
    private void buildFullAnnotation(AnnotationInfo annotation, EntityDeclaration entity)
    {
        Exp e = removeDuplicateCalculations(annotation.basic, annotation.entityRef, entity);
        annotation.full = translateAnnotationExp(entity, e, annotation.entityRef);
        
        validateProperties(entity, annotation.full);
    }
    
    /**
     * A use is recorded for any field that has an owning entity; fields without one are ignored.
     * This returns true only when an annotation was requested: at the top level, for an entity
     * with generators.
     */
    private boolean useField(Field f, SourceLocation source)
    {
        EntityDeclaration entity = f.getOwningEntity();
        
        if (entity != null)
        {
            fieldsInUse.put(entity, f);
            //  Only entities with generators in the top level query need an annotation
            if (!entity.getGenerators().isEmpty() && nestingLevel == 0)
            {
                addAnnotation(entity, source);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * This always returns true, because a calculated field forces an annotation for its owning
     * entity at every nesting level.
     */
    private boolean useField(LogicField f, SourceLocation source)
    {
        fieldsToAdd.put(f.getOwningEntity(), f);
        addAnnotation(f.getOwningEntity(), source);
        fieldsInUse.put(f.getOwningEntity(), f);
        
        return true;
    }
    
    private void addAnnotation(EntityDeclaration entity, SourceLocation source)
    {
        // The first source seen for an entity is kept as the annotation's location; later uses do
        // not replace it.
        if (!annotations.containsKey(entity))
        {
            AnnotationInfo annotation = new AnnotationInfo();
            annotation.source = source;
            annotations.put(entity, annotation);
        }
    }
    
    /**
     * This runs once per manager, and the order of the three passes matters. First every basic
     * projection is built. Then the nested manager scans them to learn which calculated fields it
     * will compute. Only then are the full annotations built, because removeDuplicateCalculations
     * asks the nested manager about those fields. Entities added to annotations after the first
     * call are never built.
     */
    private void buildAnnotations()
    {
        if (!annotationsBuilt)
        {
            for (EntityDeclaration entity : annotations.keySet())
            {
                AnnotationInfo annotation = annotations.get(entity);
                buildBasicAnnotation(annotation, entity);
            }
            
            nestedManager = new ArtifactManager(nestingLevel + 1, this);
            
            for (EntityDeclaration entity : annotations.keySet())
            {
                AnnotationInfo annotation = annotations.get(entity);
                nestedManager.scan(annotation.basic);
            }
            
            for (EntityDeclaration entity : annotations.keySet())
            {
                AnnotationInfo annotation = annotations.get(entity);
                buildFullAnnotation(annotation, entity);
                
                annotation.proxy = new Proxy(annotation.full, annotation.source);
                annotation.proxy.setEclExport(true);
                annotation.proxy.setEclNameOverride(annotationName(entity));
                
                //  Create a reference to the proxy and use that as the public API
                //  for the entity.
                annotation.ref = new Reference(entity.getName(), annotation.proxy, annotation.source);
                
                //  In order to make type constraints work correctly we must maintain a running map
                //  of EntityModel abstractSets to the full annotation type so that constraints on
                //  entity fields will propagate through in final generation...
                populateTypeMap(entity.getModel(), annotation.ref.getSetFromType());
                
                // The entity, its model, the full expression, the proxy and the reference all map
                // to the entity, so getEntity can resolve any of these forms back to it.
                entityMap.put(entity                  , entity);
                entityMap.put(entity.getModel()       , entity);
                entityMap.put(annotation.full         , entity);
                entityMap.put(annotation.proxy        , entity);
                entityMap.put(annotation.ref          , entity);
                
                //  Register for Import resolution
                addDefinition(entity);
                // The annotation ref, proxy and full expression are registered under the module
                // for this nesting level, while the entity itself is registered under its own
                // module.
                addDefinition(entity, this.nestingLevel, annotation.ref);
                addDefinition(entity, this.nestingLevel, annotation.proxy);
                addDefinition(entity, this.nestingLevel, annotation.full);
            }
            
            annotationsBuilt = true;
        }
    }
    
    /**
     * This recurses through direct-set fields so that child sets also map to their annotated
     * versions. Pairs that are already the same set are not mapped. The derived set must have
     * every set-valued field of the original by name, which the assert checks.
     */
    private void populateTypeMap(AbstractSet original, AbstractSet derived)
    {
        //  All nested set types are mapped, not just the entity itself.
        
        typeMap.put(original, derived);
        reverseTypeMap.put(derived, original);
        
        for (Field originalField : original.getFields())
            if (originalField.getType().isDirectSet())
            {
                Field derivedField = derived.get(originalField.getName());
                
                assert(derivedField != null) : "Derived set " + derived.getName() + "does not have field " + originalField.getName() + " from " + original.getName();
                if (originalField.getSetFromType().equals(derivedField.getSetFromType()))
                    ; // Already the same set, nothing to map
                else
                    populateTypeMap(originalField.getSetFromType(), derivedField.getSetFromType());
            }
    }
    
    public Exp getAnnotatedEntity(EntityDeclaration entity)
    {
        buildAnnotations();
        
        AnnotationInfo annotation = annotations.get(entity);
        
        // A clone is returned so callers can change it without touching the stored reference. The
        // result is null when the entity has no annotation at this level.
        return annotation == null ? null : annotation.ref.clone();
    }
    
    public AbstractSet getAnnotatedEntitySet(AbstractSet set)
    {
        buildAnnotations();
        // Returns null for sets that are not annotated at this level.
        return typeMap.get(set);
    }
    
    public AbstractSet getBaseEntitySet(AbstractSet set)
    {
        buildAnnotations();
        return reverseTypeMap.get(set);
    }
    
    public EntityDeclaration getEntity(Exp e, boolean followToParent)
    {
        // Lookup goes in this order: the expression itself, then a reference's definition, then
        // that definition taken as an entity or a model. Quantifier variables are followed to
        // their range.
        EntityDeclaration entity = entityMap.get(e);
        if (entity == null && e.getCode() == Exp.Codes.REFERENCE)
        {
            Reference r = (Reference)e;
            SemanticElement def = r.getDef();
            entity = entityMap.get(def);
            
            if(entity == null)
            {
                if (def instanceof EntityDeclaration)
                    entity = (EntityDeclaration)def;
                else if (def instanceof EntityModel)
                    entity = ((EntityModel)def).getEntity();
            }
        }
        
        if (entity == null && e.getCode() == Exp.Codes.TUPLEVARIABLE)
        {
            //  Reference to a quantifier.  Need to look at it's declaration...
            
            TupleVariable v = ExpUtils.findVar(e, ((TupleVarRef)e).getName());
            if (v != null)
                entity = getEntity(v.getRange(), followToParent);
        }
        
        if (entity == null && e.getCode() == Exp.Codes.VARRANGEREF)
        {
            //  Reference to a quantifier.  Need to look at it's declaration...
            
            TupleVariable v = ExpUtils.findVar(e, ((VarRangeRef)e).getName());
            if (v != null)
                entity = getEntity(v.getRange(), followToParent);
        }

        if (entity == null && e.getCode() == Exp.Codes.FIELDSELECT && followToParent)
        {
            //  Try to resolve the entity from the set the field is selected from.
            FieldSelect fs = (FieldSelect)e;
            // Only one level of field selection is followed, because the recursive call passes
            // false.
            entity = getEntity(fs.getSet(), false);//  Don't follow up the chain here.
        }
        
        return entity;
    }
    
    /**
     * True only at nesting level 0, for a set-typed expression whose set is itself an entity.
     */
    public boolean isExposedWholeEntity(Exp e)
    {
        //  Only applies to the top level query
        if (nestingLevel == 0)
        {
            if (e.getType().isDirectSet())
            {
                AbstractSet set = e.getSetFromType();
                
                return set.isEntity();
            }
        }
        
        return false;
    }
    
    //  Index management...
    
    /**
     * Tracks an index that will need to be built for a given entity and
     * registers its definition for import resolution.
     * @param entity
     * @param def
     */
    public void addIndex(EntityDeclaration entity, IndexDefinition def)
    {
        indexes.put(entity, def);
        addDefinition(def);
    }
    
    public void addPayloadIndex(EntityDeclaration entity, IndexDefinition def)
    {
        payloadIndexes.put(entity, def);
        addDefinition(def);
    }
    
    public void addIndexWrapper(IndexDefinition index, WrappedIndex wrapper)
    {
        indexWrappers.put(index, wrapper);
        addDefinition(wrapper);
    }
    
    /**
     * Each entity's indexes are added while its build module is being resolved for imports, with
     * resolving and resolved kept paired.
     */
    public void addEntityIndexes()
    {
        for (EntityDeclaration entity : fieldsInUse.keySet())
        {
            buildingIndexes(entity);
            entity.addIndexes(this);
            builtIndexes();
        }
    }
    
    public boolean hasIndex(EntityDeclaration entity, String name)
    {
        for(IndexDefinition i : indexes.get(entity))
            if (i.getName().equals(name))
                return true;
        
        return false;
    }
    
    public void buildingIndexes(EntityDeclaration entity)
    {
        ImportManager.imports.resolving(buildModuleName(entity));
    }
    
    public void builtIndexes()
    {
        ImportManager.imports.resolved();
    }
    
    public Set<IndexDefinition> getIndexes(EntityDeclaration entity)
    {
        return indexes.get(entity);
    }
    
    public IndexDefinition getPayloadIndex(EntityDeclaration entity)
    {
        return this.payloadIndexes.get(entity);
    }
    
    public WrappedIndex getIndexWrapper(IndexDefinition index)
    {
        return this.indexWrappers.get(index);
    }
    
    /**
     * A payload index takes priority. If one exists, its wrapper (or null) is returned without
     * checking the other indexes. Otherwise the first wrapped index found is used, and set order
     * decides which one that is.
     */
    public WrappedIndex getIndexWrapper(EntityDeclaration entity)
    {
        IndexDefinition payload = getPayloadIndex(entity);
        
        if (payload != null)
            return getIndexWrapper(payload);
        else
        {
            for(IndexDefinition index : getIndexes(entity))
            {
                WrappedIndex wrapper = getIndexWrapper(index);
                if (wrapper != null)
                    return wrapper;
            }
        }
        
        return null;
    }
    
    public static String buildModuleName(EntityDeclaration entity)
    {
        return EclName.artifact(entity.getName());
    }
    
    public static String buildModuleName(EntityDeclaration entity, int nestinglevel)
    {
        // Level 0 uses the plain artifact name. Deeper levels add "_" and the level, the same
        // suffix annotationName uses.
        if (nestinglevel == 0)
            return buildModuleName(entity);
        else
            return EclName.artifact(entity.getName()) + "_" + nestinglevel;
    }

    //  Script generation...
    
    public void generate()
    {
        // Nothing is written in syntax-check mode or after errors have been reported.
        if (!CompilerProperties.props.SYNTAX_CHECK_ONLY && !ErrorManager.errors.checkErrors())
        {
            Map<String, ModuleInfo> modules = new HashMap<String, ModuleInfo>();
            // Annotation modules are created first; indexes then add to the level-0 modules in the
            // same map.
            generateAnnotations(modules);

            generateIndexes(modules);
            
            for (ModuleInfo mi : Utils.sort(modules.values(), compareModuleInfo))
            {
                EclModule m = mi.module;
                PersistManager.persistAnnotated(mi.entity, m.get(annotationName(mi.entity)));
                m.Print();
            }
            
            generateBuilder();
        }
    }
    
    private void generateAnnotations(Map<String, ModuleInfo> modules)
    {
        if (!annotations.isEmpty())
        {
            //  Do procedural stuff in the nested context first...
            nestedManager.generateAnnotations(modules);
 
            // Sorting by name keeps the output stable.
            for (EntityDeclaration entity : Utils.sort(annotations.keySet(), compareEntities))
            {
                AnnotationInfo annotation = annotations.get(entity);
                EclModule m = getModule(entity, modules, this.nestingLevel);
                ScanImports.scan(annotation.full, this, m.getLabel());

                //  Prepare the proxy in the module...
                annotation.proxy.prepare(m);
            }
        }
    }
    
    private void generateIndexes(Map<String, ModuleInfo> modules)
    {
        for (EntityDeclaration entity : Utils.sort(indexes.keySet(), compareEntities))
        {
            List<IndexDefinition> indexList = Utils.sort(indexes.get(entity), compareIndexes); 
        
            if (!indexList.isEmpty())
            {
                EclModule m = getModule(entity, modules, 0); // Indexes are always at entity level
                // All index builds of an entity run together in one PARALLEL action exported as
                // BuildAll, which getBuildModuleBuildAll refers to.
                EclCall buildAll = new EclCall("PARALLEL");
                
                for(IndexDefinition index : indexList)
                {
                    // Each index definition is imported while the entity's index module is being
                    // resolved.
                    importDefinition(index, buildModuleName(entity));
                    index.prepare(m);
                    
                    WrappedIndex wrapper = getIndexWrapper(index);
                    if (wrapper != null)
                        wrapper.prepare(m);
                    
                    buildAll.Add(new EclExp(index.getBuildName(m), EclName.Family.user));
                }

                m.Add((new EclDef("BuildAll", EclVis.export, buildAll)));
            }
        }
    }
    
    private void generateBuilder()
    {
        //  Build a builder that aggregates the indexes and any non-index based shells that are in the selection set
        //  in order to build the selection indexes for the set AND any data structures that are needed but which are not index based...
        if (!CompilerProperties.props.DEBUG_SHOW_RESULTS)
        {
            // For example, ATTR_NAME "Query" gives "BWR_Query".
            String builderName = String.format("BWR_%s", CompilerProperties.props.ATTR_NAME);
            List<EntityDeclaration> entityList = new ArrayList<EntityDeclaration>();
            
            // This is paired with resolved below, even when no builder module is written.
            ImportManager.imports.resolving(builderName);

            for (EntityDeclaration entity : Utils.sort(fieldsInUse.keySet(), compareEntities))
            {
                if (indexes.containsKey(entity) || entity.needsShell()) //  Only index based users and shell users need to be in here...
                {                
                    entityList.add(entity);

                    if (entity.needsShell())
                        ImportManager.imports.internal(entity.getModuleName());
                    
                    if (indexes.containsKey(entity))
                        ImportManager.imports.internal(buildModuleName(entity));
                }
            }

            if (!entityList.isEmpty())
            {
                EclWriter.writer.beginModule(builderName, EclWriter.ModuleType.ACTION);
                ImportManager.imports.printing(builderName);
                ImportManager.imports.print();
                EclCall toBuild = new EclCall("PARALLEL");
                
                // An entity contributes its Composite.BuildAll when it needs a shell, and its
                // index BuildAll when it has indexes.
                for(EntityDeclaration entity : entityList)
                {
                    if (entity.needsShell())
                        toBuild.Add(getCompositeBuildAll(entity));
                    if (indexes.containsKey(entity))
                        toBuild.Add(getBuildModuleBuildAll(entity));
                }
                
                EclDef toBuildDef = new EclDef(toBuild);
                toBuildDef.Print();
                
                EclWriter.writer.endModule(EclWriter.ModuleType.ACTION);
            }
            
            ImportManager.imports.resolved();
        }
    }
    
    private EclModule getModule(EntityDeclaration entity, Map<String, ModuleInfo> modules, int nestingLevel)
    {
        // There is one module per name; later calls return the cached one.
        String name = buildModuleName(entity, nestingLevel);
        ModuleInfo mi = modules.get(name);
        if (mi == null)
        {
            mi = new ModuleInfo();
            mi.name = buildModuleName(entity, nestingLevel);
            mi.entity = entity;
            mi.module = new EclModule(mi.name, EclVis.export);
            // The sort key is 1000 minus the nesting level, zero-padded to five digits, followed
            // by the cased name. For example, entity Person gives "01000Person" at level 0 and
            // "00999Person" at level 1. Deeper levels therefore sort, and are printed, before
            // shallower ones, and names decide the order within a level.
            mi.sortkey = String.format("%05d%s", 1000 - nestingLevel, entity.getCasedName());
            modules.put(name, mi);
        }
        
        return mi.module;
    }
    
    private EclExp getCompositeBuildAll(EntityDeclaration entity)
    {
        return new EclExp(entity.getModuleName() + "." + "Composite" + "." + "BuildAll", EclName.Family.system);
    }
    
    private EclExp getBuildModuleBuildAll(EntityDeclaration entity)
    {
        return new EclExp(buildModuleName(entity) + "." + "BuildAll", EclName.Family.system);
    }
    
    private class AnnotationInfo
    {
        SourceLocation source;
        Reference entityRef;
        Exp generated;
        /**
         * Derived from the generator output, in natural field order, with sorted calculated fields
         * appended.
         */
        Projection basic;  // What we want from original entity.
        Exp full; // The full entity with embedded calculations
                  // and new stand alone calculated fields added to entity.
        Proxy proxy;
        Reference ref;  //  entity ref realized in the context of the proxy attribute name...
    }
    
    private class ModuleInfo
    {
        String name;
        EntityDeclaration entity;
        EclModule module;
        String sortkey;
    }
    
    /**
     * Holds the type and module name registered for a key.
     */
    private class Definition
    {
        BaseType type;
        String location;
    }
    
    public void logAnnotations()
    {
        // Annotations are built here if they were not built before.
        buildAnnotations();
        if (!annotations.isEmpty())
        {
            nestedManager.logAnnotations();
 
            for (EntityDeclaration entity : Utils.sort(annotations.keySet(), compareEntities))
            {
                annotations.get(entity).full.log("Annotation " + annotationName(entity));
            }
        }
    }
}
