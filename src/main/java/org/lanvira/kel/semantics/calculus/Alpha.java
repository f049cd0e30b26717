package org.lanvira.kel.semantics.calculus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.types.BaseType;

/** 
 * Represents a Tuple Calculus expression.  An alpha is tuple calculus expression like this
 *  { T₁.f₁, T₂.f₂, ... Tn.fn | B(T₁,T₂,...Tn) }.  The left operand is the target expression,
 *  which references the tuple variables.
 *  <p> 
 *  The right operand is the boolean qualifier B(T₁,T₂,...Tn), which uses the tuple variables
 *  bound by this Alpha.
 */

public class Alpha extends Exp implements VarLocator
{
    /**
     * Kept in the same order as children 2 onward, which hold each variable's range.
     */
    private List<TupleVariable> variables = new ArrayList<TupleVariable>();
    private VarLocator locator = null;
   
    /**
     * Constructor with multiple variables. 
     * @param targets The target expression
     * @param variables The list of tuple variables referenced by the target expression
     * @param qualifier A boolean expression using the tuple variables 
     * @param source Source location  
     */
    public Alpha(Exp targets, List<TupleVariable> variables, Exp qualifier, SourceLocation source)
    {
        // Child 0 is the targets, child 1 the qualifier, and child 2+i the range of variable i.
        super(Exp.Codes.ALPHA, source);
        setChild(0, targets);
        setChild(1, qualifier);
        // The caller's list is stored itself, not copied. Adding to it later changes the variables
        // but not the range children.
        this.variables = variables;
        for (int i = 0; i < variables.size(); i++)
            addChild(variables.get(i).getRange());
    }

    /**
     * Constructor with a single variable.
     */
    public Alpha(Exp targets, TupleVariable var, Exp qualifier, SourceLocation original)
    {
        super(Exp.Codes.ALPHA, original);
        setChild(0, targets);
        setChild(1, qualifier);
        variables.add(var);
        addChild(var.getRange());
    }
    
    /**
     * Constructor created from another expression 
     * @param targets Target expressions 
     * @param variables Tuple variables referenced in both the targets and qualifier 
     * @param qualifier Boolean expression using the tuple variables 
     * @param original Another expression used to provide source attributes 
     */
    public Alpha(Exp targets, List<TupleVariable> variables, Exp qualifier, Exp original)
    {
        super(Exp.Codes.ALPHA, original);
        setChild(0, targets);
        setChild(1, qualifier);
        this.variables = variables;
        for (int i = 0; i < variables.size(); i++)
            addChild(variables.get(i).getRange());
    }
        
    /**
     * Access the root target expression. 
     * @return Root target expression 
     */
    public Exp getTargets() 
    { 
        return children.get(0); 
    } 
    
    /**
     * Add a variable to the variable list
     * @param var Tuple variable 
     */
    public void addVariable(TupleVariable var)
    {
        variables.add(var);
        // Keeps the range of variable i at child 2+i. For example, a third variable goes to child
        // 4.
        setChild(variables.size()-1 + 2, var.getRange());
    }
    
    /**
     * Return the list of variables 
     * @return List of variables 
     */
    public List<TupleVariable> getVariables()
    {
        return variables;
    }
    
    /**
     * Access the number of variables 
     * @return Number of variables 
     */
    public int getVariableCount()
    {
        return variables.size();
    }

    /**
     * Access a variable by index 
     * @param i Index value 
     * @return Tuple variable
     */
    public TupleVariable getVariable(int i)
    {
        return variables.get(i);
    }
     
    /**
     * Get the qualifier
     * @return Qualifier expression (boolean)
     */
    public Exp getQualifier()
    {
        return getChild(1);
    }
        
    public void setQualifier(Exp qualifier)
    {
        setChild(1, qualifier);
    }
    
    /**
     * Returns this alpha itself when no other locator has been set.
     */
    public VarLocator getLocator()
    {
        return locator != null ? locator : this;
    }
    
    public void setLocator(VarLocator locator)
    {
        this.locator = locator;
    }
    
    /**
     * Find a variable within this scope
     * @param name Name of variable 
     * @return Null if not found
     */
    @Override
    public TupleVariable findVariable(String name)
    {
        return ExpUtils.findVar(variables, name);
    }
    
    /**
     * Access the expression label name. 
     */
    @Override
    public String getExpLabel()
    {
        return getTargets().getExpLabel();
    }

    @Override
    public String getExpName()
    {
        // only a nested alpha with an always-true qualifier passes its name through
        if (getTargets().getCode() == Exp.Codes.ALPHA &&
            getQualifier().isTrue())
            return getTargets().getExpName();
        return null;
    }
    
    @Override
    public boolean isDeduped()
    {
        return getTargets().isDeduped();
    }
    
    /**
     * Attempt to divine the main variable being targeted, following nested alphas and projections.
     * @return Tuple variable or null
     */
    public TupleVarRef getTargetVariable()
    {   
        Exp t = getTargets();    
        if (t.getCode() == Exp.Codes.ALPHA)
            return ((Alpha)t).getTargetVariable();
        else if (t.getCode() == Exp.Codes.PROJECTION)
            return ((Projection)t).getBaseVar();
        else if (t.getCode() == Exp.Codes.TUPLEVARIABLE)
            return (TupleVarRef)t;
            
        return null;
    }
    
    @Override
    public Exp getDeepBase(boolean followToParent)
    {
        return getTargets().getDeepBase(followToParent);
    }
    
    /**
     * Get the variables used within the expression
     * @return List of variables used 
     */
    public List<TupleVariable> getUsedVariables()
    {
        // scan both target and qualifier for used variables 
        HashSet<String> vars = getTargets().getUnboundVars(false);
        vars.addAll(getQualifier().getUnboundVars(false));
        
        // build a list of used vars
        List<TupleVariable> result = new ArrayList<TupleVariable>();
        for (TupleVariable v : getVariables())
        {
            if (vars.contains(v.getName()))
                result.add(v);
        }
        
        return result;
    }
    
    /**
     * Access a simple list of variable names 
     * @return List of names
     */
    public List<String> getVariableNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        for (TupleVariable v : getVariables())
            names.add(v.getName());
        return names;       
    }
    
    /**
     * Duplicate this alpha expression with a new set of variables, adding the passed 
     * suffix to each of the duplicate variable names.
     * @return The new Alpha expression
     */
    public Alpha duplicate(String suffix)
    {
        // clone the variables 
        List<TupleVariable> vars = new ArrayList<TupleVariable>();
        for (TupleVariable v : getVariables())
            vars.add(new TupleVariable(v.getName() + suffix, new VarRangeRef(v), v.getSource()));        

        Exp targets = ExpUtils.replaceTupleVariables(getTargets(), getVariables(), vars);
        Exp qualifier = ExpUtils.replaceTupleVariables(getQualifier(), getVariables(), vars);
        return new Alpha(targets, vars, qualifier, this);        
    }
    
    /**
     * @return Whether the targets produce a new set type
     */
    @Override
    public boolean isNewSetType()
    {
        return getTargets().isNewSetType();
    }
    
    @Override
    public BaseType calcType()
    {
        return getTargets().getType();
    }
    
    @Override
    public AbstractSet getLayoutForEcl()
    {
        // this is the target layout, not result type
        return getTargets().getLayoutForEcl();
    }
    
    /**
     * Only the targets produce ECL here. The qualifier is not emitted by this method.
     */
    @Override
    protected EclExp createEcl(EclCont within)
    {
        return getTargets().toEcl(within);      
    }
    
    @Override
    public void log(int indent)
    {
        log("Alpha", indent);
        log("Targets", indent+1);
        getTargets().log(indent+2);
        // The qualifier may be null, so it is logged only when present.
        if (getQualifier() != null)
        {
            log("Qualifier", indent+1);
            getQualifier().log(indent+2);
        }
        for (TupleVariable v : variables)
            v.log(indent+1);        
    }    
}
