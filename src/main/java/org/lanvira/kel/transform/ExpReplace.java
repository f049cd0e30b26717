/*
 * Substitutes expressions for tuple variables across an expression tree, driven as a listener by
 * ExpVisitor. Each spec gives a variable, the expression to put in its place and an optional
 * field-name map. References become clones of the expression, and field selects on the variable
 * become field selects on it. The context stack decides where a bare reference is wrapped in a
 * projection instead. Over an alpha, variables whose ranges mention a replaced variable are
 * rewritten too, added beside the old one and registered as replacements. The alpha is then
 * rebuilt with the variables DependencyTracker reports as used.
 */
package org.lanvira.kel.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.transform.algebra.RewriteUtils;

public class ExpReplace extends ExpListener implements VarLocator
    {
    // a single spec, or a map of specs once more than one is added
    private ReplacementSpec spec;
    /**
     * Keyed by the replaced variable's name and matched through RewriteUtils.varFromExp; non-null
     * only once add has been called.
     */
    private Map<String, ReplacementSpec> specs;
    
    /**
     * The processed alpha's variable list, copied before its first change; also what findVariable
     * searches.
     */
    private List<TupleVariable> varsInUse;
    /**
     * Names whose ranges must not be rewritten again: the replaced variables and each variable
     * checkVar has handled. Null outside replaceInAlpha, which turns checkVar off.
     */
    private Set<String> varsProcessed;
    /**
     * Set once varsInUse has been copied; it also forces the alpha to be rebuilt.
     */
    private boolean varsChanged = false;
    /**
     * While set, each projection goes through RewriteUtils.setProjectionVar on its after stage.
     */
    private boolean setProjectionVars = false;
    boolean skip = false; // skip finding variables that match (if required)
    // need to track whether the part of the tree we've gone into can contain a
    // scalar node (for the purposes of promoting tuple-var-refs)
    Stack<Boolean> context = new Stack<Boolean>();
    
    public ExpReplace()
        {
        }

    private ExpReplace(TupleVariable toReplace, Exp replaceWith, Map<String, String> fieldMap)
        {
        this();
        this.spec = new ReplacementSpec(toReplace, replaceWith, fieldMap);
        }
    
    /**
     * Add a specification to replace toReplace with replaceWith
     * using the field map
     * @param toReplace
     * @param replaceWith
     * @param fieldMap
     */
    public void add(TupleVariable toReplace, Exp replaceWith, Map<String, String> fieldMap)
        {
        // The first add moves a spec given to the constructor into the map; a later spec for the
        // same name replaces the earlier one.
        if (this.specs == null)
            {
            this.specs = new HashMap<String, ReplacementSpec>();
            if (this.spec != null)
                {
                this.specs.put(spec.toReplace.getName(), spec);
                this.spec = null;
                }
            }
        
        this.specs.put(toReplace.getName(), new ReplacementSpec(toReplace, replaceWith, fieldMap));
        }
        
    public Exp replace(Exp e, boolean changeTupleToProjection)
        {
        // The flag becomes the outermost context entry; nodes below push and pop their own values
        // above it, so it governs references until one of them does.
        context.push(changeTupleToProjection);
        Exp result = ExpVisitor.visit(e, this);
        context.pop();
        return result;
        }
    
    public Alpha replaceInAlpha(Alpha a)
        {
        return replaceInAlpha(a, false);
        }

    public Alpha replaceInAlpha(Alpha a, boolean checkUnusedVars)
        {
        // The flag is restored on both exits; the per-alpha state below is reset on each call.
        boolean saveSPV = setProjectionVars;
        setProjectionVars = true;
        varsProcessed = new HashSet<String>();
        varsInUse = a.getVariables();
        varsChanged = false;
        // The replaced variables count as processed, so checkVar never rewrites their own ranges.
        if (spec != null)
            varsProcessed.add(spec.toReplace.getName());
        else
            {
            for (ReplacementSpec s : specs.values())
                varsProcessed.add(s.toReplace.getName());
            }
        // References in targets may become projections when set types differ; those in the
        // qualifier may not.
        Exp targets = replace(a.getTargets(), true);
        Exp qualifier = replace(a.getQualifier(), false);
        
        // checkUnusedVars forces a rebuild, so the variable list is recomputed even when nothing
        // was replaced.
        if (targets != a.getTargets() || qualifier != a.getQualifier() || varsChanged || checkUnusedVars)
            {
            setProjectionVars = saveSPV;
            List<TupleVariable> usedVars = DependencyTracker.getUsedVars(varsInUse, 
                    new VarLocator.FromList(varsInUse), targets, qualifier);
            return new Alpha(targets, usedVars, qualifier, a);
            }
        else
            {
            setProjectionVars = saveSPV;
            return a;
            }
        }

    public static Exp replace(Exp e, TupleVariable toReplace, Exp replaceWith)
        {
        ExpReplace listener = new ExpReplace(toReplace, replaceWith, null);
        return listener.replace(e, false);
        }

    public static Exp replace(Exp e, TupleVariable toReplace, Exp replaceWith, Map<String, String> fieldMap,
            boolean changeTupleToProjection)
        {
        ExpReplace listener = new ExpReplace(toReplace, replaceWith, fieldMap);
        return listener.replace(e, changeTupleToProjection);
        }
    
    public static List<TupleVariable> replaceChildSelectVars(List<TupleVariable> vars, TupleVariable toReplace, 
            TupleVarRef replaceWith, Map<String, String> fieldMap)
        {
        // Only variables whose range is a field select are rewritten, keeping their names: e.g. c
        // over p.items with p replaced by q becomes c over q.items. The input list is returned
        // when no range changed.
        ExpReplace listener = new ExpReplace(toReplace, replaceWith, fieldMap);
        boolean changed = false;
        List<TupleVariable> newVars = new ArrayList<TupleVariable>();
        for (TupleVariable v : vars)
            {
            if (v.getRange().getCode() == Exp.Codes.FIELDSELECT)
                {
                Exp newRange = listener.replace(v.getRange(), false);
                if (newRange != v.getRange())
                    {
                    TupleVariable newV = new TupleVariable(v.getName(), newRange, v.getSource());
                    newVars.add(newV);
                    changed = true;
                    }
                else
                    newVars.add(v);
                }
            else
                newVars.add(v);
            }
        if (changed)
            return newVars;
        else
            return vars;
        }
    
    public static Alpha replaceInAlpha(Alpha a, TupleVariable toReplace, Exp replaceWith,
            Map<String, String> fieldMap)
        {
        ExpReplace replacer = new ExpReplace(toReplace, replaceWith, fieldMap);
        return replacer.replaceInAlpha(a);
        }

    @Override
    protected Exp visit(Alpha a, Stage stage)
        {
        // Inside an alpha, references are not turned into projections until a projection target
        // pushes true.
        if (stage == Stage.before)
            context.push(false);
        else if (stage == Stage.after)
            context.pop();

        return super.visit(a, stage);
        }
    
    @Override
    protected Exp visit(Filter f, Stage stage)
        {
        // The condition, visited after the base, is not a projection context; the base keeps the
        // enclosing value.
        if (stage == Stage.afterBase)
            context.push(false);
        else if (stage == Stage.after)
            context.pop();

        return super.visit(f, stage);
        }
    
    @Override
    protected Exp visit(Projection p, Stage stage)
        {
        // The base is not a projection context; its targets are, through visitTarget.
        if (stage == Stage.before)
            context.push(false);
        else if (stage == Stage.afterBase)
            context.pop();
        else if (stage == Stage.after && setProjectionVars)
            return RewriteUtils.setProjectionVar(p, this);

        return super.visit(p, stage);
        }

    @Override
    protected Exp visitTarget(Projection parent, int index, Exp target, Stage stage)
        {
        if (stage == Stage.before)
            context.push(true);
        else if (stage == Stage.after)
            context.pop();

        return super.visitTarget(parent, index, target, stage);
        }

    @Override
    protected Exp visitParam(Apply parent, int index, Exp param, Stage stage)
        {
        // agg-infos are potentially scalar and should not be replaced with
        // projections
        if (parent.isFunc("__AGGINFO__") && index == 1)
            {
            // The push at before is undone by the call at the following stage.
            if (stage == Stage.before)
                context.push(false);
            else
                context.pop();
            }
            
        return super.visitParam(parent, index, param, stage);
        }

    @Override
    protected Exp visit(TupleVarRef v)
        {
        // skip is on while a replaced field select's set is visited, leaving that reference for
        // visit(FieldSelect) to rewrite.
        if (!skip)
            {
            ReplacementSpec s = getSpec(v);
            if (s != null)
                return createTupleRefReplacement(s);
            }
        
        // References matching no spec may still be rewritten by checkVar when their variable's
        // range changes.
        return checkVar(v);
        }
    
    @Override
    protected Exp visit(FieldSelect fs, Stage stage)
        {
        // For a field select on a replaced variable, before turns skip on, and after builds the
        // new select and turns skip off.
        ReplacementSpec s = getSpec(fs.getSet());
        if (stage == Stage.before && s != null)
            {
            // we don't want to check fs.getSet(), we'll assume it's one variable
            skip = true;
            }
        else if (stage == Stage.after && s != null)
            {
            skip = false;
            AbstractSet set = s.toReplace.getSetFromType();
            Field f = set.get(fs.getFieldName());
            // the field map takes precedence over the field names of the set
            String name =  (s.fieldMap != null) ? s.fieldMap.get(fs.getFieldName()) : null;
            // Example: with field map {id -> key}, p.id becomes q.key; without a map the set's own
            // field name for id is used, and an unknown field keeps its name.
            if (name == null)
                name =  (f != null) ? f.getName() :  fs.getFieldName();
            // replaceWith is cloned so each occurrence gets its own node.
            return FieldSelect.createAndBind(s.replaceWith.clone(), name, fs.getSource());
            }
        
        return super.visit(fs);
        }

    private Exp createTupleRefReplacement(ReplacementSpec spec)
        {
        // With the flag on and toReplace's set type not compatible with the replacement's, a DEDUP
        // projection shaped by toReplace's type is built over the replacement using the field map;
        // otherwise a clone is returned.
        if (context.peek() && !spec.toReplace.getSetFromType().isCompatible(spec.replaceWith.getSetFromType()))
            return ExpUtils.createProjectionFromType(spec.toReplace.getType(), spec.replaceWith, Projection.ProjectionKind.DEDUP,
                    spec.fieldMap, spec.toReplace.getSource());
        else
            return spec.replaceWith.clone();
        }

    private Exp checkVar(TupleVarRef vref)
        {
        // Each variable is examined once per replaceInAlpha call. If its range changes, a new
        // variable named from the old name and the new range's node id is placed after it. A spec
        // mapping the old variable to the new one is then added, so this and later references
        // point at it.
        if (varsProcessed != null && !varsProcessed.contains(vref.getName()))
            {
            varsProcessed.add(vref.getName());
            TupleVariable v = ExpUtils.findVar(varsInUse, vref.getName());
            if (v != null)
                {
                // This recursive replace uses the same listener, so variables named in the range
                // are checked too; the name is already marked processed, which stops a range that
                // refers back to it from recursing again.
                Exp newRange = replace(v.getRange(), context.peek());
                if (newRange != v.getRange())
                    {
                    TupleVariable newv = new TupleVariable(vref.getName() + "." + newRange.getNodeId(), newRange, v.getSource());
                    addNewVar(newv, v);
                    
                    TupleVarRef newvref = new TupleVarRef(newv);
                    add(v, newvref, null);
                    varsProcessed.add(newv.getName());
                    return newvref;
                    }
                }
            }
        
        return vref;
        }

    private void addNewVar(TupleVariable newv, TupleVariable v)
        {
        // indexOf is taken before copying; the copy keeps the same order, so the index stays
        // valid.
        int index = varsInUse.indexOf(v);
        // copy the variable list on the first change
        if (!varsChanged)
            {
            varsInUse = new ArrayList<TupleVariable>(varsInUse);
            varsChanged = true;
            }
        // The new variable goes right after the one it replaces, or at the end when that one is
        // not in the list.
        if (index >= 0)
            varsInUse.add(index+1, newv);
        else
            varsInUse.add(newv);
        }

    private ReplacementSpec getSpec(Exp e)
        {
        // With one spec the expression is compared with the variable directly; with a map it is
        // matched by the name RewriteUtils.varFromExp extracts, and an expression naming no
        // variable matches nothing.
        if (spec != null && e.equals(spec.toReplace))
            return spec;
        else if (specs != null)
            {
            String name = RewriteUtils.varFromExp(e);
            return name == null? null : specs.get(name);
            }
        else
            return null;
        }

    /**
     * {@inheritDoc}
     * @see org.lanvira.kel.semantics.calculus.VarLocator#findVariable(java.lang.String)
     */
    @Override
    public TupleVariable findVariable(String name)
        {
        // Includes variables checkVar has added.
        return ExpUtils.findVar(varsInUse, name);
        }

    /**
     * Holds one replacement; its fields are set once here and only read afterwards.
     */
    private static class ReplacementSpec
        {
        public TupleVariable toReplace;
        public Exp replaceWith;
        public Map<String, String> fieldMap;

        public ReplacementSpec(TupleVariable toReplace, Exp replaceWith,
                Map<String, String> fieldMap)
            {
            this.toReplace = toReplace;
            this.replaceWith = replaceWith;
            this.fieldMap = fieldMap;
            }
        }
    }
