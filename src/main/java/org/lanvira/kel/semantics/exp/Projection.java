package org.lanvira.kel.semantics.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclFilter;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclPar;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclUnaryOp;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.DerivedField;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.ProjectedSet;
import org.lanvira.kel.semantics.RollupSource;
import org.lanvira.kel.semantics.SetRef;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.tools.ReverseNameMapper;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.types.BaseType;

// - Has a base expression and a list of child expressions for each target.
public class Projection extends Exp implements ReverseNameMapper
{
 public enum ProjectionKind
  {
  SIMPLE // Simple projection. No dedup.
  ,REORDER // Reordering projection. No dedup.
  ,ROW // Creates a singleton dataset from a single row.
  ,DEDUP // Requires dedup.
  ,DEDUP_INTERNAL // Requires dedup, unless already requested by this projection itself.
  ,GROUP_DEF // Group-by definition; keeps the type of the base.
  ;
  public boolean noDedup() { return this == SIMPLE || this == REORDER; }
  }
 private ProjectionKind kind;
 private ProjectedSet set; // Cached info about the result of the projection.
 private List<Exp> targets; // List of expressions being projected (excludes the source). Each child is in the "world" of the source.
 private String setName;
 private boolean resolved = true; // Fields have been resolved

 private List<String> names = new ArrayList<String>(); // Representative name of each target.
 private BaseType typeOverride = null; // If set, logical structure of the projection comes from this instead of the fixed fields.
 private boolean anonymous = false; // Use the projection's own label instead of the base's
 private boolean nullable = false; // Dataset is nullable.

 // Standard projection with anonymous (possibly dummy) names.
 public Projection(Exp base, SourceLocation source) {this(base,ProjectionKind.DEDUP,source); resetTargets();}
 // Projection context when names are unavailable
 public Projection(Exp base, boolean unresolved, boolean anonymous, ProjectionKind kind, SourceLocation source)
  {
  this(base,kind,source);
  resolved = !unresolved;
  this.anonymous = anonymous;
  resetTargets();
  }
 // Projection with unnamed targets
 public Projection(Exp base, List<Exp> targets, SourceLocation source) {this(base,ProjectionKind.DEDUP,source); addChildren(targets); resetTargets();}
 // Projection with named targets
 public Projection(Exp base, List<Exp> targets, List<String> names, SourceLocation source)
  {
  this(base,ProjectionKind.DEDUP,source);
  addChildren(targets);
  this.names.addAll(names);
  resetTargets();
  }
 public Projection(Exp base, ProjectionKind kind, SourceLocation source) {super(Codes.PROJECTION,source); setChild(0,base); this.kind = kind; resetTargets();}
 // Shell projection with unnamed targets
 public Projection(Exp base, List<Exp> targets, ProjectionKind kind, String setName, SourceLocation source)
  {
  this(base,kind,source);
  addChildren(targets); // No names specified.
  this.setName = setName; // This name is used as the name of the exact set. May be null for shells.
  resetTargets();
  }
 // Shell projection override with fixed names.
 public Projection(Exp base, List<Exp> targets, List<String> names, ProjectionKind kind, String setName, SourceLocation source)
  {
  this(base,kind,source);
  addChildren(targets);
  this.names.addAll(names);
  this.setName = setName; // This name is provided explicitly instead of copied from an original
  resetTargets();
  }
 public Projection(Exp base, List<Exp> targets, ProjectionKind kind, Projection original)
  {
  super(Codes.PROJECTION,original);
  setChild(0,base);
  addChildren(targets);
  if (original.set == null && !original.resolved)
   {
   if (!original.names.isEmpty()) names.addAll(original.names);
   }
  else
   {
   // getFieldNames() goes through getSet(), which builds the original's set if it is missing. That
   // is why original.set is non-null by the time the next line reads it.
   names.addAll(original.getFieldNames());
   setName = original.set.getName();
   }
  resolved = original.resolved;
  anonymous = original.anonymous;
  this.kind = kind;
  typeOverride = original.typeOverride;
  this.nullable = original.nullable;
  resetTargets();
  }

 // This can only be used on projections without known names.
 public void add(Exp f)
  {
  addChild(f);
  resetTargets();
  }

 // This can only be used on projections without known names.
 public void add(Exp f, String name)
  {
  add(f);
  while (names.size() < targets.size()-1) names.add(null); // Pad out missing names with anonymous if needed.
  names.add(name);
  }

 private void resetTargets()
  {
  // targets is a live view over children, not a copy. Any structural change to children makes
  // later use of the old view fail, so every constructor and add() calls this after adding
  // children.
  targets = children.subList(1,children.size()); // Caching the source-free list of target expressions for convenience.
  }

 public Exp getBase() {return children.get(0);}
 public List<Exp> getTargets() {return targets;}
 public Exp getTarget(int which) {return targets.get(which);}
 public Exp getTarget(String which)
  {
  int index = names.indexOf(which);
  if (index >= 0) return targets.get(index);
  return null;
  }

 /**
  * Child 0 is the base, so target i is child i+1.
  */
 public void setTarget(int which, Exp value) {setChild(which+1,value);}

 public AbstractSet getSet()
  {
  if (set == null) rebuild();
  return set;
  }

 public ProjectionKind getKind() {return kind;}
 public void setKind(ProjectionKind kind) {this.kind = kind;}
 public String getName(int which)
  {
  if (which < names.size()) return names.get(which);
  return null;
  }
 public List<String> getNames() {return names;}

 public BaseType getTypeOverride() {return typeOverride;}
 public void setTypeOverride(BaseType typeOverride) {this.typeOverride = typeOverride;}
 public boolean isAnonymous() {return anonymous;}

 @Override public boolean isDeduped()
  {
  // Simple and reordered projections do not guarantee dedup of the base.
  // Other projections guarantee dedup
  if (getKind().noDedup()) return baseIsDeduped(); // Return whatever the source guarantees.
  return true; // This projection guarantees dedup
  }
 /**
  * A type override or a group definition means no new set type is introduced.
  */
 @Override public boolean isNewSetType() { return typeOverride == null && kind != ProjectionKind.GROUP_DEF; }
 @Override public boolean isNullable() { return nullable; }
 public void setNullable(boolean nullable) { this.nullable = nullable; }

 @Override public boolean isStructureVisible(Exp src, boolean def) { return false; }
 @Override public Exp getDeepBase(boolean followToParent) {return getBase().getDeepBase(followToParent);}
 public boolean baseIsDeduped() { return getBase().isDeduped(); }
 public void rebuild() {rebuild(false);}
 public void rebuild(boolean force)
  {
  if (set == null || force)
   {
   // Prefers the explicit set name, then the name of the set being replaced, else null.
   set = new ProjectedSet(setName != null ? setName : (set != null ? set.getName() : null), this); // Make sure the set has a name if available
   if (kind == ProjectionKind.SIMPLE || kind == ProjectionKind.DEDUP_INTERNAL) set.setIncludeCountField(false); // These projections do not gain a count field.
   set.rebuild();
   // Remember names for fields
   names.clear();
   for (Field f : set.getFields()) names.add(f.getName());
   // Link target sets to the new projection
   for (Exp target : targets)
    if (target.isNewSetType())
     {
     target.getSetFromType().setParent(set);
     // Any projection nested as a target of another projection is made nullable once linked to
     // this set.
     if (target.getCode() == Codes.PROJECTION) ((Projection) target).setNullable(true); // Force nullable on all nested projections
     }
   SetRef.updateRef(set);
   resolved = true;
   }
  }

 @Override public String getExpLabel()
  {
  if (anonymous) return super.getExpLabel(); // Use our own name to avoid confusion
  return getBase().getExpLabel(); // Projections have virtually identical semantics as their source.
  }

 public List<String> getFieldNames()
  {
  ArrayList<String> result = new ArrayList<String>();
  for (Field f : getSet().getFields()) result.add(f.getName());
  return result;
  }

 // If it has a direct reference to the tuple variable head, this will return it.
 // Otherwise if the base also is a projection, it will delegate this call to the base.
 // Otherwise null.
 public TupleVarRef getBaseVar()
  {
  if (getBase().getCode() == Codes.ALPHA) return ((Alpha)getBase()).getTargetVariable();
  if (getBase().getCode() == Codes.PROJECTION) return ((Projection)getBase()).getBaseVar();
  if (getBase().getCode() == Codes.TUPLEVARIABLE) return (TupleVarRef)getBase();
  return null;
  }

 // Get the contributing field pre-projection, if one exists.
 public Field getMappedField(String name, boolean nullCastOK)
  {
  Field projField = getSetFromType().get(name);
  if (projField != null) return projField.getSourceField(false,nullCastOK);
  return null;
  }

 public String getSourceName(String name)
  {
  Field f = getMappedField(name,false);
  return f != null ? f.getName() : null;
  }

 public Map<String, String> buildFieldMap()
  {
  Map<String, String> map = new HashMap<>();
  // Reads set directly, so the set must have been built (getSet or rebuild) before this is called.
  // A calculated field with no source field maps to null.
  for (Field f : set.getFields())
   if (f.isCalculated())
    {
    Field sourceField = f.getSourceField();
    if (sourceField != null)
     map.put(f.getName(), sourceField.getName());
    else
     map.put(f.getName(), null);
    }
   else
    map.put(f.getName(), f.getName());
  return map;
  }

 // When projecting all fields in a shell, some single fields may lack names.
 // If the target is a nested set with a single __ field, use the original field name.
 public void assignNamesForShell()
  {
  for (int i=0; i < targets.size(); i++)
   {
   Exp t = targets.get(i);
   if (!t.getType().isValueType()) // Non-atomic type
    {
    AbstractSet s = t.getSetFromType();
    // Only non-value targets whose set name starts with "__" and which hold exactly one field take
    // that field's name. names must already have an entry for every target.
    if (s.getName().startsWith("__") && s.getFields().size() == 1)
     names.set(i,s.getFields().get(0).getName());
    }
   }
  // Forced rebuild so the set is recomputed after the names change.
  rebuild(true);
  }

 @Override public AbstractSet getLayoutForEcl()
  {
  // The override type's set wins over the built set, and either may redirect to its own override
  // set.
  AbstractSet s = typeOverride != null ? typeOverride.getSet() : set;
  if (s.getOverrideSet() != null) return s.getOverrideSet();
  return s;
  }

 private String getLayoutNameForEcl(EclCont m, boolean flat)
  {
  return getLayoutForEcl().getQualifiedLayoutName(m,flat);
  }

 public String getLayoutNameForEcl(EclCont m)
  {
  return getLayoutForEcl().getQualifiedLayoutName(m,false);
  }

 private EclExp createIdentity(EclCont within, EclExp source)
  {
  // A nullable base is truncated first so PROJECT gets the non-nullable form.
  EclExp truncatedSource = getBase().getType().isNullable() ? EclNull.truncate(source) : source;
  EclExp projected =  new EclCall("PROJECT",truncatedSource,new EclExp((getLayoutNameForEcl(within))));
  // Here, we're optimizing the result if the source and projection agree on whether to be nullable or not.
  if (getBase().getType().isNullable() == getType().isNullable())
   {
   if (getType().isNullable()) return EclNull.buildNull(projected,EclNull.nullTest(source));
   return projected;
   }
  else if (getBase().getType().isNullable()) return projected; // from nullable source to non-nullable result - the truncated projection is enough
  return EclNull.createNull(projected); // from non-nullable source to nullable result
  }

 private EclExp createProject(EclExp base, EclExp r)
  {
  // Same four nullability cases as createIdentity, applied to an arbitrary transform or layout.
  if (getBase().getType().isNullable() && getType().isNullable()) return EclNull.createProject(base,r); // Ensure that the projection result agrees with the target
  if (getBase().getType().isNullable() && !getType().isNullable()) return new EclCall("PROJECT",EclNull.truncate(base),r);
  if (!getBase().getType().isNullable() && getType().isNullable()) return EclNull.createNull(new EclCall("PROJECT",base,r));
  return new EclCall("PROJECT",base,r); // simple case - non-nullable source and result.
  }

 private void populateProjectTransform(EclCont module, EclCont transform, String prefix, AbstractSet s, String sourceLabel)
  {
  for (int i=0; i < s.getCount(); i++)
   {
   Field f = s.get(i);

   /* Skip a field if it is directly derived from source and we are not copying everything by prefix.
    Such fields are filled in by the default SELF assignment.
    */
   if (f.isDirectDerivation(getBase(),false,false) && prefix.isEmpty()) continue;
   // Field is either not directly derived or we are copying everything.

   if (set.isNestedRollupField(f)) // Nested rollup field - copy its fields using the nested prefix.
    populateProjectTransform(module,transform,s.buildNestedPrefix(prefix,f),f.getSetFromType(),sourceLabel);
   else // Simple field definition
    {
    EclExp value;
    if (f.isCalculated()) value = f.getFieldValue(module,transform);
    else
     {
     value = new EclBinaryOp(EclBinaryOp.Op.field,new EclExp(sourceLabel),new EclExp(f.getEclName()));
    }
    EclDef def = new EclDef("SELF." + prefix + f.getEclName(),value);
    transform.Add(def);
    }
   }
  }

 /**
  * Inline only when there is at most one calculated field and it is a simple calc. Any non-simple
  * calculated field forces a named transform.
  */
 private boolean useInlineTransform()
  {
  int count = 0;
  for (Field f : set.getFields())
   if (f.isCalculated())
    if (f.isSimpleCalc(getBase()))
     count++;
    else
     {
     return false; // Any non-simple calculated field requires a separate transform
     }
  return count <= 1;
  }

 private EclExp createProjectTransform(EclCont module, EclCont parent)
  {
  EclCont transform = null;
  String paramLabel = null;
  boolean hasNestedRollups = set.hasNestedRollup();
  boolean inline = useInlineTransform();
  if (getKind() != ProjectionKind.ROW)
   {
   String sourceLabel = getBase().getLabelName(module);
   // Inline transforms take LEFT with RECORDOF(LEFT). Named ones take a parameter named from the
   // base's node id with the base's layout.
   String sourceLayout = inline ? "RECORDOF(LEFT)" : getBase().getSetFromType().getQualifiedLayoutName(module);
   paramLabel = inline ? "LEFT" : String.format("__PP%d",getBase().getNodeId());
   transform = new EclCont("TRANSFORM",EclTyp.named(getLayoutNameForEcl(module,hasNestedRollups)),String.format("%s__Project",getNodeLabel()),EclVis.local,new EclPar(paramLabel,EclTyp.named(sourceLayout),null));
   // Maps references to the base label onto the transform parameter.
   transform.addAlias(sourceLabel,paramLabel,2); // This allows the transform to reference the projection source through the parameter
   }
  else // ROW projection
   {
   transform = new EclCont("TRANSFORM",EclTyp.named(getLayoutNameForEcl(module)),String.format("%s__Project",getNodeLabel()),EclVis.local);
   }
  parent.Add(transform);
  populateProjectTransform(module,transform,"",set,paramLabel);
  // SELF is assigned from the parameter after the explicit fields, filling every field not set
  // above. ROW transforms have no parameter, so this step is skipped for them.
  if (paramLabel != null)
   transform.Add(new EclDef("SELF",new EclExp(paramLabel)));
  if (inline)
   {
   // Inline the transform in the PROJECT instead of defining it separately.
   EclCall inlineTransform = new EclCall("TRANSFORM",new EclExp(transform.getType().getName()));
   for (EclDef def : transform.getDefs())
    inlineTransform.Add(new EclExp(def));
   // The definitions were copied into the inline call, so the separate transform is dropped from
   // the parent.
   parent.remove(transform);
   return inlineTransform;
   }
  else
   return new EclExp(String.format("%s__Project",getNodeLabel())+(getKind() != ProjectionKind.ROW ? "(LEFT)" : "")); // The ROW transform takes no parameter
  }

 // Note: This special projection does not dedup or autofilter.
 public EclExp createRowProjection(EclCont module, EclCont parent, EclExp source)
  {
  EclExp transform = createProjectTransform(module,parent);
  EclExp row = new EclCall("DATASET",new EclCall("ROW",transform));

  // Unless the base is always true, produce an empty result when the base has no records
  if (!getBase().isTrue())
   {
   EclExp test = new EclCall("EXISTS",getBase().toEcl(parent));
   EclExp empty = getType().getEclType().GetNull();
   return new EclCall("IF",test,row,empty);
   }
  else
   return row;
  }

 public EclExp createProjection(EclCont module, EclCont parent)
  {
  // With a type override and a simple projection, the base and intermediate layout are not
  // hoisted; only the override layout is prepared.
  if (typeOverride != null && set.isSimpleProjection())
   {
   EclExp source= getBase().toEcl(parent);
   getLayoutForEcl().prepare(module);
   return createProject(source,new EclExp((getLayoutNameForEcl(module))));
   }
  // Preparation must precede toEcl so the generated source refers to the hoisted definitions.
  getBase().prepare(parent); // attempt to hoist source to top level
  getLayoutForEcl().prepare(module); // attempt to hoist intermediate layout to top level

  EclExp source = getBase().toEcl(parent);
  if (isIdentity()) return createIdentity(module,source);
  if (set.isSimpleProjection()) return createProject(source,new EclExp((getLayoutNameForEcl(module))));
  if (kind == ProjectionKind.ROW) return createRowProjection(module,parent,source);
  EclExp transform = createProjectTransform(module,parent);
  return createProject(source,transform);
  }

 private boolean dedupRequested()
  {
  final Projection top = this;
  ExpSearcher searcher = new ExpSearcher()
   {
   @Override protected int visit(Projection p)
    {
    // DEDUP anywhere in the tree, including this node, asks for a rollup. DEDUP_INTERNAL counts
    // only on nested projections, matching the enum's rule that it dedups unless requested by this
    // projection itself.
    if (p.getKind() == ProjectionKind.DEDUP || (p.getKind() == ProjectionKind.DEDUP_INTERNAL && p != top)) return 1; // Found a projection requesting dedup
    return super.visit(p);
    }
   };
  return searcher.search(this) != null;
  }

 @Override protected EclExp createEcl(EclCont within)
  {
  EclExp projectedSet = createProjection(within,within);
  if (kind != ProjectionKind.ROW)
   {
   // Dedup is skipped only when all value fields are kept and the base is already deduped. For
   // example, a full projection over a deduped base passes noDups=true to the rollup.
   boolean needsDedup = !isFullProjection() || !baseIsDeduped();
   if (dedupRequested())
    {
    // Top-level source, non-local, with noDups set when no dedup is needed.
    ProjectedSource source = new ProjectedSource(projectedSet,getSetFromType(),false,!needsDedup,true,getNodeLabel());
    return getLayoutForEcl().createRollup(within,source);
    }
   else if (kind == ProjectionKind.DEDUP_INTERNAL && needsDedup)
    return getLayoutForEcl().createDedup(within,projectedSet);
   }
  return projectedSet;
  }

 // True if every result field is derived directly from the source field at the same position.
 public boolean isIdentity()
  {
  AbstractSet source = getBase().getSetFromType();
  AbstractSet result = getSetFromType();

  // Positional match. Example: source (a,b) and result (a',b') qualify only if a' and b' are
  // DerivedFields whose sources equal a and b. Different field counts are never an identity.
  if (source != null && source.getCount() == result.getCount())
   {
   for (int i=0; i < source.getCount(); i++)
    {
    Field sf = source.get(i);
    Field rf = result.get(i);
    if (!(rf instanceof DerivedField)) return false;
    if (!rf.getSourceField(false,false).equals(sf)) return false;
    }
   return true;
   }
  return false;
  }

 // A full projection keeps or simply reselects all value fields of the source.
 public boolean isFullProjection()
  {
  AbstractSet source = getBase().getSetFromType();
  AbstractSet result = getSetFromType();
  // A single-valued source is fully kept whenever the result has a UID field.
  if (source.isSingleValued() && result.hasUIDField()) return true;
  for (int i=0; i < source.getCount(); i++)
   {
   Field sf = source.get(i);
   if (sf.getType().isValueType())
    {
    Field rf = result.get(sf.getName());
    // A value field kept unchanged, or reselected by a plain field select on the base (even inside
    // a null cast), counts as preserved. Non-value fields are ignored.
    if (rf != null && !rf.isCalculated()) continue; // The field is in the result and not overridden.
    boolean selected = false;
    for (int j=0; j < getTargets().size() && !selected; j++)
     selected = isSimpleFieldSelect(getTarget(j),getBase(),sf.getName());
    if (!selected) return false; // This source value field is not preserved in the result.
    }
   }
  return true; // All simple fields were in the result (possibly projected but still preserved).
  }

 private boolean isSimpleFieldSelect(Exp e, Exp base, String name)
  {
  e = e.stripNullCasts(); // In case the field is wrapped in a null cast.
  if (e.getCode() == Codes.FIELDSELECT)
   {
   FieldSelect fs = (FieldSelect) e;
   return fs.getSet().equals(base) && fs.getFieldName().equals(name);
   }
  return false;
  }

 @Override public BaseType calcType()
  {
  if (kind != ProjectionKind.GROUP_DEF)
   {
   rebuild();
   // The result nullability comes only from the nullable flag, not from the base.
   return set.getType().asNullable(nullable ? BaseType.NullFlavor.NULLABLE : BaseType.NullFlavor.NOTNULLABLE);
   }
  else return getBase().getType(); // Do not create new set for group-defs.
  }

 @Override public void log(int indent)
  {
  if (debugLevel <= 1)
   {
   if (getBase().getCode() == Exp.Codes.TUPLEVARIABLE) log(String.format("%s[%s,%s]{",((TupleVarRef)getBase()).getName(),kind.name(),anonymous ? "ANON" : "NAMED"),indent); // Show the simple case more compactly
   else if (getBase() instanceof Reference) log(String.format("%s[%s,%s]{",((Reference)getBase()).getId(),kind.name(),anonymous ? "ANON" : "NAMED"),indent); // Show the simple case more compactly
   else
    {
    log(String.format("Project[%s,%s]",kind.name(),anonymous ? "ANON" : "NAMED"),indent);
    getBase().log(indent+1);
    log("{",indent);
    }
   for (int i=0; i < getTargets().size(); i++)
    {
    if (debugLevel == 1)
     {
     log(getName(i) + ":=",indent + 1);
     getTargets().get(i).log(indent+2);
     }
    else
     getTargets().get(i).log(indent+1);
    }
   log("}",indent);
   }
  else
   {
   log(String.format("Project[kind=%s,anon=%b,typeoverride=%s,context=%s]",kind.name(),anonymous,typeOverride != null ? typeOverride.getLogName() : "<none>",getContext() != null ? getContext().getLogName() : "<none>"),indent);
   getBase().log(indent+1);
   for (Exp t : getTargets())
    t.log(indent+1);
   }
  if (debugLevel > 1 && names != null)
   {
   StringBuilder nameList = new StringBuilder();
   for (String n : names) { if (nameList.length() != 0) nameList.append(","); nameList.append(n);}
   log("Names: "+nameList,indent+1);
   }
  if (debugLevel > 1 && set != null) set.log(indent+1);
  }

 public String toString()
  {
  StringBuilder s = new StringBuilder();
  for (Exp e : getTargets())
   {
   if (s.length() > 0) s.append(",");
   s.append(e.toString());
   }
  return getBase().toString() + "{" + s + "}";
  }

 private class ProjectedSource implements RollupSource
  {
  private EclExp value; // Source of data or row.
  private AbstractSet set;
  private boolean local;
  private boolean noDups;
  private boolean hasNestedRollup;
  private boolean top;
  private String label;

  public ProjectedSource(EclExp value, AbstractSet set, boolean local, boolean noDups, boolean top, String label)
   {
   this.value = value;
   this.set = set;
   this.local = local;
   this.noDups = noDups;
   this.top = top;
   this.label = label;
   // Nested ProjectedSources are created with top=false, so they use the plain layout.
   hasNestedRollup = top && set.hasNestedRollup(); // Only the top level uses the layout with nested rollups
   }

  @Override public EclExp getValue(EclCont m) { return value; }
  @Override public String getLayout(EclCont m) { return set.getQualifiedLayoutName(m,hasNestedRollup); }
  @Override public boolean isLocal() { return local; }
  @Override public boolean hasCount() { return true; }
  @Override public boolean hasNoDups() { return noDups; }
  @Override public boolean needsFullRollup() { return false; }

  /* Default transfer is OK for value fields, for single-valued fields when both the parent is a dataset and the destination is single-valued, and for non-calculated fields in a row context */
  @Override public boolean isDefaultTransferOK(boolean parentIsDataset, boolean destIsSingleValued, Field f)
   {
   // Must agree with the early returns in getFieldValue, which yield null for the same three
   // cases.
   return f.getType().isValueType() || /* Value types can always be obtained from left */
    (f.isSingleValued() && destIsSingleValued && parentIsDataset) || /* Existing single-valued fields can just be promoted if destination set is single-valued as well */
    (!parentIsDataset && !f.isCalculated()); /* Fixed fields in a row context are copied directly */
   }

  /* Called when no default policy is defined.
  - For a value type, nothing is done
  - For a single-valued type where the default transfer applies, nothing is done
  - For nested rollup fields at the top level, project the nested set
  - Otherwise normalize (dataset parent) or select (row parent) the child set and roll it up
  */
  @Override public EclExp getFieldValue(EclCont module, EclCont local, String parent, boolean parentIsDataset, boolean resultIsSingleValued, Field f)
   {
   if (f.getType().isValueType()) return null; /* Value type can always be obtained from left */
   if (f.isSingleValued() && resultIsSingleValued && parentIsDataset) return null; /* Existing single-valued fields can just be promoted if destination set is single-valued as well */
   if (!parentIsDataset && !f.isCalculated()) return null; // Simple field has already been done by default policy.
   AbstractSet fset = f.getSetFromType();
   if (top && set.isNestedRollupField(f)) // Nested rollup at the top level
    {
    if (parentIsDataset) return projectNested(module, local, parent, set, "", f, fset, true);
    else return projectNestedRow(module, local, parent, set, "", f, fset, true);
    }
   /* By construction (since this field is not value or single-valued), fset is a dataset either way. */
   EclExp value;
   EclExp nullStatus;
   if (parentIsDataset)
    {
    value = normalize(module,local,parent,f.getEclName(),fset); // Normalize so that the rollup covers the child records of all parent records.
    nullStatus = scanNulls(module,local,parent,f.getEclName(),fset);
    }
   else
    {
    value = select(parent,f.getEclName(),true);
    nullStatus = EclNull.nullTest(select(parent,f.getEclName(),false));
    }
   // Child rollups are local. In a row parent the child set comes from one record, so it is marked
   // duplicate-free.
   RollupSource source = new ProjectedSource(value,fset,true,!parentIsDataset,false,f.getNodeLabel());
   EclExp rollup = fset.createRollup(module,source);
   // Identity means createRollup added nothing, so null leaves the field to default handling.
   if (rollup == value) rollup = null; // Nothing was done
   else
    if (f.getType().isNullable())
     {
     // When every child field is nullable, rows with all fields null are dropped. The result is
     // then replaced by null when the children were all null.
     if (fset.allNullable()) rollup = new EclFilter(rollup,fset.getAnyNotNullExp()); // Filter out records that are entirely null
     rollup = EclNull.buildNull(rollup,nullStatus); // Replace with null if all child sets were null.
     }
   return rollup;
   }

  private EclExp select(String parent, String child, boolean truncate)
   {
   EclExp result = new EclExp(parent + "." + child);
   return truncate ? EclNull.truncate(result) : result;
   }

  private EclExp scanNulls(EclCont module, EclCont local, String parent, String child, AbstractSet fset)
   {
   // True when no parent record has a non-null child. This includes an empty parent.
   EclExp allnull = new EclUnaryOp(EclUnaryOp.Op.not,new EclCall("EXISTS",new EclFilter(new EclExp(parent),EclNull.notNullTest(new EclExp(child)))));
   // Example: parent "p" and child "kids" give "p_kids_allnull"; normalize names its definition
   // "p_kids".
   String defName = parent + "_" + child + "_allnull";
   EclDef def = new EclDef(defName,allnull);
   local.Add(def);
   return new EclExp(defName);
   }

  private EclExp normalize(EclCont module, EclCont local, String parent, String child, AbstractSet fset)
   {
   EclExp transform = new EclCall("TRANSFORM",new EclExp(fset.getQualifiedLayoutName(module)),new EclExp("SELF:=RIGHT"));
   // The child is truncated to its non-nullable form because NORMALIZE cannot take the nullable
   // one.
   EclExp norm = new EclCall("NORMALIZE",new EclExp(parent), EclNull.truncate(new EclExp("LEFT."+child)),transform); // Force nulls to the non-nullable version to allow NORMALIZE
   String defName = parent + "_" + child;
   EclDef def = new EclDef(defName,norm);
   local.Add(def);
   return new EclExp(defName);
   }

  private EclExp projectNested(EclCont module, EclCont local, String parent, AbstractSet parentSet, String parentPrefix, Field f, AbstractSet fset, boolean top)
   {
   EclCont transform = createNestedTransform(module, local, parent, parentSet, parentPrefix, f, fset, top);
   // Only the top level rolls up. Deeper nested levels are reprojected into place by
   // createNestedTransform.
   EclExp rollup = new EclCall("PROJECT",new EclExp(parent),new EclExp(transform.getLabel() + "(LEFT)"));
   if (top) // Only the top level rolls up the result
    {
    RollupSource source = new ProjectedSource(rollup,fset,true,false,false,f.getNodeLabel());
    rollup = fset.createRollup(module,source);
    }
   if (fset.allNullable()) rollup = new EclFilter(rollup,fset.getAnyNotNullExp()); // Filter out records that are entirely null
   if (f.getType().isNullable()) rollup = EclNull.createNull(rollup);
   return rollup;
   }

  private EclExp projectNestedRow(EclCont module, EclCont local, String parent, AbstractSet parentSet, String parentPrefix, Field f, AbstractSet fset, boolean top)
   {
   EclCont transform = createNestedTransform(module, local, parent, parentSet, parentPrefix, f, fset, top);
   EclExp row = new EclCall("ROW",new EclExp(parent),new EclExp(transform.getLabel() + "(LEFT)"));
   EclExp ds = new EclCall("DATASET",row);
   if (fset.allNullable()) ds = new EclFilter(ds,fset.getAnyNotNullExp()); // Filter out records that are entirely null
   if (f.getType().isNullable()) ds = EclNull.createNull(ds);
   return ds;
   }

  private EclCont createNestedTransform(EclCont module, EclCont local, String parent, AbstractSet parentSet, String parentPrefix, Field f, AbstractSet fset, boolean top)
   {
   // The parameter uses the flat layout of this set, where nested rollup fields appear under
   // prefixed names read via "__r.".
   EclCont transform = new EclCont("TRANSFORM",EclTyp.named(fset.getQualifiedLayoutName(module)),String.format("%s__Project",f.getNodeLabel()),EclVis.shared,new EclPar("__r",EclTyp.named(set.getQualifiedLayoutName(module,true)),null));
   // Example: each nesting level extends the prefix built from the parent's prefix, so deeper
   // children read longer prefixed names.
   String prefix = parentSet.buildNestedPrefix(parentPrefix,f);
   for (Field child : fset.getFields())
    {
    if (fset.isNestedRollupField(child))
     {
     AbstractSet childSet = child.getSetFromType();
     transform.Add(new EclDef("SELF."+child.getEclName(),projectNested(module, transform, parent, fset, prefix, child, childSet, false))); /* Reproject the nested level into its target place */
     }
    else
     transform.Add(new EclDef("SELF."+child.getEclName(),new EclExp("__r."+prefix+child.getEclName())));
    }
   // The count field is copied only when the nested set has one.
   if (fset.hasCountField()) transform.Add(fset.buildCountCopy());
   local.Add(transform);
   return transform;
   }

  @Override public String getLabel() {return label;}
  }
 }
