package org.lanvira.kel.transform.algebra;

import static org.lanvira.kel.transform.algebra.FormulaInfo.FormulaType.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.CalculatedField;
import org.lanvira.kel.semantics.DerivedField;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.ProjectedSet;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.tools.WeakAttrCache;
import org.lanvira.kel.transform.ExpSearcher;

// This class classifies a formula as follows:
// as a whole, what is the formula
// which variables does the formula access?
// are the accesses atomic or mixed? (not functions or expressions)
// are any of the accesses inside functions?
// is the formula composed of primitive types, or does it nest sets?
// is there an access to the variable itself?
// has the formula been tagged for some reason?

public class FormulaClassifier
{
   /**
    * Instances are reached through the shared classifier field and replaced by reset.
    */
   private FormulaClassifier(){}
   
   private WeakAttrCache<Exp, FormulaInfo> formulas = new WeakAttrCache<>();
   private WeakAttrCache<Exp, Boolean> open = new WeakAttrCache<>();
   private WeakAttrCache<Exp, Integer> tags = new WeakAttrCache<>();
   private WeakAttrCache<Field, FormulaInfo> fields = new WeakAttrCache<>();
   
   public static FormulaClassifier classifier = new FormulaClassifier();
   
   /**
    * Discards every cache by replacing the shared instance. Code still holding the old instance
    * keeps using the old caches.
    */
   public static void reset()
   {
      classifier = new FormulaClassifier();
   }

   /**
    * On a miss the whole subtree is scanned, which also classifies every descendant. The returned
    * object is the cached one, so changes made to it are seen by later callers.
    */
   public FormulaInfo classify(Exp e)
   {
      FormulaInfo info = formulas.get(e); 
      if (info == null)
      {
         scanAndClassify(e);
         info = formulas.get(e);
      }
      return info;
   }
   
   /**
    * A cached false is reused as well, which is why containsKey is checked instead of a null
    * result.
    */
   public boolean isOpen(Exp e)
   {
      if (open.containsKey(e))
      {
         return open.get(e);
      }
      else
      {
         boolean result = e.isOpen();
         open.put(e, result);
         return result;
      }
   }
   
   private void scanAndClassify(final Exp e)
   {
      ExpSearcher scanner = new ExpSearcher()
      {
         @Override
         protected int visit(Exp e)
         {
            super.visit(e);
            final List<Exp> children = e.getChildren();
            // Shared subexpressions, and nodes already classified by nested classify calls, are
            // skipped.
            if (!formulas.containsKey(e))
            {
               List<FormulaInfo> childrenInfo = new ArrayList<FormulaInfo>();
               FormulaInfo info = new FormulaInfo();
               
               boolean conjunctive = e.isAnd();
               boolean equality = e.isEquiJoin();
               boolean childjoin = e.isChildJoin();
               boolean outerjoin = e.isOuterJoin();
               boolean outerchildjoin = e.isOuterChildJoin();
               boolean constant = e.isConstant();
               boolean test = e.getType().isBoolean();
               
               // classify recurses into each child before the parent is built, so childrenInfo
               // holds one entry per child in order.
               for (Exp child : children)
               {
                  FormulaInfo childInfo = classify(child);
                  childrenInfo.add(childInfo);

                  // the formula is simple if any child is simple
                  info.simple |= childInfo.simple;
                  
                  // the formula is atomic if any child is atomic
                  info.atomic |= childInfo.atomic;

                  // all variables mentioned in any sub-formulas are treated 
                  // as variables of the current formula
                  info.vars.addAll(childInfo.vars);
                  
                  // so are open variables
                  info.openVars.addAll(childInfo.openVars);
                  
                  // so are range variables
                  info.rangeVars.addAll(childInfo.rangeVars);
                  
                  //so are all field accesses
                  info.fields.addAll(childInfo.fields);
                  
                  // the formula inherits the 'constant' state from any of 
                  // its children
                  if(info.type == FormulaInfo.FormulaType.UNKNOWN &&
                     childInfo.type == FormulaInfo.FormulaType.CONSTANT) 
                  {
                     info.type = FormulaInfo.FormulaType.CONSTANT;
                  }
               }
               
               // Only set-typed tuple variable references become variables of the formula;
               // row-typed ones add nothing here.
               if (e.getCode()==Exp.Codes.TUPLEVARIABLE)
               {
                  TupleVarRef v = (TupleVarRef) e;
                  if (v.getType().isSetType())
                  {
                     info.vars.add(v.getName());
                     info.openVars.add(v.getName());
                  }
               }

               if (e.getCode()==Exp.Codes.VARRANGEREF)
               {
                  VarRangeRef v = (VarRangeRef) e;
                  info.rangeVars.add(v.getName());
               }
                  
               if (e.getCode()==Exp.Codes.FIELDSELECT)
               {
                  FieldSelect fs = (FieldSelect)e;
                  info.fields.add(fs);
               }

               // The branches are tried in this order, so a constant node is CONSTANT even when it
               // is also conjunctive or a quantifier, and only the first matching case sets the
               // type.
               if (constant)
               {
            	  info.type = FormulaInfo.FormulaType.CONSTANT;
               }
               else if (conjunctive)
               {
                  // e is conjunctive so we know that it has two children
                  info.atomic = false;
                    
                  // get the information about the two children
                  FormulaInfo left = childrenInfo.get(0);
                  // get(1) throws if a conjunction ever has fewer than two children.
                  FormulaInfo right = childrenInfo.get(1);
                  
                  // a single variable makes a selection, two variables
                  // combine the children's types, anything else is mixed
                  if (info.vars.size() == 1)
                  {
                	 info.type = FormulaInfo.FormulaType.SELECTION;
                  }

                  else if (info.vars.size() == 2)
                  {
                     combine(left, right, info);
                  }
                  else if (info.vars.size() > 0 || info.type!=FormulaInfo.FormulaType.CONSTANT)
                  {
                     // With no variables and a type already inherited as CONSTANT from a child,
                     // the node stays CONSTANT; otherwise it becomes MIXED.
                     info.type = FormulaInfo.FormulaType.MIXED;
                  }
               }
               else if (e.getCode()==Exp.Codes.QUANTIFIER)
               {
                  // A closed quantifier counts as a constant. Only vars is cleared, so openVars
                  // and rangeVars gathered from the children remain.
                  if (!isOpen(e))
                  {
                     info.type = FormulaInfo.FormulaType.CONSTANT;
                     info.vars.clear();
                  }
                  else
                  {
                     info.simple = false;
                     info.type = FormulaInfo.FormulaType.MIXED;
                     // The bound variable is no longer open outside the quantifier, but it stays
                     // in vars.
                     info.openVars.remove(((Quantifier)e).getVariable());                     
                  }
               }
               else if (e.isFuncWith(FuncDef.CONSTANT_WHEN_CLOSED) && !isOpen(e))                     
               {
                  // variable-free calculated costants (like today) that 
                  // need their own caching
                  info.type = FormulaInfo.FormulaType.CONSTANT;
                  info.vars.clear();
                  info.openVars.clear();
               }
               else if (e.isFuncWith(FuncDef.WORKS_ON_CHILD_SETS) && AggUtils.isChildAggregate(e))
               {
                  info.type = FormulaInfo.FormulaType.SELECTION;
                  // only open vars are considered because other vars are just
                  // being used to corellate the child aggregate
                  info.vars.clear();
                  info.vars.addAll(info.openVars);
               }
               else if (e.getCode()==Exp.Codes.FIELDSELECT &&
                        ((FieldSelect)e).getSet().getType().isRow())
               {
                  // if field access is applied to a tuple variable we can treat
                  // it as a constant 
                  info.type = FormulaInfo.FormulaType.CONSTANT;
                  info.vars.clear();
                  info.openVars.clear();
               }
               else if (e.getCode()==Exp.Codes.ALPHA)
               {
                  // alpha (amp) operator transfers from open to closed over
                  // all vars for which it is applied
                  info.simple = false;
                  info.type = FormulaInfo.FormulaType.MIXED;
                  info.openVars.removeAll(((Alpha)e).getVariableNames());                     
               }
               else if (e.getCode()==Exp.Codes.PROJECTION)
               {
                  info.simple = false;
                  info.type = FormulaInfo.FormulaType.MIXED;
                  reviseOpenVarsInProjection((Projection)e, info);
               }
               else
               {
                  if (children.size() > 1)
                  {
                     info.simple = false;
                     
                     // get the information about the two children
                     FormulaInfo left = childrenInfo.get(0);
                     // Only the first two children are compared; the join branch below also
                     // requires exactly two children, so wider predicates end as SELECTION or
                     // MIXED.
                     FormulaInfo right = childrenInfo.get(1);
                     
                     // N-ary PRED with only one var is a selection
                     if (info.atomic && info.vars.size() == 1)
                     {
                        info.type = FormulaInfo.FormulaType.SELECTION;
                     }
                     else if (left.vars.size() == 1 && 
                           right.vars.size() == 1 &&
                           info.vars.size() == 2 &&
                           children.size() == 2)
                     {
                        // The join flags are tested in this order, so a node that is both a child
                        // join and an equi-join is classified as CHILDJOIN. Every join kind except
                        // plain JOIN needs both sides simple.
                        if (left.simple && right.simple && childjoin)
                        {
                           info.type = FormulaInfo.FormulaType.CHILDJOIN;
                           info.childVar = e.getChildVarForChildJoin().getName();
                        }
                        else if (left.simple && right.simple && equality)
                        {
                           info.type = FormulaInfo.FormulaType.EQUIJOIN;
                        }
                        else if (left.simple && right.simple && outerjoin)
                        {
                           info.type = FormulaInfo.FormulaType.OUTERJOIN;
                        }
                        else if (left.simple && right.simple && outerchildjoin)
                        {
                           info.type = FormulaInfo.FormulaType.OUTERCHILDJOIN;
                           info.childVar = e.getChildVarForChildJoin().getName();
                        }
                        else
                        {
                           info.type = FormulaInfo.FormulaType.JOIN;
                        }
                     }
                     else if (info.vars.size() > 0 || info.type!=FormulaInfo.FormulaType.CONSTANT)
                     {
                        info.type = FormulaInfo.FormulaType.MIXED;
                     }
                  }
                  else if (children.size() == 1)
                  {
                     // A unary boolean with exactly one open variable and no inherited type is a
                     // selection; any other unary node takes its child's type, CONSTANT included.
                     if (info.type == FormulaInfo.FormulaType.UNKNOWN &&
                    		 test && 
                           info.openVars.size()==1)
                     {
                        // 1-ary PRED with only one open var is a selection
                        info.type = FormulaInfo.FormulaType.SELECTION;
                     }
                     else
                     {
                        info.type = childrenInfo.get(0).type;
                     }
                  }
               }
               
               setSingleValueStatus(e, info, childrenInfo);
               // Stored only after single-value status is set, so a parent looking this node up
               // sees complete information.
               formulas.put(e, info);              
            }
            return 2;
         }
      };
      scanner.search(e);
   }
   
   /**
    * Runs only when some target is a direct set. It then rebuilds openVars from the targets,
    * reporting nested variables under their container variable. It returns whether any variable
    * was replaced; vars are left as they were.
    */
   private boolean reviseOpenVarsInProjection(Projection p, FormulaInfo info)
   {
      boolean hasNested = false;
      for (Exp target:p.getTargets())
      {
         if (target.getType().isDirectSet())
         {
            hasNested = true;
         }
      }
      
      if (!hasNested)
      {
         return false;
      }
      
      boolean revised=false;
      // Cleared because it is rebuilt entirely from the targets below.
      info.openVars.clear();
      
      for (Exp target:p.getTargets())
      {
         FormulaInfo tinfo = classify(target);
         // Field-select targets keep their open variables unchanged.
         if (target.getType().isDirectSet() &&
             target.getCode() != Exp.Codes.FIELDSELECT)
         {
            if (checkNestedVars(info.openVars, tinfo.openVars, target))
            {
               revised=true;
            }
         }
         else
         {
            info.openVars.addAll(tinfo.openVars);
         }
      }
      
      return revised;      
   }

   // Checks if an expression contains any of the given sets of variables in a nested
   // set context.
   // It is valid to have both a deep usage of employee.years.age and a shallow usage of 
   // employee.name.  We cannot treat the nestedness as a property of a variable so we
   // need to check nestedness against the expression context
   // e It is possible for this to be an expression, an nested set, or a projection!
   // result The result variable names
   // vars The input expression variable names 
   private boolean checkNestedVars(Set<String> result,
                                   Set<String> vars,
                                   Exp e)
   {
      boolean revised=false;
      for (String name : vars)
      {
         // A variable whose range is a field select such as e.years is recorded under the variable
         // of the set, e, instead of its own name.
         String container = checkNestedVar(e, name);
         if (container!=null)
         {
            result.add(container);
            revised=true;
         }
         else
         {
            result.add(name);
         }
      }
      return revised;
   }
   
   /**
    * Follows the variable's range through filters and non-trivial projections until it reaches a
    * field select. It returns null when the variable is not found, when a projection's base is
    * true, or for any other kind of range.
    */
   private String checkNestedVar(Exp e, String name)
   {
      TupleVariable v = ExpUtils.findVar(e, name);
      if (v!=null)
      {
         Exp range = v.getRange();
         
         switch (range.getCode())
         {
         case FIELDSELECT:
            {
               FieldSelect fs = (FieldSelect)range;
               return RewriteUtils.varFromExp(fs.getSet());
            }

         case FILTER:
            {
               Filter f = (Filter)range;
               String filterBaseName = RewriteUtils.varFromExp(f.getBase());
               return checkNestedVar(e, filterBaseName);
            }

         case PROJECTION:
            {
               Projection p = (Projection)range;
               // A projection with a true base has no base variable and yields null.
               if (!p.getBase().isTrue())
               {
                  String projBaseName = RewriteUtils.varFromExp(p.getBase());
                  return checkNestedVar(e, projBaseName);
               }
            }
         }
      }
      return null;
   }

   /**
    * Rows are the left type and columns the right type, both indexed by ordinal, so their order
    * must match the declaration order of FormulaType; a new constant needs a new row and column.
    * The table is not symmetric: a SELECTION row with an OUTERCHILDJOIN column gives CHILDJOIN,
    * while the reverse gives OUTERCHILDJOIN.
    */
   private FormulaInfo.FormulaType[][] typeMap =
   {
	   // SEL 				PRD					    CHL						FAN                     			FAC							PLD			MIX				         CST							NON						UNK
	   {SELECTION/*sel*/,   EQUIJOIN/*prd*/,        CHILDJOIN/*chl*/,         OUTERJOIN/*fan*/,        			CHILDJOIN/*fac*/,         JOIN/*pld*/,  	MIXED/*mix*/,    SELECTION/*sel*/,    	NONE/*non*/,       UNKNOWN/*unk*/},   // sel
	   {EQUIJOIN/*prd*/,    EQUIJOIN/*prd*/,        CHILDJOIN/*chl*/,         EQUIJOIN/*prd*/,  				MIXED/*mix*/,             EQUIJOIN/*prd*/,  MIXED/*mix*/,    EQUIJOIN/*prd*/,     	NONE/*non*/,       UNKNOWN/*unk*/},   // prd
	   {CHILDJOIN/*chl*/,   CHILDJOIN/*chl*/,       CHILDJOIN/*chl*/,         MIXED/*mix*/,     					CHILDJOIN/*chl*/,         CHILDJOIN/*chl*/, MIXED/*mix*/,    MIXED/*mix*/,       	NONE/*non*/,       UNKNOWN/*unk*/},   // chl
	   {OUTERJOIN/*fan*/,   EQUIJOIN/*prd*/,        MIXED/*mix*/,             OUTERJOIN/*fan*/, 					MIXED/*mix*/,             EQUIJOIN/*prd*/,  MIXED/*mix*/,    OUTERJOIN/*fan*/,      	NONE/*non*/,       UNKNOWN/*unk*/},   // fan
	   {OUTERCHILDJOIN/*fac*/,MIXED/*mix*/,         CHILDJOIN/*chl*/,         MIXED/*mix*/,     					OUTERCHILDJOIN/*fac*/,    CHILDJOIN/*chl*/, MIXED/*mix*/,    CHILDJOIN/*chl*/,       NONE/*non*/,       UNKNOWN/*unk*/},   // fac
	   {JOIN/*pld*/,        EQUIJOIN/*prd*/,        CHILDJOIN/*chl*/,         EQUIJOIN/*prd*/,  				CHILDJOIN/*chl*/,         JOIN/*pld*/,  	MIXED/*mix*/,    JOIN/*pld*/,        	NONE/*non*/,       UNKNOWN/*unk*/},   // pld
	   {MIXED/*mix*/,       MIXED/*mix*/,           MIXED/*mix*/,             MIXED/*mix*/,          			MIXED/*mix*/,             MIXED/*mix*/,     MIXED/*mix*/,    MIXED/*mix*/,           MIXED/*mix*/,      MIXED/*mix*/},     // mix
	   {SELECTION/*sel*/,   EQUIJOIN/*prd*/,        MIXED/*mix*/,             OUTERJOIN/*fan*/,           OUTERCHILDJOIN/*fac*/,       JOIN/*pld*/,      MIXED/*mix*/,    CONSTANT/*cst*/,        	NONE/*non*/,       UNKNOWN/*unk*/},   // cst
	   {NONE/*non*/,        NONE/*non*/ ,           NONE/*non*/ ,             NONE/*non*/ ,               		NONE/*non*/ ,    			 NONE/*non*/ ,     NONE/*non*/ , 	 NONE/*non*/ ,       	NONE/*non*/,       NONE/*non*/},      // non
	   {UNKNOWN/*unk*/,     UNKNOWN/*unk*/,         UNKNOWN/*unk*/,           UNKNOWN/*unk*/,       			UNKNOWN/*unk*/ ,  			 UNKNOWN/*unk*/ ,  UNKNOWN/*unk*/,  UNKNOWN/*unk*/,       	UNKNOWN/*unk*/,    UNKNOWN/*unk*/}    // unk
   };
   
   // Determines a formula's type from the type of its children.  Used
   // when it is desirable to transfer the type to a new variable.

   public void combineTypes(FormulaInfo left, FormulaInfo right, FormulaInfo info, boolean strictChildJoins)
   {
      // Only the table decides the type when strictChildJoins is false.
      info.type = typeMap[left.type.ordinal()][right.type.ordinal()];
      
      // need two additional checks for join type
      if (strictChildJoins &&
          (info.type==FormulaInfo.FormulaType.CHILDJOIN || info.type==FormulaInfo.FormulaType.OUTERCHILDJOIN))
      {
         // either right's open vars must contain left's child var
         // or left's open vars must contain right's child var
         // else MIXED
         if (left.type==FormulaInfo.FormulaType.CHILDJOIN || left.type==FormulaInfo.FormulaType.OUTERCHILDJOIN)
         {
            if (!right.openVars.contains(left.childVar))
            {
               info.type = FormulaInfo.FormulaType.MIXED;
            }
            else
            {
               // The child variable is carried forward so that a later combine can check it
               // against the other side's open variables.
               info.childVar = left.childVar;
            }
         }
         else
         {
            if (!left.openVars.contains(right.childVar))
            {
               info.type = FormulaInfo.FormulaType.MIXED;
            }
            else
            {
               info.childVar = right.childVar;
            }
         }
      }
   }
   
   // Transfer the type and child var info from one formula to a new one
   public FormulaInfo initType(FormulaInfo src )
   {
      // Only type and childVar are copied; vars, open variables, fields and single status start
      // fresh.
      FormulaInfo dest = new FormulaInfo();
      dest.type = src.type;
      dest.childVar = src.childVar;
      return dest;
   }


   // Determine formula type based on graph rules from two arbitrary expressions
   public FormulaInfo.FormulaType combine(FormulaInfo left, FormulaInfo right)
   {
      // The scratch info has no variables; combine reads only left and right.
      FormulaInfo info = new FormulaInfo();
      combine(left, right, info);
      return info.type;
   }

   // Updates an existing formula from two arbitrary expressions.  Assumes info already has
   // the list of vars accessed
   public void combine(FormulaInfo left, FormulaInfo right, FormulaInfo info)
   {
      // if either left or right contains variables not used in info OR
      // info uses variables not used in either left or right then
      // there is no decision tree match because one of the join types
      // is "mixed" which is not reflected in the decision tree
      // however - if info contains all of the vars from both left and
      // right then we can safely check for the decision tree match
      boolean leftSubset = right.vars.containsAll(left.vars);
      // leftSubset means every variable of left also occurs in right. For left {a} and right
      // {a,b}, leftSubset holds and left has one variable, so the table is consulted; for left
      // {a,b} and right {b,c}, neither subset holds and the result is MIXED.
      boolean rightSubset = left.vars.containsAll(right.vars);
      if ((leftSubset && rightSubset)||
          (left.vars.size()==1 && leftSubset) ||
          (right.vars.size()==1 && rightSubset))
      {
         combineTypes(left, right, info, true);
      }
      else
      {
         info.type = FormulaInfo.FormulaType.MIXED;
      }
   }
   
   // Single status

   private void setSingleValueStatus(Exp e, FormulaInfo info, List<FormulaInfo> childrenInfo)
   {
      switch (e.getCode())
      {
      case FIELDSELECT:
         {
            FieldSelect fs = (FieldSelect)e;
            setSingleValueStatusFromField(info, RewriteUtils.varFromExp(fs.getSet()), fs.getBinding());
         }
         break;
         
      case PROJECTION:
         setSingleValueStatusFromProjection((Projection)e, info, info);
         break;
         
      case ALPHA:
         setSingleValueStatusFromAgg(e, info, info);
         break;
         
      case APPLY:
         Apply apply = (Apply)e;
         // These applies are judged by the open variables of their first child, as aggregates are.
         if (apply.isFuncWith(FuncDef.PARAM0_IS_SET) || apply.isExists())
         {
            setSingleValueStatusFromAgg(e, info, childrenInfo.get(0));
         }
         else
         {
            setSingleValueStatusFromChildren(info, childrenInfo);
         }
         break;
         
      case CONSTANT:
         info.single = true;
         break;
         
      case QUANTIFIER:
         setSingleValueStatusFromAgg(e, info, childrenInfo.get(0));
         break;
         
      default:
         setSingleValueStatusFromChildren(info, childrenInfo);
      }
   }

   /**
    * Single only when every child is single and all non-null singleVars agree; an early return
    * leaves single unchanged. A node with no children is always single.
    */
   private void setSingleValueStatusFromChildren(FormulaInfo info, List<FormulaInfo> childrenInfo)
   {
      for (FormulaInfo child:childrenInfo)
      {
         if (!child.single)
         {
            return;
         }
         
         // we can only maintain single if the children do not use different variables
         if (info.singleVar == null || child.singleVar == null || info.singleVar.equals(child.singleVar))
         {
            if (child.singleVar != null)
            {
               info.singleVar = child.singleVar;
            }
         }
         else
         {
            return;
         }
      }
      
      info.single = true; 
   }

   
   private void setSingleValueStatusFromField(FormulaInfo info, String var, Field f)
   {
      // A select with no binding leaves single status as it was.
      if (f != null)
      {
         FormulaInfo finfo = lookupFieldInfo(f);
         info.single = finfo.single;
         info.singleVar = var;
      }
   }
   
   private FormulaInfo lookupFieldInfo(Field f)
   {
      // Results are cached per field. For a calculated field owned by a ProjectedSet, finfo is the
      // same object that classify cached for the value expression, so the single and singleVar
      // written below also change that cached entry.
      FormulaInfo finfo = fields.get(f);
      if (finfo == null)
      {
         if (f instanceof CalculatedField)
         {
            CalculatedField cf = (CalculatedField)f;
            finfo = classify(cf.getValue());
            if (cf.getOwner() instanceof ProjectedSet)
            {
               Projection owningProjection = ((ProjectedSet)cf.getOwner()).getProjection();
               FormulaInfo updated = getSingleStatusForInProjection(owningProjection, cf.getValue());
               finfo.single = updated.single;
               finfo.singleVar = updated.singleVar;
            }
         }
         else if (f instanceof DerivedField)
         {
            DerivedField df = (DerivedField)f;
            finfo = lookupFieldInfo(df.getSourceField(false));
         }
         else
         {
            finfo = new FormulaInfo();
            // A plain field is single exactly when the field says it is single valued.
            finfo.single = f.isSingleValued();
         }
         fields.put(f, finfo);
      }
      return finfo;
   }
   
   private void setSingleValueStatusFromAgg(Exp e, FormulaInfo info, FormulaInfo rangeInfo)
   {
      // With no open variables the value is single. With one, it is single unless a field select
      // on that variable is not single. With two or more, single is left unchanged.
      Set<String> openVars = rangeInfo.openVars;
      if (openVars.size() == 0)
      {
         info.single = true;
      }
      else if (openVars.size() == 1)
      {
         String openVar = openVars.iterator().next();
         
         // We are only concerned with open vars because we can always factor out closed.
         // If there is only one open var, and it is used in a single valued field access, we are single;
         // otherwise we are n:1.
         for (FieldSelect fs:rangeInfo.fields)
         {
            if (openVar.equals(RewriteUtils.varFromExp(fs.getSet())))
            {
               FormulaInfo finfo = classify(fs);
               if (!finfo.single)
               {
                  return;
               }
               
               info.singleVar = openVar;
            }
         }
         
         info.single = true;
      }
   }

   private void setSingleValueStatusFromProjection(Projection p, FormulaInfo info, FormulaInfo rangeInfo)
   {
      Set<String> openVars = rangeInfo.openVars;
      // Unlike the aggregate case, any number of open variables is allowed as long as each
      // matching field select is single in the projection. The projection base's variable becomes
      // singleVar.
      if (openVars.size() == 0)
      {
         info.single = true;
      }
      else
      {
         String openVar = RewriteUtils.varFromExp(p.getBase());
         
         // We are only concerned with open vars because we can always factor out closed.
         // If every open var used in a field access is single valued, we are single;
         // otherwise we are n:1.
         for (FieldSelect fs:rangeInfo.fields)
         {
            if (openVars.contains(RewriteUtils.varFromExp(fs.getSet())))
            {
               FormulaInfo finfo = getSingleStatusForInProjection(p, fs);
               if (!finfo.single)
               {
                  return;
               }
            }
            
            info.singleVar = openVar;
         }
         
         info.single = true;
      }
   }
   
   public FormulaInfo getSingleStatusForInProjection(Projection p, Exp target)
   {
      // For set-typed targets whose open variables all collapse into exactly one container
      // variable, a new FormulaInfo is returned with only openVars, single and singleVar set.
      // Otherwise the cached info for the target itself is returned.
      FormulaInfo info = classify(target);
      
      if (target.getType().isSetType())
      {
         // if the open vars are nested inside a single container var then we are single
         FormulaInfo updated = new FormulaInfo();
         // A fresh set, so the cached info of the target is not modified.
         updated.openVars = new HashSet<>();
         if (checkNestedVars(updated.openVars, info.openVars, target) && 
             updated.openVars.size()==1)
         {
            updated.single = true;
            updated.singleVar = Utils.first(updated.openVars);
            return updated;
         }
      }
      
      return info;
   }
   
   // Tagging interface
   public void setTag(Exp e, int tag)
   {
      // Tags are bit flags combined with OR; setting a tag never clears earlier bits.
      Integer curr = tags.get(e);
      if (curr == null)
      {
         curr = 0;
      }
      tags.put(e, curr | tag);
   }
   
   public boolean hasTag(Exp e, int tag)
   {
      Integer value = tags.get(e);
      // True if any bit of tag is present. With stored bits 0101, a query for 0110 is true.
      return value != null && (value & tag)!=0;
   }
}
