package org.lanvira.kel.funcs;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.transform.algebra.GroupedSetHelper;
import org.lanvira.kel.types.BaseType;

/**
 * Keeps track of functions available in KEL.
 * 
 * Optionally can also be used to expand encoded functions if their definition is not immediately
 * visible at the point where it is applied.
 * 
 */
public abstract class FuncDef {
    /**
     * Scores are lower for better matches; MAX_SCORE is the int ceiling.
     */
    public static final int MAX_SCORE = Integer.MAX_VALUE;
    /**
     * Only two COUNT_MULTIPLIER units fit in an int: 2 * 1,000,000,000 is below Integer.MAX_VALUE
     * (2,147,483,647), and three are not.
     */
    protected static final int COUNT_MULTIPLIER = 1000000000;
    /**
     * Weights step by at least a factor of 10. Two implicit casts plus one nullability promotion
     * score 2*10000 + 100000 = 120000, still below one incompatible parameter at 10000000.
     */
    protected static final int TYPE_MULTIPLIER = 10000000;
    protected static final int NULLABLE_MULTIPLIER = 100000;
    protected static final int CAST_MULTIPLIER = 10000;
    protected static final int SUBTYPE_MULTIPLER = 100;
    /**
     * Values 1 to 3 are not distinct bits: PARAM0_IS_CONTEXT and ENCODE_AS_AGG both equal 3, which
     * is PARAM1_IN_PARAM0_CONTEXT | VARPARAMS_IN_PARAM0_CONTEXT. From 4 upward each characteristic
     * is a single bit.
     */
    public static final int PARAM1_IN_PARAM0_CONTEXT = 1;
    public static final int VARPARAMS_IN_PARAM0_CONTEXT = 2;
    public static final int PARAM0_IS_CONTEXT = 3;
    public static final int ENCODE_AS_AGG = 3;
    public static final int PARAM0_IS_SET = 4;
    public static final int FUNCTION_OF_GROUP = 8;
    public static final int NAME_EXP_USING_FUNC = 16;
    public static final int CONSTANT_WHEN_CLOSED = 32;
    public static final int GROUP_WHEN_CLOSED = 64;
    public static final int WORKS_ON_CHILD_SETS = 128;
    public static final int INTERNAL_MACRO = 256;
    public static final int SUPPORTS_PAYLOAD_FIELDS = 2048;
    public static final int VARPARAMS_SORT = 4096;
    public static final int IS_SUBSET_OF_PARAM0 = 8192;
    public static final int CAN_MAP_FIELDS = 16384;
    public static final int GENERATES_LOOKUP_TABLE = 32768;
    public static final int GENERATES_BOOLEAN_TABLE = 65536;
    public static final int CAN_FILTER = 131072;
    public static final int NULL_AWARE = 262144;
    public static final int RETAINS_ALL_PASSTHRU_VALUES = 524288;
    protected String name;
    protected boolean op; // For KEL only.

    public FuncDef(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    ///
    // Routines that can vary depending on parameters, or after binding to specifix params

    // Check for a special characteristic (like CAN_FILTER)
    public boolean has(int characteristic) {
        // The base definition reports no characteristic, so hasAll on it is false whenever it is
        // given at least one value.
        return false;
    }

    // Returns a score of how well this function matches a set of real parameters.
    // Generally this is the sum of the number of implicit casts required, plus
    // NULLABLE_MULTIPLIER for each nullability promotion required, plus
    // TYPE_MULTIPLIER for every non-compatable parameter.
    public abstract int scoreBinding(List<Exp> params);

    // Get a funcdef that can handle the given set of parameters
    // If this.scoreBinding(params) indicates that binding is possible,
    // then this will always return a non-NULL FuncDef
    public abstract FuncDef bindParams(List<Exp> params);

    // Get the return type of the function.
    // bindParams is called prior to this.
    // If the function cannot be bound, will return ErrorType.error
    public abstract BaseType getResultType();

    // Set the required context (and hints) for the parameters
    // bindParams is called prior to this.
    public abstract void setParamContext(List<Exp> params);

    ///
    // Below routines do not vary per function binding.

    // Get the base types of the parameters. May be variable-length
    public abstract BaseType[] getParamTypes();

    // Allows a function to specify a fixed parameter count
    public int getFixedParamCount() {
        return 0;
    }

    // Does the function return compact (deduped) sets?
    // Overridden with func-specific logic where appropriate
    public boolean isDeduped(List<Exp> params) {
        return true;
    }

    // Creates the ECL expression for this function call. May invoke other encoders as necessary.
    public abstract EclExp createEcl(List<Exp> params, EclCont within);

    ///
    // Optimization routines

    // Can two calculations of this function be combined over the same dataset?
    public boolean canGroupWith(Apply thisFunc, Apply otherFunc) {
        return false;
    }

    // Returns an equivalent expression using Namespaces and Calc.
    public Exp rewriteAsMacro(Apply macroFunc) {
        return macroFunc;
    }

    // Rewrites a grouped calculation; by default returns the helper's container
    public Exp rewriteGroupedCalc(GroupedSetHelper helper) {
        return helper.getContainer();
    }

    // Returns a equivalent function call with the parameters filtered into each child of the given set
    public Exp rewriteChildSet(Apply thisFunc) {
        return thisFunc;
    }

    // For functions like MEDIAN and MIN, we may need to return the identity of a function.
    // If we cannot then return null.
    public Apply rewriteWithFilter(Apply thisFunc, Exp filterCond) {
        return null;
    }

    ///
    // Performance estimation routines

    public QuerySize estimate(Apply thisFunc) {
        return new QuerySize();
    }

    ///
    // Field map routines
    
    // Does this calculation generate maps of fields when run on an unfiltered set?
    public Map<String, String> buildFieldMap(Apply thisCall) {
        return null;
    }
    
    ///
    // Done
    public String getName() {
        return this.name;
    }

    public String getExpLabel() {
        // A leading "__" is dropped from labels, so "__ERROR" is labelled "ERROR".
        if (name.startsWith("__"))
            return name.substring(2);
        return name;
    }

    public boolean isOp() {
        return this.op;
    }

    ///
    // Helper functions

    // Check for a set of characteristics.
    public boolean hasAll(int... which) {
        // With no arguments this returns true.
        for (int c : which)
            if (!has(c))
                return false;
        return true;
    }

    // Helper to score a single type. Match for nullability is deferred to after binding.
    protected int scoreTypeMatch(BaseType formal, BaseType actual) {
        // Checks run from best to worst match, and the first that holds wins.
        if (formal.equals(actual))
            return 0;
        if (formal.isCompatible(actual))
            return SUBTYPE_MULTIPLER;
        if (formal.hasImplicitCast(actual))
            return CAST_MULTIPLIER;
        if (formal.hasNullableCast(actual)) // handled after bind
            return NULLABLE_MULTIPLIER;
        return TYPE_MULTIPLIER;
    }

    // Returns true if any param is nullable.
    protected boolean areParamsNullable(Exp... params) {
        for (Exp p : params)
            if (p.getType().isNullable())
                return true;
        return false;
    }

    // Returns true if any param is nullable.
    protected boolean areParamsNullable(List<Exp> params) {
        for (Exp p : params)
            if (p.getType().isNullable())
                return true;
        return false;
    }

    // Common method to determine a function's nullality
    protected boolean areAllParamsTypesNullable(BaseType[] paramTypes) {
        for (BaseType t : paramTypes)
            if (!t.isNullable())
                return false;
        return true;
    }
    
    // Common methods to create expressions
    protected EclExp createEclOp(Object eclName, boolean nullable, Class<? extends EclExp> eclClass, EclExp... params) {
        try {
            // getConstructor needs exact parameter types. eclClass must declare a public
            // constructor taking eclName's runtime class, Boolean and EclExp[].
            Constructor<? extends EclExp> c = eclClass.getConstructor(eclName.getClass(), Boolean.class,
                    params.getClass());
            return c.newInstance(eclName, nullable, params);
        } catch (Exception e) {
            // Any reflection failure is reported as an error. An empty ECL string literal is
            // returned so generation can continue.
            ErrorManager.errors.report(Errors.exceptionToError(e));
            return new EclExp("''");
        }
    }
}
