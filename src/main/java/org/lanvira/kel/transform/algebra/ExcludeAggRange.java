/*
 * Filter that rejects expressions lying inside the set argument of a function whose first
 * parameter is a set. enter saves the current depth on a stack and exit restores it, so the depth
 * rises on entering that argument and falls back on leaving it.
 */
package org.lanvira.kel.transform.algebra;

import java.util.Stack;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.transform.RewriteFilter;

/**
 * Exclude ranges that are arguments to agg expressions.
 *
 */
public class ExcludeAggRange implements RewriteFilter {

    private int inAggRange = 0;
    private Stack<Integer> valueStack = new Stack<Integer>();
    private Exp detectedRange = null;
    
    @Override
    public void enter(Exp e) {
        valueStack.push(inAggRange);
        // The first child is remembered; the depth rises when the walk enters that child.
        if (e.isFuncWith(FuncDef.PARAM0_IS_SET)) {
            detectedRange = e.getChild(0);
        }
        if (e == detectedRange) {
            inAggRange++;
            detectedRange = null;
        }
    }

    @Override
    public void exit(Exp e) {
        if (!valueStack.isEmpty()) {
            inAggRange = valueStack.pop();
        }
    }

    @Override
    public boolean test(Exp e) {
        return inAggRange == 0;
    }

}
