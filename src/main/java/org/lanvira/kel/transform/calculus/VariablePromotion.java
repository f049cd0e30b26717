/*
 * Moves each tuple variable of nested Alpha containers to the enclosing container whose subtree
 * references it most. A scan pass builds one ContainerInfo per Alpha, recording the names it
 * defines and counting references to names that neither it nor any ancestor defines. A promote
 * pass then walks the same tree, pairs each Alpha with its ContainerInfo by visit order, and
 * rebuilds the Alphas whose variable lists change.
 */
package org.lanvira.kel.transform.calculus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpVisitor;

// Once all variables have been remapped to global variables, some of those might need to be promoted up
// in the AST so that they can be referenced where they are needed.
// This class uses a discover then promote approach to reveal where promotions need to take place and
// then re-writes the AST accordingly if necessary.
public class VariablePromotion {
    /**
     * Container of the Alpha being scanned, used as a stack top: it is pushed before each Alpha
     * and popped after it.
     */
    private ContainerInfo cinfo = null;
    /**
     * Holds a ContainerInfo for every Alpha in the order its scan finished, so a nested Alpha
     * comes before the one that encloses it.
     */
    private List<ContainerInfo> all = new ArrayList<ContainerInfo>();
    
    private VariablePromotion() {
    }

    private void scan(Alpha a) {
        ExpListener listener = new ExpListener() {
            protected Exp visit(Alpha a, Stage stage) {
                if (stage == Stage.before) {
                    cinfo = new ContainerInfo(a, cinfo);
                } else if (stage == Stage.after) {
                    all.add(cinfo);
                    cinfo = cinfo.parent;
                }
                return super.visit(a, stage);
            }

            protected Exp visit(TupleVarRef v) {
                // References resolved by this container or an enclosing one are not counted; only
                // unresolved names become needed.
                if (!cinfo.isDefined(v.getName())) {
                    cinfo.needed(v.getName());
                }
                return super.visit(v);
            }
        };

        ExpVisitor.visit(a, listener);
    }

    private Exp promote(Alpha a) {
        // The array cell lets the anonymous listener advance a counter. The nth Alpha visited here
        // must be the nth entry of all, so this traversal has to reach Alphas in the order scan
        // completed them.
        final int[] index = new int[]{0};
        ExpListener listener = new ExpListener() {
            protected Exp visit(Alpha a) {
                return revise(a, index[0]++);
            }
        };
        
        return ExpVisitor.visit(a, listener);
    }
    
    private Alpha revise(Alpha a, int index) {
        boolean changed = false;
        ContainerInfo curr = all.get(index);
        List<TupleVariable> vars = new ArrayList<TupleVariable>();
        
        for (TupleVariable v : a.getVariables()) {
            // For example, x defined here but referenced once in a sibling Alpha gives this
            // container a count of 0 and the parent a count of 1, so x moves to the parent and is
            // dropped here.
            ContainerInfo best = curr.findBest(v);
            if (best == curr) {
                vars.add(v);
            } else {
                best.promote(v);
                changed = true;
            }
        }
        
        // These variables were pushed here by nested containers revised earlier, and they follow
        // the ones kept above.
        for (TupleVariable v : curr.toPromote) {
            vars.add(v);
            changed = true;
        }
        
        if (changed)
            return new Alpha(a.getTargets(), vars, a.getQualifier(), a);
        else
            return a;
    }

    public static Exp findAndPromote(Alpha a) {
        VariablePromotion vp = new VariablePromotion();
        
        vp.scan(a);
        return vp.promote(a);
    }

    private static class ContainerInfo {
        public Set<String> defined = new HashSet<String>();
        public List<TupleVariable> toPromote = new ArrayList<TupleVariable>();
        /**
         * Counts each unresolved reference, including those from nested containers, because needed
         * propagates to every ancestor.
         */
        public Bag needed = new HashBag();
        public ContainerInfo parent;
        
        public ContainerInfo(Alpha container, ContainerInfo parent) {
            this.parent = parent;
            
            for (TupleVariable v : container.getVariables()) {
                defined.add(v.getName());
            }
        }
        
        public boolean isDefined(String name) {
            for (ContainerInfo curr = this; curr != null; curr = curr.parent) {
                if (curr.defined.contains(name)) {
                    return true;
                }
            }
            return false;
        }

        public void needed(String name) {
            needed.add(name);
            if (parent != null)
                parent.needed(name);
        }

        public void promote(TupleVariable v) {
            // Several nested containers may promote the same variable, so duplicates are skipped.
            if (!toPromote.contains(v)) {
                toPromote.add(v);
            }
        }
        
        public ContainerInfo findBest(TupleVariable v) {
            String name = v.getName();
            ContainerInfo curr = this;
            ContainerInfo best = curr;
            int bestCount = best.needed.getCount(name);
            
            while (curr != null) {
                int currCount = curr.needed.getCount(name);
                        
                // The strict comparison keeps the nearest container on ties, so a variable moves
                // up only when an ancestor holds more references.
                if (currCount > bestCount) {
                    best = curr;
                    bestCount = currCount;
                }
                
                curr = curr.parent;
            }
            return best;
        }
    }
}
