package org.lanvira.kel.semantics.calculus;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ValueType;

/** 
 * Defines a quantifier used in tuple calculus predicates.  A quantifier is an expression with
 * an exists flag and a tuple variable whose range is quantified over.
 */

public class Quantifier extends Exp
{
    private TupleVariable var;
    private boolean exists = false; 
    
    /**
     * Constructor 
     * @param exists True if exists quantifier 
     * @param variable Tuple variable
     * @param source Source location 
     */
    public Quantifier(boolean exists, TupleVariable variable, SourceLocation source)
    {
        // The range is the only child. The exists flag is kept as a field and not as a child.
        super(Exp.Codes.QUANTIFIER, source);
        this.exists = exists;
        var = variable;
        setChild(0, variable.getRange());
    }
    
    /**
     * Takes its source attributes from original. The new variable given here replaces the
     * original's variable.
     */
    public Quantifier(boolean exists, TupleVariable variable, Quantifier original)
    {
        super(Exp.Codes.QUANTIFIER, original);
        this.exists = exists;
        var = variable;
        setChild(0, variable.getRange());       
    }
    
    @Override
    public boolean isExists() { return exists; }
    
    /**
     * Return the bound variable 
     * @return Variable
     */
    public TupleVariable getVariable() { return var; }
    
    /**
     * Return the range expression 
     * @return The range expression of the bound variable
     */
    public Exp getRange()
    {
        return var.getRange();
    }
 
    @Override
    public BaseType calcType() 
    { 
        return ValueType.bool; 
    }
    
    @Override
    protected EclExp createEcl(EclCont within)
    {
        // build a call to EXISTS with the table part of the records 
        EclExp set = getRange().toEcl(within);
        // A nullable range goes through EclNull.truncate before being handed to EXISTS.
        if (getRange().getType().isNullable())
            set = EclNull.truncate(set);
        return new EclCall("EXISTS", set);
    }

    @Override
    public void log(int indent)
    {
        // Debug level 0 logs the short EXISTS( or ALL( form.
        if (debugLevel == 0)
            log(String.format("%s(", (exists ? "EXISTS" : "ALL")), indent);
        else
            log(String.format("Quantifier[%s]", (exists ? "EXISTS" : "ALL")), indent);
        
        var.log(indent+1);
    }
}
