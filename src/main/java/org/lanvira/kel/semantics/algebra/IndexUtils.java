/*
 * Helpers that let the algebra layer inspect and reshape expressions around indexes. Four of them
 * return the first direct child of one kind, after null casts are stripped.
 * buildNullCastProjection re-types a record field by field so it matches a target type.
 * needsPayload reports whether an index result is missing fields a consumer needs. The isIndexable
 * overloads decide which equality predicates and join types an index can serve.
 */
package org.lanvira.kel.semantics.algebra;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.Parameter;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.types.BaseType;

public class IndexUtils
{

    /**
     * Only direct children are examined, in child order, and the first field select over an
     * expression equal to set wins; returns null if none matches.
     */
    public static FieldSelect getFieldFor(Exp e, Exp set)
    {
        for (Exp child : e.getChildren()) 
        {
            // Stripping lets a field wrapped in a null cast still match; the unwrapped FieldSelect
            // is what gets returned.
            child = child.stripNullCasts();
            if (child.getCode() == Exp.Codes.FIELDSELECT)
            {
                if (((FieldSelect)child).getSet().equals(set))
                    return (FieldSelect)child;
            }
        }
        return null;
    }

    /**
     * Same scan as getFieldFor but without the set test, so whichever field select comes first
     * among the children is returned.
     */
    public static FieldSelect getFieldChild(Exp e)
    {
        for (Exp child : e.getChildren()) 
        {
            child = child.stripNullCasts();
            if (child.getCode() == Exp.Codes.FIELDSELECT)
            {
                return (FieldSelect)child;
            }
        }
        return null;    
    }

    /**
     * References whose definition is not a Parameter are skipped and the scan continues with the
     * next child.
     */
    public static Parameter getParamChild(Exp e)
    {
        for (Exp child : e.getChildren()) 
        {
            child = child.stripNullCasts();
            if (child.getCode() == Exp.Codes.REFERENCE)
            {
                Reference r = (Reference)child;
                if (r.getDef() instanceof Parameter)
                    return (Parameter)r.getDef();
            }
        }
        return null;    
    }

    /**
     * First constant child after stripping null casts, or null.
     */
    public static Constant getConstChild(Exp e)
    {
        for (Exp child : e.getChildren()) 
        {
            child = child.stripNullCasts();
            if (child.getCode() == Exp.Codes.CONSTANT)
            {
                return (Constant)child;
            }
        }
        return null;            
    }

    /**
     * Builds a SIMPLE projection of base whose type is forced to targetType, selecting each target
     * field by name from base's set in the target's field order; base fields absent from the
     * target are dropped. The asserts require every target field to exist in base and forbid
     * feeding a nullable source into a non-nullable target.
     */
    public static Exp buildNullCastProjection(Exp base, BaseType targetType)
    {
        Projection p = new Projection(base, Projection.ProjectionKind.SIMPLE, base.getSource());
        p.setTypeOverride(targetType);
        AbstractSet baseSet = base.getSetFromType();

        for (Field f : targetType.getSet().getFields())
        {
            Field source = baseSet.get(f.getName());
            assert source != null : "attempt to create a null cast projection from an incompatible type";
            assert f.getType().isNullable() || !source.getType().isNullable() : "attempt to create a null cast projection from an incompatible type";
            FieldSelect fs = FieldSelect.createAndBind(base, f.getName(), source.getSource());
            // Example: a non-nullable source field feeding a nullable target field is wrapped in
            // CastToNullable; if both sides share the same nullability the select is added
            // unchanged.
            if (!source.getType().isNullable() && f.getType().isNullable())
                p.add(ExpUtils.CastToNullable(fs), f.getName());            
            else
                p.add(fs, f.getName());
        }   

        return p;
    }

    /**
     * Compares by name only, not by type: returns true at the first needed field with no
     * same-named field in the index result. An empty needed set gives false.
     */
    public static boolean needsPayload(Exp indexResult, Exp neededResult)
    {
        AbstractSet indexSet = indexResult.getSetFromType();
        AbstractSet neededSet = neededResult.getSetFromType();

        for (Field f : neededSet.getFields())
        {
            Field source = indexSet.get(f.getName());
            if (source == null)
                return true;
        }           
        return false;
    }

    /**
     * Only Apply nodes qualify, and "=" and "__OUTERJOIN__" always do. Exact equality or
     * "__EXACTOUTERJOIN__" qualifies when at least one side is non-nullable, or when either side
     * selects a UID field. Everything else is false.
     */
    public static boolean isIndexable(Exp e)
    {
        if (e.getCode() == Exp.Codes.APPLY)
        {
            FuncDef f = ((Apply)e).getFunc();
            if (f.getName().equals("=") || f.getName().equals("__OUTERJOIN__"))
                return true;
            if (e.isExactEquals() || f.getName().equals("__EXACTOUTERJOIN__"))
            {
                // comparing two nullables isn't indexable
                if (!e.getLeft().getType().isNullable() || !e.getRight().getType().isNullable())
                    return true;
                // but comparing the UID to a nullable is
                if (isUIDSelect(e.getLeft()) || isUIDSelect(e.getRight()))
                    return true;
            }
        }
        return false;       
    }

    /**
     * True only for a field select whose bound field is the UID.
     */
    private static boolean isUIDSelect(Exp e)
    {
        if (e.getCode() == Exp.Codes.FIELDSELECT)
        {
            return ((FieldSelect)e).getBinding().isUID();
        }
        return false;
    }
    
    /**
     * Every join type except SEMIFLAG and NESTED counts as indexable.
     */
    public static boolean isIndexable(Join.JoinType joinType)
    {
        return (joinType != Join.JoinType.SEMIFLAG && joinType != Join.JoinType.NESTED);
    }    
}
