package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.exp.Exp;

/**
 * A filter to manage special transforms.
 */
public interface RewriteFilter
{
    /**
     * The engine calls enter and exit in matched pairs around each node it walks.
     */
    void enter(Exp e);
    void exit(Exp e);
    /**
     * If this filter returns false, then we ignore the current expression 
     */
    boolean test(Exp e);
}
