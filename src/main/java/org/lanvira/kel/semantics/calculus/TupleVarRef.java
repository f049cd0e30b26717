/*
 * An expression node that names a tuple variable. It holds the name and, once resolved, the
 * TupleVariable itself. Labels, names and dedup status are delegated to that variable's range;
 * when the reference is unresolved, the variable is looked up by name through ExpUtils.findVar.
 * ECL generation needs a resolved reference: it prepares the variable, which emits the variable's
 * shared definition, and then returns the container's alias for it. Equality and hashing use only
 * the name, so a reference equals a TupleVariable or a String with the same name.
 */
package org.lanvira.kel.semantics.calculus;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.types.BaseType;

/**
 * This type represents references to tuple variables, resolved by name.
 */
public class TupleVarRef extends Exp
{
    /**
     * The lookup key for the variable; equals and hashCode rely on it alone.
     */
    private String name;
    /**
     * Null until setRef, one of the TupleVariable constructors, or a successful lookup in
     * getExpLabel fills it.
     */
    private TupleVariable ref;
    
    public TupleVarRef(String name, BaseType type, SourceLocation source)
    {
        super(Exp.Codes.TUPLEVARIABLE, source);
        this.name = name;
        this.type = type;
    }
    
    public TupleVarRef(String name, BaseType type, Exp original)
    {
        super(Exp.Codes.TUPLEVARIABLE, original);
        this.name = name;
        this.type = type;
    }

    /**
     * Lets subclasses carry another code, such as the VARRANGEREF nodes that TupleVariable casts
     * back to this type.
     */
    protected TupleVarRef(Exp.Codes code, String name, BaseType type, Exp original)
    {
        super(code, original);
        this.name = name;
        this.type = type;
    }
    
    /**
     * Copies name and type from v and resolves at once; a null v fails the assertion when
     * assertions are enabled.
     */
    public TupleVarRef(TupleVariable v)
    {
        super(Exp.Codes.TUPLEVARIABLE, (v!=null)?v.getSource():null);
        assert (v!=null) : "missing tuple variable";
        this.name = v.getName();
        this.type = v.getType();
        this.ref = v;
    }

    protected TupleVarRef(Exp.Codes code, TupleVariable v)
    {
        super(code, (v!=null)?v.getSource():null);
        assert (v!=null) : "missing tuple variable";
        this.name = v.getName();
        this.type = v.getType();
        this.ref = v;
    }

    @Override
    public Exp clone()
    {
        // Only name and type are copied; the resolved variable is not, so the clone must be
        // resolved again before createEcl.
        return new TupleVarRef(name, type, this);
    }
    
    @Override
    public String getName() { return name; }
    
    public TupleVariable getRef() { return ref; }
    
    public void setRef(TupleVariable ref)
    {
        this.ref = ref;
        // Overwrites whatever type was given at construction; the argument must be non-null.
        this.type = ref.getType();
    }
    
    public void setType(BaseType type) { this.type = type; }
    
    @Override
    public String getExpLabel()
    {
        if (ref != null)
            return ref.getRange().getExpLabel();
        
        // The found variable is cached in ref, so later calls and ECL generation use it;
        // getExpName and tryGetRef do no such caching.
        ref = ExpUtils.findVar(this, getName());
        if (ref != null)
            return ref.getRange().getExpLabel();
        
        return super.getExpLabel();
    }

    @Override
    public String getExpName()
    {
        // Unlike getExpLabel, this does no lookup; an unresolved reference falls back to the
        // superclass.
        if (ref != null)
            return ref.getRange().getExpName();
        return super.getExpName();
    }
    
    @Override
    public boolean isDeduped()
    {
        TupleVariable r = tryGetRef();
        // Reports false when no variable can be found by name.
        return (r == null) ? false : r.getRange().isDeduped();
    }
    
    private TupleVariable tryGetRef()
    {
        return ref != null ? ref :ExpUtils.findVar(this, getName());
    }
    
    @Override
    protected EclExp createEcl(EclCont within)
    {
        assert (ref != null) : "TupleVarRef reference not resolved";
        // prepare the variable unless its alias already carries the lowest flag bit
        if ((within.getAliasFlags(ref.getLabelName(within)) & 1) == 0)
            ref.prepare(within);
            
        // The emitted text is the container's alias for the variable's label, not the label
        // itself.
        return new EclExp(within.getAlias(ref.getLabelName(within)));
    }
    
    @Override
    public void prepare(EclCont within)
    {
        assert (ref != null) : "TupleVarRef reference not resolved";
        
        // With assertions disabled, the null check turns an unresolved reference into a no-op.
        if (ref != null)
            ref.prepare(within);
    }
    
    @Override
    public boolean isPrepared() { return true; }
    
    @Override
    public String getLabelName(EclCont within)
    {
        assert (ref != null) : "TupleVarRef reference not resolved";
        
        // Gives an empty string when unresolved and assertions are off.
        return (ref != null) ? ref.getLabelName(within) : "";
    }    

    @Override
    public void log(int indent)
    {
        if (debugLevel == 0)
            log(name, indent);
        else if (ref != null)
            log(String.format("TupleVarRef[context=%s,name=%s,reflabel=%s]",
                (getContext() != null) ? getContext().getLogName() : "(null)", name, ref.getLabelName(null)),  indent);
        else
            log(String.format("TupleVarRef[context=%s,name=%s]", (getContext() != null) ? getContext().getLogName() : "(null)", name),  indent);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Because only the name is compared, two references bound to different variables with the
        // same name are equal.
        if (obj == this)
            return true;
        else if (obj instanceof TupleVarRef && ((TupleVarRef)(obj)).getName().equals(name))
            return true;
        else if (obj instanceof TupleVariable && ((TupleVariable)(obj)).getName().equals(name))
            return true;
        else if (obj instanceof String && ((String)obj).equals(name))
            return true;
        else
            return false;
    }
        
    @Override
    public int hashCode()
    {
        // The same hash as TupleVariable.hashCode and as the name String itself, which keeps it in
        // line with equals.
        return getName().hashCode();
    }    
    
    @Override
    public String toString() { return getName(); }
}
