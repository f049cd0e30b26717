/*
 * Translates a calculus expression into algebra form by configuring a RewriteEngine with a fixed
 * set of rewrite rules. Each rule is registered for alpha or apply nodes in one of nine numbered
 * groups. execute calls the engine's default rewrite, while regroup names only the breakout and
 * regroup groups. Each call builds a fresh engine, so rule instances and the typeChanges set live
 * for one translation only. The engine hooks record variables whose type changed, refresh
 * references to them after alpha rewrites, and optionally log each rule application and group
 * boundary.
 */
package org.lanvira.kel.transform.algebra;

import java.util.HashSet;
import java.util.Set;

import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpVisitor;
import org.lanvira.kel.transform.RegroupConjunction;
import org.lanvira.kel.transform.RewriteEngine;
import org.lanvira.kel.transform.RewriteFilter;
import org.lanvira.kel.transform.RewriteRule;

public class TranslateToAlgebra extends RewriteEngine {
         
    /**
     * When true, the four logging hooks below emit a message per rule application and per group;
     * otherwise they do nothing.
     */
    private boolean logRules = false;
    
    /* 
     * Transformation rules
     */
    
    // fix degenerate projection expressions...
    private RewriteRule<?> adjustProjectionBase;
    
    private RewriteRule<?> rewriteCountToExists;
    
    // fixes quantifiers over open expressions...
    private RewriteRule<?> rewriteOpenQuantifier;


    // convert ranges with duplicate universe to quantified alpha
    private RewriteRule<?> rewriteRangeAlpha;

    // regroup terms: [A-B][A-C][B-E][C-Q] -> [[A-B][B-E]][[A-C][C-Q]] along conjuncts: !FieldSelect(Alpha(range,var)) && Alpha(range,var)
    private RewriteRule<?> regroupConjunction;

    
    // join aliasing equivalent vars (A-B][B-C][C-D mapping A=B)
    private RewriteRule<?> groupFormula;


    // push down conditions
    private RewriteRule<?> pushdownCond;

    // collapse simple aggregates
    private RewriteRule<?> rewriteClosedAgg; 

    // rewrite aggregates in which target var is one of the range vars
    private RewriteRule<?> rewriteSelfAgg;

    // merge unconstrained range with condition
    private RewriteRule<?> unwrapProjection;

    private RewriteRule<?> rewriteConstFilter;

    // convert exists to join
    private RewriteRule<?> rewriteExists;
    
    private RewriteRule<?> rewriteGroupedAgg;

    private RewriteRule<?> rewriteJoin;

    private RewriteRule<?> rewriteNestedJoin;
    
    // eliminate join using datamodel knowledge
    private RewriteRule<?> eliminationOfJoin;
    
	// eliminate outer join using datamodel knowledge
	private RewriteRule<?> eliminationOfOuterJoin;
    
    // eliminate exists using datamodel knowledge
    private RewriteRule<?> eliminationOfExists;
    
    // convert join to existential join (semijoin?) using datamodel knowledge
    private RewriteRule<?> conversionToSemiJoin;
    
    /**
     * Supplied only with pushdownCond, eliminationOfJoin and eliminationOfOuterJoin in
     * AGGREGATE_GROUP; their STANDARD_GROUP registrations carry no filter.
     */
    private RewriteFilter excludeAggRange = new ExcludeAggRange();
    
    /**
     * Private, so instances come only from execute and regroup.
     */
    private TranslateToAlgebra(boolean logRules)
    {
        this.logRules = logRules;

        adjustProjectionBase = new AdjustProjectionBase();
        rewriteCountToExists = new RewriteCountToExists();
        rewriteOpenQuantifier = new RewriteOpenQuantifier();
        rewriteRangeAlpha = new RewriteRangeAlpha();
        regroupConjunction = new RegroupConjunction();
        groupFormula = new GroupFormula();
        pushdownCond = new CondPushdown();
        rewriteClosedAgg = new RewriteClosedAgg();
        rewriteSelfAgg = new RewriteSelfAggregate();
        eliminationOfJoin = new EliminationOfJoin();
        eliminationOfOuterJoin = new EliminationOfOuterJoin();
        eliminationOfExists = new EliminationOfExists();
        conversionToSemiJoin = new ConversionToSemiJoin();
        rewriteJoin = new RewriteJoin();
        rewriteConstFilter = new RewriteConstFilter();
        rewriteNestedJoin = new RewriteNestedJoin();
        rewriteExists = new RewriteExists();
        rewriteGroupedAgg = new RewriteGroupedAgg();
        unwrapProjection = new UnwrapProjection();
       
        // element removal
        addRule(Exp.Codes.ALPHA, adjustProjectionBase, PREP_GROUP);        
        // Several rule objects are registered in more than one group; eliminationOfExists, for
        // example, appears in PREP_GROUP, AGGREGATE_GROUP and STANDARD_GROUP. Any state such a
        // rule keeps between test and rewrite is therefore shared across those groups.
        addRule(Exp.Codes.ALPHA, eliminationOfExists, PREP_GROUP);       
        // One of only two rules keyed on APPLY nodes; the other is rewriteClosedAgg, the sole rule
        // of CLOSED_AGG_GROUP.
        addRule(Exp.Codes.APPLY, rewriteCountToExists, PREP_GROUP);
        addRule(Exp.Codes.ALPHA, rewriteOpenQuantifier, PREP_GROUP); 
        addRule(Exp.Codes.ALPHA, rewriteRangeAlpha, PREP_GROUP);
        addRule(Exp.Codes.ALPHA, regroupConjunction, BREAKOUT_GROUP);
        addRule(Exp.Codes.ALPHA, groupFormula, REGROUP_GROUP);
        
        // aggregate removal:
        //    aggregate rewrites use other rewrites as needed...
        // 
        addRule(Exp.Codes.ALPHA, eliminationOfExists, AGGREGATE_GROUP);       
        addRule(Exp.Codes.ALPHA, rewriteOpenQuantifier, AGGREGATE_GROUP); 
        addRule(Exp.Codes.ALPHA, rewriteRangeAlpha, AGGREGATE_GROUP);
        addRule(Exp.Codes.ALPHA, pushdownCond, AGGREGATE_GROUP, excludeAggRange);
        addRule(Exp.Codes.ALPHA, eliminationOfJoin, AGGREGATE_GROUP, excludeAggRange);
        addRule(Exp.Codes.ALPHA, eliminationOfOuterJoin, AGGREGATE_GROUP, excludeAggRange);
        addRule(Exp.Codes.ALPHA, rewriteSelfAgg, AGGREGATE_GROUP); 
        addRule(Exp.Codes.ALPHA, rewriteGroupedAgg, AGGREGATE_GROUP); 
        
        // reduce aggregates
        addRule(Exp.Codes.ALPHA, adjustProjectionBase, PREP2_GROUP);
        addRule(Exp.Codes.ALPHA, regroupConjunction, BREAKOUT2_GROUP);
        addRule(Exp.Codes.ALPHA, groupFormula, REGROUP2_GROUP);
        addRule(Exp.Codes.ALPHA, unwrapProjection, STANDARD_GROUP);
        addRule(Exp.Codes.ALPHA, rewriteConstFilter, STANDARD_GROUP);        
        addRule(Exp.Codes.ALPHA, eliminationOfExists, STANDARD_GROUP);      
        addRule(Exp.Codes.ALPHA, pushdownCond, STANDARD_GROUP);        
        addRule(Exp.Codes.ALPHA, eliminationOfJoin, STANDARD_GROUP);
        addRule(Exp.Codes.ALPHA, eliminationOfOuterJoin, STANDARD_GROUP);
        addRule(Exp.Codes.ALPHA, conversionToSemiJoin, STANDARD_GROUP);
        addRule(Exp.Codes.ALPHA, rewriteJoin, STANDARD_GROUP);
        addRule(Exp.Codes.ALPHA, rewriteNestedJoin, STANDARD_GROUP);
        addRule(Exp.Codes.ALPHA, rewriteExists, STANDARD_GROUP);                           
        addRule(Exp.Codes.APPLY, rewriteClosedAgg, CLOSED_AGG_GROUP);      
    }


    
    public static Exp execute(Exp e, boolean logRules) {               
         TranslateToAlgebra engine = new TranslateToAlgebra(logRules);
         
         return engine.rewrite(e);
    }
    
    public static Exp regroup(Exp e, boolean logRules) {
        TranslateToAlgebra engine = new TranslateToAlgebra(logRules);
 
        // Unlike execute, this passes BREAKOUT_GROUP, REGROUP_GROUP and a true flag to the
        // engine's rewrite.
        return engine.rewrite(e, BREAKOUT_GROUP, REGROUP_GROUP, true);
    }

    // variables whose type changed during a rewrite; references to them are refreshed afterwards
    Set<TupleVariable> typeChanges = new HashSet<TupleVariable>();
    
    @Override
    protected Exp rewriteAlpha(Alpha a) {
        // The base rewrite runs first. A refresh is considered only when a type change is pending
        // and the result is a different node that is still an alpha.
        Exp ne = super.rewriteAlpha(a);
        if (!typeChanges.isEmpty() && ne != a && ne.getCode() == Exp.Codes.ALPHA) {
            Alpha na = (Alpha)ne;
            boolean updateTypes = false;
            
            for (TupleVariable v: na.getVariables()) {
                if (typeChanges.contains(v)) {
                    updateTypes = true;
                    // Each pending variable found in the new alpha is removed here, so its
                    // references are refreshed only once.
                    typeChanges.remove(v);
                }
            }
            
            if (updateTypes) {
                // Replaces each variable reference in the new alpha whose name matches one of its
                // variables but whose type differs. Example: a reference to x still typed T1 after
                // x was updated to type T2 becomes a new reference built from the updated x.
                ExpListener listener = new ExpListener() {
                    @Override
                    protected Exp visit(TupleVarRef ref)
                    {
                        TupleVariable v = ExpUtils.findVar(na.getVariables(), ref.getName()); 
                        // != compares the type objects by reference, not with equals.
                        if (v != null && v.getType() != ref.getType()) {
                            return new TupleVarRef(v);
                        }
                        
                        return super.visit(ref);
                    }
                };
                return ExpVisitor.visit(ne, listener);
            }
        }
        return ne;
    }
    
    @Override
    protected void updatedVar(Alpha a, TupleVariable original, TupleVariable updated)
    {
        // The same reference comparison applies here: an update that keeps the same type object is
        // not recorded.
        if (original.getType() != updated.getType()) {
            typeChanges.add(updated);
        }
    }

    @Override
    protected void rewriting(RewriteRule<? extends Exp> rule, Exp e)
    {
        // Logs the engine depth, the rule's class name and the node id of the expression about to
        // be rewritten; rewrote logs the id of the expression it receives after the rewrite.
        if (logRules)
            e.log(String.format("Apply[%s] %s on %d", 
                                getDepth(),  
                                rule.getClass().getName(),
                                e.getNodeId()));
    }

    @Override
    protected void rewrote(RewriteRule<? extends Exp> rule, Exp e)
    {
        if (logRules)
            e.log(String.format("Applied[%s] %s which created %d", 
                                getDepth(),
                                rule.getClass().getName(),
                                e.getNodeId()));
    }
    
    @Override
    protected void startingGroup(int group, Exp e)
    {
        // Group boundaries are logged through SemanticElement.debug, not through the expression's
        // own log.
        if (logRules)
            SemanticElement.debug(String.format("Starting group %d on %d", 
                                                group, 
                                                e.getNodeId())); 
    }

    @Override
    protected void finishedGroup(int group, Exp start, Exp end)
    {
        if (logRules)
            SemanticElement.debug(String.format("Finished group %d on %d which created %d", 
                                                group, 
                                                start.getNodeId(),
                                                end.getNodeId())); 
    }
    
    public static final int AGG_VARS_MSG = 1;

    /**
     * Group numbers run consecutively from 0 to 8, each derived from the one before, so inserting
     * a group shifts every later constant.
     */
    private static final int PREP_GROUP = 0;             
    private static final int BREAKOUT_GROUP = PREP_GROUP+1;
    private static final int REGROUP_GROUP = BREAKOUT_GROUP+1;    
    private static final int AGGREGATE_GROUP = REGROUP_GROUP+1;      
    private static final int PREP2_GROUP = AGGREGATE_GROUP+1;           
    private static final int BREAKOUT2_GROUP = PREP2_GROUP+1;   
    private static final int REGROUP2_GROUP = BREAKOUT2_GROUP+1; 
    private static final int STANDARD_GROUP = REGROUP2_GROUP+1;
    private static final int CLOSED_AGG_GROUP = STANDARD_GROUP+1;
       
}
