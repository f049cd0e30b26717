/*
 * Wraps an expression in a cast when its context's null flavor disagrees with its type's
 * nullability, leaving child-join and outer-child-join nodes alone. execute runs this class as the
 * listener of an ExpVisitor.
 */
package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.types.BaseType;

/**
 * Where we expect a nullable or non-nullable data type, insert
 * the appropriate cast
 */ 
public class InsertNullCasts extends ExpListener
{
    @Override
    protected Exp visit(Exp e)
    {
        // A nullable context with a non-nullable type gets CastToNullable, and a not-nullable
        // context with a nullable type gets CastToNonNullable. Matching or other flavors fall
        // through to the default listener.
        if (!e.isChildJoin() && !e.isOuterChildJoin())
        {
            if (e.getContext().getNullFlavor() == BaseType.NullFlavor.NULLABLE && !e.getType().isNullable())
            {
                return ExpUtils.CastToNullable(e);
            } 
            else if (e.getContext().getNullFlavor() == BaseType.NullFlavor.NOTNULLABLE && e.getType().isNullable())
            {
                return ExpUtils.CastToNonNullable(e);
            }
        }
        
        return super.visit(e);
    }

    public static Exp execute(Exp e)
    {
        InsertNullCasts listener = new InsertNullCasts();
        
        return ExpVisitor.visit(e, listener);
    }
}
