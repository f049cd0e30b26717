/*
 * Defines a set function that appends a computed column to each record of a set. It has a
 * two-argument form (set, expression) and an expanded three-argument form that also carries an ECL
 * name, a signature code and a cardinality. rewriteAsMacro turns a two-argument call into a call
 * of the "__"-prefixed name with the last argument duplicated. For grouped calculations,
 * rewriteGroupedCalc replaces the call with an AppendImplFuncDef application whose arguments
 * depend on the signature, and buildImplType supplies that call's projected record type.
 */
package org.lanvira.kel.funcs;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.funcs.internal.AppendImplFuncDef;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.algebra.GroupedSetHelper;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.GenericSetType;
import org.lanvira.kel.types.ValueType;

public class AppendFuncDef extends FuncDef
{
    /**
     * Sentinel cardinality values; the short constructor uses DEFAULT_CARDINALITY, and NTILE
     * passes the cardinality, truncated to int, to the implementation call.
     */
    public static final int DEFAULT_CARDINALITY = -1;
    public static final int ROW_BASED_CARDINALITY = -2;

    /**
     * Base kinds of the signature. CARDINALITY, NTILE and MODE match only as the whole signature,
     * while RANK matches on the low four bits, so only RANK may carry the flag bits below.
     */
    public static final int CARDINALITY = 1;
    public static final int RANK = 2;
    public static final int NTILE = 3;
    public static final int MODE = 4;

    /**
     * TYPE masks the base kind; SUBTYPE (16+32+64+128) covers the variant bits DENSE, FRACTIONAL
     * and MODIFIED, and DOWN clears the direction flag of the rank call. For example
     * RANK|DENSE|DOWN = 274, and 274 & TYPE = 2 selects the rank branch.
     */
    public static final int TYPE = 15;
    public static final int DENSE = 16;
    public static final int FRACTIONAL = 32;
    public static final int MODIFIED = 64;
    public static final int SUBTYPE = 240;
    public static final int DOWN = 256;

    private static final int characteristics = PARAM1_IN_PARAM0_CONTEXT | PARAM0_IS_SET | NAME_EXP_USING_FUNC | GROUP_WHEN_CLOSED;
    private String eclName;
    private BaseType resultType;
    private BaseType expType;
    /**
     * True only for the three-parameter form built by the long constructor; it sets the expected
     * parameter count and makes rewriteAsMacro leave calls alone.
     */
    private boolean expanded;
    private double cardinality;
    /**
     * Left at 0 by the short constructor, a value that matches none of the branches in
     * rewriteGroupedCalc.
     */
    private int signature;

    public AppendFuncDef(String name, BaseType resultType, BaseType expType) {
        super(name, false);
        this.resultType = resultType;
        this.expType = expType;
        this.expanded = false;
        this.cardinality = DEFAULT_CARDINALITY;
    }

    public AppendFuncDef(String name, BaseType resultType, BaseType expType, String eclName, int signature, double cardinality) {
        super(name, false);
        this.eclName = eclName;
        this.resultType = resultType;
        this.expType = expType;
        this.expanded = true;
        this.cardinality = cardinality;
        this.signature = signature;
    }

    /**
     * Reports a characteristic when any of its bits overlaps the fixed set. The MODE signature
     * swaps the lookup-table bit for the boolean-table bit, which also makes rewriteGroupedCalc
     * use the boolean table's type as its result.
     */
    public boolean has(int characteristic) {
        if (signature == MODE) {
            return (characteristic & (PARAM1_IN_PARAM0_CONTEXT | PARAM0_IS_SET | NAME_EXP_USING_FUNC | GROUP_WHEN_CLOSED | GENERATES_BOOLEAN_TABLE)) != 0;
        }
        else {
            return (characteristic & (PARAM1_IN_PARAM0_CONTEXT | PARAM0_IS_SET | NAME_EXP_USING_FUNC | GROUP_WHEN_CLOSED | GENERATES_LOOKUP_TABLE)) != 0;
        }
    }

    private int paramCount()
    {
        return expanded ? 3 : 2;
    }

    public int scoreBinding(List<Exp> params) {
        // Each missing or extra argument costs COUNT_MULTIPLIER, computed in long so the sum
        // cannot overflow before it is clamped to Integer.MAX_VALUE. For example, two arguments
        // against the expanded form cost one COUNT_MULTIPLIER plus two type scores; arguments past
        // index 2 add only the count penalty.
        long score = (long) Math.abs(params.size() - paramCount()) * (long) COUNT_MULTIPLIER;
        for (int i = 0; i < params.size(); ++i) {
            if (i == 0) {
                score += scoreTypeMatch(GenericSetType.eset, params.get(i).getType());
            }
            else if (i == 1 || i == 2) {
                score += scoreTypeMatch(expType, params.get(i).getType());
            }
        }
        return (int) Math.min(score, Integer.MAX_VALUE);
    }

    public FuncDef bindParams(List<Exp> params) {
        // When no result type was fixed and there is no second argument, the bound definition gets
        // the error type.
        BaseType rType = resultType != null ? resultType : ErrorType.error;
        BaseType eType = expType;
        for (int i = 0; i < params.size(); ++i) {
            Exp p = params.get(i);
            // Only the second argument supplies types: it fills in whichever of the value type and
            // result type the prototype left null.
            if (i == 1) {
                if (eType == null) eType = p.getType();
                if (resultType == null) rType = p.getType();
            }
        }
        // The bound copy keeps the prototype's form, so an expanded definition keeps its ECL name,
        // signature and cardinality.
        if (expanded) {
            return new AppendFuncDef(name, rType, eType, eclName, this.signature, this.cardinality);
        }
        else {
            return new AppendFuncDef(name, rType, eType);
        }
    }

    public BaseType getResultType() {
        return resultType;
    }

    public void setParamContext(List<Exp> params) {
        for (int i = 0; i < params.size(); ++i) {
            if (i == 0) params.get(i).setContext(GenericSetType.eset);
            else if (i == 1 || i == 2) params.get(i).setContext(expType);
        }
    }

    public BaseType[] getParamTypes() {
        if (expanded) {
            return new BaseType[] { GenericSetType.eset, expType, expType };
        }
        else {
            return new BaseType[] { GenericSetType.eset, expType };
        }
    }

    public Exp rewriteAsMacro(Apply a) {
        // Already expanded definitions, and calls with the wrong argument count, are returned
        // unchanged.
        if ( expanded || a.getParams().size() != paramCount() ) {
            return a;
        }
        List<Exp> params = a.getChildren();
        // Appending a clone of the last argument brings the call to three arguments, so it meets
        // the three-parameter count when the binder scores the "__"-prefixed definitions.
        params.add(params.get(params.size() - 1).clone());
        return Binder.bind("__" + name, false, a, params);
    }

    @Override
    public Exp rewriteGroupedCalc(GroupedSetHelper info) {
        // Joins the group field names into one comma-separated string of ECL identifiers, which
        // every branch passes as its first constant argument.
        StringBuilder groups = new StringBuilder();
        for ( String name : info.getGroupFieldNames() ) {
            if ( groups.length() > 0 ) groups.append(",");
            groups.append(EclName.ident(name));
        }
        // Only the first calculation is described to the implementation, with a cardinality of
        // -1.0.
        List<String> calcNames = new ArrayList<String>();
        List<String> sourceNames = new ArrayList<String>();
        List<Double> cardinalities = new ArrayList<Double>();
        String inName = info.getFirstCalcSourceName();
        String outName = info.getFirstCalcName();
        calcNames.add(outName);
        sourceNames.add(inName);
        cardinalities.add(-1.0);
        SourceLocation source = info.getContainer().getSource();
        BaseType resultType = has(GENERATES_BOOLEAN_TABLE) ? info.getBooleanTable().getType() : buildImplType(info);
        String ImplName = "__" + this.name + "IMPL";
        Apply result = null;
        if ( signature == CARDINALITY ) {
            AppendImplFuncDef func = new AppendImplFuncDef(ImplName, false, resultType, eclName, EclCall.class, calcNames, sourceNames, cardinalities, RETAINS_ALL_PASSTHRU_VALUES, GenericSetType.eset, ValueType.string, ValueType.string, ValueType.string);
            result = new Apply(func,
                    info.getContainer(),
                    info.getSource(),
                    new Constant(groups.toString(), source),
                    new Reference(inName, EclName.Family.user, source),
                    new Reference(outName, EclName.Family.user, source));
        }
        else if ( signature == MODE ) {
            // MODE keeps the current field order, passes 0 instead of RETAINS_ALL_PASSTHRU_VALUES
            // and takes no output-name argument.
            info.setResetFieldToOriginalOrder(false);
            AppendImplFuncDef func = new AppendImplFuncDef(ImplName, false, resultType, eclName, EclCall.class, calcNames, sourceNames, cardinalities, 0, GenericSetType.eset, ValueType.string, ValueType.string);
            result = new Apply( func,
                    info.getContainer(),
                    info.getSource(),
                    new Constant(groups.toString(), source),
                    new Reference(inName, EclName.Family.user, source));
        }
        else if ( (signature & TYPE) == RANK ) {
            AppendImplFuncDef func = new AppendImplFuncDef(ImplName, false, resultType, eclName, EclCall.class, calcNames, sourceNames, cardinalities, RETAINS_ALL_PASSTHRU_VALUES, GenericSetType.eset, ValueType.string, ValueType.string, ValueType.bool, ValueType.string, ValueType.string, ValueType.string, ValueType.string);
            // After the input name comes a flag that is true unless DOWN is set, then four name
            // slots paired with __std, __mod, __frac and __dense. The output name fills the first
            // slot only when no SUBTYPE bit is set, and fills each other slot whose flag is set;
            // the rest get the system names. For RANK|DENSE (18) the slots are __std, __mod,
            // __frac and the output name.
            result = new Apply(func,
                    info.getContainer(),
                    info.getSource(),
                    new Constant(groups.toString(), source),
                    new Reference(inName, EclName.Family.user, source),
                    (signature & DOWN) == 0 ? Constant.t : Constant.f,
                    (signature & SUBTYPE) == 0 ? new Reference(outName, EclName.Family.user, source) : new Reference("__std", EclName.Family.system, source),
                    (signature & MODIFIED) != 0 ? new Reference(outName, EclName.Family.user, source) : new Reference("__mod", EclName.Family.system, source),
                    (signature & FRACTIONAL) != 0 ? new Reference(outName, EclName.Family.user, source) : new Reference("__frac", EclName.Family.system, source),
                    (signature & DENSE) != 0 ? new Reference(outName, EclName.Family.user, source) : new Reference("__dense", EclName.Family.system, source) );
        }
        else if ( signature == NTILE ) {
            AppendImplFuncDef func = new AppendImplFuncDef(ImplName, false, resultType, eclName, EclCall.class, calcNames, sourceNames, cardinalities, RETAINS_ALL_PASSTHRU_VALUES, GenericSetType.eset, ValueType.string, ValueType.string, ValueType.bool, ValueType.string, ValueType.string, ValueType.string, ValueType.string, ValueType.string, ValueType.string);
            // NTILE always passes true, the cardinality truncated to int and the output name,
            // followed by fixed zero and empty-string constants.
            result = new Apply(func,
                    info.getContainer(),
                    info.getSource(),
                    new Constant(groups.toString(), source),
                    new Reference(inName, EclName.Family.user, source),
                    Constant.t,
                    new Constant((int)cardinality, source),
                    new Reference(outName, EclName.Family.user, source),
                    new Constant(0L, source),
                    new Constant("", source),
                    new Constant(0L, source),
                    new Constant("", source));
        }
        else {
            // With assertions disabled, an unrecognised signature leaves result null; the mapping
            // below is still recorded and null is returned.
            assert false : "Unknown signature type for AppendFuncDef";
        }
        // Records on the helper that the calculation source name maps to the first key field name.
        info.addResultFieldMapping(inName, info.getFirstKeyFieldName());
        return result;
    }

    private BaseType buildImplType( GroupedSetHelper info )
    {
        // Projects the definition's base in three groups, in this order: the group fields, one
        // field per key index named by the first calculation source name, then each calculation
        // expression under its field name. The projection's type is the implementation call's
        // record type.
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.setup( info.getDef().getBase(),
                Projection.ProjectionKind.SIMPLE,
                info.getContainer().getSource() );
        for( int i : info.getGroupFieldIndexes() ) {
            builder.add( info.getGroupField(i) );
        }

        for( int i : info.getKeyFieldIndexes() ) {
            builder.add( info.getDef().getBase(),
                    info.getFirstCalcSourceName(),
                    info.getKeyField(i).getSource() );
        }

        for( int i : info.getCalcFieldIndexes() ) {
            builder.add( info.getCalcExp(i),
                    info.getCalcFieldName(i) );
        }

        return builder.getProjection().getType();
    }

    @Override
    public EclExp createEcl( List<Exp> params, EclCont within ) {
        // Yields an empty ECL expression, with no text built from the parameters.
        return new EclExp("");
    }
}
