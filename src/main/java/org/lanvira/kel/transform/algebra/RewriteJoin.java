/*
 * Rewrites a calculus Alpha by turning one join condition in its qualifier into an explicit Join
 * over two of its tuple variables. test scans the qualifier factors classified as equi, outer,
 * child or outer-child joins, scores each with scoreJoin and keeps the highest in bestJoin.
 * rewrite reads that field, so it must follow a successful test on the same Alpha: it builds the
 * Join, removes the condition from the qualifier and points references to the joined variables at
 * the join variable. Scores are strings built by the toKey helpers and compared lexicographically,
 * so earlier key parts dominate later ones; per-variable statistics are cached in expStatCache.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.EntityModel;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.algebra.Join.JoinOrder;
import org.lanvira.kel.semantics.algebra.Join.JoinType;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Exp.Codes;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.ExpReplace;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.RewriteRule;
import org.lanvira.kel.transform.algebra.FormulaInfo.FormulaType;

public class RewriteJoin extends RewriteRule<Alpha>
{
    /**
     * Written by test, which resets it to null first, and read by rewrite and validateJoin.
     */
    private JoinInfo bestJoin;

    private class JoinInfo
    {
        private String score;
        private Exp joinCond;
        private FormulaType condType;
        private JoinType joinType;
        private JoinOrder joinOrder;
        private TupleVariable leftVar;
        private TupleVariable rightVar;
        
        /**
         * left and right are the two variables in statistics order (lower score first); origLeft
         * and origRight are the same two in the order the condition mentions them.
         */
        public JoinInfo(String score, JoinType joinType, FormulaType condType, Exp cond, String left, String right,
                        String origLeft, String origRight, List<TupleVariable> vars)
        {
            super();
            this.score = score;
            this.joinType = joinType;
            this.joinCond = cond;
            this.condType = condType;
            joinOrder = JoinOrder.NORMAL;
            String leftName = left;
            String rightName = right;
            // Child joins put the parent on the left: when left names a child of right, the two
            // names swap.
            if( (condType == FormulaType.CHILDJOIN) || (condType == FormulaType.OUTERCHILDJOIN) )
            {
                if( isChildOf(vars, left, right) )
                {
                    leftName = right;
                    rightName = left;
                }
            }
            if( (joinType == JoinType.SEMI) || (joinType == JoinType.SEMIDUPS) )
            {
                // always use the order of the original left and right.
                leftName = origLeft;
                rightName = origRight;
            }
            // Plain outer joins keep condition order for the operands and record the statistics
            // preference in joinOrder instead, e.g. statistics order (b, a) against condition
            // order (a, b) gives REVERSED.
            if( (joinType == JoinType.OUTER) && (condType != FormulaType.OUTERCHILDJOIN) )
            {
                joinOrder = left.equals(origLeft) ? JoinOrder.NORMAL : JoinOrder.REVERSED;
                // always use the order of the original left and right.
                leftName = origLeft;
                rightName = origRight;
            }
            // findVar can return null for a name not in vars; joinInfoIsValid rejects such an
            // info.
            leftVar = ExpUtils.findVar(vars, leftName);
            rightVar = ExpUtils.findVar(vars, rightName);
        }
    }
    
    @Override
    protected boolean test(Alpha a)
    {
        bestJoin = null;
        Exp q = a.getQualifier();
        Exp targets = a.getTargets();
        List<Exp> factors =
            RewriteUtils.getFactorList(FormulaClassifier.classifier, q, EnumSet.of(FormulaType.EQUIJOIN,
                                                                                   FormulaType.CHILDJOIN,
                                                                                   FormulaType.OUTERJOIN,
                                                                                   FormulaType.OUTERCHILDJOIN));
        // The comparison below is strict, so when two factors score equally the earlier factor is
        // kept.
        for( Exp factor : factors )
        {
            JoinInfo ji = scoreJoin(a, factor, factors, targets);
            if( ji != null )
            {
                SemanticElement.debug(String.format("ji: %-10s %-10s %-40s %-40s %s", ji.condType.name(), ji.joinType.name(), ji.leftVar.getName(), ji.rightVar.getName(), ji.score));
                if( (bestJoin == null) || (bestJoin.score.compareTo(ji.score) < 0) )
                    bestJoin = ji;
            }
        }
        return bestJoin != null;
    }
    
    @Override
    protected Exp rewrite(Alpha a)
    {
        // A copy, so adding the join variable leaves the original Alpha's list untouched.
        List<TupleVariable> vars = new ArrayList<TupleVariable>(a.getVariables());
        validateJoin(bestJoin);
        Join j =
            new Join(new TupleVarRef(bestJoin.leftVar), new TupleVarRef(bestJoin.rightVar), bestJoin.joinCond,
                     bestJoin.joinType, bestJoin.joinOrder, bestJoin.joinCond.getSource());
        // The Join gets its own tuple variable, added alongside the existing variables.
        TupleVariable jv = new TupleVariable(null, j, j.getSource());
        TupleVarRef jvr = new TupleVarRef(jv);
        vars.add(jv);
        // The Join now enforces the condition, so it is dropped from the qualifier to avoid
        // applying it twice.
        Exp q = ExpUtils.removeFactor(a.getQualifier(), bestJoin.joinCond);
        Alpha newa = new Alpha(a.getTargets(), vars, q, a);
        newa.setParent(a);
        // For semi-joins only references to the left variable are redirected to the join variable,
        // with no field renaming.
        if( (bestJoin.joinType == JoinType.SEMI) || (bestJoin.joinType == JoinType.SEMIDUPS) )
        {
            newa = ExpReplace.replaceInAlpha(newa, bestJoin.leftVar, jvr, null);
        }
        else
        {
            // Otherwise each side gets a field-name map, because the Join may expose a variable's
            // fields under different names.
            ExpReplace replacer = new ExpReplace();
            HashMap<String, String> leftMap = buildFieldMap(j, bestJoin.leftVar, true);
            HashMap<String, String> rightMap = buildFieldMap(j, bestJoin.rightVar, false);
            replacer.add(bestJoin.leftVar, jvr, leftMap);
            replacer.add(bestJoin.rightVar, jvr, rightMap);
            newa = replacer.replaceInAlpha(newa);
        }
        return newa;
    }

    private JoinInfo scoreJoin(Alpha a, Exp factor, List<Exp> factors, Exp targets)
    {
        // Only factors whose refined type passes isEquiJoinLike are scored; any other factor
        // yields null.
        FormulaInfo info = FormulaClassifier.classifier.classify(factor);
        List<TupleVariable> varList = a.getVariables();
        FormulaType ftype = calcFactorType(info, factor);
        if( ftype.isEquiJoinLike() )
        {
            // Without a factor list the factor alone is counted, so each of its variables occurs
            // once.
            if( factors == null )
                factors = Arrays.asList(new Exp[] { factor });
            List<String> vars = new ArrayList<String>(info.vars);
            // If a variable appears in more than one factor, then it's a real join.
            int[] occurs = getVarFreq(vars, factor, factors);
            String[] semivars = getSemiJoinVars(vars, occurs, targets);
            // The right side is always used for semi-join.
            if( (semivars != null) && (ftype != FormulaType.OUTERJOIN) && (ftype != FormulaType.OUTERCHILDJOIN) )
            {
                // SEMIDUPS is chosen when the target kind keeps duplicates.
                JoinType jt = a.getTargets().getTargetKind().noDedup() ? JoinType.SEMIDUPS : JoinType.SEMI;
                // The score starts with toKey(true), "1 ", while every inner or outer score starts
                // with "0 ", so any valid semi-join outranks all other joins.
                JoinInfo ji = new JoinInfo(toKey(true), jt, ftype, factor, semivars[0], semivars[1], semivars[0], semivars[1], varList);
                return joinInfoIsValid(ji) ? ji : null;
            }
            else
            {
                List<VarStats> stats = new ArrayList<VarStats>();
                for( String vname : vars)
                {
                    TupleVariable v = ExpUtils.findVar(a.getVariables(), vname);
                    // A variable named in the condition but not declared by this Alpha makes the
                    // factor unusable.
                    if( v == null )
                        return null;
                    stats.add(getStats(v));
                }
                List<String> order = getVarsFromCond(factor);
                if( order == null )
                    return null;
                // Ascending sort, so stats.get(0) holds the lower-scoring variable and becomes the
                // preferred left side.
                Collections.sort(stats, new Comparator<VarStats>() {
                    @Override
                    public int compare(VarStats o1, VarStats o2) {
                        return o1.score.compareTo(o2.score);
                    }
                });
                JoinType type = ftype.isOuterJoin() ? JoinType.OUTER : JoinType.INNER;
                // Key layout: non-semi flag, inner flag, child-join check, total factor count,
                // then the higher and the lower variable scores. Example: an inner equi-join whose
                // variables each occur in two factors starts "0 1 1 114 ".
                String score = toKey(false)+
                               toKey((type != JoinType.OUTER)); // reference unique for inner joins, not normal outer joins.
                score += toKey(checkChildJoin(ftype, vars, occurs, a.getVariables()));
                score +=  toKey(occurs[0]+occurs[1]);
                score += stats.get(1).score + stats.get(0).score;
                JoinInfo ji = new JoinInfo(score, type, ftype, factor, stats.get(0).v.getName(), stats.get(1).v.getName(), order.get(0), order.get(1), varList);
                return joinInfoIsValid(ji) ? ji : null;
            }
        }
        return null;
    }

    /**
     * Counts, for each variable of this factor, how many factors mention it; vars is a set per
     * factor, so a factor counts once however often it names the variable.
     */
    private int[] getVarFreq(List<String> vars, Exp factor, List<Exp> factors)
    {
        int[] occurs = new int[vars.size()];
        for( Exp f : factors )
        {
            FormulaInfo fi = FormulaClassifier.classifier.classify(f);
            for( String v : fi.vars)
            {
                for( int i = 0; i < vars.size(); ++i )
                    if( vars.get(i).equals(v) )
                        ++occurs[i];
            }
        }
        return occurs;
    }

    /**
     * A generic JOIN classification is narrowed to EQUIJOIN or OUTERJOIN by the factor's own
     * tests; other types pass through unchanged.
     */
    private FormulaType calcFactorType(FormulaInfo info, Exp factor) 
    {
        if( info.type == FormulaType.JOIN )
        {
            if( factor.isEquiJoin() )
                return FormulaType.EQUIJOIN;
            else if( factor.isOuterJoin() )
                return FormulaType.OUTERJOIN;
            else
                return info.type;
        }
        else
        {
            return info.type;
        }
    }

    /**
     * Returns {left, right}, where right is the variable the semi-join absorbs, or null when no
     * semi-join fits. Example: both variables occur once and only the first is in the targets,
     * giving {first, second}; the first occurs once, the second twice, neither in targets, giving
     * {second, first}.
     */
    private String[] getSemiJoinVars(List<String> varNames, int[] occurs, Exp targets)
    {
        String[] vars = new String[]{ varNames.get(0), varNames.get(1) };
        String[] rvars = new String[] { vars[1], vars[0] };
        boolean[] inTargets = new boolean[] { false, false };
        checkVarsInTargets(targets, vars, inTargets);
        // Both variables are needed in the output, so neither can be absorbed.
        if( inTargets[0] && inTargets[1] )
            return null;
        if( (occurs[0] == 1) && (occurs[1] == 1) )
            return inTargets[0] ? vars : rvars;
        else if( occurs[0] == 1 )
            return inTargets[0] ? null : rvars;
        else if( occurs[1] == 1 )
            return inTargets[1] ? null : vars;
        else
            return null;
    }

    /**
     * Sets inTargets for each of the two variables found among the target variables, directly or
     * through the ranges of variables the targets use; returns true once both are found.
     */
    private boolean checkVarsInTargets(Exp targets, String[] vars,
                                       boolean[] inTargets)
    {
        // Seeded with the two variables themselves, so their own ranges are never searched.
        Set<String> checked = new HashSet<String>(Arrays.asList(vars));
        if( targets.getCode() == Codes.PROJECTION )
        {
            Projection p = (Projection)targets;
            for( Exp target: p.getTargets() )
            {
                Set<String> tvars = FormulaClassifier.classifier.classify(target).vars;
                if( checkVarsInTargets(tvars, vars, inTargets, checked, targets) )
                    return true;
            }
            return false;
        }
        else
        {
            return checkVarsInTargets(FormulaClassifier.classifier.classify(targets).vars, vars, inTargets, checked, targets);
        }
    }

    private boolean checkVarsInTargets(Collection<String> names, String[] vars,
                                       boolean[] inTargets, Set<String> checked,
                                       Exp varFinder)
    {
        for( String name : names )
        {
            if( checkVarsInTargets(name, vars, inTargets) )
                return true;
        }
        // Second pass follows each not-yet-checked name into its variable's range, recursing until
        // both are found or no new names remain.
        for( String name : names )
        {
            // The checked set stops repeated visits and endless recursion when ranges refer to
            // each other.
            if( !checked.contains(name) )
            {
                checked.add(name);
                TupleVariable v = ExpUtils.findVar(varFinder, name);
                if( v != null )
                {
                    Set<String> vvars = FormulaClassifier.classifier.classify(v.getRange()).vars;
                    if( checkVarsInTargets(vvars, vars, inTargets, checked, varFinder) )
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Accumulates matches across calls; the flags are only ever set, never cleared.
     */
    private boolean checkVarsInTargets(String name, String[] vars,
                                       boolean[] inTargets)
    {
        inTargets[0] = inTargets[0] || name.equals(vars[0]);
        inTargets[1] = inTargets[1] || name.equals(vars[1]);
        return inTargets[0] && inTargets[1];
    }

    /**
     * Maps each field name of the variable's set to the name the Join gives that field on the
     * chosen side.
     */
    private HashMap<String, String> buildFieldMap(Join j, TupleVariable v, boolean left) 
    {
        HashMap<String, String> map = new HashMap<String, String>();
        AbstractSet vs = v.getSetFromType();
        for( Field f : vs.getFields() )
        {
            Field jf = j.getJoinedField(left, f.getName());
            // Checked only when assertions are enabled; otherwise a missing field fails on the
            // next line.
            assert jf != null : String.format("No mapping found for field %s while building join between %s and %s", f.getName(), j.getLeft().getName(), j.getRight().getName());
            map.put(f.getName(), j.getJoinedField(left, f.getName()).getName());
        }
        return map;
    }
    
    /**
     * Rejects unresolved variables, a nested set joined to anything other than its parent, and a
     * parent/child pair joined by a non-child condition.
     */
    private boolean joinInfoIsValid(JoinInfo ji)
    {
        if( (ji.leftVar == null) || (ji.rightVar == null) )
            return false;
        if( (ji.leftVar.getSetFromType().getParent() != null) && !isChildOf(ji.leftVar, ji.rightVar))
            return false;
        if( (ji.rightVar.getSetFromType().getParent() != null) && !isChildOf(ji.rightVar, ji.leftVar))
            return false;
        // a parent/child pair may only be joined by a child-join
        if( (!isChildOf(ji.leftVar, ji.rightVar) && !isChildOf(ji.rightVar, ji.leftVar))
            || (ji.condType == FormulaType.CHILDJOIN) || (ji.condType == FormulaType.OUTERCHILDJOIN) )
            return true;
        return false;
    }

    /**
     * Reports an internal error when a child join links unrelated variables, but does not stop the
     * rewrite.
     */
    private void validateJoin(JoinInfo join) 
    {
        if( join.condType == FormulaType.CHILDJOIN )
        {
            if( !isChildOf(join.rightVar, join.leftVar ) && !isChildOf(join.leftVar, join.rightVar))
                ErrorManager.errors.report(Errors.INTERNAL_BAD_CHILD_JOIN, join.joinCond.getSource(), join.leftVar.getType().getName(), join.rightVar.getType().getName());
        }
    }

    private static boolean isChildOf(List<TupleVariable> vars, String child, String parent)
    {
        return isChildOf(ExpUtils.findVar(vars,child), ExpUtils.findVar(vars, parent));
    }
    
    /**
     * True when the child's set has the parent's set as its parent, or when the parent's set has a
     * direct-set field whose set is equivalent to the child's set.
     */
    private static boolean isChildOf(TupleVariable child, TupleVariable parent)
    {
        if( (child == null) || (parent == null) )
            return false;
        AbstractSet parentSet = parent.getSetFromType();
        AbstractSet childSet = child.getSetFromType();
        if( parentSet.equals(childSet.getParent()) )
            return true;
        for( Field f : parentSet.getFields() )
        {
            if( f.getType().isDirectSet() )
            {
                AbstractSet fset = f.getSetFromType();
                if( childSet.isEquivalent(fset) )
                    return true;
            }
        }
        return false;
    }

    /**
     * Non-child joins always pass; a child join passes only when its parent variable appears in
     * exactly one factor.
     */
    private boolean checkChildJoin(FormulaType type, List<String> varNames, int[] occurs, List<TupleVariable> vars) 
    {
        if( (type != FormulaType.CHILDJOIN) && (type != FormulaType.OUTERCHILDJOIN) )
            return true;
        // When neither variable is a child of the other, index 1 is treated as the child.
        int child = isChildOf(vars, varNames.get(0), varNames.get(1)) ? 0 : 1;
        int parent = (child + 1)%2;
        return occurs[parent] == 1;
    }

    /**
     * Returns the first two variable names referenced after a join application is reached, in
     * condition order, or null when exactly two are not found.
     */
    private List<String> getVarsFromCond(Exp c) 
    {
        final List<String> names = new ArrayList<String>();
        // A one-element array so the anonymous searcher can change the flag.
        final boolean[] searchVars = new boolean[] { false };
        ExpSearcher searcher = new ExpSearcher() {
            @Override
            protected int visit(Apply a)
            {
                // Once any join application is visited the flag stays set for the rest of the
                // search.
                if( a.isEquiJoin() || a.isOuterJoin() )
                {
                    searchVars[0] = true;
                    return super.visit(a);
                }
                if( a.isChildJoin() || a.isOuterChildJoin() )
                {
                    searchVars[0] = true;
                    return super.visit(a);
                }
                return super.visit(a);
            }
            @Override
            protected int visit(TupleVarRef v)
            {
                if( searchVars[0] )
                {
                    names.add(v.getName());
                    // both operands found, stop searching
                    if( names.size() == 2 )
                        return 1;
                }
                return 2;
            }
            
        };
        searcher.search(c);
        // Fewer than two names means the condition cannot supply original operand order.
        if( names.size() != 2 )
            return null;
        return names;
    }
    
    /**
     * Boolean keys order false ("0 ") before true ("1 ").
     */
    private String toKey(boolean b)
    {
        return (b ? "1 " : "0 ");
    }

    /**
     * Non-negative values get prefix "1" plus hex length, so larger numbers sort later: 5 gives
     * "115 ", 26 gives "121a ". Negative values get prefix "0" and sort before every non-negative
     * one, but among themselves grow with magnitude: -3 gives "013 ", -16 gives "0210 ".
     */
    private String toKey(int i) 
    {
        if( i < 0 )
        {
            String hex = Integer.toHexString(-i);
            return "0"+hex.length()+hex+" ";
        }
        else
        {
            String hex = Integer.toHexString(i);
            return "1"+hex.length()+hex+" ";
        }
    }
    
    private String toKey(String s)
    {
        return s + " ";
    }

    /**
     * Per-variable statistics, kept for the life of the rule instance and reused across test
     * calls.
     */
    HashMap<TupleVariable, VarStats> expStatCache = new HashMap<TupleVariable, RewriteJoin.VarStats>();
    
    private VarStats getStats(TupleVariable v)
    {
        VarStats stats = expStatCache.get(v);
        if( stats == null )
        {
            stats = new VarStats(v);
            expStatCache.put(v, stats);
        }
        return stats;
    }

    /**
     * Summarises a variable's range by its Filter count, DEDUP projection count and how often each
     * entity is referenced, condensed into a score string.
     */
    private class VarStats
    {
        TupleVariable v;
        HashMap<String, Integer> entities = new HashMap<String, Integer>();
        int filterCount = 0;
        int projCount = 0;
        String score = null;
        
        /**
         * The range is scanned once here; the score is fixed afterwards.
         */
        VarStats(TupleVariable v)
        {
            this.v = v;
            scan(v.getRange());
            score = calcScore();
        }
        
        private void scan(Exp e)
        {
            ExpSearcher searcher = new ExpSearcher() {
                @Override
                protected int visit(Filter f)
                {
                    ++filterCount;
                    return super.visit(f);
                }
                @Override
                protected int visit(Projection p)
                {
                    if( p.getKind() == Projection.ProjectionKind.DEDUP )
                        ++projCount;
                    return super.visit(p);
                }
                @Override
                protected int visit(Reference r)
                {
                    // References to an entity model are counted under the model's entity, so both
                    // forms of reference add to one count.
                    SemanticElement def = r.getDef();
                    EntityDeclaration entity = null;
                    if( def instanceof EntityDeclaration )
                        entity = (EntityDeclaration)def;
                    else if( def instanceof EntityModel )
                        entity = ((EntityModel)def).getEntity();
                    if( entity != null )
                    {
                        Integer count = entities.get(entity.getName());
                        count = (count == null) ? 1 : (count + 1);
                        entities.put(entity.getName(), count);
                    }
                    return super.visit(r);
                }
            };
            searcher.search(e);
        }
        
        /**
         * Key order: filters, dedup projections, negated entity count, each entity's negated count
         * and name in ascending count-then-name order, then the variable name, which separates
         * otherwise equal scores.
         */
        private String calcScore()
        {
            String result = toKey(filterCount) + toKey(projCount);
            List<Map.Entry<String, Integer>> entityList = new ArrayList<Map.Entry<String,Integer>>(entities.entrySet());
            Collections.sort(entityList, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    if( o1.getValue() > o2.getValue() )
                        return 1;
                    if( o1.getValue() < o2.getValue() )
                        return -1;
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            result += toKey(-entityList.size());
            for( Map.Entry<String, Integer> e : entityList )
                result += toKey(-e.getValue()) + toKey(e.getKey());
            result += " " + toKey(v.getName());
            return result;
        }
    }
}
