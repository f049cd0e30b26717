/*
 * Binds each TupleVarRef and VarRangeRef to a TupleVariable by name. The variables are collected
 * from Alpha and Quantifier nodes as the parent-first ExpSearcher traversal meets them.
 * Projections with a type override pass field types to nested projection targets and are rebuilt
 * before their children are visited. Each nested projection therefore already has its override
 * when its own visit runs.
 */
package org.lanvira.kel.transform;

import java.util.HashMap;

import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Projection;

/**
 * Finds all TupleVariable definitions and associates them with all
 * references to those variables
 */ 
public class FinalResolve extends ExpSearcher
{
    /**
     * Shared across the whole search and never cleared. A later definition of a name overwrites an
     * earlier one, and a reference gets whatever was stored last under its name, or null if
     * nothing was.
     */
    private HashMap<String, TupleVariable> vars = new HashMap<String, TupleVariable>();

    @Override
    protected int visit(Alpha a)
    {
        // Registered before super visits the children, so references inside this Alpha find these
        // variables.
        for(TupleVariable v : a.getVariables())
        {
            this.vars.put(v.getName(), v);
        }
        
        return super.visit(a);
    }

    @Override
    protected int visit(Quantifier q)
    {
        TupleVariable v = q.getVariable();
        this.vars.put(v.getName(), v);
        
        return super.visit(q);
    }
    
    @Override
    protected int visit(Projection p)
    {
        if (p.getTypeOverride() != null) {
            typeOverrideTargets(p);
        }
        
        p.rebuild(true);
        
        return super.visit(p);
    }

    @Override
    protected int visit(TupleVarRef v)
    {
        v.setRef(this.vars.get(v.getName()));
        
        return super.visit(v);
    }

    @Override
    protected int visit(VarRangeRef v)
    {
        v.setRef(this.vars.get(v.getName()));
        
        return super.visit(v);
    }

    // Passes the override's field types down to nested projection targets
    private void typeOverrideTargets(Projection p)
    {
        for (int i = 0; i < p.getTargets().size(); i++) {
            Exp t = p.getTarget(i);
            if (t.getCode() == Exp.Codes.PROJECTION) {
                // Target i takes the type of field i of the override's set, so the override's
                // fields must line up index by index with the target list.
                Field f = p.getTypeOverride().getSet().get(i);
                ((Projection) t).setTypeOverride(f.getType());
            }
        }
    }

    public static void execute(Exp e)
    {
        FinalResolve visitor = new FinalResolve();
        visitor.search(e);
    }
}
