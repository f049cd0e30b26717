/*
 * A named variable bound to a range expression, whose type is the range's type. prepare emits the
 * range once as a shared ECL definition labelled "__EE" followed by the element's seq value.
 * getRange(true) follows chains of VARRANGEREF forwarding nodes to the first range that is not
 * one. Equality, hashing and ordering all use the name alone.
 */
package org.lanvira.kel.semantics.calculus;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.Result;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.types.BaseType;

/**
 * Represents a variable in a tuple expression, bound to a range expression.
 */
public class TupleVariable extends SemanticElement implements Result, Comparable<TupleVariable>
{
    private String name;
    /**
     * Type, symbol resolution and the emitted ECL definition all come from this expression.
     */
    private Exp range;
    /**
     * Set before the range is converted, so a nested prepare of this same variable during
     * conversion returns at once.
     */
    private boolean prepared = false;
    
    public TupleVariable(String name, Exp range, SourceLocation source)
    {
        super(source);
        // A null name is replaced by getUniqueName.
        this.name = (name != null) ? name : getUniqueName();
        this.range = range;
    }

    public Exp getRange() { return range; }
    
    public void setRange(Exp range)
    {
        // Does not reset prepared, so a range changed after prepare is not emitted again.
        this.range = range;
    }
    
    /**
     * Access the range, optionally following forwarding references 
     */
    public Exp getRange(boolean resolveRefs)
    {
        if (!resolveRefs)
            return range;
        
        // VarRangeRefs compress to something permanent
        Exp r = range;
        // Each step looks up the current forward's name, always starting from this variable's own
        // range rather than from the current step. It stops at a node that is not a VARRANGEREF or
        // at a name that is not found. Example: a range forwarding to a, where a's range forwards
        // to b and b's range is a table, returns that table.
        while (r.getCode() == Exp.Codes.VARRANGEREF)
        {
            TupleVarRef ref = (TupleVarRef)r;
            TupleVariable v = ExpUtils.findVar(range, ref.getName());
            if (v == null)
                break;
            r = v.getRange();
        }
        
        return r;
    }
    
    @Override
    public String getName() { return name; }

    @Override
    public BaseType calcType() 
    { 
        return range.getType(); 
    }

    @Override
    public void resolve(Scope symbols)
    {
        range.resolve(symbols);
    }
    
    @Override
    public void prepare(EclCont within)
    {
        // define the range expression once as a shared attribute
        if (!prepared)
        {
            prepared = true;
            
            // Shared visibility, under the label from getLabelName.
            EclDef def = new EclDef(getLabelName(within), EclVis.shared, range.toEcl(within));
            within.Add(def);
        }   
    }
    
    @Override
    public String getLabelName(EclCont within) 
    { 
        // Depends only on seq, not on the container or the name; seq 12 gives __EE12.
        return "__EE" + seq; 
    }
    
    @Override
    public void log(int indent)
    {
        if (debugLevel == 0)
        {
            // At debug level 0, references and forwards are printed in one short line, and any
            // other range is logged underneath.
            if (range.getCode() == Exp.Codes.REFERENCE)
                log(String.format("Var: %s:%s", getName(), ((Reference)range).getId()), indent);
            else if (range.getCode() == Exp.Codes.VARRANGEREF)
                log(String.format("Var: %s:[%s]", getName(), ((TupleVarRef)range).getName()), indent);
            else
            {
                log("Var:" + getName() + ":", indent);
                range.log(indent+1);
            }
        }
        else
        {
            log(String.format("TupleVariable[name=%s,label=%s,type=%s]", name, getLabelName(null), getType().getLogName()),  indent);
            range.log(indent + 1);
        }
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        
        if (obj == this)
            return true;
        else if (obj instanceof TupleVariable && ((TupleVariable)(obj)).getName().equals(name))
            return true;
        else if (obj instanceof TupleVarRef && ((TupleVarRef)(obj)).getName().equals(name))
            return true;
        else if (obj instanceof String &&((String)obj).equals(name))
            return true;
        else
            return false;       
    }
    
    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }
    
    @Override
    public int compareTo(TupleVariable other)
    {
        // Orders by name, which agrees with equals between variables.
        return getName().compareTo(other.getName());
    }
    
    @Override
    public String toString() { return getName(); }
}
