package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.GenericSetType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

/**
 * Set contexts in order to refine types.
 */
public class SetTypeContext extends ExpSearcher
{
    /***
     * Filter expects a collection, and a boolean expression
     */
    @Override
    protected int visit(Filter f)
    {
        // Each context is set before super.visit, so parents are set before their children are
        // searched.
        f.getBase().setContext(GenericSetType.eset);
        f.getCond().setContext(ValueType.ebool);
        return super.visit(f);
    }
    
    /***
     * Projection target contexts match base sets
     */
    @Override
    protected int visit(final Projection p)
    {
        
        p.getBase().setContext(SetType.eset);
        // With a type override, targets take the layout's field types by position. For example, 3
        // fields and 2 targets: targets 0 and 1 get the types of fields 0 and 1, and field 2 is
        // skipped. Targets past the last field keep their current context.
        if (p.getTypeOverride() != null)
        {
            AbstractSet set = p.getLayoutForEcl();
            for (int i = 0; i < set.getFields().size(); i++)
            {
                if (i < p.getTargets().size())
                {
                    p.getTarget(i).setContext(set.get(i).getType());
                }
            }
        }
        else
        {
            // Without an override, any type is accepted for each target.
            for (Exp n : p.getTargets())
            {
                n.setContext(BaseType.any);
            }
        }
        return super.visit(p);
    }

    /***
     * Function parameters may define context
     */
    @Override
    protected int visit(final Apply a)
    {
        // The function decides what context each of its parameters gets.
        a.getFunc().setParamContext(a.getParams());
        return super.visit(a);
    }

    /***
     * Field Selectors require sets as input
     */
    @Override
    protected int visit(final FieldSelect fs)
    {
        fs.getSet().setContext(GenericSetType.eset);
        return super.visit(fs);
    }

    /***
     * Return type is well defined and ranges have types
     */
    @Override
    protected int visit(Alpha a)
    {
        // Targets inherit the Alpha's own context, which its parent must already have set.
        a.getTargets().setContext(a.getContext());
        a.getQualifier().setContext(ValueType.ebool);
        for (TupleVariable v : a.getVariables())
        {
            // Each range is constrained to its variable's type.
            v.getRange().setContext(v.getType());
        }
        return super.visit(a);
    }
    
    /**
     * Join sides are sets and the condition is boolean
     */
    @Override
    protected int visit(Join j)
    {
        j.getLeft().setContext(GenericSetType.eset);
        j.getRight().setContext(GenericSetType.eset);
        j.getCond().setContext(ValueType.ebool);
        return super.visit(j);
    }

    /**
     * Any set...
     */
    @Override
    protected int visit(Quantifier q)
    {
        q.getRange().setContext(GenericSetType.eset);
        return super.visit(q);
    }

    /***
     * This should be called once per expression, at the root of that expression
     * @param e The root expression
     */
    public static void setTypes(Exp e, BaseType rootContext)
    {
        SetTypeContext visitor = new SetTypeContext();
        // Set before the search because an Alpha at the root reads its own context.
        e.setContext(rootContext);
        visitor.search(e);
    }
}
