/*
 * Rewrites one quantifier nested in an alpha expression, in two calls that share instance fields.
 * test searches the alpha's targets, then its qualifier, then each variable range, for the first
 * quantifier that fits one of four cases, and records it together with flags and helper values.
 * rewrite then reads those fields to choose the matching rebuild, so it must follow a successful
 * test on the same alpha. A closed exists quantifier gets a reduced range; an open one with a
 * single free variable over an alpha range becomes a semi-flag join, a child-set range, or a range
 * rewritten by OpenAlphaHelper.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.RewriteRule;
import org.lanvira.kel.types.SetType;

/**
 * Rewrites quantifiers found in an alpha's targets, qualifier or variable
 * ranges. Closed exists quantifiers get their range reduced to its base
 * variable; open quantifiers become semi-flag joins, child set ranges or
 * rewritten open alpha ranges.
 * 
 * WARNING: rewrite() relies on the state left behind by the last call to test().
 */
public class RewriteExists extends RewriteRule<Alpha> {

    /**
     * Quantifier matched by the last successful test; every rewrite path replaces exactly this
     * node inside the alpha.
     */
    private Quantifier toReplace;
    /**
     * Case flags set during test; rewrite checks closed, then child, then mixed, and falls back to
     * the equijoin rewrite when none is set.
     */
    private boolean closed;
    private boolean child;
    private boolean mixed;
    /**
     * Reduced range for the closed case: either the projection's base variable or an alpha whose
     * targets are just its target variable.
     */
    private Exp newRange;
    private TupleVariable openVar;
    private TupleVariable closedVar;
    private Alpha openRange;
    /**
     * Null when the quantifier was found in the targets or qualifier; otherwise the name of the
     * variable whose range holds it.
     */
    private String whichVar;
    private ChildSetHelper childHelper = null;
    
    public RewriteExists() {

    }

    @Override
    protected boolean test(Alpha alpha) {
        
        // visit returns 1 to stop the search at a match; otherwise super.visit keeps descending
        // into the quantifier.
        ExpSearcher searcher = new ExpSearcher() {
            @Override
            protected int visit(Quantifier quant) {
                
                // A failed closed check can leave closed set to true, but checkOpen then runs and
                // resets all three flags, so only the case that matches is recorded.
                if (quant.isExists() && checkClosedForProjections(quant)) {
                    toReplace = quant;
                    return 1;
                }
                else if (checkOpen(alpha, quant)) {
                    toReplace = quant;
                    return 1;
                }
                else 
                    return super.visit(quant);
            }
        };
        // Targets are searched before the qualifier and the first match wins; a null whichVar
        // tells rewriteOpen to work on targets and qualifier rather than on one range.
        if (searcher.search(alpha.getTargets()) != null 
                || searcher.search(alpha.getQualifier()) != null) {
            this.whichVar = null;
            return true;
        }
        else {
            // Ranges are searched in declared order, and only the first range holding a match is
            // recorded.
            for(TupleVariable var : alpha.getVariables()) {
                if (searcher.search(var.getRange()) != null) {
                    this.whichVar = var.getName();
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkClosedForProjections(Quantifier quant) {

        // A quantifier counts as closed when the classifier finds no free variables in it.
        if (!FormulaClassifier.classifier.isOpen(quant)) {
            closed = true;
            TupleVariable var = quant.getVariable();
            Exp range = var.getRange();
            
            if (range.getCode() == Exp.Codes.ALPHA) {
                Alpha rangeAlpha = (Alpha) range;
                TupleVarRef v = rangeAlpha.getTargetVariable();
                
                // When the targets already equal the target variable there is nothing to reduce,
                // so the method falls through and returns false.
                if (!rangeAlpha.getTargets().equals(v)) {
                    // Keeps the range's variables and qualifier and narrows its targets to the
                    // target variable alone.
                    newRange = new Alpha(v, rangeAlpha.getVariables(), rangeAlpha.getQualifier(), rangeAlpha);
                    return range != newRange;
                }
            }
            else if (range.getCode() == Exp.Codes.PROJECTION) {
                newRange = ((Projection)range).getBaseVar();
                return range != newRange;
            }
        }
        return false;
    }

    private boolean checkOpen(Alpha alpha, Quantifier quant) {
        // Reset first so the flags describe only the quantifier being checked, not an earlier one.
        closed = false;
        child = false;
        mixed = false;
        
        if (FormulaClassifier.classifier.isOpen(quant)) {
            FormulaInfo qinfo = FormulaClassifier.classifier.classify(quant);
            
            // Only a quantifier with exactly one free variable whose range is an alpha is handled;
            // anything else returns false.
            if (qinfo.openVars.size() == 1 &&
                    quant.getRange().getCode() == Exp.Codes.ALPHA) {
                
                openRange = (Alpha)quant.getRange();
                Exp cond = openRange.getQualifier();
                FormulaInfo cinfo
                    = FormulaClassifier.classifier.classify(cond);
                
                // For an equijoin, the quantifier's free variable is the open side, and the other
                // variable named in the join condition is the closed side.
                if (cinfo.type == FormulaInfo.FormulaType.EQUIJOIN) {
                    String openName = qinfo.openVars.iterator().next();
                    String closedName = getOtherVar(cinfo.vars, openName);
                    openVar = ExpUtils.findVar(alpha.getVariables(), openName);
                    closedVar = ExpUtils.findVar(
                            openRange.getVariables(), 
                            closedName);
                    // The match counts only if both names resolve, the open one in the outer alpha
                    // and the closed one in the range alpha.
                    return (openVar != null && closedVar != null);
                }
                else if (cinfo.type == FormulaInfo.FormulaType.CHILDJOIN) {
                    // A child join matches only when the helper confirms a child-set operation;
                    // child is set either way, and a later match resets it.
                    childHelper = 
                        new ChildSetHelper(quant, quant.getRange(), null);
                    child = true;
                    return childHelper.isChildSetOp();
                }
                else {
                    // Any other qualifier type is treated as mixed and always accepted; the result
                    // of the openVar lookup is not checked here.
                    String openName = qinfo.openVars.iterator().next();
                    openVar = ExpUtils.findVar(alpha.getVariables(), openName);
                    mixed = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works on a copy so the caller's set is left unchanged; for {x, y} with x excluded it returns
     * y, and it throws NoSuchElementException when nothing else remains.
     */
    private String getOtherVar(Set<String> vars, String exclude) {
        HashSet<String> tmp = new HashSet<String>(vars);
        tmp.remove(exclude);
        return tmp.iterator().next();
    }

    @Override
    protected Exp rewrite(Alpha alpha) {
        
        // This order matters because the flags are not exclusive in principle; closed takes
        // precedence over the others.
        if (closed)
            return rewriteClosed(alpha);
        else if (child)
            return rewriteChild(alpha);
        else if (mixed)
            return rewriteMixed(alpha);
        else
            return rewriteOpen(alpha);
    }

    /**
     * Keeps the variable's name and source but swaps in the reduced range, and keeps the original
     * exists flag.
     */
    private Exp rewriteClosed(Alpha alpha) {

        TupleVariable var = toReplace.getVariable();
        TupleVariable var2 = new TupleVariable(var.getName(), newRange,
                var.getSource());
        Exp newQuant = new Quantifier(toReplace.isExists(), var2, toReplace);
        return ExpUtils.replace(alpha, toReplace, newQuant);
    }

    private Exp rewriteChild(Alpha alpha) {
    	
        // The child-set range from the helper becomes a fresh variable named by its unique name,
        // bound by a new quantifier in place of the old one.
        Exp range = childHelper.buildRange(true);
        TupleVariable var = new TupleVariable(range.getUniqueName(), 
                range, range.getSource());
        Exp newQuant = new Quantifier(toReplace.isExists(), 
                var, toReplace);
        return ExpUtils.replace(alpha, toReplace, newQuant);
	}

    private Exp rewriteOpen(Alpha alpha) {

        // The new alpha must bind both the outer variables and the range alpha's variables,
        // because the join refers to openVar and closedVar.
        List<TupleVariable> vars = new ArrayList<TupleVariable>(alpha.getVariables());
        vars.addAll(openRange.getVariables());
        // A semi-flag join on the range's qualifier keeps each open-side tuple and adds a flag
        // field that stands for the quantifier's truth value.
        Join join = new Join(
                new TupleVarRef(openVar), 
                new TupleVarRef(closedVar),
                openRange.getQualifier(), 
                Join.JoinType.SEMIFLAG, Join.JoinOrder.NORMAL, toReplace.getSource());
        TupleVariable joinVar = new TupleVariable(join.getUniqueName(), 
                join, join.getSource());
        TupleVarRef joinVarRef = new TupleVarRef(joinVar);
        vars.add(joinVar);
        Set<TupleVariable> modifiedVars = new HashSet<TupleVariable>();

        // Field select on the join variable reading the flag field; it replaces the quantifier
        // itself.
        FieldSelect qfs = FieldSelect.createAndBind(joinVarRef,
                join.getJoinedField(false, null).getName(), toReplace.getSource());
        // Maps each field name of openVar's set to the name the join gives that field on its left
        // side, so references through openVar can be redirected to the join variable.
        Map<String, String> fieldMap = buildFieldMap(
                join, 
                openVar,
                true);
        Exp targets = alpha.getTargets();
        Exp cond = alpha.getQualifier();
        
        if (whichVar == null) {
            
            targets = ExpUtils.replace(targets, toReplace, qfs);
            cond = ExpUtils.replace(cond, toReplace, qfs);
            targets = ExpUtils.replaceVariable(targets,
                    openVar, joinVarRef, fieldMap, true);
            cond = ExpUtils.replaceVariable(cond, openVar, joinVarRef, fieldMap,
                    false);
            // Variables whose ranges refer to openVar through child selects are rewritten too, and
            // any that changed are noted for repair below.
            List<TupleVariable> newVars = ExpUtils.replaceChildSelectVars(vars, openVar, joinVarRef, fieldMap);
            modifiedVars.addAll(Utils.findChanged(vars, newVars));
            vars = newVars;
        }
        else {
            // Only the named variable is rebuilt: its rewritten range becomes a new variable, and
            // the old name is rebound to a projection of that variable limited to the old type's
            // fields, so its type stays the same.
            for(int i = 0; i < vars.size(); i++) {
                if (vars.get(i).getName().equals(whichVar)) {
                    TupleVariable var = vars.get(i);
                    Exp rangeExp = ExpUtils.replace(var.getRange(), toReplace, qfs);
                    rangeExp = ExpUtils.replaceVariable(rangeExp, openVar, joinVarRef, fieldMap, false);
                    TupleVariable var2 = new TupleVariable(rangeExp.getUniqueName(), 
                            rangeExp, rangeExp.getSource());
                    vars.add(var2);
                    // set a projection variable again
                    rangeExp = restrictResultFields(new TupleVarRef(var2), (SetType)var.getType());
                    TupleVariable var3 = new TupleVariable(var.getName(), rangeExp, var.getSource());
                    vars.set(i, var3);
                    //because when the variables change (oldVar -> rangeExp) that
                    //breaks all the projections that used the old var (here
                    //oldVar should be var.getName())
                    modifiedVars.add(var3);
                }
            }
        }
        
        // since we're rebuilding vars here, lots can change.
        Alpha result = new Alpha(targets, vars, cond, alpha.getSource());
        // Each changed variable is replaced in the result by a reference to itself, so projections
        // built on the old variable are rebound.
        for(TupleVariable oldVar : modifiedVars) {
            // TODO this is kind of ugly
            // to fix projections, replace the oldVar with a tupleVarRef
            // the old var is the one with the range messed up
            result = (Alpha)ExpUtils.replaceVariable(
                    result, oldVar, new TupleVarRef(oldVar));
        }
        // The rebuilt alpha is passed through RewriteUtils.setProjectionVar before it is returned.
        return RewriteUtils.setProjectionVar(
                FormulaClassifier.classifier, result);
    }

    /*
     * Generates a FieldMap for replacing open vars
     */
    private HashMap<String, String> buildFieldMap(
            Join join, 
            TupleVariable toReplace,
            boolean forLeft) {
        
        // Every field of the variable's set must have a joined counterpart on the chosen side; the
        // assertion reports which field is missing only when assertions are enabled.
        HashMap<String, String> ans = new HashMap<String, String>();
        AbstractSet toReplaceSet = toReplace.getSetFromType();
        
        for(Field f : toReplaceSet.getFields()) {
            Field joined = join.getJoinedField(forLeft, f.getName()); 
            assert joined != null : String.format(
                    "No mapping found for field %s while building join " +
                    "between %s and %s", 
                    f.getName(), 
                    join.getLeft().getName(),
                    join.getRight().getName());
            ans.put(f.getName(), 
                    join.getJoinedField(forLeft, f.getName()).getName());
        }
        return ans;
    }

    // builds a simple projection of expr restricted to the fields of type
    private Exp restrictResultFields(Exp expr, SetType type) {
        
        // Each field of the given type is kept under its own name, and the type override makes the
        // projection report exactly that type.
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.setup(expr, Projection.ProjectionKind.SIMPLE, expr.getSource());
        builder.setTypeOverride(type);
        
        for(Field f : type.getSet().getFields()) {
            builder.add(expr, f.getName(), f.getName(), expr.getSource());
        }
        return builder.getProjection(); 
    }

    private Exp rewriteMixed(Alpha alpha) {
        
        // The range is rewritten by OpenAlphaHelper for openVar, and the new quantifier is always
        // built with the exists flag set to true, whatever the original quantifier was.
        Alpha newRange = OpenAlphaHelper.rewrite(openRange, openVar, false);
        TupleVariable newVar = new TupleVariable(newRange.getUniqueName(), 
                newRange, newRange.getSource());
        Quantifier quant = new Quantifier(true, newVar, toReplace);
        alpha = (Alpha) ExpUtils.replace(alpha, toReplace, quant);
        return alpha;
    }
}
