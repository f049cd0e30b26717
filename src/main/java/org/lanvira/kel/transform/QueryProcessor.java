/*
 * Drives one query through type checking, translation to calculus, translation to algebra and
 * optimization, producing separate main and delivery plans. Each getter computes its stage lazily
 * from the previous stage's result and caches it in a field, so a later getter runs all earlier
 * stages once. The main plan starts from the common plan object itself, while the delivery plan
 * starts from a clone of it. When ErrorManager reports errors, the common, main and delivery steps
 * return their input unchanged. One annotated-reference resolver is used by type checking, the
 * calculus translation and the delivery rewrites.
 */
package org.lanvira.kel.transform;

import java.util.Set;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.TranslateToAlgebra;
import org.lanvira.kel.transform.calculus.ResolveAnnotatedEntityRefs;
import org.lanvira.kel.transform.calculus.TranslateToCalculus;
import org.lanvira.kel.transform.delivery.UseIndexes;
import org.lanvira.kel.transform.delivery.UseWrappers;
import org.lanvira.kel.transform.optimize.OptimizeAlgebra;
import org.lanvira.kel.types.BaseType;

public class QueryProcessor
{
  /**
   * Cached result of each pipeline stage; null means that stage has not run yet.
   */
  private Exp query, checked, interpretation, commonplan, mainplan, mainresult, predelivery, deliveryplan, deliveryresult;
  private Scope globalScope = null;
  private Exp entityContext;
  private Exp effectiveContext;
  private BaseType expectedType = null;
  private int nestingLevel = 0;
  private boolean logIntermediates;

  private TranslateToCalculus transCalc = null;
  private ResolveAnnotatedEntityRefs resolveAnnotations = null;

  /**
   * Type-checks the query at once, so globalScope and expectedType must be usable here; the
   * resolver is built from annotations and the nesting level.
   */
  public QueryProcessor(Exp query, int nestinglevel, Scope globalScope, BaseType expectedType, Exp entityContext, Exp effectiveContext, ArtifactManager annotations, boolean logIntermediates)
  {
    this.query = query;
    init(nestinglevel, globalScope, expectedType, entityContext, effectiveContext, new ResolveAnnotatedEntityRefs(annotations, nestinglevel), logIntermediates);
    checked = typeCheck(this.query);
  }

  public QueryProcessor(Exp query, int nestinglevel, Scope globalScope, Scope currentScope, BaseType expectedType, Exp entityContext, Exp effectiveContext, boolean logIntermediates)
  {
    this(query, nestinglevel, globalScope, expectedType, entityContext, effectiveContext, null, logIntermediates);
  }

  /**
   * Takes a query that is already checked: no type check runs, the global scope stays null, and
   * the given resolver is used as is instead of building one.
   */
  public QueryProcessor(Exp query, int nestingLevel, BaseType expectedType, Exp entityContext, Exp effectiveContext, ResolveAnnotatedEntityRefs resolver, boolean logIntermediates)
  {
    this.query = query;
    checked = query;
    init(nestingLevel, null, expectedType, entityContext, effectiveContext, resolver, logIntermediates);
  }


  private void init(int nestingLevel, Scope globalScope, BaseType expectedType, Exp entityContext, Exp effectiveContext, ResolveAnnotatedEntityRefs resolver, boolean logIntermediates)
  {
    this.globalScope = globalScope;
    this.expectedType = expectedType;
    this.entityContext = entityContext;
    this.effectiveContext = effectiveContext;
    this.logIntermediates = logIntermediates;
    this.nestingLevel = nestingLevel;
    resolveAnnotations = resolver;
  }

  public void setAnnotationUsage(Set<EntityDeclaration> annotationUsage)
  {
    resolveAnnotations.setUsage(annotationUsage);
  }

  public Exp getChecked()
  {
    return checked;
  }

  public Exp getInterpretation()
  {
    if (interpretation == null)
      interpretation = createInterpretation(getChecked());
    return interpretation;
  }

  public Exp getCommonPlan()
  {
    if (commonplan == null)
    {
      Exp i = getInterpretation();
      // When errors exist, the interpretation itself is cached as the common plan, so later stages
      // still receive an expression.
      if (!ErrorManager.errors.checkErrors())
        commonplan = createCommonQueryPlan(i);
      else
        commonplan = i;
    }
    return commonplan;
  }

  public Exp getMainPlan()
  {
    if (mainplan == null)
    {
      mainplan = createMainQueryPlan(getCommonPlan());
    }
    return mainplan;
  }
  
  public QuerySize getMainPlanSize()
  {
    return QuerySizeEstimator.estimator.getEstimate(getMainPlan());
  }

  public Exp getMainResult()
  {
    if (mainresult == null)
    {
      mainresult = wrapForResult(getMainPlan());
    }
    return mainresult;
  }

  /**
   * Adds result-unwrapping calls by type: a set gets __UNWRAP__, a row is first turned into a set
   * with __ROWTOSET__ and then unwrapped, a nullable value gets __UNWRAPVALUE__, and any other
   * type comes back unchanged. The checks run in that order, so a type that is both a set and
   * nullable takes the set branch.
   */
  private Exp wrapForResult(Exp e)
  {
    if (e.getType().isSetType())
    {
      e = ExpUtils.createFunc("__UNWRAP__", e, e);
    }
    else if (e.getType().isRow())
    {
      e = ExpUtils.createFunc("__ROWTOSET__", e, e);
      e = ExpUtils.createFunc("__UNWRAP__", e, e);
    }
    else if (e.getType().isNullable())
    {
      e = ExpUtils.createFunc("__UNWRAPVALUE__", e, e);
    }
    return e;
  }

  public Exp getPredelivery()
  {
    // Delivery starts from a clone, not from the same common plan object that the main plan is
    // built from.
    if (predelivery == null)
      predelivery = getCommonPlan().clone();

    return predelivery;
  }

  public Exp getDeliveryPlan()
  {
    if (deliveryplan == null)
      deliveryplan = createDeliveryPlan(getPredelivery());

    return deliveryplan;
  }

  public Exp getDeliveryResult()
  {
    if (deliveryresult == null)
    {
      deliveryresult = wrapForResult(getDeliveryPlan());
    }
    return deliveryresult;
  }

  public boolean isRefType()
  {
    return checked.getType().isRef();
  }

  /**
   * Wraps the checked query in a bound __TOSET__ call and makes that call's type the expected
   * type; the old checked expression gets the function's first parameter type as its context. This
   * affects later stages only if it is called before getInterpretation, because the interpretation
   * is cached from checked on first use.
   */
  public void castToSet()
  {
    Apply casted = Binder.bind("__TOSET__", false, checked, checked);
    expectedType = casted.getType();
    checked.setContext(casted.getFunc().getParamTypes()[0]);
    casted.setContext(casted.getType());
    checked = casted;
  }
  
  private Exp typeCheck(Exp e)
  {
    assert expectedType != null : "typeCheck called without a scope or without an expected type";

    log(e, "Raw");

    // Symbols are resolved before type contexts are set from the root context, types are checked
    // only after those contexts exist, and whole-entity annotation results are resolved last on
    // the checked tree.
    e = ResolveSymbols.resolve(globalScope, entityContext, effectiveContext, e);

    log(e, "Resolved");

    SetTypeContext.setTypes(e, getRootContext());

    log(e, "Typed");

    e = CheckTypes.check(e);

    log(e, "Checked");

    resolveAnnotations.resolveWholeEntityResult(e, globalScope);

    return e;
  }

  private Exp createCommonQueryPlan(Exp e)
  {
    e = TranslateToAlgebra.execute(e, logIntermediates);

    log(e, "Algebra");

    // The common-stage optimizer runs only when FinalCheck accepts the algebra; otherwise the
    // unoptimized algebra is returned.
    if (FinalCheck.execute(e))
      e = OptimizeAlgebra.optimize(e, QuerySizeEstimator.estimator, OptimizeAlgebra.Stage.COMMON, logIntermediates);
    
    return e;
  }

  private Exp createMainQueryPlan(Exp e)
  {
    if (!ErrorManager.errors.checkErrors())
    {
      e = OptimizeAlgebra.optimize(e, QuerySizeEstimator.estimator, OptimizeAlgebra.Stage.MAIN, logIntermediates);

      // The optimized tree is retyped from the root context before null casts are inserted and
      // final resolution runs; the delivery plan repeats the same tail.
      SetTypeContext.setTypes(e, getRootContext());

      e = InsertNullCasts.execute(e);

      FinalResolve.execute(e);

      log(e, "FinalResolve");
    }
    return e;
  }

  private Exp createDeliveryPlan(Exp e)
  {
    if (!ErrorManager.errors.checkErrors())
    {
      // Index and wrapper rewrites use the resolver's artifact manager and run before the
      // delivery-stage optimization.
      e = UseIndexes.update(e, resolveAnnotations.getArtifactManager());
      log(e, "UseIndexes");
      e = UseWrappers.update(e, resolveAnnotations.getArtifactManager());
      
      e = OptimizeAlgebra.optimize(e, QuerySizeEstimator.estimator, OptimizeAlgebra.Stage.DELIVERY, logIntermediates);

      SetTypeContext.setTypes(e, getRootContext());

      e = InsertNullCasts.execute(e);

      FinalResolve.execute(e);

      log(e, "Delivery");
    }
    return e;
  }

  /**
   * A set-typed expectation is widened to a nullable type of either flavor; any other type is used
   * as given.
   */
  private BaseType getRootContext()
  {
    if (expectedType.isSetType())
      return expectedType.asNullable(BaseType.NullFlavor.EITHER);
    else
      return expectedType;
  }

  private Exp createInterpretation(Exp e)
  {
    // A new calculus translator is created on each call and kept in transCalc; getInterpretation
    // caches the result, so this normally runs once.
    transCalc = new TranslateToCalculus(FormulaClassifier.classifier, resolveAnnotations, nestingLevel);
    e = transCalc.translate(e);
    log(e, "Calculus");
    return e;
  }

  private void log(Exp e, String msg)
  {
    if (logIntermediates)
      e.log(msg);
  }

}
