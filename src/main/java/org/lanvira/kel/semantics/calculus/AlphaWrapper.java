package org.lanvira.kel.semantics.calculus;

import java.util.List;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.semantics.exp.Exp;

/**
 * An alpha expression that wraps its children without adopting them.
 */
public class AlphaWrapper extends Alpha
{
    /**
     * Uses the same child layout as Alpha; only the adoption step is suppressed.
     */
    public AlphaWrapper(Exp targets, List<TupleVariable> vars, Exp qualifier, SourceLocation source)
    {
        super(targets, vars, qualifier, source);
    }

    @Override
    protected void adoptChild(Exp child)
    {
        // children are intentionally not adopted by this wrapper
    }
}
