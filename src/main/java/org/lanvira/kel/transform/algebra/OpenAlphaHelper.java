package org.lanvira.kel.transform.algebra;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.ExpVisitor;

/**
 * Common utilities for rewriting OpenAlpha as a basis for complex 
 * rewrites like the aggregate lifter
 * 
 *
 */
public class OpenAlphaHelper {
    
    /**
     * A rewrite of %V|Q(V)&P(V)% -> %V,V.dup|Q(V)&Q(V.dup)&(V.x=V.dup.x)&P(V)%
     * @param openAlpha The alpha to rewrite
     * @param openVar The open variable in the alpha
     * @param useOuter If True, uses a left join instead of an inner join
     * @return A new, rewritten alpha
     */
    public static Alpha rewrite(Alpha openAlpha, TupleVariable openVar, boolean useOuter) {
        // create a TupleVariable that copies the open tupleVar as a closed set
        VarRangeRef openVarRef = new VarRangeRef(openVar);
        // The name embeds the alpha's node id padded to six digits, so var c in node 42 becomes
        // c.dup000042 and distinct alphas get distinct names.
        TupleVariable openVarDup = new TupleVariable(getDupVarName(openVar.getName(), openAlpha), openVarRef, openVar.getSource());
        // fix the aggAlpha to refer to this new set instead
        Alpha revised = (Alpha)ExpUtils.replaceVariable(openAlpha, openVar, new TupleVarRef(openVarDup));
        // create a condition that (1) relates the variables, and (2) references the fields of the sets        
        Set<String> fieldRefs = findOpenFieldRefs(openAlpha, openVar);
        // Fields are looked up in openAlpha, because revised no longer refers to openVar. The
        // chain starts from true, and each field adds one factor.
        Exp cond = Constant.t;
        // Sorting fixes the factor order, so the output does not depend on HashSet order.
        for(String f : Utils.sort(fieldRefs)) {
            // Each field f yields a join of openVar.f with dup.f, using the outer form when
            // useOuter is set.
            Exp test = ExpUtils.createJoin(new TupleVarRef(openVar), f, new TupleVarRef(openVarDup), f, useOuter, true);
            // New tests are prepended, so the chain always ends with the initial true.
            cond = ExpUtils.createAnd(test, cond);
        }
        // for outer join, turn the outer joins on the duplicate variable into inner joins,
        // keeping exact matching as it was
        Exp qualifier = revised.getQualifier(); 
        // Only with useOuter: outer joins touching the dup var become inner joins, and exact joins
        // stay exact.
        if (useOuter) {
            ExpListener fixer = new ExpListener() {
                @Override
                protected Exp visit(Apply a) {
                    FormulaInfo info = FormulaClassifier.classifier.classify(a);
                    if (info.openVars.contains(openVarDup)) {
                        if (a.isNormalOuterJoin()) {
                            // The third argument false asks for the inner form. The last argument
                            // carries over whether the join was exact.
                            return ExpUtils.createJoin(a.getLeft(), a.getRight(), false, false);
                        }
                        else if (a.isExactOuterJoin()) {
                            return ExpUtils.createJoin(a.getLeft(), a.getRight(), false, true);
                        }
                    }
                    // Any other node is descended into normally.
                    return super.visit(a);
                }
            };
            qualifier = ExpVisitor.visit(qualifier, fixer);
        }
        // modify the qualifier to use the dup var and its connection
        List<TupleVariable> vars = revised.getVariables();
        // The dup var goes after the existing variables.
        vars.add(openVarDup);
        // The relating join conditions are placed ahead of the existing qualifier factors.
        Exp fullCond = ExpUtils.prependFactors(qualifier, cond);
        return new Alpha(openAlpha.getTargets(), vars, fullCond, openAlpha);
    }
    private static String getDupVarName(String name, Exp e) {
        return String.format("%s.dup%06d", name, e.getNodeId());
    }
    /**
     * Find a set of all fields of the open variable referenced in this expression
     * @param e The expression 
     * @param openVar The open variable to search for references
     * @return All the unique fields used
     */
    private static Set<String> findOpenFieldRefs(Exp e, final TupleVariable openVar) {
        Set<String> results = new HashSet<>();
        final Set<String> singleFields = new HashSet<>();
        ExpSearcher searcher = new ExpSearcher() {
            @Override
            protected int visit(Apply a) {
                // A child join with openVar as parent needs the parent's identity. That is UID if
                // the type has one, otherwise every field of the type.
                if (a.isChildJoin() || a.isOuterChildJoin()) {
                    TupleVarRef parent = a.getParentVarForChildJoin();
                    if (openVar.equals(parent)) {
                        if (openVar.getSetFromType().hasUIDField()) {
                            results.add("UID");
                        }
                        else {
                            for(Field f : openVar.getSetFromType().getFields()) {
                                results.add(f.getName());
                            }
                        }
                    }
                }
                return super.visit(a);
            }
            @Override
            protected int visit(FieldSelect fs) {
                String var = RewriteUtils.varFromExp(fs.getSet());
                if (openVar.equals(var)) {
                    results.add(fs.getFieldName());
                    // Single-valued non-UID fields are remembered so they can be dropped if UID
                    // ends up joined.
                    if (fs.getBinding().isSingleValued() && !fs.getBinding().isUID())
                        singleFields.add(fs.getFieldName());
                }
                return super.visit(fs);
            }
        };
        searcher.search(e);
        // a UID join makes the single-valued fields unnecessary
        if (singleFields.size() > 0 && results.contains("UID")) {
            results.removeAll(singleFields);
        }
        return results;
    }


}
