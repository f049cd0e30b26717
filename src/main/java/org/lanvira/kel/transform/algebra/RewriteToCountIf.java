/*
 * Rewrites a COUNT over an alpha range into a __COUNTIF call when part of the range's qualifier
 * only filters the range instead of generating it. test sorts each qualifier factor into range
 * conditions or filter conditions and stores them, with the variable sets, in fields. rewrite
 * reads those fields, so it must follow a successful test on the same Apply. The filter becomes a
 * condition over one variable ranging over a narrower alpha, and AggUtils.encodeAggregate combines
 * the two into the aggregate passed to __COUNTIF.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.JoinGraph;
import org.lanvira.kel.transform.RewriteRule;

public class RewriteToCountIf extends RewriteRule<Apply> {
    /**
     * These fields hold per-match state written by scanForFilter; a second test call overwrites
     * them before any pending rewrite reads them.
     */
    private Alpha range = null;
    private Exp newRangeCond = null;
    private Exp newFilterCond = null;
    private Set<String> rangeVars = null;
    private Set<String> terminals = null;
    
    @Override
    protected boolean test(Apply a) {        
        if (!a.isFunc("COUNT"))
            return false;
        
        if (!FormulaClassifier.classifier.isOpen(a))
            return false;       
                
        return scanForFilter(a);
    }
    
    private boolean scanForFilter(Apply a) {
        // Reset first so that a false return for a non-alpha argument leaves no conditions from an
        // earlier scan.
        newRangeCond = null;
        newFilterCond = null;
        
        if (a.getChild(0).getCode() != Exp.Codes.ALPHA)
            return false;
        
        // find the filter that needs to be extracted
        
        range = (Alpha)a.getChild(0);                                
        FormulaInfo rinfo = FormulaClassifier.classifier.classify(range);
        FormulaInfo tinfo = FormulaClassifier.classifier.classify(range.getTargets());
        Set<String> openVars = rinfo.openVars;
        Set<String> targetVars = tinfo.openVars;
                
        JoinGraph jg = new JoinGraph(range.getQualifier());
                        
        // rangeVars are the variables the join graph links between the range's open variables and
        // its target variables. Those not among the terminal links mark conditions that must stay
        // in the range. terminals, computed without targets, later choose the filter range's
        // targets.
        rangeVars = jg.findLinks(openVars, targetVars);  // the links needed to express this range condition         
        Set<String> nonTerminals = new HashSet<String>(rangeVars);
        nonTerminals.removeAll(jg.findTerminalLinks(openVars, targetVars));
        terminals = jg.findTerminalLinks(openVars, null);
        
        newFilterCond = Constant.t;
        newRangeCond = Constant.t;
        boolean hasjoin = false;       
                
        for (Exp factor : range.getQualifier().getFactorList()) {
            FormulaInfo i = FormulaClassifier.classifier.classify(factor);
            // is the condition needed to generate the range? if so, hoist outside the aggregator
            if (Utils.containsAny(i.openVars, nonTerminals)) {
                newRangeCond = ExpUtils.createAnd(newRangeCond, factor);
                continue;
            }     
            newFilterCond = ExpUtils.createAnd(newFilterCond, factor);
            // Only filter factors are checked, and a single equijoin or outer join among them
            // blocks the rewrite.
            hasjoin |= (i.type == FormulaInfo.FormulaType.EQUIJOIN || i.type == FormulaInfo.FormulaType.OUTERJOIN);
        }
                
        // With no filter factor newFilterCond stays Constant.t, so the rule fires only when at
        // least one factor was extracted and none of them is a join.
        return !newFilterCond.isTrue() && !hasjoin;
    }
    
    

    @Override
    protected Exp rewrite(Apply a) {
        // first, create new range with relevant variables/filters
        List<TupleVariable> newFilterVars = new ArrayList<TupleVariable>();
        List<TupleVariable> newRangeVars = new ArrayList<TupleVariable>();
        
        for (TupleVariable v : range.getVariables()) {
            if (!rangeVars.contains(v))
                newFilterVars.add(v);
            else 
                newRangeVars.add(v);
        }
                  
        Alpha newRange = new Alpha(range.getTargets(), newRangeVars, newRangeCond, range);
        
        // push extracted condition into a quantifier 
        TupleVariable v =  new TupleVariable(newRange.getUniqueName(), newRange, newRange.getSource());
        TupleVarRef vref = new TupleVarRef(v);
        List<Exp> vrefs = new ArrayList<Exp>();
        // One reference per variable of newRange, all to the same v, so replaceVariables maps
        // every old range variable in the filter onto that single variable.
        for (int i=0; i<newRange.getVariables().size(); ++i)
            vrefs.add(vref);        
        Exp filter = ExpUtils.replaceVariables(newFilterCond, newRange.getVariables(), vrefs);
        
        if (newFilterVars.size() > 0) {
            for (int i=0; i<newFilterVars.size(); ++i) {
                TupleVariable fv = newFilterVars.get(i);                
                fv = new TupleVariable(fv.getName(), 
                                       ExpUtils.replaceVariables(fv.getRange(), newRange.getVariables(), vrefs), 
                                       fv.getSource());
                newFilterVars.set(i, fv);
            }
                
            
            // Filter variables keep their names, but their ranges now refer to v. They form their
            // own alpha, qualified by the filter and targeted at the terminal variables. A
            // Quantifier built with true over a variable of that alpha then replaces the filter.
            Alpha filterRange = new Alpha(buildTargetsFor(terminals, newFilterVars, filter.getSource()), newFilterVars, filter, filter);
            TupleVariable filterVar = new TupleVariable(filterRange.getUniqueName(), filterRange, filterRange.getSource());                    
            filter = new Quantifier(true, filterVar, filterRange.getSource());
        }
        
        // encode the range alpha as an aggregate, then rewrite the count() as a special case "countif(range, filter, true)"
        
        Exp aggRange = AggUtils.encodeAggregate(newRange, filter, a);
        // The COUNT is replaced by __COUNTIF over the encoded aggregate, with Constant.t as the
        // last argument.
        return ExpUtils.createFunc("__COUNTIF", a, aggRange, Constant.t);      
    }
    
    private Exp buildTargetsFor(Set<String> targetVars, List<TupleVariable> vars, SourceLocation source) {
        // A single terminal name yields a plain reference to that variable. Otherwise a SIMPLE
        // projection with base Constant.t is built, adding each named variable's range through
        // addAll.
        if (targetVars.size() == 1)
            return new TupleVarRef(ExpUtils.findVar(vars, Utils.first(targetVars)));

        ProjectionBuilder builder = new ProjectionBuilder(vars);
        builder.setup(Constant.t, Projection.ProjectionKind.SIMPLE, source);
       
        for (String name : targetVars) {
            TupleVariable v = ExpUtils.findVar(vars, name);
            builder.addAll(v.getRange(), false);
        }
        
        return builder.getProjection();
    }

}
