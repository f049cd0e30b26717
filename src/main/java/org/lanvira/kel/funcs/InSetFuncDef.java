/*
 * Adjusts StdFuncDef's encoding for two-argument calls. When the first argument is compatible with
 * integer or nullable integer and the second is a set of strings, the first is cast to string
 * before createEclOp builds the op, and nullability comes from whether any argument is nullable.
 * Other argument counts use StdFuncDef.createEcl.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCast;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ValueType;

public class InSetFuncDef extends StdFuncDef
{
    public InSetFuncDef(StdFuncDef proto)
    {
        super(proto);
    }

    public InSetFuncDef(String name, boolean op, BaseType resultType, Object eclName, Class<? extends EclExp> eclClass,
            BaseType... paramTypes)
    {
        super(name, op, resultType, eclName, eclClass, paramTypes);
    }

    @Override
    public EclExp createEcl(List<Exp> params, EclCont within)
    {
        if(params.size() == 2)
        {
            EclExp eclParams[] = new EclExp[paramTypes.length];
            if(isInt(params.get(0)) && isStringSet(params.get(1)))
            {
                eclParams[0] = new EclCast(EclTyp.string, params.get(0).toEcl(within), params.get(0).getType().isNullable());
            }
            else
            {
                eclParams[0] = params.get(0).toEcl(within);
            }
            eclParams[1] = params.get(1).toEcl(within);
            return createEclOp(eclName, areParamsNullable(params), eclClass, eclParams);
            
        }
        return super.createEcl(params, within);
    }

    private boolean isInt(Exp e)
    {
        return e.getType().isCompatible(ValueType.integer) || e.getType().isCompatible(ValueType.ninteger);
    }

    private boolean isStringSet(Exp e)
    {
        // Nullability is removed first, so a nullable string set also matches.
        return e.getType().asNullable(BaseType.NullFlavor.NOTNULLABLE).isValueSet(EclTyp.string);
    }
    
}
