package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.BinaryOp;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.PropertySelect;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.semantics.exp.UnaryOp;

/**
 * An Exp-tree visitor that finds and returns the first Exp for which
 * a visit method answers RETURN.  Higher level nodes first.
 */ 
public class ExpSearcher 
{
    /**
     * Bitmask flags, so that commands can be combined
     */
    // The visited Exp is the one searched for
    public static final int RETURN              = 0x1;
    // Continue searching into the Exp tree
    public static final int SEARCH              = 0x2;
    // Do not go any further into the tree
    public static final int IGNORE              = 0x4;
    // Do not search into the first child of the Exp tree,
    // but search into the remaining nodes
    public static final int IGNORE_0            = 0x8;
    // Do not search into the second child of the Exp tree,
    // but search into the remaining nodes
    public static final int IGNORE_1            = 0x10;
    // Do not search into the children after the second one
    public static final int IGNORE_2            = 0x20;

    /**
     * Protected, so a search is run through a subclass that overrides the visit methods it cares
     * about.
     */
    protected ExpSearcher()
    {
    }

    /**
     * Visits the Exp and returns the command to the parent node.
     * Higher level nodes first.
     *  
     * @param e The Exp to visit
     * @return An integer representing the visiting command the parent
     *         node should take
     */ 
    protected int visit(Exp e)
    {
        // Node codes not listed below fall to the default branch, which still searches their
        // children.
        int next = SEARCH;
        switch (e.getCode())
        {
        case APPLY:
            next = visit((Apply) e);
            break;
        case BINARYOP:
            next = visit((BinaryOp) e);
            break;
        case UNARYOP:
            next = visit((UnaryOp) e);
            break;
        case FILTER:
            next = visit((Filter) e);
            break;
        case PROJECTION:
            next = visit((Projection) e);
            break;
        case REFERENCE:
            next = visit((Reference) e);
            break;
        case FIELDSELECT:
            next = visit((FieldSelect) e);
            break;
        case PROPERTYSELECT:
            next = visit((PropertySelect) e);
            break;
        case ALPHA:
            next = visit((Alpha) e);
            break;
        case QUANTIFIER:
            next = visit((Quantifier) e);
            break;
        case TUPLEVARIABLE:
            next = visit((TupleVarRef) e);
            break;
        case VARRANGEREF:
            next = visit((VarRangeRef) e);
            break;
        case JOIN:
            next = visit((Join) e);
            break;
        case CONSTANT:
            next = visit((Constant) e);
            break;
        default:
            next = visitChildren(e, SEARCH);
            break;
        }
        // Only a bare RETURN records a match. RETURN combined with other flags is passed up
        // unchanged and records nothing.
        if (next == RETURN)
        {
            // A later match overwrites an earlier one.
            this.result = e;

            // Converting the match to IGNORE makes each enclosing visitChildren return at once, so
            // no sibling or ancestor child is searched after the first match.
            return IGNORE;
        }
        else
        {
            return next;
        }
    }

    /**
     * Visits the children of an Apply expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param a The Apply expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */ 
    protected int visit(Apply a)
    {
        return visitChildren(a, SEARCH);
    }

    /**
     * Visits the children of a BinaryOp expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param o The BinaryOp expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */ 
    protected int visit(BinaryOp o)
    {
        return visitChildren(o, SEARCH);
    }
    
    /**
     * Visits the children of a UnaryOp expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param o The UnaryOp expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */ 
    protected int visit(UnaryOp o)
    {
        return visitChildren(o, SEARCH);
    }

    /**
     * Visits the children of a Filter expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param f The Filter expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */ 
    protected int visit(Filter f)
    {
        return visitChildren(f, SEARCH);
    }

    /**
     * Visits the children of a Projection expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param p The Projection expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(Projection p)
    {
        return visitChildren(p, SEARCH);
    }

    /**
     * Visits the children of a Reference expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param r The Reference expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(Reference r)
    {
        return visitChildren(r, SEARCH);
    }

    /**
     * Visits the children of a FieldSelect expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param fs The FieldSelect expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(FieldSelect fs)
    {
        return visitChildren(fs, SEARCH);
    }

    /**
     * Visits the children of a PropertySelect expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param ps The PropertySelect expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(PropertySelect ps)
    {
        return visitChildren(ps, SEARCH);
    }

    /**
     * Visits the children of a Alpha expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param a The Alpha expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(Alpha a)
    {
        return visitChildren(a, SEARCH);
    }

    /**
     * Visits the children of a Quantifier expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param q The Quantifier expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(Quantifier q)
    {
        return visitChildren(q, SEARCH);
    }

    /**
     * Visits the children of a TupleVarRef expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param v The TupleVarRef expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(TupleVarRef v)
    {
        return visitChildren(v, SEARCH);
    }

    /**
     * Visits the children of a VarRangeRef expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param v The VarRangeRef expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(VarRangeRef v)
    {
        return visitChildren(v, SEARCH);
    }

    /**
     * Visits the children of a Join expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param j The Join expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(Join j)
    {
        return visitChildren(j, SEARCH);
    }

    /**
     * Visits the children of a Constant expression searching for the
     * the search expression.  Higher level nodes first.
     * 
     * @param c The Constant expression to visit
     * @return An integer representing the visting command the parent
     *         node should take
     */
    protected int visit(Constant c)
    {
        return visitChildren(c, SEARCH);
    }
    
    /**
     * Visiting the the children of an Exp and checks for the
     * the search expression.  Higher level nodes first
     * 
     * @param e The parent Exp
     * @param command An integer representing the visiting command
     *              to execute
     * @return An integer representing the visiting command the
     *         parent should follow
     */ 
    protected int visitChildren(Exp e, int command)
    {
        // IGNORE or RETURN in the command skips every child, and SEARCH is still returned to the
        // caller.
        if ((command & IGNORE) == 0 && (command & RETURN) == 0)
        {
            for (int i = 0; i < e.getChildren().size() ; i++)
            {
                // If we don't want to search the first child,
                // skip it
                if ((i == 0 && ((command & IGNORE_0) != 0))
                    // If we don't want to search the second child,
                    // skip it
                    || (i == 1 && ((command & IGNORE_1) != 0))
                    // If we don't want to search the remaining children,
                    // skip them
                    || (i > 1 && ((command & IGNORE_2) != 0)))
                {
                    continue;
                }
                
                Exp child = e.getChild(i);
                // Null children are skipped, so optional child slots need no special handling.
                if (child != null)
                {
                    int result = visit(child);
                    // The first child that answers anything but SEARCH ends the loop, and the
                    // remaining children are not visited.
                    if (result != SEARCH)
                    {
                        return result;
                    }
                }
            }
        }
       
        // Reached when no child interrupted the search, or when children were skipped because of
        // the command.
        return SEARCH;
    }

    /*
     * Stores a successful search result
     */ 
    private Exp result = null;
    
    /**
     * Starts the search with the provided root Exp
     * 
     * @param e The Exp that is the root of the search
     * @return The Exp if successfully found, null otherwise
     */ 
    public Exp search(Exp e)
    {
        this.result = null;
        if (visit(e) == RETURN)
        {
            this.result = e;
        }
        
        return this.result;
    }
}
