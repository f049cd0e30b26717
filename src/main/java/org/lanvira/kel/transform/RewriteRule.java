package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.exp.Exp;

/***
 * A rule used to transform expressions.  If test passes, expression will be rewritten
 * @param <T> The type of expression, if test passes, expression will be cast to type T 
 *          before it is passed to rewrite
 */
public abstract class RewriteRule<T extends Exp>
{
    private RewriteEngine engine = null;
    private boolean enabled = true;
    
    
    /**
     * Returns true if the rule is applicable to the expression.  Newly generated expressions
     * will be evaluated as well, and the search will continue until no new expressions are
     * generated.
     */
    protected abstract boolean test(T e);

    /****
     * Transform the expression into a more efficient expression
     */
    protected abstract Exp rewrite(T e);
    
    /**
     * Returns false for a disabled rule, so a disabled rule never rewrites anything.
     */
    public final boolean testExp(Exp e)
    {
        if (!enabled)
            return false;
        // The cast is unchecked; the engine only calls this for expressions whose code matches the
        // code the rule was registered with.
        return test((T)e);
    }

    public final Exp rewriteExp(Exp e)
    {
        return rewrite((T)e);
    }

    public boolean isEnabled()
    {
        return enabled;
    }
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    public RewriteEngine getEngine()
    {
        return engine;
    }
    public void setEngine(RewriteEngine engine)
    {
        this.engine = engine;
    }
    
}
