/*
 * Resolves names in an expression tree and rewrites it into bound form: references, field
 * selections, operators, function applications and property selections are each replaced by what
 * they resolve to. Parallel stacks track each nested range (a filter or projection base, or a
 * function's parameter 0 for parameters evaluated in its context), a bitmask of context flags, two
 * data slots per function application and the fields used inside each range. Entering a range
 * pushes its scope, a GROUP symbol and context flags, and leaving pops them in reverse order. Just
 * before a range is left, its marked fields decide whether a multi-valued reference base must be
 * replaced by its reference field. resolve builds a new instance for each call, so all this state
 * lasts for one walk only.
 */
package org.lanvira.kel.transform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.funcs.Functions;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.EntityConstant;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.EntityModel;
import org.lanvira.kel.semantics.ErrorExp;
import org.lanvira.kel.semantics.ErrorSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.Template;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.BinaryOp;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.PropertySelect;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.semantics.exp.UnaryOp;
import org.lanvira.kel.symbols.ErrorTable;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.symbols.Symbol;
import org.lanvira.kel.symbols.Table;
import org.lanvira.kel.types.ValueType;

public class ResolveSymbols extends ExpListener {
	private Scope globalScope = null;		//global scope
	private Scope templatesScope = null;	//scope to lookup binds to templates
	private Scope currentScope = null;		//current scope to lookup references in
	private Exp outerRange = null;			//the outermost range
	/**
	 * Holds the scope that was current before each pushScope, so popScope can restore it.
	 */
	private Stack<Scope> scopeStack = new Stack<Scope>();
	/**
	 * The set of each open range; the top is compared with the next inner set to decide whether
	 * the outer lookup chain stays visible.
	 */
	private Stack<AbstractSet> typeStack = new Stack<AbstractSet>();
	/**
	 * Each entry is the full flag mask: a push copies the top and sets or clears bits, so a pop
	 * restores the earlier flags exactly.
	 */
	private Stack<Integer> context = new Stack<Integer>();
	/**
	 * The range expression of each open scope (ErrorExp when the range had no set); the top is the
	 * innermost range used for SELF.
	 */
	private Stack<Exp> expStack = new Stack<Exp>();
	/**
	 * Two slots per function application: depth 1 holds whether parameter 0 must be replaced by
	 * its reference field, depth 0 the index from which variable parameters use parameter 0's
	 * scope.
	 */
	private Stack<Object> dataStack = new Stack<Object>();
	/**
	 * Fields referenced inside each open scope, read by checkMultiValuedRefUsage before that scope
	 * is popped.
	 */
	private Stack<HashSet<Exp>> fieldStack = new Stack<HashSet<Exp>>();

	/**
	 * Flags are distinct powers of two so several can be held in one int.
	 */
	private final static int PROP_CONTEXT = 1;
	private final static int LOGIC_CONTEXT = 2;
	private final static int PARAM1_FUNC_CONTEXT = 4;
	private final static int VARPARAM_FUNC_CONTEXT = 8;
	private final static int SORT_CONTEXT = 16;
	private final static int GENERATOR_CONTEXT = 32;

	private ResolveSymbols(Scope globalScope, Exp outerRange, Exp context) {
		this.globalScope = globalScope;
		this.templatesScope = createTemplateScope(globalScope);
		// Without a context, lookups start at the templates scope, which is chained over the
		// global scope.
		this.currentScope = (context != null ? context.getSetFromType().getScope(templatesScope) : templatesScope);
		this.outerRange = outerRange;
		// The context's set becomes the enclosing type, so the first pushScope can test whether it
		// nests inside it.
		if (outerRange != null) {
			this.typeStack.push(context.getSetFromType());
		}
	}

	/**
	 * Starts the visitor that resolves references within an expression
	 * @param globalScope the global scope in which references should be resolved.
	 * @param outerRange the outermost range, or null.
	 * @param context the expression whose set provides the initial scope, or null.
	 * @param e the expression whose references should be resolved.
	 */
	public static Exp resolve(Scope globalScope, Exp outerRange, Exp context, Exp e) {
		ResolveSymbols listener = new ResolveSymbols(globalScope, outerRange, context);
		return ExpVisitor.visit(e, listener);
	}

	/**
	 * Opens a lookup scope for the range e; it must be paired with popScope, which pops all four
	 * stacks it pushes.
	 */
	public void pushScope(Exp e) {
		AbstractSet innerSet = e.getSetFromType();
		if (innerSet == null) {
			// On a missing set an error is reported, but error placeholders are still pushed so
			// lookups fail quietly and the later popScope stays balanced.
			ErrorManager.errors.report(Errors.SETTYPE_REQUIRED, e.getSource());
			typeStack.push(ErrorSet.set);
			scopeStack.push(currentScope);
			expStack.push(ErrorExp.exp);
			currentScope = new Scope(ErrorTable.table, currentScope);
		} else {
			AbstractSet outerSet = (typeStack.isEmpty() ? null : typeStack.peek());
			// The enclosing scope stays visible only when the inner set is a child of the outer
			// set within the same entity; otherwise lookups restart at the templates scope and
			// outer fields are hidden.
			Scope outerScope = (outerSet != null && outerSet.getEntity() == innerSet.getEntity() &&
					outerSet.isEquivalent(innerSet.getParent())) ? currentScope : templatesScope;
			typeStack.push(innerSet);
			scopeStack.push(currentScope);
			expStack.push(e);
			// For a multi-valued reference the referenced set's scope is chained in between, so
			// fields of both the set and the referenced set can resolve.
			if (isMultiValuedRef(e)) {
				outerScope = e.getType().asValueType().getSet().getScope(outerScope);
			}
			currentScope = innerSet.getScope(outerScope);
		}
		// Pushed in both branches so fieldStack keeps one entry per open scope.
		fieldStack.push(new HashSet<Exp>());
	}

	public void popScope() {
		fieldStack.pop();
		expStack.pop();
		typeStack.pop();
		currentScope = scopeStack.pop();
	}

	public AbstractSet peekType() {
		return (typeStack.empty() ? null : typeStack.peek());
	}

	/**
	 * Adds a layer of symbols over the current scope; popSymbols removes it, so the two must be
	 * nested correctly with pushScope and popScope.
	 */
	public void pushSymbols(Table symbols) {
		currentScope = new Scope(symbols, currentScope);
	}

	public void popSymbols() {
		currentScope = currentScope.getParent();
	}

	public void pushContext(int c, boolean on) {
		// Example: top 5 (PROP|PARAM1 flags) with c = 2 and on gives 7; with c = 1 and off it
		// gives 4.
		int curr = (context.isEmpty() ? 0 : context.peek());
		int updated = (on ? (curr | c) : (curr & (~c)));
		context.push(updated);
	}

	public void popContext() {
		context.pop();
	}

	public boolean inContext(int c) {
		return (context.empty() ? false : (context.peek() & c) != 0);
	}

	private Exp getCurrentRange() {
		return (expStack.isEmpty() ? null : expStack.peek());
	}

	private void pushData(Object d) {
		dataStack.push(d);
	}

	private void popData() {
		dataStack.pop();
	}

	/**
	 * Depth 0 is the top of the data stack and depth 1 the entry below it; the template argument
	 * only fixes the cast type.
	 */
	private <T> T peekData(T template, int depth) {
		return (T)dataStack.get((dataStack.size() - depth) - 1);
	}

	private <T> void setData(T value, int depth) {
		dataStack.set((dataStack.size() - depth) - 1, value);
	}

	/**
	 * Ignored when no scope is open, since no range would consume the mark.
	 */
	private void markField(Exp f) {
		if (!fieldStack.empty()) {
			fieldStack.peek().add(f);
		}
	}

	private HashSet<Exp> getMarkedFields() {
		return (fieldStack.empty() ? null : fieldStack.peek());
	}

	private Field getLogicField(SemanticElement e) {
		return ((e instanceof Field && ((Field)e).isLogicField()) ? (Field)e : null);
	}

	/**
	 * Only references and field selections can stand for a logic field; every other expression
	 * gives null.
	 */
	private Field getLogicField(Exp e) {
		if (e.getCode() == Exp.Codes.REFERENCE) {
			return getLogicField(((Reference)e).getDef());
		} else if (e.getCode() == Exp.Codes.FIELDSELECT) {
			return getLogicField(((FieldSelect)e).getBinding());
		} else {
			return null;
		}
	}

	private boolean isLogicField(SemanticElement e) {
		return getLogicField(e) != null;
	}

	private boolean isLogicField(Exp e) {
		return getLogicField(e) != null;
	}

	/**
	 * Gives an empty string for non-logic fields; the name is used only in error messages.
	 */
	private String getLogicPropName(Exp e) {
		Field f = getLogicField(e);
		return (f != null ? f.getName() : "");
	}

	/**
	 * Makes an empty table over the parent; addTemplate stores new Template symbols in it.
	 */
	private Scope createTemplateScope(Scope parent) {
		return new Scope(new Table(), parent, true);
	}

	/**
	 * Pushes a fresh template layer and swaps it into the current chain, so templates of a
	 * generator stay local; endTemplateScope swaps it back and must follow.
	 */
	private void startTemplateScope() {
		Scope prevTemplatesScope = templatesScope;

		templatesScope = createTemplateScope(prevTemplatesScope);
		currentScope = currentScope.replace(prevTemplatesScope, templatesScope);
	}

	private void endTemplateScope() {
		Scope currTemplatesScope = templatesScope;

		templatesScope = templatesScope.getParent();
		currentScope = currentScope.replace(currTemplatesScope, templatesScope);
	}

	/**
	 * The first use of a template id creates a Template typed by the bound field and adds it to
	 * the current scope; later uses of the same id only add a binding to that Template.
	 */
	private void addTemplate(Reference r, Exp base, Field field) {
		SemanticElement def = currentScope.lookupBinding(r.getId());
		if (def == null) {
			String templateName = r.getId();
			Template t = null;
			if (field.getType().isValueType()) {
				t = new Template(templateName, field.getName(), (ValueType)field.getType(), r.getSource());
			} else {
				t = new Template(templateName, field.getType(), r.getSource());
			}
			t.addBinding(r, base, field.getName());
			Symbol sym = new Symbol(templateName, t);
			currentScope.add(sym);
		} else {
			assert (def instanceof Template) : "Reference " + r.getId() + " is not bound to a Template object";
			Template t = (Template)def;
			t.addBinding(r, base, field.getName());
		}
	}

	/**
	 * Binds template references in an AND chain to the set's fields by position, left to right.
	 * Example: condition a AND b over fields (x, y) binds a to x and b to y and returns 2. A
	 * conjunct that is not a template reference, or more templates than fields, returns -1 and
	 * stops binding the rest.
	 */
	private int bindTemplates(Exp base, AbstractSet set, int index, Exp e) {
		if (e.getCode() == Exp.Codes.BINARYOP && ((BinaryOp)e).getOp().equals("AND")) {
			index = bindTemplates(base, set, index, e.getLeft());
			if (index >= 0) {
				index = bindTemplates(base, set, index, e.getRight());
			}
			return index;
		} else if (e.getCode() == Exp.Codes.REFERENCE) {
			Reference r = (Reference)e;
			if (r.isTemplateRef() && index < set.getFields().size()) {
				addTemplate(r, base, set.get(index++));
				return index;
			}
		}
		return -1;
	}

	private void bindTemplates(Filter f) {
		bindTemplates(f.getBase(), f.getBase().getSetFromType(), 0, f.getCond());
	}

	/**
	 * Builds __BIND__ over a copy of the template reference and a reference to the field it was
	 * bound to.
	 */
	private Apply createBinding(Reference r, Template.TemplateBinding tb) {
		Field boundField = tb.getField();
		Reference boundRef = new Reference(tb.getFieldName(), boundField, r);

		return ExpUtils.createFunc("__BIND__", r, r.clone(), boundRef);
	}

	/**
	 * True for a dual-role type whose value side is a reference.
	 */
	private boolean isMultiValuedRef(Exp e) {
		return e.getType().isDualRole() && e.getType().asValueType().isRef();
	}

	/**
	 * When fields of the referenced set were used, the base is replaced by a selection of its
	 * reference field.
	 */
	private Filter resolveMultiValuedRefs(Filter f) {
		if (checkMultiValuedRefUsage(f.getBase())) {
			return new Filter(selectMultiValueRef(f.getBase()), f.getCond(), f);
		} else {
			return f;
		}
	}

	private Projection resolveMultiValuedRefs(Projection p) {
		if (checkMultiValuedRefUsage(p.getBase())) {
			return new Projection(selectMultiValueRef(p.getBase()), p.getTargets(), p.getTargetKind(), p);
		} else {
			return p;
		}
	}

	/**
	 * useRef comes from the data slot that visitParam fills after the context parameters.
	 */
	private Apply resolveMultiValuedRefs(Apply f, boolean useRef) {
		if (useRef) {
			List<Exp> params = new ArrayList<Exp>(f.getParams());
			params.set(0, selectMultiValueRef(params.get(0)));
			return new Apply(f.getFunc(), params, f);
		} else {
			return f;
		}
	}

	/**
	 * Sorts the marked fields of the open scope by owner, either the direct set or the referenced
	 * set, and ignores fields owned by anything else. Mixing both reports an error naming the
	 * first field found. Returns true only when a referenced-set field came first, so it must run
	 * before the scope is popped.
	 */
	private boolean checkMultiValuedRefUsage(Exp e) {
		if (isMultiValuedRef(e)) {
			AbstractSet directSet = e.getType().asSetType().getSet();
			AbstractSet refSet = e.getType().asValueType().getSet();
			boolean usesDirect = false;
			boolean usesRef = false;
			Field first = null;
			for (Exp fe : getMarkedFields()) {
				Field f = getFieldBinding(fe);
				if (f.getOwner().equals(directSet)) {
					//found use of field belonging to set reference
					if (usesRef) {
						ErrorManager.errors.report(Errors.INCOMPATIBLE_MVREF_USAGE, fe.getSource(), first.getName());
					} else {
						usesDirect = true;
						if (first == null) {
							first = f;
						}
					}
				} else if (f.getOwner().equals(refSet)) {
					//found use of field belonging to reference
					if (usesDirect) {
						ErrorManager.errors.report(Errors.INCOMPATIBLE_MVREF_USAGE, fe.getSource(), first.getName());
					} else {
						usesRef = true;
						if (first == null) {
							first = f;
						}
					}
				}
			}
			return usesRef;
		} else {
			return false;
		}
	}

	private Field getFieldBinding(Exp e) {
		if (e.getCode() == Exp.Codes.REFERENCE) {
			// Only called for marked fields, and references are marked only when their definition
			// is a Field.
			return (Field)((Reference)e).getDef();
		} else if (e.getCode() == Exp.Codes.FIELDSELECT) {
			return ((FieldSelect)e).getBinding();
		} else {
			assert (false) : "Unexpected marked field in ResolvedSymbols.getFieldBinding";
			return null;
		}
	}

	/**
	 * Selects the field named after the main-role set, which holds the reference.
	 */
	private Exp selectMultiValueRef(Exp e) {
		AbstractSet s = e.asMainRole().getSetFromType();
		return FieldSelect.createAndBind(e, s.getName(), e.getSource());
	}
	
	private Exp getRangeExp(PropertySelect ps) {
		switch (ps.getRangeType()) {
		case OUTER:
			return getOuterRange(ps.getSource());
		case SELF:
			return getSelfRange(ps.getSource());
		default:
			return ps.getRange();
		}
	}

	/**
	 * The error is reported, but a reference is still returned so translation can go on.
	 */
	private Exp getOuterRange(SourceLocation source) {
		if (outerRange == null) {
			ErrorManager.errors.report(Errors.NO_OUTER_RANGE, source);
		}
		return new Reference("__OUTER", outerRange, source);
	}

	/**
	 * Uses the deep base of the innermost range and falls back to the outer range when no range is
	 * open.
	 */
	private Exp getSelfRange(SourceLocation source) {
		Exp range = getCurrentRange();
		if (range != null) {
			range = range.getDeepBase(true);
		}
		if (range == null) {
			range = getOuterRange(source);
		}
		// A range without a set (no entity in scope) is kept: 3038 is reported when it is translated.
		if (range.getSetFromType() != null && range.getSetFromType().getParent() != null) {
			range = range.getSetFromType().getEntity().asReference();
		}
		return new Reference("__SELF", range, source);
	}

	protected Exp visit(BinaryOp op) {
		return Binder.bind(op.getOp(), true, op, op.getL(), op.getR());
	}

	protected Exp visit(UnaryOp op) {
		Apply bound = Binder.bind(op.getOp(), true, op, op.getE());

		// A unary minus inside a sort function's arguments becomes __DESC__, which marks the sort
		// key as descending.
		if (bound.isFunc("-") && ResolveSymbols.this.inContext(SORT_CONTEXT)) {
			return Binder.bind("__DESC__", false, op, op.getE());
		} else {
			return bound;
		}
	}

	/**
	 * The before stage pushes three context flags and two data slots that the after stage pops;
	 * the two counts must stay in step.
	 */
	protected Exp visit(Apply a, Stage stage) {
		if (stage == Stage.before) {
			FuncDef f = Functions.find(a.getName());
			pushContext(PARAM1_FUNC_CONTEXT, f != null && f.has(FuncDef.PARAM1_IN_PARAM0_CONTEXT));
			pushContext(VARPARAM_FUNC_CONTEXT, f != null && f.has(FuncDef.VARPARAMS_IN_PARAM0_CONTEXT));
			pushContext(SORT_CONTEXT, f != null && f.has(FuncDef.VARPARAMS_SORT));
			pushData(false);	//need a place holder for this data
			// Example: a function with fixed parameter count 2 stores 2, so parameters 2 and up
			// resolve in parameter 0's scope.
			pushData((f != null && f.has(FuncDef.VARPARAMS_IN_PARAM0_CONTEXT) ? f.getFixedParamCount() : 0));
			if ("__GENERATOR__".equals(a.getName())) startTemplateScope();
			return super.visit(a, stage);
		}
		if ("__GENERATOR__".equals(a.getName())) endTemplateScope();
		// Reads the boolean slot that visitParam overwrote, before both slots are popped.
		a = resolveMultiValuedRefs(a, peekData(false, 1));
		popData();
		popData();
		popContext();
		popContext();
		popContext();
		if (a.getFunc() != null) {
			// Binding again with the parameters now resolved; when this gives null the earlier
			// binding is kept.
			Apply rebind = Binder.bind(a.getFunc().getName(), false, a, a.getParams());
			if (rebind != null) {
				a = rebind;
			}
		} else if (a.getName() == null) {
			//unnamed function: no error reported here
			return ErrorExp.exp;
		} else {
			a = Binder.bind(a.getName(), false, a, a.getParams());
		}
		// Lets the bound function expand the call into its macro form as the final result.
		return a.getFunc().rewriteAsMacro(a);
	}

	protected Exp visitParam(Apply parent, int index, Exp param, Stage stage) {
		// Parameter 0 is never included; index 1 is included for PARAM1 functions, and indexes
		// from the stored fixed count for variable-parameter functions.
		if (index > 0 && (inContext(PARAM1_FUNC_CONTEXT) && index == 1 ||
				inContext(VARPARAM_FUNC_CONTEXT) && index >= peekData(0, 0))) {
			if (stage == Stage.before) {
				pushScope(parent.getChild(0));
			} else if (stage == Stage.after) {
				// Each such parameter overwrites the slot, so the value read in the after stage
				// comes from the last one.
				setData(checkMultiValuedRefUsage(parent.getChild(0)), 1);
				popScope();
			}
		}
		// Generator parameters from index 2 on run in generator context, where template ids not
		// bound to a field become references to the template.
		if ("__GENERATOR__".equals(parent.getName()) && index >= 2) {
			if (stage == Stage.before) {
				pushContext(GENERATOR_CONTEXT, true);
			} else if (stage == Stage.after) {
				popContext();
			}
		}
		return super.visitParam(parent, index, param, stage);
	}

	protected Exp visit(Filter f, Stage stage) {
		if (stage == Stage.afterBase) {
			// The first filter or projection base seen becomes the outer range when none was
			// given.
			if (outerRange == null) {
				outerRange = f.getBase();
			}
			pushScope(f.getBase());
			pushSymbols(createGroupSymbol(f.getBase()));
			pushContext(PROP_CONTEXT, false);
			pushContext(LOGIC_CONTEXT, isLogicField(f.getBase()));
			// Template references in the condition must be bound before it is visited, so
			// visit(Reference) finds their bindings.
			bindTemplates(f);
		} else if (stage == Stage.after) {
			// Checked before the pops, since the marked fields belong to this filter's scope.
			f = resolveMultiValuedRefs(f);
			popContext();
			popContext();
			popSymbols();
			popScope();
		}
		return super.visit(f, stage);
	}

	protected Exp visit(Projection p, Stage stage) {
		if (stage == Stage.afterBase) {
			Exp base = p.getBase();
			if (outerRange == null) {
				outerRange = base;
			}
			// In property context an empty dataset base is replaced by the visited GROUP
			// reference, so the projection ranges over the enclosing group.
			if (base == Constant.emptydataset && inContext(PROP_CONTEXT)) {
				Reference group = new Reference("GROUP", EclName.Family.system, p.getSource());
				base = visit(group);
			}
			// An empty base pushes no scope or symbols; the after stage checks the base again
			// before popping.
			if (base != Constant.emptydataset) {
				pushScope(base);
				pushSymbols(createGroupSymbol(base));
			}
			pushContext(PROP_CONTEXT, false);
			pushContext(LOGIC_CONTEXT, isLogicField(p.getBase()));
			return base;
		} else if (stage == Stage.after) {
			p = resolveMultiValuedRefs(p);
			popContext();
			popContext();
			if (p.getBase() != Constant.emptydataset) {
				popSymbols();
				popScope();
			}
			// After rebuilding, a projection over a group is marked as a group definition.
			p.rebuild(true);
			if (p.getBase().isGroup()) {
				p.setKind(Projection.ProjectionKind.GROUP_DEF);
			}
		}
		return super.visit(p, stage);
	}

	/**
	 * A one-symbol table binding GROUP to the range expression.
	 */
	private Table createGroupSymbol(Exp e) {
		return new Table(new Symbol("GROUP", e));
	}

	protected Exp visit(Reference r) {
		r.resolve(currentScope);
		// Logic fields are reported when they appear inside a range whose base is itself a logic
		// field.
		if (isLogicField(r.getDef()) && inContext(LOGIC_CONTEXT)) {
			ErrorManager.errors.report(Errors.LOGIC_PROPS_DISALLOWED, r.getSource(), r.getId());
		}
		if (r.getDef() instanceof Field) {
			Field f = (Field)r.getDef();
			markField(r);
			if (f.getOwner() instanceof EntityModel) {
				EntityModel em = (EntityModel)f.getOwner();
				// A field of a wildcard child model, used outside that model's own scope, is
				// rewritten as a selection through the parent field: field x of child M becomes
				// M.x.
				if (em.getParent() != null && em.isWildcard() && !em.equals(peekType())) {
					Field emf = em.getParentField();
					FieldSelect fs = FieldSelect.createAndBind(
							new Reference(em.getName(), emf, false, true, r.isTemplateRef(), r),
							f.getName(), r.getSource());
					return fs;
				}
			}
		}
		if (r.getDef() instanceof Template) {
			Template t = (Template)r.getDef();
			Template.TemplateBinding binding = t.getBinding(r);
			if (binding != null) {
				return createBinding(r, binding);
			} else if (inContext(GENERATOR_CONTEXT)) {	//__GEN__.id not mapped to a field
				return new Reference(r.getId(), t, true, true, true, r);
			}
		}
		// An auto-matching reference becomes an equality with the name it matches in scope; an
		// unknown match is reported and the reference returned unchanged.
		if (r.isAutoMatching()) {
			String matchName = r.getAutoMatchName();
			SemanticElement matchDef = currentScope.lookupBinding(matchName);
			if (matchDef == null) {
				ErrorManager.errors.report(Errors.UNKNOWN_AUTOMATCH, r.getSource(), r.getId());
				return r;
			} else {
				Reference matchRef = new Reference(matchName, EclName.Family.user, r.getSource());
				matchRef.resolve(currentScope);
				return Binder.bind("=", true, r, r, matchRef);
			}
		} else {
			return r;
		}
	}

	/**
	 * Looks the field name up in the left side's set, then in the referenced set of a multi-valued
	 * reference, then as a link field of a global entity declaration.
	 */
	protected Exp visit(FieldSelect fs) {
		Exp lhs = fs.getSet();
		SemanticElement binding = null;
		boolean from = true;

		if (lhs.getType().isSetType()) {
			lhs.getSetFromType().resolve(currentScope);
			Scope scope = lhs.getType().getScope(null);
			binding = scope.lookupBinding(fs.getFieldName());
			// When only the referenced set has the field, the left side is rewritten to select the
			// reference field first.
			if (binding == null && isMultiValuedRef(lhs)) {
				Scope refScope = lhs.getType().asValueType().getSet().getScope(null);
				binding = refScope.lookupBinding(fs.getFieldName());
				if (binding != null) {
					lhs = selectMultiValueRef(lhs);
					fs = FieldSelect.createAndBind(lhs, fs.getFieldName(), fs.getSource());
				}
			}
			// Selecting a logic field from a logic field is reported, naming both.
			if (isLogicField(binding) && isLogicField(lhs)) {
				ErrorManager.errors.report(Errors.LOGIC_PROPS_DISALLOWED,
						fs.getSource(), fs.getFieldName(), getLogicPropName(lhs));
			}
			if (binding != null && binding instanceof Field) {
				Field f = (Field)binding;
				markField(fs);
				if (f.getOwner() instanceof EntityModel) {
					EntityModel em = (EntityModel)f.getOwner();
					// A field of a wildcard child whose parent is the left side's set gets the
					// child selection inserted: lhs.M.x.
					if (em.getParent() != null && em.isWildcard() &&
							lhs.getSetFromType().equals(em.getParent())) {
						FieldSelect fs1 = FieldSelect.createAndBind(lhs, em.getName(), fs.getSource());
						FieldSelect fs2 = FieldSelect.createAndBind(fs1, f.getName(), fs.getSource());
						return fs2;
					}
				}
			}
			// The link lookup uses the field name as an entity name; a hit binds the link field
			// and clears the from flag.
			if (binding == null) {
				String linkingName = lhs.getType().getLinkingName();
				if (linkingName != null) {
					binding = globalScope.lookupBinding(fs.getFieldName());
					if (binding != null && binding instanceof EntityDeclaration) {
						EntityDeclaration e = (EntityDeclaration)binding;
						e.resolve(globalScope);
						Field link = e.getModel().getLinkField(linkingName);
						if (link != null) {
							binding = link;
							from = false;
						}
					}
				}
			}
		} else {
			// ErrorExp marks a left side that is not a set, so the field binds to the error field
			// without a second report.
			binding = ErrorExp.exp;
		}
		if (binding != null && binding instanceof Field) {
			fs.setBinding((Field)binding);
			fs.setBindFrom(from);
			binding.resolve(currentScope);
		} else if (binding != null && binding instanceof EntityConstant) {
			// A constant declared in an entity is replaced by a reference to it.
			binding.resolve(currentScope);
			Reference r = new Reference(fs.getFieldName(), binding, fs);
			return r;
		} else if (binding != null && binding instanceof ErrorExp) {
			fs.setBinding(ErrorSet.errorField);
		} else {
			ErrorManager.errors.report(Errors.FIELD_REQ, fs.getSource(), fs.getFieldName());
			fs.setBinding(ErrorSet.errorField);
		}
		return super.visit(fs);
	}
	
	protected Exp visit(PropertySelect ps, Stage stage) {
		// Builds the aggregate over the chosen range and visits it again with PROP_CONTEXT on, so
		// an empty-base projection inside it is given GROUP as its base.
		if (stage == Stage.before) {
			Exp range = getRangeExp(ps);
			pushContext(PROP_CONTEXT, true);
			Exp result;
			if (ps.validate()) {
				Apply func = AggUtils.createAggregate(ps.getFuncName(),
					range, ps.getField(), ps.getValue(), ps);
				result = revisit(func);
			} else {
				result = ErrorExp.exp;
			}
			popContext();
			return result;
		}
		return super.visit(ps, stage);
	}
}
