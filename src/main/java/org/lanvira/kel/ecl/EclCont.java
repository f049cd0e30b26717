/*
 * Holds an ordered list of child definitions and prints them in a titled block closed by END, as
 * for a MODULE. Add sets each child's parent pointer, which getAlias and inScope walk upward;
 * aliases resolve from the nearest enclosing container, while alias flags are read only locally.
 * EclDef.Print supplies visibility, label and terminator and calls printValue here for the body.
 */
package org.lanvira.kel.ecl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents an ECL element that can contain other ECL elements, like a MODULE
 */
public class EclCont extends EclDef {

    /**
     * Insertion order is print order.
     */
    protected List<EclDef> defs = new ArrayList<EclDef>();
    protected String title;
    /**
     * aliases and aliasFlags share keys and are added and removed together.
     */
    private HashMap<String, String> aliases = new HashMap<String, String>();
    private HashMap<String, Integer> aliasFlags = new HashMap<String, Integer>();
    private List<EclExp> parameters = new ArrayList<>();

    public EclCont(String title, EclTyp type, String label, EclVis vis, EclPar... params) {
        super(type, label, vis, params);
        this.title = title;
        // Makes EclDef.Print call printValue even though no val expression exists.
        hasVal = true;
    }

    public EclCont(String title, String label, EclVis vis, EclPar... params) {
        this(title, null, label, vis, params);
    }
    
    public EclDef Add(EclDef d) {
        defs.add(d);
        d.setParent(this);
        // This class returns false, so unless a subclass overrides supportsVisibility every added
        // child is forced to local visibility.
        if (!supportsVisibility()) {
            d.setVis(EclVis.local);
        }
        return d;
    }
    
    /**
     * Replaces any earlier parameters with a single raw text expression.
     */
    public void setParameters(String pparameters) {
        parameters.clear();
        parameters.add(new EclExp(pparameters));
    }

    public void addParameter(EclExp e) {
        parameters.add(e);
    }
    
    /**
     * List removal uses equals, so only the first matching element is removed.
     */
    public void remove(EclDef d) {
        d.setParent(null);
        defs.remove(d);
    }
    
    /**
     * Linear search returning the first child whose label matches; unlabelled children are skipped
     * and a miss yields null.
     */
    public EclDef get(String label) {
        for (EclDef def : defs) {
            if (def.getLabel() != null && def.getLabel().equals(label)) {
                return def;
            }
        }
        return null;
    }
    
    public List<EclDef> getDefs() {
        return defs;
    }
    
    public void addAlias(String name, String alias, int flags) {
        aliases.put(name, alias);
        aliasFlags.put(name, flags);
    }
    
    /**
     * Falls back through the parent chain; if no container has an alias for the name, the name
     * itself is returned.
     */
    public String getAlias(String name) {
        if (aliases.containsKey(name)) {
            return aliases.get(name);
        } else if (parent != null) {
            return parent.getAlias(name);
        }
        return name;
    }
    
    /**
     * Unlike getAlias, flags are not inherited from parents; a name without flags gives 0.
     */
    public int getAliasFlags(String name) {
        if (aliasFlags.containsKey(name)) {
            return aliasFlags.get(name);
        }
        return 0;
    }
    
    public void removeAlias(String name) {
        aliases.remove(name);
        aliasFlags.remove(name);
    }

    /**
     * Prints the value of the def, surrounded as expected by a container
     */
    @Override
    public void printValue() {
        printTitle();
        EclWriter.writer.println();
        EclWriter.writer.indent();
        for (int i = 0; i < defs.size(); i++) {
            defs.get(i).Print();
        }
        EclWriter.writer.outdent();
        EclWriter.writer.print("END");
    }
    
    protected void printTitle() {
        EclWriter.writer.print(title);
        // Each parameter follows a comma, so a title MODULE with one parameter x prints as MODULE,
        // x.
        for (EclExp p : parameters) {
            EclWriter.writer.print(", ");
            p.Print();
        }
    }
    
    public boolean supportsVisibility() {
        return false;
    }

    /**
     * Returns true if m contains or is the def
     * @param m
     * @return
     */
    public boolean inScope(EclCont m) {
        // Walks from this container up through its parents; the argument is in scope if it is this
        // container or any ancestor.
        EclCont curr = this;
        while (curr != null) {
            if (m == curr) {
                return true;
            }
            curr = curr.parent;
        }
        return false;
    }
}
