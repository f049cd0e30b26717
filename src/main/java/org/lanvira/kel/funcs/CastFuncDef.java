/*
 * Defines one-argument casts: a plain conversion to a context type, a forced set type, or a forced
 * nullable or non-nullable variant of the argument's own type, optionally wrapped in an override
 * ECL call. bindParams derives the context and result types from the argument. createEcl then uses
 * them to decide whether to emit a cast, a nullability change and the override.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCast;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

public class CastFuncDef extends FuncDef
{
    private BaseType contextType;
    private BaseType resultType;
    private boolean forceSet;
    private boolean forceNullable;
    private boolean forceNonNullable;
    private Object eclOverride;
    private Class<? extends EclExp> eclClass;
    /**
     * When true the override handles nulls itself, so createEcl skips its own nullability
     * conversion and does not ask the override to wrap nulls.
     */
    private boolean overrideNullAware = false;

    public CastFuncDef(String name, BaseType contextType, boolean forceSet, boolean forceNullable, boolean forceNonNullable) {
        super(name, false);
        this.contextType = contextType;
        this.forceSet = forceSet;
        this.forceNullable = forceNullable;
        this.forceNonNullable = forceNonNullable;
    }

    public CastFuncDef(String name, BaseType contextType, boolean forceSet, boolean forceNullable, boolean forceNonNullable, String override, boolean overrideNullAware) {
        this( name, contextType, forceSet, forceNullable, forceNonNullable );
        this.eclClass = EclCall.class;
        this.eclOverride = override;
        this.overrideNullAware = overrideNullAware;
    }

    public CastFuncDef(String name, BaseType contextType, boolean forceSet, boolean forceNullable, boolean forceNonNullable, Class<? extends EclExp> overrideClass, Object override, boolean overrideNullAware) {
        this( name, contextType, forceSet, forceNullable, forceNonNullable );
        this.eclClass = overrideClass;
        this.eclOverride = override;
        this.overrideNullAware = overrideNullAware;
    }

    public boolean has(int characteristic) {
        // Forcing either nullability, or having a null-aware override, marks the cast as handling
        // nulls.
        if (characteristic == NULL_AWARE && (forceNullable || forceNonNullable || (eclOverride != null && overrideNullAware) ) ) {
            return true;
        }
        else {
            return super.has(characteristic);
        }
    }

    public int scoreBinding(List<Exp> params) {
        // A wrong argument count costs a flat COUNT_MULTIPLIER; otherwise a nullability mismatch
        // between context and argument scores NULLABLE_MULTIPLIER instead of 1.
        if ( params.size() != 1 ) return COUNT_MULTIPLIER;
        return contextType.isNullable() == params.get(0).getType().isNullable() ? 1 : NULLABLE_MULTIPLIER;
    }

    public FuncDef bindParams(List<Exp> params) {
        BaseType rType = contextType;
        BaseType cType = contextType;
        // Without an argument the result is unknown. A forced set cast of a reference keeps the
        // argument's type as context and builds a set over its set. The forced nullability cases
        // take the argument's type and change only its nullability, and any other cast returns the
        // context type.
        if ( params.size() == 0 ) {
            rType = ValueType.unk;
        }
        else if ( forceSet && contextType.isSetType() && params.get(0).getType().isRef() ) {
            cType = params.get(0).getType();
            rType = new SetType(cType.getSet(), forceNullable || contextType.isNullable());
        }
        else if ( forceNullable ) {
            cType = params.get(0).getType();
            rType = cType.asNullable(BaseType.NullFlavor.NULLABLE);
        }
        else if ( forceNonNullable ) {
            cType = params.get(0).getType();
            rType = cType.asNullable(BaseType.NullFlavor.NOTNULLABLE);
        }
        // The constructors leave resultType unset, so it is assigned on the bound copy after
        // construction.
        CastFuncDef boundDef = new CastFuncDef(name, cType, forceSet, forceNullable, forceNonNullable, eclClass, eclOverride, overrideNullAware);
        boundDef.resultType = rType;
        return boundDef;
    }

    public BaseType getResultType() {
        return resultType;
    }

    public void setParamContext(List<Exp> params) {
        for (int i = 0; i < params.size(); ++i) {
            if ( i == 0 )
                params.get(i).setContext(contextType);
            else
                params.get(i).setContext(ErrorType.error);
        }
    }

    public EclExp createEcl( List<Exp> params, EclCont within ) {
        EclExp e = null;
        if ( forceSet && contextType.isSetType() ) {
            e = params.get(0).toEcl(within);
        }
        else if ( !contextType.isCompatible(params.get(0).getType()) ) {
            e = new EclCast(contextType.getEclType(), params.get(0).toEcl(within));
        }
        else{
            e = params.get(0).toEcl(within);
        }

        if ( eclOverride == null || !overrideNullAware ) {
            if ( forceNullable && !params.get(0).getType().isNullable() ) {
                e = EclNull.castToNullable( e );
            }
            else if ( forceNonNullable && params.get(0).getType().isNullable() ) {
                e = EclNull.truncate( e );
            }
        }
        if ( eclOverride != null ) {
            // Nulls are wrapped around the override only for a forced nullable cast whose override
            // is not null-aware.
            e = createEclOp( eclOverride, forceNullable && !overrideNullAware, eclClass, e );
        }

        return e;
    }

    public BaseType[] getParamTypes() {
        return new BaseType[] { contextType };
    }
}
