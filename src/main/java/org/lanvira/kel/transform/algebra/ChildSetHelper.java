package org.lanvira.kel.transform.algebra;

import java.util.HashSet;
import java.util.Set;

import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;

/**
 * This does an extensive check for the situation that 
 * RemoveParentsFromChildSet is trying to optimize.
 * If the rule should apply, it returns true and provides
 * the needed information via accessor methods.
 */
public class ChildSetHelper
    {
    /**
     * rule should apply
     */
    private boolean isChildSetOp = false;
    
    /**
     * if true, only the closed var was bound in the range of the open var
     */
    private boolean setOnly;
    
    /**
     * The open variable that we're looking to replace
     */
    private TupleVariable open;
    
    /**
     * The name of the open variable
     */
    private String openVar;
    
    /**
     * The name of the parent variable that is in the bounds of 
     * child set expression (could be the open variable)
     */
    private String parentVar;
    
    /**
     * The name of the child variable
     */
    private String childVar;
    
    /**
     * The name of the child set field in the parent 
     */
    private String childFieldName;
    
    /**
     * The name of the other field bound to the parent range
     */
    private String linkedVar;
    
    /**
     * The child set alpha
     */
    private Alpha range;
    
    /**
     * Filter to apply to child role player
     */
    private Exp filter;

    
    public ChildSetHelper(Exp e, Exp baseSet, Exp value)
        {
        isChildSetOp = test(e, baseSet, value);
        }
    
    /**
     * A null second child means the set-only case with child 0 as the base set. An aggregate first
     * child supplies the range and child 1 is the uniqueness value. Anything else never matches.
     */
    public ChildSetHelper(Apply a)
        {
        if (a.getChild(1) == null)
            isChildSetOp = test(a, a.getChild(0), null);
        else if (AggUtils.isAggregateAlpha(a.getChild(0)))
            isChildSetOp = test(
                    a, 
                    AggUtils.extractAggregateRange(a, true), 
                    a.getChild(1));
        else
            isChildSetOp = false;
        }
    
    /**
     * Did the replacement happen?
     * @return
     */
    public boolean isChildSetOp()
        {
        return isChildSetOp;
        }
    
    /**
     * There should be no need for a UID field on the bound set
     * @return
     */
    public boolean isSetOnly()
        {
        return setOnly;
        }
    
    /**
     * See if there's a filter that needs to be applied to the
     * bound parent before searching for children
     * @return
     */
    public boolean hasFilter()
        {
        // The filter starts as Constant.t in test() and only grows by conjunction, so false here
        // means no extra predicates were collected.
        return !filter.isTrue();
        }
    
    /**
     * Get the open variable
     * @return
     */
    public TupleVariable getOpenVar()
        {
        return open;
        }
    
    /**
     * Get the child variable
     * @return
     */
    public TupleVariable getChildVar()
        {
        return ExpUtils.findVar(range, childVar);
        }
    
    /**
     * Build an adjusted version of the child variable that
     * might have to be bound to the open variable
     * @return
     */
    public TupleVariable buildAdjustedChildVar()
        {
        // When the child's range points at a parent variable other than the open one, it is
        // rebound to the open variable. When the open variable is itself the parent, the child is
        // returned unchanged.
        TupleVariable child = getChildVar();
        if (!openVar.equals(parentVar))
            {
            TupleVariable parent = ExpUtils.findVar(range, parentVar);
            Exp adjusted = ExpUtils.replaceVariable(
                    child.getRange(),
                    parent,
                    new TupleVarRef(open));
            child = new TupleVariable(
                    child.getName(), 
                    adjusted, 
                    child.getSource());
            }
        return child;
        }

    /**
     * Check if the expression handled by this rule matches the following 
     * expectations:
     * <pre>
     *  1.  Range has two variables - parent and child share the
     *      same uniqueness qualifier.
     *  2.  Qualifier only reduces the child or parent sets
     * </pre>
     * @param e expression to check (comparison used to form bound)
     * @param baseSet base set for quantifier
     * @param value  uniqueness qualifier (null for SetOnly check)
     * @return
     */
    private boolean test(Exp e, Exp baseSet, Exp value)
        {
        // Starts as true so createAnd can accumulate predicates and hasFilter() reports none by
        // default.
        filter = Constant.t;  // initialize
        // A null uniqueness value selects the set-only path; validate() uses this flag to decide
        // which links are required.
        setOnly  = (value == null);
        FormulaInfo info = FormulaClassifier.classifier.classify(e);
        
        // we can only replace open variables
        if (info.openVars.size() == 1)
            {
            openVar = info.openVars.iterator().next();
            open = ExpUtils.findVar(e, openVar);
            if (open != null)
                {
                // figure out whether we have a set-only expression (should 
                // be the simple case of Filter(x, expr))
                if (setOnly)
                    {
                    // Set-only requires an alpha with exactly one variable, which must be a child
                    // set of the open variable.
                    if (baseSet.getCode() == Exp.Codes.ALPHA)
                        {
                        range = (Alpha) baseSet;
                        if (range.getVariables().size() == 1)
                            {
                            findChildVar(range, openVar);
                            if (childVar != null
                                    && validate(e, range.getQualifier()))
                                return true;
                            }
                        }
                    }
                else
                    {
                    // look for a variable based on the range of the 
                    // open variable in the comparison
                    range = (Alpha)baseSet;
                    // With two variables, the non-FieldSelect one is the parent (linked) and the
                    // other selects the child field from it.
                    if (range.getVariables().size() == 2)
                        {
                        findLinkedVar(range);
                        if (linkedVar != null)
                            {
                            findChildVar(range, linkedVar);
                            if (childVar != null
                                    && validate(e, range.getQualifier()))
                                return true;
                            }
                        }
                    else if (range.getVariables().size() == 1)
                        {
                        // parent and child defined via same range
                        linkedVar = openVar;
                        // With one variable, the child must select a field directly from the open
                        // variable.
                        findChildVar(range, linkedVar);
                        if (childVar != null
                                && validate(e, range.getQualifier()))
                            return true;
                        }
                    }
                }
            }
        return false;
        }
    
    /**
     * Find the parent variable - this is the non-FieldSelect in the
     * range.  If there isn't one, just grab the last variable with a 
     * FieldSelect.
     * @param range
     */
    private void findLinkedVar(Alpha range)
        {
        // The last variable whose range is not a FieldSelect wins. If every range is a
        // FieldSelect, linkedVar stays null and test() fails.
        linkedVar = null;
        for (TupleVariable v : range.getVariables())
            if (v.getRange().getCode() != Exp.Codes.FIELDSELECT)
                linkedVar = v.getName();
        }
    
    /**
     * Find the child variable - this is the one that points at the 
     * parent variable.  This sets up all of the field-based data 
     * for the child as well.  
     * @param range
     * @param parentVar
     */
    private void findChildVar(Alpha range, String parentVar)
        {
        // The first matching variable is used. The parent name and child field name are recorded
        // here and later read by validate() and buildRange().
        childVar = null;
        for (TupleVariable v : range.getVariables())
            if (v.getRange().getCode() == Exp.Codes.FIELDSELECT)
                {
                FieldSelect fs = (FieldSelect)v.getRange();
                if (fs.getSet().equals(parentVar))
                    {
                    childVar = v.getName();
                    this.parentVar = parentVar;
                    childFieldName = fs.getFieldName();
                    return;
                    }
                }
        }
    
    /**
     * Check the linked variable's descriptor and make sure it 
     * is a super-set of the open variable's descriptor less the
     * child set field (if present)
     * @param e
     * @param qualifier 
     * @return
     */
    private boolean validate(Exp e, Exp qualifier)
        {
        // validate the linked variable's range
        if (linkedVar != null && !linkedVar.equals(openVar))
            {
            // Replaces the variable found in the expression with the one declared in the range, so
            // both sides of the subset check come from the same alpha.
            open = ExpUtils.findVar(range, openVar);
            TupleVariable linked = ExpUtils.findVar(range, linkedVar);
            // UID and the child set field are excluded on both sides, since these are the fields
            // expected to differ between parent and open variable.
            Set<String> fields = new HashSet<String>();
            fields.add("UID");
            fields.add(childFieldName);
            if (!ExpUtils.isSubsetOf(
                    linked.getRange(true), 
                    open.getRange(true),
                    fields, 
                    fields))
                return false;
            }
        
        // validate the conditions
        boolean hasUIDLink = false;
        boolean hasChildLink = false;
        // Every factor must be a UID link, a child link or a predicate over the three known
        // variables. Any other factor rejects the match.
        for (Exp factor : qualifier.getFactorList())
            {
            // we should see either linkedVar/.UID = openVar/.UID (or vice versa)
            FormulaInfo info = FormulaClassifier.classifier.classify(factor);
            // The UID link only counts outside set-only mode. In set-only mode such a factor falls
            // through to the predicate branch.
            if (info.type == FormulaInfo.FormulaType.EQUIJOIN && !setOnly &&
                    ((factor.getLeft().isFieldSelect(openVar, "UID") 
                            && 
                      factor.getRight().isFieldSelect(linkedVar, "UID"))
                          ||
                    (factor.getLeft().isFieldSelect(linkedVar, "UID") 
                            && 
                          factor.getRight().isFieldSelect(openVar, "UID"))))
                {
                hasUIDLink = true;
                }
            
            // or it should a condition specifying the linkedVar
            // must be linked via field childFieldName
            else if (info.type == FormulaInfo.FormulaType.CHILDJOIN &&
                     factor.getLeft().isFieldSelect(parentVar, childFieldName) &&
                     factor.getRight().equals(childVar))
                {
                hasChildLink = true;
                }
            
            // we can tolerate predicates, but not involving the other 
            // variable.  Multi-variable predicates drop down to a higher
            // level of the classifier and are handled by CaptureJoin.
            else if (info.type == FormulaInfo.FormulaType.SELECTION ||
                     info.type == FormulaInfo.FormulaType.EQUIJOIN ||
                     info.type == FormulaInfo.FormulaType.JOIN)
                {
                // A factor naming any variable besides linked, child or open rejects the match.
                // Otherwise the factor is ANDed into the filter.
                for (String var : info.openVars)
                    if (var.equals(linkedVar) || 
                        var.equals(childVar) ||
                        var.equals(openVar))
                        filter = ExpUtils.createAnd(filter, factor);
                    else
                        return false;
                }
            else
                return false;
            }

        // one of two cases: setOnly or childset both sides.  In the
        // latter case, we have to push the filter into the search 
        // for the child role players
        return (
                (setOnly && hasChildLink) 
                  ||
                (!setOnly && hasUIDLink && hasChildLink)
                  || 
                (!setOnly && openVar.equals(linkedVar) && hasChildLink));
        }
    
    /**
     * Build a range that starts with the parent variable and
     * references the child field
     * @return
     */
    private Exp buildRangeWithoutVar()
        {
        // The new range is open/.childFieldName, optionally wrapped in the collected filter.
        TupleVariable base = getOpenVar();
        Exp r = FieldSelect.createAndBind(
                new TupleVarRef(base), 
                childFieldName,
                base.getSource());
        if (!filter.isTrue())
            {
            // update filter reference for parent
            TupleVariable child = ExpUtils.findVar(range, childVar);
            // The filter was written against the child variable. It is rebased onto the
            // field-select range so it applies to the child rows reached from the open variable.
            filter = ExpUtils.replaceVariable(filter, child, r);
            r = new Filter(r, filter, filter);
            }
        return r;
        }
    
    /**
     * Rebuild the range just referencing the child alpha plus
     * the filter
     * @return
     */
    private Exp rebuildRange()
        {
        TupleVariable child = ExpUtils.findVar(range, childVar);
        Exp r = new TupleVarRef(child);
        if (!filter.isTrue())
            r = new Filter(r, filter, filter);
        return r;
        }
    
    /**
     * Build an appropriate range for the bound variable
     * @param eliminateChildVar
     * @return
     */
    public Exp buildRange(boolean eliminateChildVar)
        {
        if (eliminateChildVar)
            return buildRangeWithoutVar();
        else
            return rebuildRange();
        }
    }
