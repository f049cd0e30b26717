package org.lanvira.kel.transform.algebra;

import java.util.HashSet;

import org.lanvira.kel.semantics.exp.FieldSelect;

/** 
 * An augmented classification of a formula's operation type
 * 
 */
public class FormulaInfo {
    
    /**
     * Classification attached to each formula. The two helper methods group the join kinds so
     * callers can test a family of kinds instead of single values.
     */
    public enum FormulaType {
        SELECTION, // filter
        EQUIJOIN, // cross-variable (transitive) equality comparison
        CHILDJOIN, // parent-child relationship traversal
        OUTERJOIN, // same as EQUIJOIN but with missing values mean missing tuples rather than failure to match
        OUTERCHILDJOIN, // same as CHILDJOIN but with missing values mean missing tuples rather than failure to match
        JOIN, // non-transitive cross-variable comparison
        MIXED, // non-homogeneous combination
        CONSTANT, // no variables
        NONE, // leaf node
        UNKNOWN;
        /**
         * True only for the two outer variants. EQUIJOIN and CHILDJOIN are their inner
         * counterparts.
         */
        public boolean isOuterJoin() {
            return this == OUTERJOIN || this == OUTERCHILDJOIN;
        }
        /**
         * Covers every equality-based join, whether inner or outer, child or not. JOIN is excluded
         * because its comparison is not transitive.
         */
        public boolean isEquiJoinLike() {
            return this == EQUIJOIN || this == OUTERJOIN || this == CHILDJOIN || this == OUTERCHILDJOIN;
        }
    }
    
    // have no open variables
    public boolean simple = true;
    
    // does not combine formulas
    public boolean atomic = true;
    
    // applies to only a single variable, but possibly with closed-in variables
    public boolean single = false;
    
    /**
     * The filter or join is applied to only a single searched variable.
     */
    public String singleVar = null;
    
    // have a combination of open/closed and filter/join operators
    public FormulaType type = FormulaType.UNKNOWN;

    // names of all variables referenced
    public HashSet<String> vars = new HashSet<>();
    
    // names of all open (placeholder) variables referenced.  Outer variables of sub-quantifier.
    public HashSet<String> openVars = new HashSet<>();
    
    // vars whose range is filtered.  Also have their range computed in the variable list.
    public HashSet<String> rangeVars = new HashSet<>();
    
    // fields referenced
    public HashSet<FieldSelect> fields = new HashSet<>();
    
    // for a child join, the (parent.uid = childvar.parent) part
    public String childVar;

    /**
     * Does this filter apply to a single, specific variable?
     * @param var The variable name to consider, or null
     * @return True if singleVar is null, or singleVar equals var
     */
    public boolean matchesSingleVar(Object var) { 
        // A null singleVar means the formula is not tied to one variable, so any var matches,
        // including null.
        if (singleVar == null)
            return true;
        // A set singleVar can never equal a null var.
        if (var == null)
            return false;
        return var.equals(singleVar);
    }
    
    /**
     * The string representations show the lists of vars and openVars as comma-separated variable names
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // HashSet iteration order is not fixed, so the names may print in a different order
        // between runs.
        for(String v : vars) {
            if (s.length() > 0)
                s.append(",");
            s.append(v);
        }
        StringBuilder os = new StringBuilder();
        for(String v : openVars) {
            if (os.length() > 0)
                os.append(",");  
            os.append(v);
        }
        // A null singleVar prints as ANY, and childvar appears only when set. Example:
        // simple=true,atomic=true,single=false,type=SELECTION,singlevar=ANY,vars=[a],openvars=[]
        return String.format("simple=%b,atomic=%b,single=%s,type=%s,singlevar=%s,vars=[%s],openvars=[%s]%s", 
                simple, atomic, single, type.name(), (singleVar == null) ? "ANY" : singleVar,
                        s, os, (childVar != null) ? ",childvar=" + childVar : ""); 
    }
}
