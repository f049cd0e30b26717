/*
 * Defines binary comparisons that yield a boolean, nullable when the common parameter type is.
 * Scoring and binding compute one common formal type from the two arguments, and the bound copy
 * uses it as the context for both. createEcl casts an integer side to the string side's type
 * before emitting the operator.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCast;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.ValueType;

public class CompFuncDef extends StdFuncDef
{
    private BaseType paramType;
    private BaseType.NullFlavor flavor;
    /**
     * When true, the emitted operator is not wrapped for nullable arguments, and a nullable
     * comparison reports itself null-aware.
     */
    private boolean noWrap;

    public CompFuncDef(String name, boolean op, BaseType.NullFlavor flavor, boolean noWrap, Object eclName, Class<? extends EclExp> eclClass) {
        // The prototype has no parameter type; its result stays bool until bindParams builds a
        // copy from the common type.
        super(name, op, null, eclName, eclClass, new BaseType[] { null, null });
        resultType = ValueType.bool;
        this.flavor = flavor;
        this.noWrap = noWrap;
    }

    public CompFuncDef(String name, boolean op, Object eclName, Class<? extends EclExp> eclClass) {
        this( name, op, BaseType.NullFlavor.EITHER, false, eclName, eclClass );
    }

    private CompFuncDef(CompFuncDef prototype, BaseType paramType) {
        super(prototype);
        resultType = paramType.isNullable() ? ValueType.nbool : ValueType.bool;
        this.paramType = paramType;
        flavor = prototype.flavor;
        noWrap = prototype.noWrap;
    }

    public boolean has(int characteristic)
    {
        if (characteristic == NULL_AWARE && noWrap && resultType.isNullable()) {
            return true;
        }
        else {
            return super.has(characteristic);
        }
    }

    public int scoreBinding(List<Exp> params) {
        // Each missing or extra argument adds only 1, with no multiplier, before each argument's
        // match against the common type is added.
        int score = Math.abs( params.size() - 2 );
        BaseType formal = calcParamType( params );
        for ( int i = 0; i < params.size(); ++i ) {
            score += scoreTypeMatch( formal, params.get(i).getType() );
        }
        return score;
    }

    public FuncDef bindParams(List<Exp> params) {
        return new CompFuncDef( this, calcParamType(params));
    }

    private BaseType calcParamType(List<Exp> params) {
        if ( params.size() == 0 ) return ValueType.unk;
        if ( params.size() == 1 ) return params.get(0).getType();
        Exp l = params.get(0);
        Exp r = params.get(1);
        BaseType lt = l.getType();
        BaseType rt = r.getType();
        BaseType result = null;
        // A value-type side wins over a non-value side. Otherwise the right type is chosen when
        // rt.hasImplicitCast(lt) holds, when the left is a placeholder, or when the cast check
        // holds with nullability removed; the left type is the fallback.
        if (lt.isValueType() && !rt.isValueType()) {
            result = lt;
        }
        else if (rt.isValueType() && !lt.isValueType()) {
            result = rt;
        }
        else if (rt.hasImplicitCast(lt) || lt.isPlaceholder()) {
            result = rt;
        }
        else if (rt.asNullable(BaseType.NullFlavor.NOTNULLABLE).hasImplicitCast(lt.asNullable(BaseType.NullFlavor.NOTNULLABLE))) {
            result = rt;
        }
        else {
            result = lt;
        }
        if ( result.isDualRole() ) {
            result = result.asValueType();
        }
        // The chosen type is nullable if either side is nullable or the flavor is NULLABLE. For
        // example, integer against nullable integer gives a nullable type, so the bound result is
        // nbool.
        return result.asNullable((lt.isNullable() || rt.isNullable() || flavor == BaseType.NullFlavor.NULLABLE) ? BaseType.NullFlavor.NULLABLE : BaseType.NullFlavor.NOTNULLABLE);
    }

    public void setParamContext(List<Exp> params) {
        for (int i = 0; i < params.size(); ++i) {
            if ( i < 2 ) {
                params.get(i).setContext(paramType);
            }
            else {
                // Arguments beyond the first two get the error type as context.
                params.get(i).setContext(ErrorType.error);
            }
        }
    }

    public BaseType[] getParamTypes()
    {
        return new BaseType[] { paramType, paramType };
    }

    public EclExp createEcl( List<Exp> params, EclCont within ) {
        Exp left = params.get(0);
        Exp right = params.get(1);

        EclExp[] eclParams = new EclExp[2];
        // An integer compared with a string is cast to the string's type
        if ( isInt(left) && isStr(right) ) {
            eclParams[0] = new EclCast(right.getType().getEclType(), left.toEcl(within),left.getType().isNullable());
            eclParams[1] = right.toEcl(within);
        }
        else if ( isInt(right) && isStr(left) ) {
            eclParams[0] = left.toEcl(within);
            eclParams[1] = new EclCast(left.getType().getEclType(), right.toEcl(within), right.getType().isNullable());
        }
        else {
            eclParams[0] = left.toEcl(within);
            eclParams[1] = right.toEcl(within);
        }
        // Nulls are wrapped around the operator only when the arguments are nullable and noWrap is
        // false.
        return createEclOp(eclName, areParamsNullable( left, right ) && !noWrap, eclClass, eclParams);
    }

    private boolean isInt( Exp e ) {
        // Compares against the integer type of the same nullability, so a nullable integer is
        // matched against ninteger.
        return e.getType().isCompatible( e.getType().isNullable() ? ValueType.ninteger : ValueType.integer );
    }

    private boolean isStr( Exp e ) {
        return e.getType().isCompatible( e.getType().isNullable() ? ValueType.nstring : ValueType.string );
    }
}
