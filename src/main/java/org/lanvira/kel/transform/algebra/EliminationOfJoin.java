/*
 * Removes a redundant join from an Alpha by replacing one of two tuple variables, joined by an
 * equality, with the other. test scans the qualifier's equijoin factors. checkFactor pairs the
 * equated field selects for each variable, then tries each variable as the one to drop. The kept
 * variable's range must lie within the dropped one's over the joined fields, and the dropped one
 * may be used elsewhere only through those fields. The chosen variables, field renaming, equality
 * factors and optional null filter are held in fields that rewrite reads, so rewrite must follow a
 * successful test on the same Alpha.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.Proxy;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.ExpReplace;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.RegroupConjunction;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Identifies redundant joins to eliminate.
 * Replaces a tuple variable with another one that it duplicates.
 *
 */
public class EliminationOfJoin extends RewriteRule<Alpha> {
    
    /**
     * The variable dropped from the Alpha, and the variable whose references take its place.
     */
    private TupleVariable toReplace;
    private TupleVariable replaceWith;
    /**
     * Maps each joined field name of toReplace to the field name of replaceWith at the same
     * position in fieldPairs.
     */
    private Map<String,String> fieldMap;
    /**
     * Two parallel lists, indexed 0 and 1 by the sorted variable names; entry i of each list comes
     * from the same equality when its two sides name different variables.
     */
    private List<List<FieldSelect>> fieldPairs;
    /**
     * The equality factors that formed the join; rewrite removes them from the qualifier.
     */
    private List<Exp> equalityConds;
    /**
     * Set by the ref-to-UID case of the range subset check; the referencing field must then be
     * filtered for non-null after elimination.
     */
    private boolean refUIDElimination;
    private FieldSelect nullFilterField;
    
    @Override
    protected boolean test(Alpha a) {
        for (Exp factor : RewriteUtils.getFactorList(FormulaClassifier.classifier, a.getQualifier(),
                EnumSet.of(FormulaInfo.FormulaType.EQUIJOIN))) {
            // Both are set as side effects of the subset check, so they are cleared before each
            // candidate factor.
            this.nullFilterField = null;
            this.refUIDElimination = false;
            if (checkFactor(factor, a)) return true;
        }
        return false;
    }
    
    private boolean checkFactor(Exp factor, Alpha a) {
        FormulaInfo fi = FormulaClassifier.classifier.classify(factor);
        // Only a join between exactly two variables can be collapsed into one.
        if (fi.type == FormulaInfo.FormulaType.EQUIJOIN && fi.vars.size() == 2) {
            List<String> varNames = new ArrayList<String>(fi.vars);
            List<TupleVariable> vars = new ArrayList<TupleVariable>(); 
            List<Boolean> isOpen = new ArrayList<Boolean>();
            // Sorting fixes which variable is index 0, matching the index that addVarRef uses in
            // fieldPairs.
            Collections.sort(varNames);
            // Fails if either name resolves to no variable at all.
            if (!findVariables(varNames, vars, isOpen, a.getVariables(), a)) return false;
            scanForEqualityPairs(factor, varNames);
            // Tries dropping variable 0 first, then variable 1; -1 means neither can be dropped.
            int vsuper = isRedundantTo(a, vars, isOpen, fieldPairs, 0, 1) ? 0 :
                isRedundantTo(a, vars, isOpen, fieldPairs, 1, 0) ? 1 : -1;
            if (vsuper >= 0) {
                int vsub = (vsuper + 1) % 2;
                this.toReplace = vars.get(vsuper);
                this.replaceWith = vars.get(vsub);
                this.fieldMap = new HashMap<String,String>();
                // Example: for x.id = y.xid with x dropped, fieldMap gets "id" -> "xid", so x.id
                // later becomes y.xid.
                for (int i = 0; i < fieldPairs.get(0).size(); i++) {
                    this.fieldMap.put(fieldPairs.get(vsuper).get(i).getFieldName(),
                            fieldPairs.get(vsub).get(i).getFieldName());
                }
                return true;
            }
        }
        return false;
    }
    
    private void scanForEqualityPairs(Exp e, List<String> vars) {
        this.fieldPairs = new ArrayList<List<FieldSelect>>();
        fieldPairs.add(new ArrayList<FieldSelect>());
        fieldPairs.add(new ArrayList<FieldSelect>());
        this.equalityConds = new ArrayList<Exp>();
        for (Exp factor : e.getFactorList()) {
            // Only exact equalities with a field select of one of the two variables on each side
            // count; other factors of the conjunction are ignored.
            if (factor.isExactEquals() && isVarRef(factor.getLeft(), vars)
                    && isVarRef(factor.getRight(), vars)) {
                addVarRef(factor.getLeft(), vars, fieldPairs);
                addVarRef(factor.getRight(), vars, fieldPairs);
                equalityConds.add(factor);
            }
        }
    }
    
    private boolean isVarRef(Exp e, List<String> vars) {
        if (e.getCode() == Exp.Codes.FIELDSELECT) {
            FieldSelect fs = (FieldSelect) e;
            String fsvar = RewriteUtils.varFromExp(fs.getSet());
            return vars.contains(fsvar);
        } else {
            return false;
        }
    }
    
    private void addVarRef(Exp e, List<String> vars, List<List<FieldSelect>> pairs) {
        if (e.getCode() == Exp.Codes.FIELDSELECT) {
            FieldSelect fs = (FieldSelect) e;
            String fsvar = RewriteUtils.varFromExp(fs.getSet());
            int index = vars.indexOf(fsvar);
            pairs.get(index).add(fs);
        }
    }
    
    private boolean findVariables(List<String> names, List<TupleVariable> vars,
            List<Boolean> isOpen, List<TupleVariable> primary, Exp secondary) {
        for (String name : names) {
            TupleVariable v = ExpUtils.findVar(primary, name);
            // A name not declared by this Alpha is looked up through the Alpha expression itself
            // and marked open.
            if (v == null) {
                v = ExpUtils.findVar(secondary, name);
                isOpen.add(true);
            } else {
                isOpen.add(false);
            }
            if (v == null) return false;
            vars.add(v);
        }
        return true;
    }
    
    private boolean isRedundantTo(Alpha a, List<TupleVariable> vars,
            List<Boolean> isOpen, List<List<FieldSelect>> fieldPairs, int sup, int sub) {
        // An open variable is not declared here, so it cannot be the one removed.
        if (isOpen.get(sup)) return false;
        // The kept variable's range must be contained in the dropped one's, compared over their
        // joined fields.
        if (!isSubsetOf(vars.get(sub), vars.get(sup), fieldPairs.get(sub), fieldPairs.get(sup))) return false;
        // Targets and qualifier may use the dropped variable only through joined fields, since
        // only those have counterparts in the kept one.
        if (!isSubsetOf(a.getTargets(), vars.get(sup), vars.get(sub), fieldPairs.get(sup))) return false;
        if (!isSubsetOf(a.getQualifier(), vars.get(sup), vars.get(sub), fieldPairs.get(sup))) return false;
        // The ref-to-UID case is refused when the target kind keeps duplicates.
        if (this.refUIDElimination && a.getTargetKind().noDedup()) return false;
        // An open kept variable is refused when the dropped one joins with more than one other
        // variable.
        if (isOpen.get(sub) && hasMultipleJoins(a.getQualifier(), vars.get(sup), vars.get(sub))) return false;
        return true;
    }
    
    private boolean isSubsetOf(Exp e, final TupleVariable supVar, final TupleVariable subVar,
            final List<FieldSelect> fields) {
        final String supVarName = supVar.getName();
        // When the join is on the dropped side's UID and the kept set is single-valued, other
        // single-valued fields with a matching source may also be reached through the kept
        // variable.
        final boolean fieldsHasUID = containsUID(fields, supVarName) && subVar.getSetFromType().isSingleValued(); 
        // A bare reference to the dropped variable uses its whole tuple, so every field of its set
        // must be a joined field.
        if (e.getCode() == Exp.Codes.TUPLEVARIABLE) {
            TupleVarRef v = (TupleVarRef) e;
            if (v.equals(supVar.getName())) {
                AbstractSet s = e.getSetFromType();
                for (Field f : s.getFields()) {
                    if (!containsField(fields, f.getName()))
                        return false;
                }
            }
            return true;
        }
        ExpSearcher searcher = new ExpSearcher() {
            @Override
            protected int visit(FieldSelect fs) {
                // A select on the dropped variable outside the joined fields is a violation unless
                // the UID exception above covers it.
                if (fs.getSet().equals(supVar.getName()) && !fields.contains(fs)
                        && !(fieldsHasUID && isSingleValued(fs) &&
                                containsSingleValuedField(subVar.getSetFromType(), fs))) return 1;
                return 2;
            }
            @Override
            protected int visit(Apply a) {
                // A child join or outer child join with the dropped variable on either side also
                // counts as a violation.
                if ((a.isChildJoin() || a.isOuterChildJoin()) &&
                        (a.getRight().equals(supVarName) || a.getLeft().equals(supVarName))) return 1;
                return super.visit(a);
            }
        };
        // The check passes only when the search reports no violating node.
        return searcher.search(e) == null;
    }
    
    private boolean containsUID(List<FieldSelect> fields, String var) {
        for (FieldSelect fs : fields) {
            if (fs.getSet().equals(var) && fs.getBinding().isUID()) return true;
        }
        return false;
    }
    
    private boolean containsField(List<FieldSelect> fields, String name) {
        for (FieldSelect fs : fields) {
            if (fs.getFieldName().equals(name)) return true;
        }
        return false;
    }
    
    private boolean isSingleValued(FieldSelect fs) {
        FormulaInfo info = FormulaClassifier.classifier.classify(fs);
        return info.single;
    }
    
    // already know entity is same, just need to check field
    private boolean containsSingleValuedField(AbstractSet set, FieldSelect fs) {
        // Matches only when both fields derive from the same non-null source field, compared by
        // identity.
        Field setField = set.get(fs.getFieldName());
        if (setField != null) {
            Field selectField = fs.getBinding();
            Field setSource = setField.getSourceField();
            Field selectSource = selectField.getSourceField();
            return (setSource != null && (setSource == selectSource));
        }
        return false;
    }
    
    // special: check for ref field into exported UID
    private boolean isSubsetOf(TupleVariable v1, TupleVariable v2, List<FieldSelect> fields1, List<FieldSelect> fields2) {
        if (v1 == null || v2 == null) return false;
        // Ref-to-UID case: the kept side is a single ref field into the entity owning the dropped
        // side's UID source, and the dropped range keeps all of that entity's UIDs.
        if (fields1.size() == 1 && fields2.size() == 1) {
            Field f1 = fields1.get(0).getBinding();
            Field f2 = fields2.get(0).getBinding();
            if (f1.isRef() && f2.isUID() && f1.getRefEntity().equals(f2.getSourceField().getOwningEntity())
                    && hasAllUIDs(v2.getRange(true))) {
                // Every referenced row then has a match, so only rows whose ref is null would be
                // lost; rewrite adds a not-null filter on this field.
                this.nullFilterField = fields1.get(0);
                this.refUIDElimination = true;
                return true;
            }
        }
        // Otherwise defers to the general range containment test over the sets of field names.
        return ExpUtils.isSubsetOf(v1.getRange(true), v2.getRange(true),
                RewriteUtils.fieldSetToStringSet(fields1), RewriteUtils.fieldSetToStringSet(fields2));
    }
    
    private boolean hasAllUIDs(Exp e) {
        // Walks from an expression up through its parent ranges, checking that no step can drop
        // rows of the underlying entity; a case that breaks continues with the single parent
        // range.
        switch (e.getCode()) {
        case REFERENCE:
            Reference r = (Reference) e;
            // An entity declaration, or a proxy to one, ends the walk with success; a proxy to an
            // expression continues from that expression.
            if (r.getDef() instanceof EntityDeclaration) return true;
            if (r.getDef() instanceof Proxy) {
                Proxy p = (Proxy) r.getDef();
                if (p.getTarget() instanceof EntityDeclaration) return true;
                if (p.getTarget() instanceof Exp) return hasAllUIDs((Exp) p.getTarget());
            }
            break;
        case PROJECTION:
            break;
        case ALPHA:
            // A filtering qualifier could drop rows, so only an unconditional Alpha passes.
            if (!((Alpha)e).getQualifier().isTrue()) return false;
            break;
        case JOIN:
            Join j = (Join) e;
            // These join kinds pass only when the UID they export is the left input's UID; the
            // walk then continues from the left input.
            if (j.getJoinType() == Join.JoinType.OUTER || j.getJoinType() == Join.JoinType.SEMIFLAG
                    || j.getJoinType() == Join.JoinType.NESTED) {
                // must have UID exported
                Field joinUID = j.getJoinedField(true, "UID").getSourceField(); 
                Field leftUID = j.getLeft().getSetFromType().getUIDField();
                if (leftUID != null && joinUID.equals(leftUID.getSourceField())) {
                    e = j.getLeft();
                    break;  // UID exported ok
                }
            }
            return false;
        case APPLY:
            Apply a = (Apply) e;
            // A field-mapping function passes only when it maps UID to UID.
            if (a.isFuncWith(FuncDef.CAN_MAP_FIELDS)) {
                Map<String,String> fmap = a.getFunc().buildFieldMap(a);
                if (fmap.get("UID").equals("UID")) break;
            }
            return false;
        default:
            return false;
        }
        // No parent range, or more than one, ends the walk with failure.
        List<Exp> parents = ExpUtils.getParentRanges(e, true);
        if (parents.size() == 1) {
            return hasAllUIDs(parents.get(0));
        }
        return false;
    }
    
    private boolean hasMultipleJoins(Exp cond, TupleVariable v, TupleVariable open) {
        Set<String> joinsTo = new HashSet<String>();
        // Collects the distinct variables, other than v and open, that appear with v in any
        // qualifier factor.
        for (Exp factor : cond.getFactorList()) {
            FormulaInfo finfo = FormulaClassifier.classifier.classify(factor);
            if (finfo.openVars.contains(v)) {
                for (String test : finfo.openVars) {
                    if (!v.equals(test) && !open.equals(test)) {
                        joinsTo.add(test);
                    }
                }
            }
        }
        return joinsTo.size() > 1;
    }

    @Override
    protected Exp rewrite(Alpha a) {
        ArrayList<TupleVariable> vars = new ArrayList<TupleVariable>(a.getVariables());
        Exp qualifier = a.getQualifier();
        // The join equalities become trivial once one variable replaces the other, so they are
        // dropped first.
        for (Exp cond : this.equalityConds) {
            qualifier = ExpUtils.removeFactor(qualifier, cond);
        }
        // Keeps the ref-to-UID case from admitting rows with a null reference, which the removed
        // join would have excluded.
        if (this.nullFilterField != null) {
            qualifier = RegroupConjunction.normalize(ExpUtils.createAnd(
                    qualifier, createNullFilter()));
        }
        TupleVarRef replaceWithRef = new TupleVarRef(replaceWith); 
        Alpha rebuilt = new Alpha(a.getTargets(), vars, qualifier, a);
        ExpReplace replacer = new ExpReplace();
        // Renames every use of toReplace to replaceWith, mapping field names through fieldMap.
        replacer.add(toReplace, replaceWithRef, fieldMap);
        rebuilt = replacer.replaceInAlpha(rebuilt, true);
        // If the targets were the whole dropped tuple, they now name the kept tuple, which may
        // carry other fields, so a simple projection narrows them back to the original type.
        if (a.getTargets().equals(toReplace)) {
            Exp narrowed = ExpUtils.createProjectionFromType(a.getType(), rebuilt.getTargets(),
                    Projection.ProjectionKind.SIMPLE, null, rebuilt.getTargets().getSource());
            rebuilt = new Alpha(narrowed, rebuilt.getVariables(), rebuilt.getQualifier(), rebuilt);
        }
        return rebuilt;
    }

    private Exp createNullFilter() {
        // Builds a new field select on a cloned set expression rather than reusing the stored
        // node, which came from the removed equality.
        FieldSelect fs = FieldSelect.createAndBind(nullFilterField.getSet().clone(),
                    nullFilterField.getFieldName(), nullFilterField.getSource());
        return ExpUtils.createFunc("__NOTNULL__", nullFilterField, fs);
    }

}
