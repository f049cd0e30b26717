/*
 * Static helpers for the algebra rewrites. They read variable names out of expressions, normalise
 * the base of projections, split conjunctions and judge whether a field select may be null. Every
 * setProjectionVar overload funnels into the (Projection, VarLocator) form, which classifies
 * through the shared FormulaClassifier.classifier; the classifier parameters the overloads accept
 * are not consulted. That form returns its argument itself whenever no change is needed, which the
 * Alpha overload relies on through an identity check.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.Utils;

public final class RewriteUtils {
 
    /**
     * Returns a name only for a tuple variable reference; any other expression, a field select
     * included, gives null.
     */
    public static String varFromExp(Exp e) {
        if (e.getCode() == Exp.Codes.TUPLEVARIABLE)
            return ((TupleVarRef)e).getName();        
        return null;
    }
    
    /**
     * For a projection the name comes from its base, which gives null unless that base is itself a
     * variable reference.
     */
    public static String getTargetVar(Exp t) {        
        if (t.getCode() == Exp.Codes.PROJECTION)
            return varFromExp(((Projection)t).getBase());
        else if (t.getCode() == Exp.Codes.TUPLEVARIABLE)
            return ((TupleVarRef)t).getName();
        else 
            return null;
    }
    
    // which variables are referenced by targets 
    public static Set<String> getTargetVars(FormulaClassifier classifier, Projection p) {
        FormulaInfo info;     
        // Union of the open variables of every target, so a projection with no targets or only
        // closed targets yields an empty set.
        Set<String> allVars = new HashSet<String>(); 
        
        for (Exp target : p.getTargets()) {
            info = classifier.classify(target);
            allVars.addAll(info.openVars);
        }
        
        return allVars;
    }
    
    public static Projection setProjectionVar(FormulaClassifier classifier, Projection p, VarLocator locator) {
        return setProjectionVar(p, locator);
    }
    
    public static Projection setProjectionVar(Projection p, VarLocator locator) {
        FormulaInfo info = FormulaClassifier.classifier.classify(p);
        Set<String> projVars = info.openVars;
        Set<String> targetVars = getTargetVars(FormulaClassifier.classifier, p);
        
        // we have no targets at all... just return p after changing dedup -> row
        
        if (targetVars.size() == 0) {
            // No target references a variable: a DEDUP projection becomes ROW with the same base
            // and targets, and any other kind is returned as is.
            if (p.getKind() == Projection.ProjectionKind.DEDUP)
                return new Projection(p.getBase(), p.getTargets(), Projection.ProjectionKind.ROW, p);
            else
                return p;
        }
        
        // we have projection vars and they are a single var not referenced in p?
        // return original projection using that range variable.
        
        if ((projVars.size() == 1) && (!p.getBase().equals(Utils.first(projVars)))) {
            // With exactly one open variable the base becomes a reference to it. The variable is
            // looked up through locator first and, when locator is null or finds nothing, inside p
            // itself.
            String name = Utils.first(projVars);
            TupleVariable v = locator!=null ? locator.findVariable(name) : null;
            if (v == null)
                v = ExpUtils.findVar(p, name);
            
            return new Projection(new TupleVarRef(v), p.getTargets(), p.getKind(), p);            
        }
        
        // we have multiple projection vars
        //   a) if we're new style ignore the error.  that will be picked up and converted to a breakout later
        //   b) if we're old style, use the default constant
        
        else if (projVars.size() > 1) { 
            // Several open variables and a base that is not the true constant: the base is reset
            // to Constant.t, keeping targets and kind.
            if (!p.getBase().isTrue()) {
                return new Projection(Constant.t, p.getTargets(), p.getKind(), p);
            } else {
                //NOTE: This would be the new style projection; we'll deal with it in rewrites.  Consequently
                // nothing to do here since we don't know what to move (base or target) to correct state.
                return p;
            }
        }
        
        // else -- we're good... don't change anything
        
        else {
            return p;
        }
    }
    
    public static Projection setProjectionVar(Projection p)
    {
        return setProjectionVar(FormulaClassifier.classifier, p, new VarLocator.FromExp(p));
    }
    
    public static Alpha setProjectionVar(Alpha a)
    {
        if (a.getTargets().getCode() == Exp.Codes.PROJECTION) {
            Projection p = setProjectionVar(FormulaClassifier.classifier, (Projection)a.getTargets(), a);
            // The Alpha itself serves as the variable locator, and the alpha is rebuilt only when
            // a different projection object comes back.
            if (p != a.getTargets()) 
                return new Alpha(p, a.getVariables(), a.getQualifier(), a);                                
        }
        return a;
    }
    
    public static Alpha setProjectionVar(FormulaClassifier classifier, Alpha a)
    {
        return setProjectionVar(a);
    }
    
    public static List<Exp> getFactorList(FormulaClassifier classifier, Exp e, EnumSet<FormulaInfo.FormulaType> groupTypes) {
        FormulaInfo fi;
        ArrayList<Exp> result = new ArrayList<Exp>();
        // Walks a right-nested AND chain, taking each left operand as a factor. It stops at the
        // first expression whose classified type is in groupTypes or that is not an AND, and keeps
        // that expression whole. Example: A && (B && C) gives [A, B, C], but (A && B) && C gives
        // [A && B, C].
        while (true) {
            fi = classifier.classify(e);
            if (groupTypes.contains(fi.type)) {
                result.add(e);
                break;
            }
            
            if (!e.isAnd()) {
                result.add(e);
                break;
            }
            
            result.add(e.getLeft());
            e = e.getRight();            
        }
        
        return result;
    }
    
    public static Set<String> fieldSetToStringSet(List<FieldSelect> fields) {
        // Duplicate field names collapse into one entry.
        Set<String> result = new HashSet<String>();
        for (FieldSelect fs : fields)
            result.add(fs.getFieldName());
        return result;
    }
    
    public static List<TupleVariable> varListOf(VarLocator locator, Exp ...refs) {
        List<TupleVariable> result = new ArrayList<TupleVariable>();
        for (Exp ref : refs) {
            // Each reference is looked up by name, so a reference that is not a variable reference
            // passes a null name to findVariable.
            result.add(locator.findVariable(varFromExp(ref)));
        }
        
        return result;
    }
    
    public static List<TupleVariable> varListOf(Exp locator, Exp ... refs) {
        return varListOf(new VarLocator.FromExp(locator), refs);
    }
       
    public static List<Exp> expListOf(Exp ... refs) {
        return Utils.listOf(refs);
    }
         
    
    public static boolean mayBeNull(Exp e) {                
        // Anything other than a field select is conservatively reported as possibly null.
        if (e.getCode() != Exp.Codes.FIELDSELECT)
            return true;
        
        FieldSelect fs = (FieldSelect)e;
        // Resolve the field's source binding, falling back to the select's own binding when there
        // is none.
        Field binding = fs.getBinding().getSourceField(true, false);
        if (binding == null) 
            binding = fs.getBinding();
     
        // A UID field of a non-derived owner is reported as not null.
        if (!binding.getOwner().isDerived() && binding.isUID())
            return false;   
        
        Field nextBinding = binding.getSourceField(false, true);
        // Likewise when a next source field exists and its type is not nullable; in every other
        // case the answer is true.
        if (nextBinding != null && !nextBinding.getType().isNullable())
            return false;
        
        return true;
    }
    
}
