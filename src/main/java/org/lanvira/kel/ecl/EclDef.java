/*
 * Prints one ECL definition in the fixed order visibility, type, type expression, label, {mod},
 * parameter list, := value, : service, then a semicolon. Each part is skipped when null or empty;
 * subclasses such as EclCont replace only the body by overriding printValue. EclCont.Add sets the
 * parent link, and the inline flag, set when an EclExp wraps the def, drops the trailing semicolon
 * so the def can sit inside an expression. A service such as a PERSIST call is attached afterwards
 * with setService.
 */
package org.lanvira.kel.ecl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents the type, expression and function declaration pattern common
 * to many ECL elements. Type can be omitted, ValExp can be omitted, function
 * parameters can be omitted.
 *
 */
public class EclDef extends EclElement {

    protected EclTyp type;
    protected EclExp typeAsExp;
    protected String label;
    protected List<EclPar> params = new ArrayList<EclPar>();
    protected EclVis vis;
    protected EclExp val;
    protected String mod;
    protected EclExp service;
    /**
     * Enclosing container; null for top-level defs and after EclCont.remove.
     */
    protected EclCont parent;
    /**
     * Decides whether the value part prints; the constructor sets it from val being non-null, but
     * subclasses may set it without a val.
     */
    protected boolean hasVal = false;
    /**
     * When true, Print ends without the semicolon and newline.
     */
    protected boolean inline = false;

    public EclDef(EclTyp type, EclExp typeAsExp, String label, EclVis vis, EclExp val, String mod, EclPar... params) {
        this.type = type;
        this.typeAsExp = typeAsExp;
        this.label = label;
        // A null varargs array leaves the parameter list empty instead of failing.
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        this.vis = vis;
        this.val = val;
        this.mod = mod;
        this.hasVal = val != null;
    }

    public EclDef(EclTyp type, String label, EclVis vis, EclExp val, EclPar... params) {
        this(type, null, label, vis, val, null, params);
    }

    public EclDef(String label, EclVis vis, EclPar... params) {
        this(null, label, vis, params);
    }

    public EclDef(EclTyp type, String label, EclVis vis, EclPar... params) {
        this(type, label, vis, null, params);
    }

    public EclDef(String label, EclVis vis, EclExp val, EclPar... params) {
        this(null, label, vis, val, params);
    }

    public EclDef(String label, EclExp val, EclPar... params) {
        this(null, label, EclVis.local, val, params);
    }

    public EclDef(String label, EclPar... params) {
        this(null, label, EclVis.local, params);
    }

    public EclDef(EclTyp type, String label, EclPar... params) {
        this(type, label, EclVis.local, params);
    }

    /**
     * Builds an anonymous definition: Print emits just the value followed by a semicolon, as a
     * bare expression statement.
     */
    public EclDef(EclExp val, EclPar... params) {
        this(null, null, EclVis.local, val, params);
    }

    @Override
    public void Print() {
        // Visibilities other than local are printed by their string form plus a space; local
        // prints nothing.
        if (vis != EclVis.local) {
            EclWriter.writer.print(vis);
            EclWriter.writer.space();
        }

        if (type != null) {
            type.Print();
            EclWriter.writer.space();
        }

        if (typeAsExp != null) {
            typeAsExp.Print();
            EclWriter.writer.space();
        }

        if (label != null) {
            EclWriter.writer.print(label);
        }

        if (mod != null) {
            EclWriter.writer.print("{");
            EclWriter.writer.print(mod);
            EclWriter.writer.print("}");
        }

        if (params != null && params.size() > 0) {
            EclWriter.writer.print("(");
            for (int i = 0; i < params.size(); i++) {
                if (i > 0)
                    EclWriter.writer.print(", ");
                params.get(i).Print();
            }
            EclWriter.writer.print(")");
        }
        
        if (hasVal) {
            // Without a label the value is printed bare, with no := prefix.
            if (label != null)
                EclWriter.writer.print(" := ");
            printValue();
        }

        if (service != null) {
            // The colon is printed with spacing on both sides, so a def r with a PERSIST service
            // ends as r := value : PERSIST(...);.
            EclWriter.writer.print(":", true, true);
            service.Print();
        }

        if (!inline) {
            EclWriter.writer.println(";");
        }
    }

    protected void printValue() {
        val.Print();
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns a new expression naming this def's label for references elsewhere; with a null label
     * that expression prints nothing.
     */
    public EclExp getLabelExp() {
        return new EclExp(label);
    }

    public EclVis getVis() {
        return vis;
    }

    public void setVis(EclVis vis) {
        this.vis = vis;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public EclCont getParent() {
        return parent;
    }

    public void setParent(EclCont parent) {
        this.parent = parent;
    }

    public EclExp getService() {
        return service;
    }

    public void setService(EclExp service) {
        this.service = service;
    }
    
    public EclTyp getType() {
        return type;
    }

    public void setType(EclTyp type) {
        this.type = type;
    }
}
