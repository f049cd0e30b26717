/*
 * Walks an expression tree and rewrites tuple-variable references whose ranges change during the
 * walk, keeping the enclosing alphas' variable lists in step. In followed positions (filter,
 * projection and join bases, alpha bodies, some function parameters), a reference's range is
 * visited. If it comes back different, a variable holding the new range is reused or created and
 * the old name is recorded as a fixup. Elsewhere (conditions, targets, field-select sets)
 * references are only renamed through the fixup maps. The follow, fixup, variable-list and alpha
 * stacks are shared by all visits, and each push is paired with a pop in a finally block.
 */
package org.lanvira.kel.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.MultiMap;

public class ExpRefVisitor extends ExpVisitor implements VarLocator
    {
    /**
     * The same object as the base class's listener, kept under its own type so the
     * followed-reference callbacks can be reached; the constructor hands it this visitor.
     */
    private ExpRefListener refListener;
    
    // varStack and alphaStack hold one entry for each alpha currently being processed
    // (innermost on top); the fixup stack maps replaced variable names to their replacements
    private Stack<Boolean> followStack = new Stack<Boolean>();
    /**
     * One map per open filter, projection, join or alpha target list, from a replaced variable
     * name to its replacement; lookups go from the top down, so inner contexts win.
     */
    private Stack<HashMap<String, TupleVariable>> varFixupStack = new Stack<HashMap<String, TupleVariable>>();
    /**
     * The map most recently popped, so parameters evaluated in parameter 0's context can still see
     * fixups made while visiting parameter 0; null until the first pop.
     */
    private HashMap<String, TupleVariable> lastFixupContext = null;
    /**
     * Entries here and in alphaStack are pushed and popped together by pushVarList and popVarList,
     * so the same index refers to the same alpha.
     */
    private Stack<VarListInfo> varStack = new Stack<VarListInfo>();
    private Stack<Exp> alphaStack = new Stack<Exp>();
    
    public ExpRefVisitor(ExpRefListener listener)
        {
        super(listener);
        this.refListener = listener;
        listener.setVisitor(this);
        }

    /**
     * Only a changed tree is passed to SharedBranchNormalizer; when nothing changed the input
     * object itself is returned, so callers can detect change by identity.
     */
    public static Exp visit(Exp e, ExpRefListener listener)
        {
        ExpRefVisitor visitor = new ExpRefVisitor(listener);
        Exp ne = visitor.visit(e);
        if (ne != e)
            return SharedBranchNormalizer.normalize(ne);
        return e;
        }
    
    private void pushFollowRef(boolean on)
        {
        followStack.push(on);
        }
    
    private void popFollowRef()
        {
        followStack.pop();
        }
    
    private boolean followRefs()
        {
        if (followStack.isEmpty())
            return false;
        else
            return followStack.peek();
        }
    
    private void pushFixupContext()
        {
        pushFixupContext(null);
        }
    
    private void pushFixupContext(HashMap<String, TupleVariable> context) 
        {
        // A null context gets a fresh empty map; a non-null one is pushed as is, so fixups added
        // while it is on top go into that shared map.
        varFixupStack.push(context != null ? context : new HashMap<String, TupleVariable>());
        }
    
    private void popFixupContext()
        {
        // Remembering the popped map is what lets visitParam reuse it for the next parameter.
        lastFixupContext = varFixupStack.pop();
        }
    
    private void addFixup(String oldVar, TupleVariable newVar)
        {
        // Records oldVar -> newVar in the innermost map, then repeats for any entry whose value
        // matches the name just handled, so chains collapse onto the newest variable; e.g. with {a
        // -> b}, adding b -> c also records a -> c, and the loop ends when no entry points at the
        // last key.
        if (!newVar.equals(oldVar))
            {
            Map<String,TupleVariable> fixups = varFixupStack.peek();
            do
                {
                fixups.put(oldVar, newVar);
                oldVar = findReverseFixup(fixups, oldVar);
                }
            while (oldVar != null);
            }
        }
    
    private String findReverseFixup(Map<String, TupleVariable> fixups, String target)
        {
        for (Map.Entry<String, TupleVariable> fixup : fixups.entrySet())
            {
            if (fixup.getValue().equals(target))
                return fixup.getKey();
            }
        return null;
        }
    
    private TupleVariable checkFixup(String v)
        {
        // Searches from the innermost fixup map outwards and returns the first hit, or null when
        // no open context renamed v.
        for (int i = varFixupStack.size() - 1; i >= 0; i--) 
            {
            TupleVariable fixup = varFixupStack.get(i).get(v);
            if (fixup != null)
                return fixup;
            }
        
        return null;
        }

    private void pushVarList(Exp a, List<TupleVariable> list)
        {
        alphaStack.push(a);
        varStack.push(new VarListInfo(list));
        }

    private void popVarList()
        {
        varStack.pop();
        alphaStack.pop();
        }

    private void addVar(TupleVariable v, TupleVariable original)
        {
        // Adds v to the innermost alpha and indexes it against original and every variable reached
        // from it through VarRangeRef chains, so findExistingVar can reuse v for any of them.
        VarListInfo i = varStack.peek();
        if (!i.modified)
            {
            // copy the list before the first modification
            i.vars = new ArrayList<TupleVariable>(i.vars);
            }
        
        i.vars.add(v);
        
        // Each pass moves to the variable that original's range names; the chain stops at a range
        // that is not a VarRangeRef or a name that is not visible. Since originals is overwritten
        // each pass, it ends up mapping v to the last variable of the chain.
        for (; original != null; original = followVar(original)) 
            {
            // keep a map of all the originals that correspond to this variable
            i.rewritten.put(original.getName(), v);
            i.originals.put(v.getName(), original.getName());
            }
        
        // Setting modified is what makes visit(Alpha) rebuild the alpha even when its targets come
        // back unchanged.
        i.modified = true;
        // make sure the new variables range has the alpha as the parent (as it is essentially
        // a child of the alpha)
        v.getRange().setParent(alphaStack.peek());
        }
    
    private TupleVariable findExistingVar(TupleVariable original, Exp newRange)
        {
        // Returns a variable already created in the innermost alpha for original, or for any
        // variable on its VarRangeRef chain, whose range is equivalent to newRange; this keeps
        // repeated visits of one reference from adding duplicate variables.
        VarListInfo i = varStack.peek();
        
        // loop through original and all replacements (and their replacements)
        // until we find a matching range
        for (; original != null; original = followVar(original)) 
            {
            for (TupleVariable toCheck : i.rewritten.getAsList(original.getName()))
                {
                if (ExpUtils.isEquivalent(newRange, toCheck.getRange()))
                    return toCheck;
                }
            }
        return null;
        }
    
    private TupleVariable followVar(TupleVariable v)
        {
        // One step of a VarRangeRef chain: the variable this one's range names, searched across
        // all open alphas, or null for any other kind of range.
        if (v.getRange().getCode() == Exp.Codes.VARRANGEREF)
            return findVar(((VarRangeRef)v.getRange()).getName());
        else
            return null;
        }

    private VarListInfo getVarListInfo()
        {
        return varStack.peek();
        }

    public TupleVariable findVar(TupleVarRef ref)
        {
        return findVar(ref.getName());
        }
    
    @Override
    public TupleVariable findVariable(String name)
        {
        return findVar(name);
        }

    public String findOriginal(String v)
        {
        // Only the innermost alpha's map is consulted, so a name not created by addVar there gives
        // null.
        VarListInfo info = varStack.peek();
        return info.originals.get(v);
        }

    public TupleVariable findVar(String name)
        {
        // look through the stack of varlists (associated with currently-being-processed
        // alphas, as we can encounter variables from parents)
        for (int i = varStack.size()-1; i >= 0; i--)
            {
            VarListInfo info = varStack.get(i);
            TupleVariable v = ExpUtils.findVar(info.vars, name);
            if (v != null)
                return v;
            }
        
        return null;
        }

    public TupleVariable findFixup(String name)
        {
        return checkFixup(name);
        }

    public TupleVarRef addNewVar(Exp range)
        {
        // Named after the range's unique name and added with no original to index; needs at least
        // one alpha on the stack.
        TupleVariable v = new TupleVariable(range.getUniqueName(), range, range.getSource());
        addVar(v, null);
        return new TupleVarRef(v);
        }
    
    public void createChildSetFixups(String toReplace, TupleVariable replaceWith)
        {
        // NOTE: only the current varlist is checked, not all visible varlists
        VarListInfo i = varStack.peek();
        // A copy is iterated because addNewVar below appends to the same list.
        List<TupleVariable> varsToCheck = new ArrayList<TupleVariable>(i.vars);
        for (TupleVariable toCheck : varsToCheck)
            {
            Exp range = toCheck.getRange();
            if (range.getCode() == Exp.Codes.FIELDSELECT)
                {
                FieldSelect fs = (FieldSelect)range;
                // Matches variables ranging over a field of the replaced set: e.g. c over p.items
                // when p is replaced by q gets a new variable over q.items, and c is fixed up to
                // it.
                if (fs.getSet().equals(toReplace))
                    {
                    FieldSelect newFs = FieldSelect.createAndBind(new TupleVarRef(replaceWith), fs.getFieldName(), fs.getSource());
                    TupleVarRef newVarRef = addNewVar(newFs);
                    TupleVariable newVar = findVar(newVarRef.getName());
                    addFixup(toCheck.getName(), newVar);
                    // recurse so we also get children of children
                    createChildSetFixups(toCheck.getName(), newVar);
                    }
                }
            }
        }
    
    private void createChildSetFixupsFromParents()
        {
        // Applies every open fixup, outermost map first, to the innermost alpha's variables, so
        // child field-select variables of a set renamed in an enclosing context are renamed here
        // too.
        for (int i = 0; i < varFixupStack.size(); i++)
            {
            for (Map.Entry<String, TupleVariable> fixup : varFixupStack.get(i).entrySet())
                createChildSetFixups(fixup.getKey(), fixup.getValue());
            }
        }

    // =================================== filters ===========================

    @Override
    protected Exp visit(Filter f)
        {
        // A fresh context per filter lets renames made in the base reach the condition, while the
        // pop keeps them out of sibling expressions; the popped map stays in lastFixupContext.
        pushFixupContext();
        try
            {
            return super.visit(f);
            }
        finally
            {
            popFixupContext();
            }
        }
    
    @Override
    protected Filter visitBase(Filter f)
        {
        // References in the base are followed into their ranges; those in the condition below are
        // only renamed.
        pushFollowRef(true);
        try
            {
            return super.visitBase(f);
            }
        finally
            {
            popFollowRef();
            }
        }

    @Override
    protected Filter visitCond(Filter f)
        {
        pushFollowRef(false);
        try
            {
            return super.visitCond(f);
            }
        finally
            {
            popFollowRef();
            }
        }

    // =================================== projections ===========================

    @Override
    protected Exp visit(Projection p)
        {
        // Same scoping as for filters: base renames reach the targets and end with the projection.
        pushFixupContext();
        try
            {
            return super.visit(p);
            }
        finally
            {
            popFixupContext();
            }
        }
    
    @Override
    protected Projection visitBase(Projection p)
        {
        // Base references are followed; target references below are only renamed.
        pushFollowRef(true);
        try
            {
            return super.visitBase(p);
            }
        finally
            {
            popFollowRef();
            }
        }

    @Override
    protected Projection visitTargets(Projection p)
        {
        pushFollowRef(false);
        try
            {
            return super.visitTargets(p);
            }
        finally
            {
            popFollowRef();
            }
        }

    // =================================== Joins ===========================
    @Override
    protected Exp visit(Join j)
        {
        // Same scoping as for filters and projections, applied to the join's base and condition.
        pushFixupContext();
        try
            {
            return super.visit(j);
            }
        finally
            {
            popFixupContext();
            }
        }
    
    @Override
    protected Join visitBase(Join j)
        {
        pushFollowRef(true);
        try
            {
            return super.visitBase(j);
            }
        finally
            {
            popFollowRef();
            }
        }

    @Override
    protected Join visitCond(Join j)
        {
        pushFollowRef(false);
        try
            {
            return super.visitCond(j);
            }
        finally
            {
            popFollowRef();
            }
        }

    // =================================== aggregations ===========================
    @Override
    protected Exp visit(Alpha a)
        {
        // Kept because a may be replaced by a rebuilt alpha, and both must lose the locator in the
        // finally block.
        final Alpha original = a;
        // The alpha's own list is pushed uncopied; addVar copies it before the first change, so
        // the input alpha's list is left as it was.
        pushVarList(a, a.getVariables());
        pushFollowRef(true);
        try
            {
            VarListInfo i = getVarListInfo();
            // While visiting, the alpha resolves names through the VarListInfo, which searches
            // every open alpha and sees variables added during the visit.
            a.setLocator(i);
            listener.visit(a, ExpListener.Stage.before);
            Exp targets = null;
            pushFixupContext();
            try
                {
                // targets shouldn't be affected by fixups generated from the target list
                // but should be from fixups from parents
                createChildSetFixupsFromParents();
                targets = visit(a.getTargets());
                }
            finally
                {
                popFixupContext();
                }
            // Rebuilt when the targets changed or variables were added; the qualifier is not
            // visited here, and the variable list is whatever getUsedVars finds for the new
            // targets and the qualifier.
            if (targets != a.getTargets() || i.modified)
                {
                a = new Alpha(targets, i.getUsedVars(targets, a.getQualifier()), a.getQualifier(), a);
                a.setLocator(i); // make sure the alpha has a locator too
                }
            return listener.visit(a, ExpListener.Stage.after);
            }
        finally
            {
            // Locators are cleared on both the rebuilt and the original alpha, and the stacks are
            // popped even when the visit throws.
            a.setLocator(null);
            original.setLocator(null);
            popVarList();
            popFollowRef();
            }
        }

    // =========================== field selects ============
    
    /**
     * @{inheritDoc}
     * @see org.lanvira.kel.transform.ExpVisitor#visit(org.lanvira.kel.semantics.exp.FieldSelect)
     */
    @Override
    protected Exp visit(FieldSelect fs)
        {
        // The set of a field select is not followed, only renamed through fixups, so it keeps
        // selecting from the same variable or its recorded replacement.
        pushFollowRef(false);
        try
            {
            return super.visit(fs);
            }
        finally
            {
            popFollowRef();
            }
        }


    // =========================== variables ===========================

    @Override
    protected Exp visit(TupleVarRef v)
        {
        if (followRefs())
            {
            // A followed reference to a name no open alpha declares is treated exactly like an
            // unfollowed one.
            TupleVariable tv = findVar(v);
            if (tv == null)
                {
                // if we can't find a variable, we can just fall back to the non-followRef 
                // code
                listener.visit(v, ExpListener.Stage.before);
                TupleVariable newVar = checkFixup(v.getName());
                if (newVar != null)
                    v = new TupleVarRef(newVar);
                return listener.visit(v, ExpListener.Stage.after);
                }
            
            refListener.visitFollowedRef(v, ExpListener.Stage.before);
            // The whole range is visited; replaceVarRef switches to a variable holding the result
            // only if it is a different object.
            Exp origRange = tv.getRange(true);
            Exp newRange = visit(origRange);
            TupleVarRef updated = replaceVarRef(v, tv, origRange, newRange);
            
            // now do a replacement on the updated reference to allow for a replacement
            // or not
            Exp newExp = refListener.visitFollowedRef(updated, ExpListener.Stage.after);
            // Passing updated as the original range means a listener result identical to updated
            // is returned as is, while any other expression becomes, or is matched to, a variable
            // holding it.
            return replaceVarRef(updated, null, updated, newExp);
            }
        else
            {
            listener.visit(v, ExpListener.Stage.before);
            // Unfollowed references are only renamed when some open fixup map holds their name.
            TupleVariable newVar = checkFixup(v.getName());
            if (newVar != null)
                v = new TupleVarRef(newVar);
            return listener.visit(v, ExpListener.Stage.after);
            }
        }
    /**
     * @param origVar the original variable (can be null)
     * @param origRange the original range
     * @param newRange the updated range
     */
    private TupleVarRef replaceVarRef(TupleVarRef origRef, TupleVariable origVar, Exp origRange, Exp newRange)
        {
        // Returns origRef unchanged when newRange is the same object as origRange; otherwise the
        // result refers to a variable holding newRange, and origRef's name plus its child
        // field-select variables are fixed up to it.
        if (newRange != origRange)
            {
            // it is no good to run the code below if we end up with a simple variable
            // reference
            if (newRange.getCode() == Exp.Codes.TUPLEVARIABLE)
                {
                // A plain reference result is adopted directly: a visible variable gets fixups,
                // while an unknown one is returned without any.
                TupleVarRef ref = (TupleVarRef)newRange;
                TupleVariable newVar = findVar(ref);
                if (newVar != null)
                    {
                    // the replacement range already exists
                    addFixup(origRef.getName(), newVar);
                    createChildSetFixups(origRef.getName(), newVar);
                    return new TupleVarRef(newVar);
                    }
                else
                    {
                    // we don't have a simple replacement to do so just return the variable
                    return (TupleVarRef)newRange;
                    }
                }
            // Only the listener pass leaves origVar null; if the name is not visible it stays
            // null, findExistingVar then finds nothing, and a fresh variable is added.
            if (origVar == null)
                origVar = findVar(origRef);
            // did we create a new var?
            TupleVariable newVar = findExistingVar(origVar, newRange);
            if (newVar == null)
                {
                // Named after the new range, with origRef's source.
                newVar = new TupleVariable(newRange.getUniqueName(), newRange, origRef.getSource());
                addVar(newVar, origVar);
                }
            addFixup(origRef.getName(), newVar);
            createChildSetFixups(origRef.getName(), newVar);
            return new TupleVarRef(newVar);
            }
        else
            return origRef;
        }
    
    /**
     * {@inheritDoc}
     * @see org.lanvira.kel.transform.ExpVisitor#visit(org.lanvira.kel.semantics.calculus.VarRangeRef)
     */
    @Override
    protected Exp visit(VarRangeRef v)
        {
        // A VarRangeRef goes through the same following and fixup logic as a tuple-variable
        // reference.
        return visit((TupleVarRef)v);
        }

    // =================================== apply ===========================
    @Override
    protected Exp visitParam(Apply a, int which, Exp param)
        {
        // Parameter 1 of a PARAM1_IN_PARAM0_CONTEXT function, and each variadic parameter past the
        // fixed ones of a VARPARAMS_IN_PARAM0_CONTEXT function, get the last popped map on top.
        // When parameter 0 was a filter, projection or join, that is its map, so its renames apply
        // here and new fixups join it.
        if ((which == 1 && a.isFuncWith(FuncDef.PARAM1_IN_PARAM0_CONTEXT)) || (a.isFuncWith(FuncDef.VARPARAMS_IN_PARAM0_CONTEXT) && which >= a.getFixedParamCount()))
            {
            // reuse the fixup context left behind by the last popped context
            pushFixupContext(lastFixupContext);
            try
                {
                return super.visitParam(a, which, param);
                }
            finally
                {
                popFixupContext();
                }
            }
        else
            {
            // Every other parameter follows references only when the function is marked
            // PARAM0_IS_SET.
            boolean follow = a.isFuncWith(FuncDef.PARAM0_IS_SET);
            pushFollowRef(follow);
            try
                {
                return super.visitParam(a, which, param);
                }
            finally
                {
                popFollowRef();
                }
            }
        }
    
    /**
     * Variable list info - also doubles as a {@link VarLocator}
     */
    private class VarListInfo implements VarLocator
        {
        /**
         * Starts as the alpha's own list and is replaced by a copy on the first addVar.
         */
        public List<TupleVariable> vars;
        /**
         * Original variable name to every replacement created for it or for a variable whose range
         * refers to it; read by findExistingVar.
         */
        public MultiMap<String, TupleVariable> rewritten;
        public Map<String, String> originals; // index new name to original name
        /**
         * Set by addVar; tells visit(Alpha) to rebuild the alpha.
         */
        public boolean modified;
        
        public VarListInfo(List<TupleVariable> vars)
            {
            this.rewritten = new MultiMap<String, TupleVariable>();
            this.originals = new HashMap<String, String>();
            this.modified = false;
            this.vars = vars;
            }
        
        public List<TupleVariable> getUsedVars(Exp... roots)
            {
            // The visitor itself is the locator, so names resolve across all open alphas rather
            // than only this list.
            return DependencyTracker.getUsedVars(vars, ExpRefVisitor.this, roots);
            }

        /**
         * @{inheritDoc}
         * @see org.lanvira.kel.semantics.calculus.VarLocator#findVariable(java.lang.String)
         */
        @Override
        public TupleVariable findVariable(String name)
            {
            // Resolves through all open alphas, not only this one's list.
            return findVar(name);
            }
        }
    }
