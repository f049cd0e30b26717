package org.lanvira.kel.semantics.exp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.EntityConstant;
import org.lanvira.kel.semantics.Parameter;
import org.lanvira.kel.semantics.Result;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.transform.Cloner;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.types.BaseType;

/**
 * Base class hierarchy of all KEL Exp returning types
 * Exp's are recursive expressions allowed in EclDef so
 * must be convertible to ECL (toEcl below)
 * 
 */
public abstract class Exp extends SemanticElement implements Result
{
	public static enum Codes
	{
		ERROR,
		APPLY,
		BINARYOP,
		UNARYOP,
		FILTER,
		PROJECTION,
		REFERENCE,
		FIELDSELECT,
		PROPERTYSELECT,
		CONSTANT,
		ALPHA,
		QUANTIFIER,
		TUPLEVARIABLE,
		JOIN,
		VARRANGEREF
	}
	
	public static final String DEFAULT_EXP_BASE = "Exp";
	public static final String DEFAULT_EXP_NAME = "Exp1";

	public static final String OUTER_NAME = "__OUTER";
	public static final String SELF_NAME = "__SELF";
	public static final String GROUP_NAME = "GROUP";

	private Codes code;			// remembering the code makes understanding easier
	private BaseType context = null;		// usually the type but not functions which use their return type
	
	/**
	 * Once set, never cleared. A prepared Exp is always emitted by name.
	 */
	private boolean prepared = false;		// prepare is called before an Exp has been used as part of a higher level expression
	private boolean autoPrepare = false;	// allows use of prepare anywhere it is harmless
	
	// common to all Exps regardless for speed
	protected Exp parent = null;
	protected EclCont owningModule = null;	// the module within which this exp was prepared
	protected List<Exp> children;
	
	// Exp sub-classes assume the base type prototype that we want with minimal args
	public Exp(Codes code, SourceLocation source)
	{
		super(source);
		children = new ArrayList<Exp>();
		this.code = code;
	}
	
	// See clone() below for how to receive a full tree clone
	public Exp(Codes code, Exp original)
	{
		// Copies source, context and parent only. The children list starts empty and the new Exp
		// is not added to the parent's children; clone() gives a full tree copy.
		this(code, original.source);
		this.context = original.context;		
		this.parent = original.parent;
	}
	
	@Override
	public Exp clone()
	{
		return Cloner.clone(this);
	}
		
	public Codes getCode() { return code; }
	public BaseType getContext() { return context; }
	public void setContext(BaseType context) { this.context = context; }
	public Exp getParent() { return parent; }
	public void setParent(Exp parent) { this.parent = parent; }
	public List<Exp> getChildren() { return children; }

	
	/**
	 * Indexes past the end give null rather than throwing. A negative index still throws from
	 * ArrayList.
	 */
	public Exp getChild(int at)
	{
		if (at < children.size())
			return children.get(at);
		return null;
	}
	
	// places the new child into the list, watching out for nulls that can be used for
	// sparsly populated child lists
	public void setChild(int at, Exp child)
	{
		// An index past the end is padded with nulls before the child is appended. With 1 child,
		// setChild(3, x) stores null at 1 and 2 and x at 3. A null child past the end is not
		// stored at all.
		if (children.size() > at)
			children.set(at, child);
		else if (child != null)
		{
			while (children.size() < at)
				children.add(null);
			children.add(child);
		}
		adoptChild(child);
	}
	
	protected void addChild(Exp child)
	{
		children.add(child);
		adoptChild(child);
	}
	protected void addChildren(List<Exp> children)
	{
		// Null entries are kept in the list. adoptChild skips them.
		this.children.addAll(children);
		for(Exp c : children)
			adoptChild(c);
	}
	
	protected void adoptChild(Exp child)
	{
		if (child != null)
			child.setParent(this);
	}
	
	public String getExpLabel() { return DEFAULT_EXP_NAME; }
	public String getExpName() { return null; }	// for external lookup
	
	public boolean isAutoPrepare() { return autoPrepare; }
	public void setAutoPrepare(boolean autoPrepare) { this.autoPrepare = autoPrepare; }
	
	// DeepBase is used to scrape off layers to obtain a base from multiple layers of inheriting or aliasing types
	// for example, property of alias type
	public Exp getDeepBase(boolean followToParent) { return this; }
	
	// querying if a graph structure is visible somewhere within this structure
	// returns def when the structure is found within a child
	public boolean isStructureVisible(Exp src, boolean def)
	{
		// Identity via equals counts as visible. A match found only inside a child returns def
		// instead of true.
		if (equals(src)) return true;
		
		if (!getType().isDirectSet()) return false;			// only a direct set might carry relations
		
		if (!getType().isCompatible(src.getType())) return false;
		
		if (children.size() == 0) return false;
		
		for(Exp c : children)
			if (c.isStructureVisible(src, def))
				return def;
		
		return false;
	}
	
	public boolean isRef() { return getType().isRef(); }

	// defaults to isRef()
	public boolean isRefForMultiValueContext() { return isRef(); }
	
	// a possibly multi-role Exp (e.g. alpha) can return the correct custom form of children
	public Exp asMainRole() { return this; }
	public Exp asSecondaryRole() { return this; }
	
	// code generation
	
	@Override
	public void prepare(EclCont within)
	{
		// Idempotent: only the first call registers a definition. The flag is set before createEcl
		// and getLabelName run, because getLabelName reports error 1003 while the Exp is still
		// unprepared. With no module, the definition is printed instead of added.
		if (!prepared)
		{
			prepared = true;
			this.owningModule = within;
			EclDef def = new EclDef(getLabelName(), getEclExportState(), createEcl(within));
			if (within != null)
				within.Add(def);
			else
				def.Print();
		}
	}
	
	private String getLabelName()
	{
		// Reached only when a label is asked for before prepare. Error 1003 is reported and a
		// placeholder name is still returned so generation can continue.
		if (!prepared)
		{
			ErrorManager.errors.report(Errors.INTERNAL_NO_LABEL, source);
			return "__BAD" + seq;	// must return something, even though invalid
		}
		
		// An ECL name override wins, else the label is "__EE" plus seq, e.g. seq 12 gives
		// "__EE12".
		return (getEclNameOverride() != null) ? getEclNameOverride() : "__EE" + seq;
	}
	@Override
	public String getLabelName(EclCont within)
	{
		// Depends on prepare having recorded owningModule. Outside that module the label is
		// qualified with the module's label, e.g. "M.__EE12".
		if (within.inScope(owningModule))
			return getLabelName();
		return owningModule.getLabel() + "." + getLabelName();
	}
	

	public boolean isPrepared() { return prepared; }
	
	
	// Exp's have valid type, so can be converted to ECL
	// Note the important difference between returning ECL vs Strings for incremental builds.
	// devs must remember to never extract string values for later use b/c can always build with
	// the temp ECL structure so can always use it to make the string at end.
	protected EclExp createEcl(EclCont within)
	{
		return null;
	}
	
	// accepts a scope (module) for aliasing scheme
	public EclExp toEcl(EclCont within)
	{
		// With autoPrepare, the first toEcl call turns the Exp into a named definition. Once
		// prepared, every call yields only an alias to that label. Otherwise createEcl rebuilds
		// the full ECL inline on each call.
		if (!prepared && autoPrepare)
			prepare(within);
		if (prepared)
			return new EclExp(within.getAlias(getLabelName()));
		return createEcl(within);
	}
	
	// debugging aid: reports children whose parent link doesn't point back to this node
	public void checkLinks()
	{
		for(int i = 0; i < children.size(); i++)
		{
			Exp c = children.get(i);
			if (c != null)
			{
				// Constants are not descended into and their parent link is not checked.
				if (c instanceof Constant) continue;	// constants are skipped
				
				if (c.getParent() != this)
					debug(String.format("Parent/Child inconsistency (%d, %d, %d)", i, getNodeId(), c.getNodeId()));
				c.checkLinks();
			}
		}
	}
	
	// returns true if the Exp types is a brand new set, also known as a table
	public boolean isNewSetType() { return false; }
	
	// defaults to true tables or sub types will override
	// note this isn't the m:n meaning of flattening but just about set semantics
	@Override
	public boolean isDeduped() { return true; }
	
	
	//////////////////////////////////////////////////////////////////////
	
	// Query an Exp for its well known type without throwing an Exp context away
	// can be used to ask about specific uses for dynamic analysis
	
	public Exp getLeft() { return getChild(0); }
	public Exp getRight() { return getChild(1); }
	
	// Used when breaking a child join into its components
	// these methods expect that the structure confirmed per isChildJoin (|| isOuterChildJoin())
	public TupleVarRef getChildVarForChildJoin()
	{
		// Callers must first confirm isChildJoin or isOuterChildJoin. Both children must exist,
		// and the side is chosen solely by the code of child 0.
		if (getChild(0).getCode() == Codes.TUPLEVARIABLE)
			return (TupleVarRef)getChild(0);
		else
			return (TupleVarRef)getChild(1);
	}
	public FieldSelect getChildSelectForChildJoin()
	{
		if (getChild(0).getCode() == Codes.FIELDSELECT)
			return (FieldSelect)getChild(0);
		else
			return (FieldSelect)getChild(1);
	}
	public TupleVarRef getParentVarForChildJoin()
	{
		// The set of the child's field select is cast to TupleVarRef, so it must be a tuple
		// variable reference.
		return (TupleVarRef)getChildSelectForChildJoin().getSet();
	}
	public String getChildFieldForChildJoin()
	{
		return getChildSelectForChildJoin().getFieldName();
	}
	public boolean isChildOnLeftForChildJoin()
	{
		return (getChild(0).getCode() == Codes.TUPLEVARIABLE);
	}
	
	public boolean isExists() { return isFunc("EXISTS"); }
	public boolean isAnd() { return isFunc("AND"); }
	public boolean isOr() { return isFunc("OR"); }
	
	public boolean isEquals() { return isFunc("="); }
	public boolean isNotEquals() { return isFunc("!=") || isFunc("<>"); }
	public boolean isExactEquals() { return isFunc("__EEQ__") || isFunc("==="); }
	public boolean isExactJoin() { return isExactEquals() || isExactOuterJoin(); }
	public boolean isEquiJoin() { return isEquals() || isExactEquals(); }	
	public boolean isEquality() {
		if (getCode() == Codes.APPLY)
		{
			FuncDef f = ((Apply)this).getFunc();
			return (f.getName().equals("=") || f.getName().equals("<=") || f.getName().equals(">=") || f.getName().equals("__EEQ__"));			
		}
		return false;
	}
	public boolean isCompare() {
		if (getCode() == Codes.APPLY)
		{
			FuncDef f = ((Apply)this).getFunc();
			return (f.getName().equals("<") || f.getName().equals("<=") || f.getName().equals(">") || f.getName().equals(">="));			
		}
		return false;
	}
	
	// many types of join call, for use with restructuring/cleanup
	public boolean isIn() { return isFunc("IN"); }
	public boolean isChildJoin() { return isFunc("__CHILDJOIN__"); }
	public boolean isChildJoinLike() { return isFunc("__CHILDJOIN__") || isFunc("__OUTERCHILDJOIN__"); }
	public boolean isOuterJoin() { return isFunc("__OUTERJOIN__") || isFunc("__EXACTOUTERJOIN__"); }
	public boolean isNormalOuterJoin() { return isFunc("__OUTERJOIN__"); }
	public boolean isExactOuterJoin() { return isFunc("__EXACTOUTERJOIN__"); }
	
	public boolean isOuterChildJoin() { return isFunc("__OUTERCHILDJOIN__"); }
	public boolean isEquiJoinLike() { return isEquals() || isExactEquals() || isChildJoin() || isOuterJoin() || isOuterChildJoin(); }
	
	public boolean isPlaceholder() { return isFunc("__PLACEHOLDER__"); }
	
	public boolean isFuncWith(int characteristic) { return (getCode() == Codes.APPLY) && ((Apply)this).getFunc().has(characteristic); }
	public boolean isFuncWith(int... which) { return (getCode() == Codes.APPLY) && ((Apply)this).getFunc().hasAll(which); }
	public boolean isFunc(String name) { return (getCode() == Codes.APPLY) && ((Apply)this).getFunc().getName().equals(name); }

	public boolean isGroup() { return (getCode() == Codes.REFERENCE) && ((Reference)this).getId().equals(GROUP_NAME); }
	public boolean isOuterScope() { return (getCode() == Codes.REFERENCE) && ((Reference)this).getId().equals(OUTER_NAME); }
	public boolean isSelfScope() { return (getCode() == Codes.REFERENCE) && ((Reference)this).getId().equals(SELF_NAME); }
	
	public boolean isTrue() {
		if (Constant.t.equals(this)) return true;
		
		// Sees through any number of __TONULLABLE__ wrappers around the literal.
		if (isFunc("__TONULLABLE__"))
		{
			return getChild(0).isTrue();	// using previously processed
		}
		return false;
	}
	public boolean isFalse() {
		if (Constant.f.equals(this)) return true;
		
		if (isFunc("__TONULLABLE__"))
		{
			return getChild(0).isFalse();	// using previously processed
		}
		return false;
	}

	// An Exp is considered constant if it is a literal or a reference to a parameter or entity constant
	public boolean isConstant() {
		if (getCode() == Codes.CONSTANT) return true;
		
		if (getCode() == Codes.REFERENCE) {
			Reference r = (Reference)this;
			// Only references whose definition is a Parameter or EntityConstant count. Other
			// references, even to fixed values, do not.
			return ((r.getDef() instanceof Parameter) || (r.getDef() instanceof EntityConstant));
		}
		
		return false;
	}
	
	public boolean isNullRelatedCast() {
		if (getCode() == Codes.APPLY)
		{
			FuncDef f = ((Apply)this).getFunc();
			return f.getName().equals("__TONULLABLE__") || f.getName().equals("__TONONNULLABLE__");
		}
		return false;
	}
	public boolean isNullable() { return getType().isNullable(); }
	
	public boolean isFieldSelect(Object base, String name) { return false; }
	
	public Projection.ProjectionKind getTargetKind()
	{
		// Anything that is not a Projection is treated as DEDUP.
		return (getCode() != Codes.PROJECTION) ? Projection.ProjectionKind.DEDUP : ((Projection)this).getKind();
	}
	
	// Useful for presenting list of items in a higher level operator
	// where one form is actually several items to view separately
	// like list AND and expand to its factor list, following the right side.
	public List<Exp> getFactorList()
	{
		// grab the outermost list
		Exp e = this;
		ArrayList<Exp> result = new ArrayList<Exp>();
		// Only right-nested ANDs are flattened. AND(a, AND(b, c)) gives [a, b, c], AND(AND(a, b),
		// c) gives [AND(a, b), c], and a non-AND gives [this].
		while(e.isAnd())
		{
			result.add(e.getLeft());
			e = e.getRight();
		}
		result.add(e);	// add the real exp from the last operator
		return result;
	}
	
	public HashSet<String> getUnboundVars(final boolean includeRangeRefs)
	{
		final HashSet<String> vars = new HashSet<String>();
		// The names of all referenced tuple variables go into one shared set. Each binder calls
		// super first so that references inside it are collected before its own variable names are
		// removed.
		ExpSearcher searcher = new ExpSearcher()
		{
			@Override
			protected int visit(Alpha a) {
				super.visit(a);
				for(TupleVariable v : a.getVariables())
					vars.remove(v.getName());
				return 2;	// already done by super call
			}			
			
			@Override
			protected int visit(Quantifier q) {
				super.visit(q);
				vars.remove(q.getVariable().getName());
				return 2;	// already done by super call
			}
			
			// a function with characteristic 3 whose first child is an Alpha binds that Alpha's variables
			@Override
			protected int visit(Apply a) {
				super.visit(a);
				// Only an Alpha in the first child position counts as a binder here.
				if (a.isFuncWith(FuncDef.PARAM0_IS_CONTEXT) && (a.getChild(0).getCode() == Codes.ALPHA))
				{
					Alpha range = (Alpha)a.getChild(0);
					for(TupleVariable v : range.getVariables())
						vars.remove(v.getName());					
				}
				return 2;	// already done by super call
			}
			
			@Override
			protected int visit(TupleVarRef v) {
				vars.add(v.getName());
				return 2;
			}			
			
			@Override
			protected int visit(VarRangeRef v) {
				if (includeRangeRefs)
					vars.add(v.getName());
				return 2;
			}
		};
		searcher.search(this);
		return vars;
	}
	
	
	// An Exp is open if it has any unbound variables
	public boolean isOpen()
	{
		// Range references are ignored, so an Exp whose only free names are VarRangeRefs is not
		// open.
		return !getUnboundVars(false).isEmpty();
	}
	
	// Check for any Apply of a function with characteristic 4
	public boolean containsFunctionOnSet()
	{
		ExpSearcher searcher = new ExpSearcher()
		{
			@Override
			protected int visit(Apply a) {
				// A characteristic-4 Apply returns 1 instead of descending. Any non-null search
				// result is taken as found.
				if (a.isFuncWith(FuncDef.PARAM0_IS_SET))
					return 1;
				return super.visit(a);
			}
		};
		return (searcher.search(this) != null);
	}
	
	
	// get the number of fixed function parameters, 0 when not an Apply
	public int getFixedParamCount() 
	{
		if (getCode() == Codes.APPLY)
		{
			FuncDef func = ((Apply)this).getFunc();
			return func.getFixedParamCount();
		}
		return 0;
	}
	
	
	public Exp stripNullCasts() {
		
		Exp e = this;
		// Peels nested null casts. __TONULLABLE__(__TONONNULLABLE__(x)) yields x.
		while(e.isNullRelatedCast())
			e = e.getChild(0);
		return e;
	}
}
