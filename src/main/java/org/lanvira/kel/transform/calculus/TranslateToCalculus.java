package org.lanvira.kel.transform.calculus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.funcs.AggFuncDef;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.Template;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.TranslateToAlgebra;

/**
 * Turns a type-checked expression into tuple calculus, the form that TranslateToAlgebra takes.
 * <p>
 * Every set the query ranges over becomes an Alpha <code>{targets | v &isin; range; qualifier}</code>:
 * an entity (or any other set) is the range of a new tuple variable, a filter adds its condition
 * to the qualifier, a projection projects the variable, and a child set selected from a record is
 * the range <code>v.child</code> of a child variable linked to its parent by a child join. Field
 * references that the symbol pass resolved in the scope of a set become field selects on the
 * variable that ranges over that set. Aggregates are encoded over aggregate alphas (see AggUtils),
 * EXISTS over a set becomes a quantifier, and template variables take the value they are first
 * bound to.
 */
public class TranslateToCalculus
{
    /**
     * A set whose members are in scope, with the variable that ranges over it.
     */
    private static class Context
    {
        final AbstractSet set;
        final TupleVariable var;
        // Records reached through reference fields or child sets of this context's records, each
        // bound to a variable that is joined to the alpha of this context: inner for a filter,
        // whose condition must hold for the reached record, outer for a projection, which keeps
        // records whose reference or children are missing.
        final boolean joinable;
        final boolean outer;
        final List<Exp> refs = new ArrayList<Exp>();
        final List<TupleVariable> refVars = new ArrayList<TupleVariable>();
        Exp refConds = Constant.t;

        Context(AbstractSet set, TupleVariable var)
        {
            this(set, var, false, false);
        }

        Context(AbstractSet set, TupleVariable var, boolean joinable, boolean outer)
        {
            this.set = set;
            this.var = var;
            this.joinable = joinable;
            this.outer = outer;
        }

        List<TupleVariable> withRefVars(List<TupleVariable> vars)
        {
            if (refVars.isEmpty())
                return vars;
            List<TupleVariable> result = new ArrayList<TupleVariable>(vars);
            result.addAll(refVars);
            return result;
        }
    }

    /**
     * A projection whose targets are being translated, for GROUP.
     */
    private static class ProjectionInfo
    {
        final Projection projection;
        final Alpha base;
        final Context context;

        ProjectionInfo(Projection projection, Alpha base, Context context)
        {
            this.projection = projection;
            this.base = base;
            this.context = context;
        }
    }

    private FormulaClassifier classifier;
    private ResolveAnnotatedEntityRefs annotations;
    private int nestingLevel;
    private List<Context> contexts = new ArrayList<Context>();
    private ProjectionInfo currentProjection = null;

    public TranslateToCalculus(FormulaClassifier classifier, ResolveAnnotatedEntityRefs annotations, int nestingLevel)
    {
        this.classifier = classifier;
        this.annotations = annotations;
        this.nestingLevel = nestingLevel;
    }

    public Exp translate(Exp e)
    {
        contexts.clear();
        currentProjection = null;
        Exp result = translateValue(e);
        // Variables referenced outside the alpha that binds them are moved up to where they are
        // visible.
        if (result.getCode() == Exp.Codes.ALPHA)
            result = VariablePromotion.findAndPromote((Alpha)result);
        return result;
    }

    //////////////////////////////////////////////////////////////////////
    // Contexts

    private void push(AbstractSet set, TupleVariable var)
    {
        contexts.add(new Context(set, var));
    }

    private void pop()
    {
        contexts.remove(contexts.size() - 1);
    }

    private static boolean holds(AbstractSet set, Field f)
    {
        if (set == null)
            return false;
        Field own = set.get(f.getName());
        return own != null && (own == f || own.equals(f));
    }

    private boolean contextHolds(Context c, Field f)
    {
        // A set typed as another (the generator's DEDUP set, typed as its entity) holds that one's fields too.
        if (holds(c.set, f) || (c.set != null && holds(c.set.getOverrideSet(), f)))
            return true;
        AbstractSet rangeSet = c.var.getType().getSet();
        if (holds(rangeSet, f))
            return true;
        // A range swapped for an annotated entity still holds the base entity's fields.
        if (rangeSet != null && annotations != null && annotations.isAnnotatedSet(rangeSet))
            return holds(annotations.getBaseEntitySet(rangeSet), f) || holds(rangeSet, annotations.remapField(f));
        return false;
    }

    /**
     * The innermost context whose set holds the field.
     */
    private Context findContext(Field f)
    {
        for (int i = contexts.size() - 1; i >= 0; i--)
            if (contextHolds(contexts.get(i), f))
                return contexts.get(i);
        return null;
    }

    /**
     * The outermost context that ranges over the entity; a reference to the entity inside it
     * stands for the record being worked on.
     */
    private Context findEntityContext(EntityDeclaration entity)
    {
        if (entity == null)
            return null;
        for (Context c : contexts)
        {
            AbstractSet s = c.set;
            if (s != null && s.getParent() == null && entity.equals(s.getEntity()))
                return c;
        }
        return null;
    }

    private static EntityDeclaration entityOf(Exp e)
    {
        if (e.getCode() == Exp.Codes.REFERENCE && ((Reference)e).getDef() instanceof EntityDeclaration)
            return (EntityDeclaration)((Reference)e).getDef();
        return null;
    }

    private void reportOnce(Exp e, int code, Object... args)
    {
        // Shared nodes can be translated more than once (GROUP keys); each is reported once.
        if (!classifier.hasTag(e, TranslateToAlgebra.AGG_VARS_MSG))
        {
            classifier.setTag(e, TranslateToAlgebra.AGG_VARS_MSG);
            ErrorManager.errors.report(code, e.getSource(), args);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Ranges

    private static TupleVarRef targetVar(Alpha a)
    {
        Exp t = a.getTargets();
        if (t.getCode() == Exp.Codes.TUPLEVARIABLE && a.findVariable(((TupleVarRef)t).getName()) != null)
            return (TupleVarRef)t;
        return null;
    }

    private static Alpha rangeOver(Exp range, Exp original)
    {
        TupleVariable v = new TupleVariable(null, range, original.getSource());
        return new Alpha(new TupleVarRef(v), v, Constant.t, original.getSource());
    }

    /**
     * An alpha whose targets are one of its own variables, so that conditions and projections can
     * be added on that variable.
     */
    private static Alpha asVarAlpha(Alpha a)
    {
        if (targetVar(a) != null)
            return a;
        return rangeOver(a, a);
    }

    /**
     * Translates a set-valued expression into an alpha.
     */
    private Alpha translateRange(Exp e)
    {
        switch (e.getCode())
        {
        case ALPHA:
            return (Alpha)e;
        case REFERENCE:
            return translateRangeReference((Reference)e);
        case FIELDSELECT:
            return translateRangeFieldSelect((FieldSelect)e);
        case FILTER:
            return translateFilter((Filter)e);
        case PROJECTION:
            return translateProjection((Projection)e);
        default:
            {
                Exp t = translateValue(e);
                if (t.getCode() == Exp.Codes.ALPHA)
                    return (Alpha)t;
                return rangeOver(t, e);
            }
        }
    }

    private Alpha translateRangeReference(Reference r)
    {
        if (r.isSelfScope())
            return translateSelfRange(r);
        if (r.isOuterScope())
            return translateOuterRange(r);
        if (r.isGroup())
            return translateGroupRange(r);

        SemanticElement def = r.getDef();
        if (def instanceof Field)
        {
            Context c = findContext((Field)def);
            if (c != null && isResolvedRef(r))
                return referencedRange(translateValue(r), r.getType().getRefEntity(), r);
            if (c != null)
                return childRange(new TupleVarRef(c.var), ((Field)def).getName(), r);
            reportOnce(r, Errors.INTERNAL_NO_VAR, r.getId());
            return rangeOver(r.clone(), r);
        }
        if (def instanceof Exp)
            return translateRange((Exp)def);

        Exp range = r.clone();
        if (annotations != null)
            range = annotations.getAnnotatedEntityRange(range);
        return rangeOver(range, r);
    }

    /**
     * The children c of the record selected by parent: {c | c &isin; parent.name; childjoin(parent.name, c)}.
     */
    private static Alpha childRange(Exp parent, String name, Exp original)
    {
        TupleVariable child = new TupleVariable(null, FieldSelect.createAndBind(parent, name, original.getSource()), original.getSource());
        Exp join = ExpUtils.createChildJoin(parent.clone(), name, new TupleVarRef(child), null, false);
        return new Alpha(new TupleVarRef(child), child, join, original.getSource());
    }

    private Alpha translateRangeFieldSelect(FieldSelect fs)
    {
        if (!fs.isBindFrom())
            return translateLink(fs);
        Exp set = fs.getSet();
        Exp row = translateRow(set);
        if (row != null && isResolvedRef(fs))
            return referencedRange(translateFieldSelect(fs), fs.getType().getRefEntity(), fs);
        if (row != null)
            return childRange(row, fs.getFieldName(), fs);

        // The children of every member of a set: the child variable joins the set's alpha.
        Alpha a = asVarAlpha(translateRange(set));
        TupleVarRef parent = targetVar(a);
        TupleVariable child = new TupleVariable(null, FieldSelect.createAndBind(parent.clone(), fs.getFieldName(), fs.getSource()), fs.getSource());
        Exp join = ExpUtils.createChildJoin(parent.clone(), fs.getFieldName(), new TupleVarRef(child), null, false);
        Alpha result = new Alpha(new TupleVarRef(child), new ArrayList<TupleVariable>(a.getVariables()), ExpUtils.createAnd(a.getQualifier(), join), a);
        result.addVariable(child);
        return result;
    }

    /**
     * A reference value whose entity has been resolved, so that its records can be ranged over.
     */
    private static boolean isResolvedRef(Exp e)
    {
        return e.getType().isRef() && e.getType().getRefEntity() != null && e.getType().getRefEntity().isResolved();
    }

    /**
     * The record a reference value points at, as a set: {x | x &isin; Entity; x.UID = ref}.
     */
    private Alpha referencedRange(Exp ref, EntityDeclaration entity, Exp original)
    {
        Exp range = entity.asReference();
        if (annotations != null)
            range = annotations.getAnnotatedEntityRange(range);
        TupleVariable target = new TupleVariable(null, range, original.getSource());
        Exp cond = ExpUtils.createEquals(FieldSelect.createAndBind(new TupleVarRef(target), "UID", original.getSource()), ref);
        return new Alpha(new TupleVarRef(target), target, cond, original.getSource());
    }

    /**
     * Entity.Other, where Other links to Entity through a reference field: the records of Other
     * whose reference is the UID of the record (or of a member of the set) on the left.
     */
    private Alpha translateLink(FieldSelect fs)
    {
        Field link = fs.getBinding();
        EntityDeclaration owner = link.getOwningEntity();
        Exp range = owner.asReference();
        if (annotations != null)
            range = annotations.getAnnotatedEntityRange(range);
        TupleVariable other = new TupleVariable(null, range, fs.getSource());

        Exp row = translateRow(fs.getSet());
        Alpha a = null;
        if (row == null)
        {
            a = asVarAlpha(translateRange(fs.getSet()));
            row = targetVar(a).clone();
        }
        Exp cond = ExpUtils.createEquals(
                FieldSelect.createAndBind(new TupleVarRef(other), link.getName(), fs.getSource()),
                FieldSelect.createAndBind(row, "UID", fs.getSource()));
        if (a == null)
            return new Alpha(new TupleVarRef(other), other, cond, fs.getSource());
        Alpha result = new Alpha(new TupleVarRef(other), new ArrayList<TupleVariable>(a.getVariables()), ExpUtils.createAnd(a.getQualifier(), cond), a);
        result.addVariable(other);
        return result;
    }

    /**
     * A set expression that stands for the record of an enclosing range: a variable, or the
     * entity that an enclosing range runs over. Null for anything else.
     */
    private Exp translateRow(Exp set)
    {
        if (set.getCode() == Exp.Codes.TUPLEVARIABLE)
            return set.clone();
        if (set.getCode() == Exp.Codes.REFERENCE)
        {
            Reference r = (Reference)set;
            if (r.getDef() instanceof Field && !set.getType().isSetType())
                return translateValue(set);
            Context c = findEntityContext(entityOf(set));
            if (c != null)
                return new TupleVarRef(c.var);
            if (r.getDef() instanceof Field && findContext((Field)r.getDef()) != null && isRecordField((Field)r.getDef()))
                return translateValue(set);
        }
        return null;
    }

    /**
     * A field that holds a single record rather than a set of them.
     */
    private static boolean isRecordField(Field f)
    {
        return f.getType().isRow();
    }

    private Alpha translateFilter(Filter f)
    {
        Alpha a = asVarAlpha(translateRange(f.getBase()));
        TupleVarRef v = targetVar(a);
        Context c = new Context(f.getBase().getSetFromType(), a.findVariable(v.getName()), true, false);
        contexts.add(c);
        Exp cond = translateValue(f.getCond());
        pop();
        Exp q = ExpUtils.createAnd(ExpUtils.createAnd(a.getQualifier(), c.refConds), cond);
        return new Alpha(a.getTargets(), c.withRefVars(a.getVariables()), q, a);
    }

    private Alpha translateProjection(Projection p)
    {
        Exp base = p.getBase();
        if (base.isTrue() || base == Constant.emptydataset)
        {
            // A projection without a base is a single row of values from the current context.
            List<Exp> targets = translateTargets(p, null, null);
            Projection np = new Projection(Constant.t, targets, p.getKind(), p);
            return new Alpha(np, new ArrayList<TupleVariable>(), Constant.t, p);
        }

        Alpha a = asVarAlpha(translateRange(base));
        // GROUP ranges over the same records as the projection: a filtered or joined base is
        // bound to a variable of its own that GROUP can refer to.
        if (usesGroup(p) && (a.getVariableCount() > 1 || !a.getQualifier().isTrue()))
            a = rangeOver(a, p);
        TupleVarRef v = targetVar(a);
        Context c = new Context(base.getSetFromType(), a.findVariable(v.getName()), true, true);
        List<Exp> targets = translateTargets(p, a, c);
        Projection np = new Projection(v.clone(), targets, p.getKind(), p);
        return new Alpha(np, c.withRefVars(a.getVariables()), ExpUtils.createAnd(a.getQualifier(), c.refConds), p);
    }

    private List<Exp> translateTargets(Projection p, Alpha base, Context c)
    {
        ProjectionInfo saved = currentProjection;
        currentProjection = new ProjectionInfo(p, base, c);
        if (c != null)
            contexts.add(c);
        List<Exp> targets = new ArrayList<Exp>();
        for (Exp t : p.getTargets())
            targets.add(translateValue(t));
        if (c != null)
            pop();
        currentProjection = saved;
        return targets;
    }

    /**
     * field$SELF:prop aggregates over the records of the entity that share the current record's
     * UID.
     */
    private Alpha translateSelfRange(Reference r)
    {
        Exp base = (Exp)r.getDef();
        EntityDeclaration entity = (base != null && base.getSetFromType() != null) ? base.getSetFromType().getEntity() : null;
        Context c = findEntityContext(entity);
        if (c == null)
        {
            reportOnce(r, Errors.AGG_NO_SELF_SCOPE);
            return base != null ? translateRange(base) : rangeOver(r.clone(), r);
        }
        if (!entity.hasUID())
        {
            reportOnce(r, Errors.AGG_SELF_SCOPE_NO_UID, entity.getName());
            return translateRange(base);
        }
        Alpha a = asVarAlpha(rangeOver(annotations != null ? annotations.getAnnotatedEntityRange(entity.asReference()) : entity.asReference(), r));
        TupleVarRef v = targetVar(a);
        Exp link = ExpUtils.createEquals((TupleVarRef)v.clone(), "UID", new TupleVarRef(c.var), "UID");
        return new Alpha(a.getTargets(), a.getVariables(), ExpUtils.createAnd(a.getQualifier(), link), a);
    }

    /**
     * field$OUTER:prop aggregates over the whole outer range, whatever record is current.
     */
    private Alpha translateOuterRange(Reference r)
    {
        Exp outer = (Exp)r.getDef();
        if (outer == null)
            return rangeOver(r.clone(), r);
        List<Context> saved = contexts;
        contexts = new ArrayList<Context>();
        Alpha a = translateRange(outer);
        contexts = saved;
        return a;
    }

    /**
     * GROUP in a projection stands for the records of the projection's base that agree with the
     * current record on every target that is not calculated over a set: a duplicate of the base's
     * alpha whose variables range over the base's variables, with the keys made equal.
     */
    private Alpha translateGroupRange(Reference r)
    {
        ProjectionInfo info = currentProjection;
        if (info == null || info.context == null)
        {
            reportOnce(r, Errors.INVALID_USE_OF_GROUP);
            return rangeOver(r.clone(), r);
        }
        List<Exp> keys = new ArrayList<Exp>();
        for (Exp t : info.projection.getTargets())
            if (t.getType().isValueType() && !t.containsFunctionOnSet() && !usesGroup(t))
                keys.add(t);
        if (keys.isEmpty())
        {
            reportOnce(r, Errors.GROUP_WITHOUT_FIELDS);
            return rangeOver(r.clone(), r);
        }

        String suffix = "_" + r.getNodeId();
        Alpha a = info.base.duplicate(suffix);
        TupleVariable g = a.findVariable(info.context.var.getName() + suffix);
        List<Context> saved = contexts;
        ProjectionInfo savedProjection = currentProjection;
        contexts = new ArrayList<Context>();
        currentProjection = null;
        Exp cond = a.getQualifier();
        for (Exp key : keys)
        {
            push(info.context.set, g);
            Exp groupKey = translateValue(key);
            pop();
            push(info.context.set, info.context.var);
            Exp currentKey = translateValue(key);
            pop();
            cond = ExpUtils.createAnd(cond, ExpUtils.createExactEquals(groupKey, currentKey));
        }
        contexts = saved;
        currentProjection = savedProjection;
        return new Alpha(new TupleVarRef(g), a.getVariables(), cond, a);
    }

    private static boolean usesGroup(Exp e)
    {
        if (e.isGroup())
            return true;
        for (Exp c : e.getChildren())
            if (c != null && usesGroup(c))
                return true;
        return false;
    }

    //////////////////////////////////////////////////////////////////////
    // Values

    private Exp translateValue(Exp e)
    {
        switch (e.getCode())
        {
        case REFERENCE:
            return translateReference((Reference)e);
        case FIELDSELECT:
            return translateFieldSelect((FieldSelect)e);
        case FILTER:
        case PROJECTION:
            return translateRange(e);
        case APPLY:
            return translateApply((Apply)e);
        default:
            return e;
        }
    }

    private Exp translateReference(Reference r)
    {
        SemanticElement def = r.getDef();
        if (r.isSelfScope() || r.isOuterScope() || r.isGroup())
            return translateRangeReference(r);
        if (def instanceof Field)
        {
            Field f = (Field)def;
            Context c = findContext(f);
            if (c == null)
            {
                reportOnce(r, Errors.INTERNAL_NO_VAR, r.getId());
                return r.clone();
            }
            return FieldSelect.createAndBind(new TupleVarRef(c.var), f.getName(), r.getSource());
        }
        if (def instanceof Template)
        {
            Template t = (Template)def;
            if (t.getMainBoundExp() == null)
            {
                reportOnce(r, Errors.TEMPLATE_NOT_BOUND, r.getId());
                return r.clone();
            }
            return t.getMainBoundExp().clone();
        }
        if (def instanceof EntityDeclaration || (r.getType().isSetType() && !r.getType().isDualRole()))
            return translateRangeReference(r);
        return r.clone();
    }

    private Exp translateFieldSelect(FieldSelect fs)
    {
        if (!fs.isBindFrom())
            return translateLink(fs);
        Exp set = fs.getSet();
        Exp row = translateRow(set);
        if (row == null)
        {
            if (fs.getType().isSetType() && set.getType().isSetType())
                return translateRangeFieldSelect(fs);
            if (set.getType().isSetType() && !set.getType().isDualRole() && !set.getType().isRef())
            {
                // A value field of the child records of the record being worked on: the child
                // set joins the alpha of that record.
                Exp children = translateValue(set);
                if (children.getCode() == Exp.Codes.FIELDSELECT && children.getChild(0).getCode() == Exp.Codes.TUPLEVARIABLE)
                {
                    Exp child = selectThroughChildSet((FieldSelect)children, fs);
                    if (child != null)
                        return child;
                }
                // A value field of every member of a set: the set of those values.
                Alpha a = asVarAlpha(translateRange(set));
                TupleVarRef v = targetVar(a);
                List<Exp> targets = new ArrayList<Exp>();
                targets.add(FieldSelect.createAndBind(v.clone(), fs.getFieldName(), fs.getSource()));
                List<String> names = new ArrayList<String>();
                names.add(fs.getFieldName());
                Projection p = new Projection(v.clone(), targets, names, fs.getSource());
                return new Alpha(p, a.getVariables(), a.getQualifier(), a);
            }
            row = translateValue(set);
            if (set.getType().isRef() && set.getType().getRefEntity() != null && !fs.getFieldName().equals("UID"))
            {
                Exp ref = selectThroughReference(row, set.getType().getRefEntity(), fs);
                if (ref != null)
                    return ref;
            }
        }
        FieldSelect result = new FieldSelect(row, fs.getFieldName(), fs.isAllowDualRole(), fs);
        result.bind();
        result.setBindFrom(fs.isBindFrom());
        return result;
    }

    /**
     * A field of the record that a reference field points at. The record becomes a variable over
     * the referenced entity, joined on its UID to the record holding the reference, in the alpha
     * of that record's context; references that are alike share one variable. Null when that
     * context cannot take a join.
     */
    private Exp selectThroughReference(Exp ref, EntityDeclaration entity, FieldSelect fs)
    {
        Context c = joinableContext(ref);
        if (c == null)
            return null;
        TupleVariable target = joinedVariable(c, ref);
        if (target == null)
        {
            Exp range = entity.asReference();
            if (annotations != null)
                range = annotations.getAnnotatedEntityRange(range);
            target = new TupleVariable(null, range, fs.getSource());
            Exp uid = FieldSelect.createAndBind(new TupleVarRef(target), "UID", fs.getSource());
            c.refs.add(ref);
            c.refVars.add(target);
            c.refConds = ExpUtils.createAnd(c.refConds, ExpUtils.createJoin(ref.clone(), uid, c.outer, false));
        }
        return FieldSelect.createAndBind(new TupleVarRef(target), fs.getFieldName(), fs.getSource());
    }

    /**
     * A value field of the child records selected from a record (row.child.field): the child
     * records become a variable joined to the alpha of that record's context by a child join (an
     * outer one in a projection, which keeps records without children). Null when that context
     * cannot take a join.
     */
    private Exp selectThroughChildSet(FieldSelect children, FieldSelect fs)
    {
        Context c = joinableContext(children);
        if (c == null)
            return null;
        // Inside an aggregate over other records, a multi-valued property of the record the
        // aggregate belongs to has no single value to combine with each aggregated record.
        for (int i = contexts.indexOf(c) + 1; i < contexts.size(); i++)
            if (!contexts.get(i).joinable)
            {
                reportOnce(fs, Errors.MULTIVALUE_PROP_AGG, fs.getFieldName());
                return null;
            }
        TupleVariable child = joinedVariable(c, children);
        if (child == null)
        {
            child = new TupleVariable(null, children.clone(), fs.getSource());
            c.refs.add(children);
            c.refVars.add(child);
            Exp join = ExpUtils.createChildJoin(children.getSet().clone(), children.getFieldName(), new TupleVarRef(child), null, c.outer);
            c.refConds = ExpUtils.createAnd(c.refConds, join);
        }
        return FieldSelect.createAndBind(new TupleVarRef(child), fs.getFieldName(), fs.getSource());
    }

    /**
     * The context whose variable the expression selects from, when its alpha can take joins.
     */
    private Context joinableContext(Exp e)
    {
        Exp holder = e;
        while (holder.getCode() == Exp.Codes.FIELDSELECT)
            holder = ((FieldSelect)holder).getSet();
        if (holder.getCode() != Exp.Codes.TUPLEVARIABLE)
            return null;
        for (int i = contexts.size() - 1; i >= 0; i--)
            if (contexts.get(i).var.getName().equals(((TupleVarRef)holder).getName()))
                return contexts.get(i).joinable ? contexts.get(i) : null;
        return null;
    }

    /**
     * The variable already joined to the context for an alike expression, or null.
     */
    private static TupleVariable joinedVariable(Context c, Exp e)
    {
        for (int i = 0; i < c.refs.size(); i++)
            if (ExpUtils.isEquivalent(c.refs.get(i), e))
                return c.refVars.get(i);
        return null;
    }

    private List<Exp> translateParams(List<Exp> params, int from)
    {
        List<Exp> result = new ArrayList<Exp>();
        for (int i = from; i < params.size(); i++)
            result.add(params.get(i) == null ? null : translateValue(params.get(i)));
        return result;
    }

    private Exp translateApply(Apply a)
    {
        FuncDef func = a.getFunc();
        if (func == null)
            return a;
        List<Exp> params = a.getParams();

        if (a.isFunc("__BIND__") && params.size() == 2)
            return translateBinding(a);
        if (a.isFunc("__GENERATOR__"))
            return translateGenerator(a);

        Exp param0 = params.isEmpty() ? null : params.get(0);
        boolean onSet = param0 != null && param0.getType().isSetType() && !param0.getType().isDualRole();

        if (a.isExists() && params.size() == 1 && onSet)
        {
            Alpha range = translateRange(param0);
            TupleVariable v = new TupleVariable(null, range, a.getSource());
            return new Quantifier(true, v, a.getSource());
        }

        if (onSet && func.has(FuncDef.PARAM0_IS_SET))
        {
            if (func.has(FuncDef.PARAM1_IN_PARAM0_CONTEXT) && params.size() >= 2)
                return translateAggregate(a, func);
            if (func.has(FuncDef.VARPARAMS_IN_PARAM0_CONTEXT))
                return translateSorter(a);

            List<Exp> translated = new ArrayList<Exp>();
            translated.add(translateRange(param0));
            translated.addAll(translateParams(params, 1));
            return new Apply(a.getName(), func, translated, a);
        }

        List<Exp> translated = translateParams(params, 0);
        // Conditions that became true (template bindings) drop out of a conjunction.
        if (a.isAnd() && translated.size() == 2)
            return ExpUtils.createAnd(translated.get(0), translated.get(1));
        boolean changed = false;
        for (int i = 0; i < params.size(); i++)
            changed |= (translated.get(i) != params.get(i));
        return changed ? new Apply(a.getName(), func, translated, a) : a;
    }

    /**
     * func(set, value[, target]) becomes func({value(v) | v &isin; set}, true[, target]): the value
     * is worked out for each member v of the set, the target in the enclosing context.
     */
    private Exp translateAggregate(Apply a, FuncDef func)
    {
        List<Exp> params = a.getParams();
        Exp param0 = params.get(0);
        Alpha range = translateRange(param0);
        TupleVariable v = new TupleVariable(null, range, a.getSource());

        push(param0.getSetFromType(), v);
        Exp value = translateValue(params.get(1));
        pop();

        // Besides the members of the range, the value may only use records the range is
        // correlated with (the parent of a child set, the record a link or GROUP refers to).
        Set<String> outer = value.getUnboundVars(false);
        outer.remove(v.getName());
        if (!range.getUnboundVars(false).containsAll(outer))
            reportOnce(a, Errors.UNRELATED_ENTITY_AGG);

        Exp target = params.size() > 2 ? translateValue(params.get(2)) : null;
        Alpha agg = AggUtils.encodeAggregate(v, value, a);
        if (func instanceof AggFuncDef)
            return AggUtils.createAggregate((AggFuncDef)func, agg, Constant.t, target, a);
        return new Apply(func, a, agg, Constant.t, target);
    }

    /**
     * A sorter func(set, fixed..., sort...) becomes func({{sort(v)...} | v &isin; set}, fixed...):
     * the sort expressions are worked out for each member v, the fixed parameters in the enclosing
     * context.
     */
    private Exp translateSorter(Apply a)
    {
        List<Exp> params = a.getParams();
        Exp param0 = params.get(0);
        int fixed = Math.max(1, Math.min(a.getFunc().getFixedParamCount(), params.size()));
        Alpha range = translateRange(param0);
        TupleVariable v = new TupleVariable(null, range, a.getSource());

        push(param0.getSetFromType(), v);
        List<Exp> sorts = translateParams(params, fixed);
        pop();

        List<Exp> translated = new ArrayList<Exp>();
        Projection p = new Projection(new TupleVarRef(v), sorts, Projection.ProjectionKind.SIMPLE, null, a.getSource());
        translated.add(AggUtils.encodeAggregate(v, p, a));
        for (int i = 1; i < fixed; i++)
            translated.add(translateValue(params.get(i)));
        return new Apply(a.getName(), a.getFunc(), translated, a);
    }

    /**
     * __GENERATOR__(entity, predicate, production...) of GENERATE predicate => Entity(values):
     * the records of every entity named in the predicate and the productions (Person.age) are
     * ranged over, and each production is the projection of its values, typed as the generated
     * entity, for the combinations that meet the predicate. Several productions are merged.
     */
    private Exp translateGenerator(Apply a)
    {
        List<Exp> params = a.getParams();
        List<EntityDeclaration> entities = new ArrayList<EntityDeclaration>();
        for (int i = 1; i < params.size(); i++)
            collectEntities(params.get(i), entities);

        List<Exp> generated = new ArrayList<Exp>();
        for (int i = 2; i < params.size(); i++)
        {
            List<Context> saved = contexts;
            contexts = new ArrayList<Context>();
            List<TupleVariable> vars = new ArrayList<TupleVariable>();
            for (EntityDeclaration entity : entities)
            {
                Exp range = entity.asReference();
                if (annotations != null)
                    range = annotations.getAnnotatedEntityRange(range);
                TupleVariable v = new TupleVariable(null, range, a.getSource());
                vars.add(v);
                push(entity.asReference().getSetFromType(), v);
            }
            // Each production binds the predicate's templates to its own variables.
            if (i > 2)
                clearBindings(params.get(1));
            Exp cond = translateValue(params.get(1));
            Exp production = params.get(i);
            if (production.getCode() == Exp.Codes.PROJECTION)
            {
                Projection p = (Projection)production;
                List<Exp> targets = new ArrayList<Exp>();
                for (Exp t : p.getTargets())
                    targets.add(translateValue(t));
                production = new Projection(Constant.t, targets, p.getKind(), p);
            }
            else
                production = translateValue(production);
            contexts = saved;
            generated.add(new Alpha(production, vars, cond, a.getSource()));
        }
        if (generated.size() == 1)
            return generated.get(0);
        return Binder.bind("__MERGE__", false, a, generated);
    }

    /**
     * Forgets the values that the templates bound in the expression were given.
     */
    private static void clearBindings(Exp e)
    {
        if (e == null)
            return;
        if (e.getCode() == Exp.Codes.APPLY && ((Apply)e).isFunc("__BIND__"))
        {
            Exp t = e.getChild(0);
            if (t != null && t.getCode() == Exp.Codes.REFERENCE && ((Reference)t).getDef() instanceof Template)
                ((Template)((Reference)t).getDef()).setMainBoundExp(null);
        }
        for (Exp c : e.getChildren())
            clearBindings(c);
    }

    /**
     * The entities whose fields are selected by name (Entity.field), in order of first use.
     */
    private static void collectEntities(Exp e, List<EntityDeclaration> entities)
    {
        if (e == null)
            return;
        if (e.getCode() == Exp.Codes.FIELDSELECT)
        {
            EntityDeclaration entity = entityOf(((FieldSelect)e).getSet());
            if (entity != null && !entities.contains(entity))
                entities.add(entity);
        }
        for (Exp c : e.getChildren())
            collectEntities(c, entities);
    }

    /**
     * __BIND__(template, field): the first binding gives the template its value, later ones
     * require the bound values to be equal.
     */
    private Exp translateBinding(Apply a)
    {
        Exp bound = translateValue(a.getChild(1));
        Exp t = a.getChild(0);
        if (t.getCode() != Exp.Codes.REFERENCE || !(((Reference)t).getDef() instanceof Template))
            return Constant.t;
        Template template = (Template)((Reference)t).getDef();
        if (template.getMainBoundExp() == null)
        {
            template.setMainBoundExp(bound);
            return Constant.t;
        }
        return ExpUtils.createEquals(bound, template.getMainBoundExp().clone());
    }
}
