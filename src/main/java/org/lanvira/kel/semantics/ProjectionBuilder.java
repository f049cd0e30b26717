package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.ForwardNameMapper;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.FormulaInfo;
import org.lanvira.kel.transform.algebra.RewriteUtils;
import org.lanvira.kel.types.BaseType;

/**
 * Helper class that builds the targets and names for projections.
 * Manages the confusion of dropping names when there are duplicates,
 * translating potentially replaced variables, etc.
 */
public class ProjectionBuilder implements ForwardNameMapper {

  /**
   * Targets are appended as they are added. Adding clears prepared and mapsPrepared, so the next
   * getter rebuilds the projection and name maps lazily.
   */
  Projection p;
  boolean noDups = false;           // Can be duplicated values 
  boolean prepared = false;         // Template projection prepared and properly scoped?
  boolean mapsPrepared = false;     // Output name maps prepared?
  
  /**
   * simpleTargets holds only field-select targets and feeds the per-variable field maps.
   * allTargets holds every target, including extra mappings, mapped to its output index.
   */
  Map<FieldSelect, Integer> simpleTargets = new HashMap<>();
  Map<Exp, Integer> allTargets = new HashMap<>();
  
  // Map of FieldSelect to output name
  Map<FieldSelect, String> mapByName = new HashMap<>();
  Map<Exp, String> mapByTarget = new HashMap<>();
  
  /**
   * Keyed by the tuple variable that RewriteUtils.varFromExp finds in a field select's set, or by
   * the set expression itself when none is found. Each inner map goes from source field name to
   * output field name.
   */
  Map<Object, Map<String, String>> fieldMapByVar = new HashMap<>();
 
  public ProjectionBuilder() {
    locator = null;
  }
  
  VarLocator locator;
  
  public ProjectionBuilder(List<TupleVariable> vars) {
    locator = new VarLocator.FromList(vars);
  }
  
  public ProjectionBuilder(VarLocator locator) {
    this.locator = locator;
  }
  
  /**
   * Initialize a new, empty projection.
   * Note that the tuple variable will be decided later, when 
   * rebasing.
   */
  public void setup(Exp base, Projection.ProjectionKind kind, SourceLocation source) {
    this.p = new Projection(base, kind, source);
  }
  
  /**
   * Setup the builder with the same settings as the template.
   */
  public void setup(Alpha template) {
    if (template.getTargets().getCode() == Exp.Codes.PROJECTION) {
      Projection p = (Projection)template.getTargets();
      this.setup(p.getBase(), p.getKind(), p.getSource());
      addAll(p, true);
    } else if (template.getTargets().getCode() == Exp.Codes.TUPLEVARIABLE) {
      TupleVarRef ref = (TupleVarRef)template.getTargets();
      // A bare tuple-variable template becomes a DEDUP projection over that variable, keeping all
      // of its fields under their own names.
      this.setup(ref, Projection.ProjectionKind.DEDUP, ref.getSource());
      addAll(ref, true);
    }
  }
  
  /**
   * Set projection base and initialize the targets
   * from the fields of a set.
   * Special case for set pass thru, keeps same name.
   */
  public void passThru(Exp base, boolean internal) {
    this.setup(base, internal ? Projection.ProjectionKind.DEDUP_INTERNAL : Projection.ProjectionKind.DEDUP, base.getSource());
    addAll(base, true);
  }
  
  /**
  * Get or set duplicate field policy.  If true, we'll remove duplicate 
  * targets.
  */
  public boolean isNoDups() {return noDups;}
  public void setNoDups(boolean noDups) {this.noDups = noDups;}

  public BaseType getTypeOverride() {
    return p.getTypeOverride();
  }
  
  /**
   * If non-null, the targets are reordered to match this type.
   */
  public void setTypeOverride(BaseType typeOverride) {
    p.setTypeOverride(typeOverride);
  }
  
  // API relating to fields and field names.

  /**
   * Get the projection.
   */
  public Projection getProjection() {
    prepare();
    return p;
  }

  /**
   * @return Number of targets.
   */
  public int getCount() {
    return p.getTargets().size();
  }
  
  /**
   * Get a particular target.
   */
  public Exp get(int i) {
    return p.getTargets().get(i);
  }

  /**
   * Add a field selection.
   */
  public int add(Exp set, String name, SourceLocation source) {
    // The set is cloned, so the projection never shares the caller's expression tree.
    return addTarget(FieldSelect.createAndBind(set.clone(), name, source), null);
  }
  public int add(Exp set, String name, String newName, SourceLocation source) {
    return addTarget(FieldSelect.createAndBind(set.clone(), name, source), newName);
  }

  /**
   * Add a simple field reference.
   */
  public int add(FieldSelect fs) {
    // A fresh, rebound FieldSelect is built on a clone of the set rather than storing the caller's
    // instance.
    return addTarget(FieldSelect.createAndBind(fs.getSet().clone(), fs.getFieldName(), fs.getSource()), null);
  }
  public int add(FieldSelect fs, String name) {
    return addTarget(FieldSelect.createAndBind(fs.getSet().clone(), fs.getFieldName(), fs.getSource()), name);
  }
  
  /**
   * Add an expression.
   */
  public int add(Exp e) {
    if (e.getCode() == Exp.Codes.FIELDSELECT) 
      return add((FieldSelect)e);
    return addTarget(e, null);
  }
  public int add(Exp e, String name) {
    if (e.getCode() == Exp.Codes.FIELDSELECT) 
      return add((FieldSelect)e, name);
    return addTarget(e, name);
  }
  
  /**
   * Add all of the fields from the set.
   * @param other Can be a projection, etc.
   * @param keepNames Keep the original names?
   */
  public void addAll(Projection other, boolean keepNames) {
    // Field names come from the other projection's output set at the same index. The extra mapping
    // lets selects of those names through the other projection resolve to this builder's index.
    AbstractSet otherSet = other.getSetFromType();
    for (int i = 0; i < other.getTargets().size(); i++) {
       Exp t = other.getTargets().get(i);
       String name = otherSet.getFields().get(i).getName();
       int where;
       if (keepNames)
         where = add(other.getTargets().get(i), other.getName(i));
       else
         where = add(other.getTargets().get(i));
       this.addExtraMapping(new FieldSelect(other, name, t.getSource()), where);
    }
  }
  public void addAll(Exp other, boolean keepNames) {
    if (other.getCode() == Exp.Codes.PROJECTION) {
      addAll((Projection)other, keepNames);
    } else {
      AbstractSet set = other.getSetFromType();
      for (Field f: set.getFields()) {
        FieldSelect fs = FieldSelect.createAndBind(other.clone(), f.getName(), f.getSource());
        if (keepNames)
          addTarget(fs, f.getName());
        else
          addTarget(fs, null);
      }
    }
  }
  /**
   * Field names come from other, but each field is selected from newBase. A projection argument
   * ignores newBase.
   */
  public void addAll(Exp other, Exp newBase, boolean keepNames) {
    if (other.getCode() == Exp.Codes.PROJECTION) {
      addAll((Projection)other, keepNames);
    } else {
      AbstractSet set = other.getSetFromType();
      for (Field f: set.getFields()) {
        FieldSelect fs = FieldSelect.createAndBind(newBase.clone(), f.getName(), f.getSource());
        if (keepNames)
          addTarget(fs, f.getName());
        else
          addTarget(fs, null);
      }
    }
  }
  
  /**
   * Add a new name -> fs mapping that doesn't show up in the 
   * target list (allows forward name mapping covering duplicate
   * targets for different names).  This assumes a list index
   * of the original name.
   */
  public void addExtraMapping(FieldSelect fs, int where) {
    // Changes only the name maps, not the targets, so prepared stays as it was.
    simpleTargets.put(fs, where);
    allTargets.put(fs, where);
    mapsPrepared = false;
  }
    
  /**
   * Add a new target -> index mapping that doesn't show up in the 
   * target list (allows forward name mapping covering duplicate
   * targets for different names).  This assumes a list index
   * of the original name.
   */
  public void addExtraMapping(Exp e, int where) {
    allTargets.put(e, where);
    mapsPrepared = false;
  }
 
  /**
   * Return the output field name for this fieldselect.
   * Return null if we don't have a mapping.
   */
  public String getName(FieldSelect fs) {
    prepareMaps();
    String name = mapByName.get(fs);
    // Falls back to the target map for field selects registered only through the Exp overload of
    // addExtraMapping.
    return name != null ? name : mapByTarget.get(fs);
  }

  /**
   * Return the output field name for this expression.
   * Return null if we don't have a mapping.
   */
  @Override
  public String getName(Exp e) {
    if (e.getCode() == Exp.Codes.FIELDSELECT) {
      return getName((FieldSelect)e);
    } else {
      prepareMaps();
      return mapByTarget.get(e);
    }
  }
 
  /**
   * Return the output field name by index.
   */
  public String getName(int i) {
    prepare();
    return p.getName(i);
  }
  
  // API relating to rebasing.
  
  /**
   * Rewrite the expression to rebase on the new base, locating
   * variables with this builder's locator or, if none, from the expression.
   * @param e The expression to rebase
   * @param replaceWith The new base
   * @return The rebased expression
   */
  @Override
  public Exp rebase(Exp e, Exp replaceWith) {
    return rebase(e, replaceWith, 
        locator != null ? locator : new VarLocator.FromExp(e));
  }
  
  /**
   * Rewrite the expression to rebase on the new base, replacing
   * each open variable found by the locator that has a field map.
   * @param e The expression to rebase
   * @param replaceWith The new base
   * @param thisLocator Used to find the variables to replace
   * @return The rebased expression
   */
  @Override
  public Exp rebase(Exp e, Exp replaceWith, VarLocator thisLocator) {
    prepareMaps();
    FormulaInfo info = FormulaClassifier.classifier.classify(e);
    // Each open variable is replaced only when it has both a field map and a variable found by the
    // locator. All other variables stay untouched.
    for (String name: info.openVars) {
      Map<String, String> fieldMap = fieldMapByVar.get(name);
      TupleVariable v = thisLocator.findVariable(name);
      if (fieldMap != null && v != null) {
        // Always replace fs, even if it's just tuple var
        e = ExpUtils.replaceVariable(e, v, replaceWith, fieldMap, false);
      }
    }
    return e;
  }
  
  /**
   * Rebase on a particular variable, using the field map stored
   * for the mapSource object.
   * @param mapSource For the field map
   */
  @Override
  public Exp rebase(Exp e, TupleVariable toReplace, Exp replaceWith, Exp mapSource) {
    prepareMaps();
    Map<String, String> fieldMap = fieldMapByVar.get(mapSource);
    // A missing or empty field map leaves the expression unchanged.
    if (fieldMap != null && fieldMap.size() > 0) {
      return ExpUtils.replaceVariable(e, toReplace, replaceWith, fieldMap, false);
    }
    return e;
  }
  
  // Implementation
  
  /**
   * Add a target.  Either resolve to duplicate and return 
   * the old index, or append as new target (and return its index).
   */
  private int addTarget(FieldSelect fs, String name) {
    int where = findOrAddTarget(fs, name);
    this.simpleTargets.put(fs, where);
    this.allTargets.put(fs, where);
    mapsPrepared = false;
    prepared = false;
    return where;
  }
  private int addTarget(Exp e, String name) {
    int where =  findOrAddTarget(e, name);
    this.allTargets.put(e, where);
    mapsPrepared = false;
    prepared = false;
    return where;
  }
  
  private int findOrAddTarget(Exp e, String name) {
    // With noDups set, an equivalent target is reused instead of appended. A null name matches any
    // existing name; for example, adding x.a twice returns index 0 both times.
    if (noDups) {
      int where = getTargetIndex(e, name);
      if (where >= 0) {
        return where;
      }
    } 
    p.add(e, name);
    // New targets always go at the end, so the returned index is the last position.
    return p.getTargets().size()-1;
  }
  
  private int getTargetIndex(Exp e, String name) {
    for (int i = 0; i < p.getTargets().size(); i++) {
      if (    ExpUtils.isEquivalent(p.getTargets().get(i), e)
           && (name == null || name.equals(p.getName(i))) )  {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Make sure the target is properly scoped and sanitize
   * the projection (in case output type needs updating).
   */
  private void prepare() {
    // Reordering runs first, because setProjectionVar replaces p with a new projection built from
    // the current target order.
    if (!prepared) {
      
      // Reorder fields if override is set.
      if (p.getTypeOverride() != null) {
        ensureFieldOrder();
      }
      
      // If there is a variable definition and we have a classifier
      if (FormulaClassifier.classifier != null && locator != null) {
        p = RewriteUtils.setProjectionVar(FormulaClassifier.classifier, p, locator);
      }
      
      this.prepared = true;      
    }
  }

  private void prepareMaps() {
    if (!mapsPrepared) {
      // Output names are read from the projection's set by stored index. The indexes in
      // simpleTargets and allTargets must therefore match the current target order, which
      // ensureFieldOrder keeps in step.
      AbstractSet s = p.getSetFromType();
      for (FieldSelect fs : simpleTargets.keySet()) {
        Object var = RewriteUtils.varFromExp(fs.getSet());
        if (var == null) {
           var = fs.getSet();
        }
        String name = s.get(simpleTargets.get(fs)).getName();
        mapByName.put(fs, name);
        Map<String, String> varMap = this.fieldMapByVar.get(var);
        if (varMap == null) {
            varMap = new HashMap<>();
            this.fieldMapByVar.put(var, varMap);
        }
        varMap.put(fs.getFieldName(), name);
      }
      for (Exp e : allTargets.keySet()) {
        mapByTarget.put(e, s.get(allTargets.get(e)).getName());
      }
      mapsPrepared = true;
    }
  }

  private void ensureFieldOrder() {
    AbstractSet set = p.getTypeOverride().getSet();
    // Works on copies, so writes into the projection's lists never change the values still being
    // read.
    List<Exp> targets = new ArrayList<>(p.getTargets());
    List<String> names = new ArrayList<>(p.getNames());
    for (int i = 0; i < set.getFields().size(); i++) {
      Field f = set.get(i);
      // Every field name of the override must appear among the projection names, and the override
      // must not have more fields than there are targets. This is checked only when assertions are
      // enabled.
      int where = names.indexOf(f.getName());
      assert where >= 0  :
          String.format("Type override %s is not compatible with projection", p.getTypeOverride().getLogName());
      Exp target = targets.get(where);
      p.getTargets().set(i, target);
      p.getNames().set(i, names.get(where));
      allTargets.put(target, i);
      if (target.getCode() == Exp.Codes.FIELDSELECT) {
          simpleTargets.put((FieldSelect)target, i);
      }
    }
  }
}
