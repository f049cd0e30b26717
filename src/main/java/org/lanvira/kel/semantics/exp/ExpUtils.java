package org.lanvira.kel.semantics.exp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.funcs.Functions;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.PairSet;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpReplace;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.ExpVisitor;
import org.lanvira.kel.types.BaseType;

/**
 * Utility class for generating semantics expressions
 */
public final class ExpUtils {
	/**
	 * Generate a parameter list
	 * @param params Parameters to include
	 * @return New parameter list
	 */
	public static List<Exp> createParams(Exp... params) {
		return Arrays.asList(params);
	}

	/**
	 * Generate expression for "cond1 AND cond2", without nesting or need for bindings
	 * @param cond1 First condition
	 * @param cond2 Second condition
	 * @return New condition
	 */
	public static Exp createAnd(Exp cond1, Exp cond2) {
		// A null or true operand is dropped. When both are null or true the result is cond1, or
		// Constant.t if cond1 is null. A false operand only yields Constant.f after these checks.
		if(cond2 == null || cond2.isTrue()) {
			return (cond1 != null) ? cond1 : Constant.t;
		}
		if(cond1 == null || cond1.isTrue()) {
			return (cond2 != null) ? cond2 : Constant.t;
		}
		if(cond1.isFalse() || cond2.isFalse()) {
			return Constant.f;
		}
		// cond1 serves as the original expression, and the true flag is the one createOp also
		// passes.
		return Binder.bind("AND", true, cond1, ExpUtils.createParams(cond1, cond2));
	}

	/**
	 * Prepend a list of terms to the front of a condition.
	 * @param cond	Source condition
	 * @param factors Conditions to prepend
	 * @return New condition
	 */
	public static Exp prependFactors(Exp cond, List<Exp> factors) {
		// Walks backwards so the factors end up in list order. For factors [a, b] and condition c
		// this builds AND(a, AND(b, c)). Null or true factors are dropped by createAnd.
		for(int i = factors.size() - 1; i >= 0; i--)
			cond = ExpUtils.createAnd(factors.get(i), cond);
		return cond;
	}

	/**
	 * Prepend a list of terms to the front of a condition.
	 * @param cond1 Condition to prepend
	 * @param cond2 Condition to extract terms from
	 * @return New condition
	 */
	public static Exp prependFactors(Exp cond1, Exp cond2) {
		// cond1 is the base condition, and the factors taken from cond2 are placed in front of it.
		return prependFactors(cond1, cond2.getFactorList());
	}

	/**
	 * Generate an equality expression between two table-valued expressions.
	 * @param t1 Source table 1
	 * @param t2 Source table 2
	 * @return New condition
	 */
	public static Exp createEquals(Exp t1, Exp t2) {
		return createJoin(t1, t2, false, false);
	}

	/**
	 * Generate an equality test between two fields in a tuple.
	 * @param v1 First tuple
	 * @param fieldName1 First field
	 * @param v2 Second tuple
	 * @param fieldName2 Second field
	 * @return New condition
	 */
	public static Exp createEquals(TupleVarRef v1, String fieldName1, TupleVarRef v2, String fieldName2) {
		return createJoin(v1, fieldName1, v2, fieldName2, false, false);
	}

	/**
	 * Generate an equality expression between two table-valued expressions.
	 * Ensures that null values are treated as distinct when compared.
	 * @param t1 Source table 1
	 * @param t2 Source table 2
	 * @return New condition
	 */
	public static Exp createExactEquals(Exp t1, Exp t2) {
		return createJoin(t1, t2, false, true);
	}

	/**
	 * Generate an equality test between two fields in a tuple.
	 * Ensures that null values are treated as distinct when compared.
	 * @param v1 First tuple
	 * @param fieldName1 First field
	 * @param v2 Second tuple
	 * @param fieldName2 Second field
	 * @return New condition
	 */
	public static Exp createExactEquals(TupleVarRef v1, String fieldName1, TupleVarRef v2, String fieldName2) {
		return createJoin(v1, fieldName1, v2, fieldName2, false, true);
	}

	/**
	 * Generate a join expression
	 * @param t1 Source table 1
	 * @param t2 Source table 2
	 * @param outer Is this an outer join?
	 * @param exact Should join treat null values as distinct & equality?
	 * @return New join
	 */
	public static Exp createJoin(Exp t1, Exp t2, boolean outer, boolean exact) {
		// Exact (null-aware) comparison only matters when a side can be null. If neither side is
		// nullable it falls back to the plain "=" or "__OUTERJOIN__" form.
		if (!t1.isNullable() && !t2.isNullable())
			exact = false;
		// Four forms: outer and exact, outer only, exact only, or plain "=". Only the plain form
		// gets the true flag that createOp also passes.
		return Binder.bind(outer
				? (exact ? "__EXACTOUTERJOIN__" : "__OUTERJOIN__")
				: (exact ? "__EEQ__" : "="), !outer && !exact, t1, ExpUtils.createParams(t1, t2));
	}

	/**
	 * Generate a join between two fields in a tuple.
	 * @param v1 First tuple
	 * @param fieldName1 First field
	 * @param v2 Second tuple
	 * @param fieldName2 Second field
	 * @param outer Is this an outer join?
	 * @param exact Should join treat null values as distinct & equality?
	 * @return New join
	 */
	public static Exp createJoin(Exp v1, String fieldName1, Exp v2, String fieldName2, boolean outer, boolean exact) {
		FieldSelect f1 = FieldSelect.createAndBind(v1, fieldName1, v1.getSource());
		FieldSelect f2 = FieldSelect.createAndBind(v2, fieldName2, v2.getSource());
		return createJoin(f1, f2, outer, exact);
	}

	/**
	 * Generate a child join expression
	 * @param left Left table
	 * @param leftName Left key name
	 * @param right Right table
	 * @param rightName Right key name
	 * @param outer Is this an outer join?
	 * @return New join
	 */
	public static Exp createChildJoin(Exp left, String leftName, Exp right, String rightName, boolean outer) {
		// A non-null leftName means the key is read from left and right is passed whole. Otherwise
		// the key is read from right, so rightName must then be set. The result's original
		// expression is left.
		if(leftName != null) {
			// Rollup from right to left
			FieldSelect fs = FieldSelect.createAndBind(left, leftName, right.getSource());
			return new Apply(Functions.find(outer ? "__OUTERCHILDJOIN__" : "__CHILDJOIN__"), ExpUtils.createParams(fs, right), left);
		}
		else {
			// Rollup from left to right
			FieldSelect fs = FieldSelect.createAndBind(right, rightName, left.getSource());
			return new Apply(Functions.find(outer ? "__OUTERCHILDJOIN__" : "__CHILDJOIN__"), ExpUtils.createParams(left, fs), left);
		}
	}

	/**
	 * Generate a child join expression
	 * @param left Left table
	 * @param leftName Left key name
	 * @param right Right table
	 * @param rightName Right key name
	 * @param outer Is this an outer join?
	 * @param original Original childJoin expression that is generating this one
	 * @return New join
	 */
	public static Exp createChildJoin(Exp left, String leftName, Exp right, String rightName, boolean outer, Exp original) {
		// Same direction rule as above, but the original expression is supplied by the caller.
		if(leftName != null) {
			// Rollup from right to left
			FieldSelect fs = FieldSelect.createAndBind(left, leftName, right.getSource());
			return new Apply(Functions.find(outer ? "__OUTERCHILDJOIN__" : "__CHILDJOIN__"), ExpUtils.createParams(fs, right), original);
		}
		else {
			// Rollup from left to right
			FieldSelect fs = FieldSelect.createAndBind(right, rightName, left.getSource());
			return new Apply(Functions.find(outer ? "__OUTERCHILDJOIN__" : "__CHILDJOIN__"), ExpUtils.createParams(left, fs), original);
		}
	}

	/**
	 * Generate a placeholder expression
	 * @param label Label of the reference variable
	 * @param original Original expression that is generating this one
	 * @return New expression
	 */
	public static Apply createPlaceholder(TupleVarRef label, Exp original) {
		return new Apply(Functions.find("__PLACEHOLDER__"), ExpUtils.createParams(label), original);
	}

	/**
	 * Generate an if expression
	 * @param cond Condition to evaluate
	 * @param ifTrue Return value when condition is true
	 * @param ifFalse Return value when condition is false
	 * @param original Original expression that is generating this one
	 * @return New IF expression
	 */
	public static Apply createIF(Exp cond, Exp ifTrue, Exp ifFalse, Exp original) {
		return Binder.bind("IF", false, original, ExpUtils.createParams(cond, ifTrue, ifFalse));
	}

	/**
	 * Generate a function call
	 * @param func Function name to call
	 * @param original Original expression that is generating this one
	 * @param params Parameters to pass to function
	 * @return New function call expression
	 */
	public static Apply createFunc(String func, Exp original, Exp... params) {
		return Binder.bind(func, false, original, params);
	}

	/**
	 * Generate an operation
	 * @param op Operation name
	 * @param original Original expression that is generating this one
	 * @param params Operation parameters
	 * @return New operation expression
	 */
	public static Apply createOp(String op, Exp original, Exp... params) {
		return Binder.bind(op, true, original, params);
	}

	/**
	 * Generate a cast to a nullable type
	 * @param e Source expression
	 * @return Cast expression
	 */
	public static Exp CastToNullable(Exp e) {
		// e is both the original expression and the sole argument.
		return ExpUtils.createFunc("__TONULLABLE__", e, e);
	}

	/**
	 * Generate a cast to a non-nullable type
	 * @param e Source expression
	 * @return Cast expression
	 */
	public static Exp CastToNonNullable(Exp e) {
		return ExpUtils.createFunc("__TONONNULLABLE__", e, e);
	}

	/**
	 * Perform intra-expression replacement.
	 * @param e Expression to modify
	 * @param toReplace Expression to replace
	 * @param replaceWith Expression to replace with
	 * @return New expression
	 */
	public static Exp replace(Exp e, final Exp toReplace, final Exp replaceWith) {
		// Matching is by identity (==): only that exact node is swapped, and structurally equal
		// copies elsewhere stay.
		return ExpVisitor.visit(e, new ExpListener() {
			protected Exp visit(Exp v) {
				if(v == toReplace)
					return replaceWith;
				return v;
			};
		});
	}

	/**
	 * Find a tuple variable with a given name.
	 * @param vars Vars to search in
	 * @param name Name to search for
	 * @return Variable with requested name
	 */
	public static TupleVariable findVar(List<TupleVariable> vars, String name) {
		for(TupleVariable v : vars) {
			if(v.equals(name))
				return v;
		}
		return null;
	}
	
	/**
	 * Find a tuple variable with a given name within the scopes enclosing an expression.
	 * @param e Expression to look in
	 * @param name Name to search for
	 * @return Variable with requested name
	 */
	public static TupleVariable findVar(Exp e, String name) {
		// Walks outward through the enclosing Alphas, so the innermost declaration of the name
		// wins. Returns null if no enclosing Alpha defines it.
		for(;e != null; e = e.getParent()) {
			if(e.getCode() == Exp.Codes.ALPHA) {
				TupleVariable v = ((Alpha)e).getLocator().findVariable(name);
				if(v != null)
					return v;
			}
		}
		return null;
	}
	
	/**
	 * Remove a variable with a given name from a list.
	 * @param vars List to remove from
	 * @param name Name to remove
	 */
	public static void removeVar(List<TupleVariable> vars, String name) {
		// Only the first matching entry is removed, and the list is changed in place.
		for(int i = 0; i < vars.size(); i++)
			if(vars.get(i).equals(name)) {
				vars.remove(i);
				return;
			}
	}

	/**
	 * Replace a variable with a given name from a list with a new one.
	 * @param vars List to search in
	 * @param name Name to replace
	 * @param newVar Variable to replace with
	 */
	public static void replaceVar(List<TupleVariable> vars, String name, TupleVariable newVar) {
		// Only the first matching entry is replaced, in place.
		for(int i = 0; i < vars.size(); i++)
			if(vars.get(i).equals(name)) {
				vars.set(i, newVar);
				return;
			}
	}

	/**
	 * Replace tuple variables used within the expression with new ones. Used by comprehensions.
	 * If a variable is reused in a FieldSelect, the FieldSelect is rebuilt over the replacement.
	 * @param e Expression to modify.
	 * @param toReplace  Variables to replace.
	 * @param replaceWith New variables.
	 * @return Expression with replaced variables.
	 */
	public static Exp replaceVariables(Exp e, final List<TupleVariable> toReplace, final List<Exp> replaceWith) {
		return ExpVisitor.visit(e, new ExpListener() {
			// While a FieldSelect over a replaced variable is being visited, skip leaves its inner
			// TupleVarRef alone. At the after stage the whole FieldSelect is rebuilt over a fresh
			// clone of the replacement, so no replacement node is shared between positions.
			boolean skip = false;
			protected Exp visit(TupleVarRef v) {
				if(!skip) {
					// toReplace and replaceWith are parallel lists: the variable at index i is
					// replaced by the expression at the same index.
					int i = toReplace.indexOf(v);
					if(i >= 0)
						return replaceWith.get(i).clone();
				}
				return super.visit(v);
			};
			protected Exp visit(FieldSelect fs, Stage stage) {
				int i = toReplace.indexOf(fs.getSet());
				if(stage == Stage.before && i >= 0) {
					skip = true;
				}
				else if(stage == Stage.after && i >= 0) {
					skip = false;
					return FieldSelect.createAndBind(replaceWith.get(i).clone(), fs.getFieldName(), fs.getSource());
				}
				return super.visit(fs);
			};
		});
	}

	/**
	 * Replace tuple variables used within the expression with new ones. Used by comprehensions.
	 * If a variable is reused in a FieldSelect, the FieldSelect is rebuilt over the replacement.
	 * @param e Expression to modify.
	 * @param toReplace  Variables to replace.
	 * @param replaceWith New variables.
	 * @return Expression with replaced variables.
	 */
	public static Exp replaceTupleVariables(Exp e, final List<TupleVariable> toReplace, final List<TupleVariable> replaceWith) {
		// Each new variable is wrapped in a reference; both lists must line up index by index.
		List<Exp> replaceExps = new ArrayList<Exp>();
		for(TupleVariable v : replaceWith)
			replaceExps.add(new TupleVarRef(v));
		return ExpUtils.replaceVariables(e, toReplace, replaceExps);
	}

	/**
	 * Replace a tuple variables used within the expression with a new one. 
	 * If a variable is reused in a FieldSelect, the FieldSelect will be replaced by a projection.
	 * @param e Expression to modify.
	 * @param toReplace  Variables to replace.
	 * @param replaceWith New variable.
	 * @return Expression with replaced variable.
	 */
	public static Exp replaceVariable(Exp e, final TupleVariable toReplace, final Exp replaceWith) {
		return ExpReplace.replace(e, toReplace, replaceWith);
	}

	/**
	 * Replace a tuple variable used within the expression with a new one. 
	 * If a variable is reused in a FieldSelect, the name of the field will be
	 * translated to a local scalar variable within the new expression. The scalar
	 * field must be defined within the fieldMap.
	 * @param e Expression to modify.
	 * @param toReplace  Variable to replace.
	 * @param replaceWith New variable.
	 * @return Expression with replaced variables.
	 */
	public static Exp replaceVariable(Exp e, final TupleVariable toReplace, final Exp replaceWith,
			Map<String, String> fieldMap, boolean changeTupleToProjection) {
		return ExpReplace.replace(e, toReplace, replaceWith, fieldMap, changeTupleToProjection);
	}
	
	/**
	 * Replace a tuple variables used as target of a nested select with a child constraint. Used by comprehensions.
	 * @param vars Variables to modify.
	 * @param toReplace  Variables to replace.
	 * @param replaceWith New variables.
	 * @return Variables with replaced variables.
	 */
	public static List<TupleVariable> replaceChildSelectVars(List<TupleVariable> vars, TupleVariable toReplace, TupleVarRef replaceWith, Map<String, String> fieldMap) {
		return ExpReplace.replaceChildSelectVars(vars, toReplace, replaceWith, fieldMap);
	}

	/**
	 * Create a projection corresponding to the supplied base type
	 * @param typ Base type of tuple to project
	 * @param e Source tuple to select fields from
	 * @param kind Kind of projection to create
	 * @return Projection expression
	 */
	public static Exp createProjectionFromType(BaseType typ, Exp e, Projection.ProjectionKind kind,
			Map<String, String> fieldMap, SourceLocation source) {

		// The projection's type is set to typ, and its output fields take typ's names. Each source
		// field comes from fieldMap when mapped, else the same name.
		Projection p = new Projection(e, kind, source);
		p.setTypeOverride(typ);

		for(Field f : typ.getSet().getFields()) {
			String name = (fieldMap != null) ? fieldMap.get(f.getName()) : null;
			if(name == null)
				name = f.getName();

			// e is cloned for each field so no FieldSelect shares the source node.
			FieldSelect fs = FieldSelect.createAndBind(e.clone(), name, source);
			p.add(fs, f.getName());
		}

		// Rebuilt once, after every field has been added.
		p.rebuild();

		return p;
	}

	/**
	 * Remove all instances of a term within a conditional expression.
	 * @param e Source conditional expression
	 * @param toRemove Term to remove
	 * @return New condition
	 */
	public static Exp removeFactor(Exp e, final Exp toRemove) {
		// A condition that is the term itself becomes true. Otherwise only an AND node whose
		// direct child is the term collapses to its other side. An occurrence not directly under
		// an AND is kept.
		if(toRemove == e)
			return Constant.t;

		return ExpVisitor.visit(e, new ExpListener() {
			protected Exp visit(Exp v) {
				if(v.isAnd()) {
					if(v.getLeft() == toRemove)
						return v.getRight();
					else if(v.getRight() == toRemove)
						return v.getLeft();
				}
				return v;
			};
		});
	}

	/**
	 * Build a field mapping between two expressions belonging to different scopes.
	 *  
	 * @param e Expression to map into
	 * @param base Base to compare e against
	 * @param fields Field list (in e context) to return values for 
	 * @return A map between e and base, null if no valid map exists
	 */
	private static Map<String, String> buildFieldMap(Exp e, Exp base, Set<String> fields) {
		switch(e.getCode()) {
		case ALPHA:
			return (((Alpha)e).getTargets().equals(base))
					? Utils.IdentityMap(fields)
					: null;
		case PROJECTION: {
			Projection p = (Projection)e;
			if(p.getBase().equals(base)) {
				Map<String, String> map = p.buildFieldMap();
				// The map is cut down to the requested fields. It fails if a requested field is
				// absent or maps to null, meaning it has no single source field.
				map.keySet().retainAll(fields);
				if(map.keySet().containsAll(fields) && !map.containsValue(null)) {
					return map;
				}
			}
			return null;
		}
		case JOIN: {
			Join j = (Join)e;
			// The left side is chosen when it equals base; otherwise the right side is tried. Any
			// requested field without a mapped source field rejects the whole map.
			boolean useLeft = j.getLeft().equals(base);
			Exp jbase = (useLeft) ? j.getLeft() : j.getRight(); 
			if(jbase.equals(base)) {
				Map<String, String> map = new HashMap<String, String>();
				for(Field f : j.getSetFromType().getFields()) {
					if(fields.contains(f.getName())) {
						Field sourceField = j.getMappedField(f.getName(), useLeft);
						if(sourceField != null) {
							map.put(f.getName(), sourceField.getName());
						}
						else {
							return null;
						}
					}
				}
				if(map.keySet().containsAll(fields))
					return map;
			}			
			return null;
		}
		// A tuple variable maps each field to itself without comparing against base.
		case TUPLEVARIABLE:
			return Utils.IdentityMap(fields);
		case FILTER:
			return (((Filter)e).getBase().equals(base)) ? Utils.IdentityMap(fields) : null;
		case APPLY: {
			Apply app = (Apply) e;
			if(app.isFuncWith(FuncDef.PARAM0_IS_SET, FuncDef.CAN_MAP_FIELDS)
					&& app.getChild(0).equals(base)) {
				Map<String, String> map = app.getFunc().buildFieldMap(app);
				map.keySet().retainAll(fields);
				if(map.keySet().containsAll(fields) && !map.containsValue(null)) {
					return map;
				}
			}
			return null;
		}
		}

		return null;
	}

	/**
	 * Return the most-source like variant of an expression, walking through
	 * expressions whose fields map directly onto a single parent range.
	 *      
	 * @param e Expression to find simplest version of
	 * @param fields list of fields used from the source (for determining if source is overloaded)
	 * @return Matching expression
	 */
	public static Exp findSimplestSource(Exp e, Set<String> fields) {
		// Climbs one parent per pass while the node is a projection, a tuple variable, an Alpha
		// with a true qualifier, or an Apply passing the isFuncWith test. The requested field
		// names are renamed to the parent's names at each step. For example, a projection exposing
		// x as parent field y, asked for {x}, continues at the parent with {y}.
		while(true) {
			switch(e.getCode()) {
			case PROJECTION:
			case TUPLEVARIABLE:
				break;
			case APPLY: {
				Apply app = (Apply)e;
				if(!app.isFuncWith(FuncDef.PARAM0_IS_SET,
						FuncDef.CAN_MAP_FIELDS,
						FuncDef.RETAINS_ALL_PASSTHRU_VALUES))
					return e;
				break;
			}
			case ALPHA:
				// A non-true qualifier filters rows, so this Alpha is not a plain view of its
				// range and is returned as is.
				if(((Alpha)e).getQualifier().isTrue())
					break;
				//fall through
			default:
				return e;
			}
	
			List<Exp> parents = ExpUtils.getParentRanges(e, false);
			if(parents.size() != 1)
				return e;
	
			// Check mapping didn't create expressions
			Map<String, String> map = ExpUtils.buildFieldMap(e, parents.get(0), fields);
			if(map == null)
				return e;
	
			e = ExpUtils.getRange(parents.get(0), true);	
			fields = new HashSet<String>(map.values());
		}
	}

	/**
	 * Find parent ranges for the source expression.
	 *  
	 * @param e Expression to evaluate
	 * @param follow Follow tuple references through to their range definitions
	 * @return List of parent ranges.
	 */
	public static List<Exp> getParentRanges(Exp e, boolean follow) {
		List<Exp> ranges = new ArrayList<Exp>();
		switch(e.getCode()) {
		case ALPHA: {
			Alpha a = (Alpha)e;
			ranges.add(getRange(a.getTargets(), follow));
			break;
		}
		case PROJECTION:
			ranges.add(getRange(((Projection)e).getBase(), follow));
			break;
		case JOIN: {
			Join j = (Join)e;
			switch(j.getJoinType()) {
			// A semi join keeps only rows of its left input, so only the left side counts as a
			// parent.
			case SEMI:
			case SEMIDUPS:
				ranges.add(getRange(j.getLeft(), follow));
				break;
			default:
				ranges.add(getRange(j.getLeft(), follow));
				ranges.add(getRange(j.getRight(), follow));
				break;
			}
			break;
		}
		case TUPLEVARIABLE:
		case VARRANGEREF:
			// Tuple references are always followed to their defining range, whatever the follow
			// flag says.
			ranges.add(getRange(e, true));
			break;
		case FILTER:
			ranges.add(getRange(((Filter)e).getBase(), follow));
			break;
		case APPLY:
			if(e.isFuncWith(FuncDef.PARAM0_IS_SET, FuncDef.IS_SUBSET_OF_PARAM0)) {
				ranges.add(getRange(e.getChild(0), follow));
			}
			break;
		}
		return ranges;
	}

	/**
	 * Return a tuple's range, optionally following through to where the tuple is defined
	 * @param e Expression to evaluate
	 * @param follow Flag to indicate if the range should be followed through
	 * to a range definition
	 * @return Range (or in some case the expression itself)
	 */
	public static Exp getRange(Exp e, boolean follow) {
		// Only tuple references are resolved. With assertions disabled, a missing variable raises
		// NullPointerException at getRange instead.
		if(follow && (e.getCode() == Exp.Codes.TUPLEVARIABLE || e.getCode() == Exp.Codes.VARRANGEREF)) {
			TupleVarRef r = (TupleVarRef)e;
			TupleVariable v = ExpUtils.findVar(e, r.getName());
			assert(v != null) : "Unable to find range for " + r.getName();
			return v.getRange(true);
		}
		return e;
	}

	/**
	 * Find the parent relationships defined within an expression.
	 * @param e Expression to evaluate
	 * @return Map of (childVar, parentVar) for each relationship defined
	 */
	public static Map<String, String> findChildRelationships(Exp e) {
		// Maps child variable name to parent variable name. A later child join with the same child
		// variable overwrites the earlier entry.
		final Map<String, String> relationships = new HashMap<String, String>();
		ExpSearcher searcher = new ExpSearcher() {
			protected int visit(Apply a) {
				if(a.isChildJoin() || a.isOuterChildJoin()) {
					relationships.put(a.getChildVarForChildJoin().getName(), a.getParentVarForChildJoin().getName());
				}
				return super.visit(a);
			};
		};
		searcher.search(e);
		return relationships;
	}

	/**
	 * Test if the source expression is likely to be a subset of target expression.
	 * @param range1 Source expression
	 * @param range2 Target expression
	 * @return True if source could be a subset of target
	 */
	public static boolean isSubsetOf(Exp range1, Exp range2) {
		if(isEquivalent(range1, range2))
			return true;

		// Recurses up a single-parent chain. A node with several parents, or none, ends the search
		// with false.
		List<Exp> parents = ExpUtils.getParentRanges(range1, true);
		if(parents.size() == 1 && isSubsetOf(parents.get(0), range2))
			return true;

		return false;
	}

	/**
	 * Test if the source expression is likely to be a subset of target expression.
	 * @param range1  Source expression
	 * @param range2  Target expression
	 * @param fields1 Fields accessed from source expression
	 * @param fields2 Fields accessed from target expression
	 * @return True if source could be a subset of target
	 */
	public static boolean isSubsetOf(Exp range1, Exp range2, Set<String> fields1, Set<String> fields2) {
		Exp tmp1 = findSimplestSource(range1, fields1);
		Exp tmp2 = findSimplestSource(range2, fields2);

		// tmp2 stays fixed while tmp1 climbs through the first parent that yields a valid field
		// map, translating fields1 as it goes. Returns false once there are no parents or none
		// map.
		while(tmp1 != null) {
			if(isEquivalent(tmp1, tmp2))
				return true;

			List<Exp> parents = getParentRanges(tmp1, false);
			if(parents.isEmpty())
				return false;

			Exp validParent = null;
			for(Exp parent : parents) {
				Map<String, String> map = buildFieldMap(tmp1, parent, fields1);
				if(map != null) {
					validParent = getRange(parent, true);
					fields1 = new HashSet<String>(map.values());
					break;
				}
			}
			tmp1 = validParent;
		}
		return false;
	}

	/**
	 * Test if two expressions define the same output table
	 * @param e1 First expression
	 * @param e2 Second expression
	 * @return True if expressions are equivalent.
	 */
	public static boolean isEquivalent(Exp e1, Exp e2) {
		// A fresh PairSet keeps name pairings from leaking between separate comparisons.
		PairSet<String> varEquivalents = new PairSet<String>();
		return isEquivalent(e1, e2, varEquivalents);
	}

	/**
	 * All variable name pairs are registered before any range is compared. A range that refers to
	 * a sibling variable then matches through the pairing. Variables are paired by position, so
	 * the same variables in a different order do not match.
	 */
	private static boolean isEquivalentAlphas(Alpha a1, Alpha a2, PairSet<String> varEquivalents) {
		if (a1.getVariableCount() != a2.getVariableCount())
			return false;
		for (int i = 0; i < a1.getVariableCount(); i++) {
			TupleVariable v1 = a1.getVariable(i);
			TupleVariable v2 = a2.getVariable(i);
			varEquivalents.add(v1.getName(), v2.getName());
		}
		for (int i = 0; i < a1.getVariableCount(); i++) {
			TupleVariable v1 = a1.getVariable(i);
			TupleVariable v2 = a2.getVariable(i);
			if (!isEquivalent(v1.getRange(true), v2.getRange(true),
					varEquivalents))
				return false;
		}
		if (!isEquivalent(a1.getTargets(), a2.getTargets(), varEquivalents))
			return false;
		if (!isEquivalent(a1.getQualifier(), a2.getQualifier(), varEquivalents))
			return false;
		return true;
	}

	public static boolean isEquivalent(Exp e1, Exp e2, PairSet<String> varEquivalents) {
		// Equal expressions return at once. This is why CONSTANT below returns false: equal
		// constants were already accepted here.
		if(e1.equals(e2))
			return true;

		if(e1.getCode() != e2.getCode())
			return false;

		switch(e1.getCode()) {
		case ALPHA:
			return isEquivalentAlphas((Alpha)e1, (Alpha)e2, varEquivalents);
		case TUPLEVARIABLE:
		case VARRANGEREF: {
			TupleVarRef ref1 = (TupleVarRef)e1;
			TupleVarRef ref2 = (TupleVarRef)e2;
			// A shared name is taken as equivalent without a scope check. Next come pairs recorded
			// earlier, and only then are the definitions compared, with the pair cached on
			// success.
			if(ref1.getName().equals(ref2.getName()))
				return true;
			if(varEquivalents.in(ref1.getName(), ref2.getName()))
				return true;
			
			TupleVariable v1 = ExpUtils.findVar(ref1, ref1.getName());
			TupleVariable v2 = ExpUtils.findVar(ref2, ref2.getName());
			if(v1 != null && v2!= null) {
				if(isEquivalent(v1.getRange(), v2.getRange(), varEquivalents)) {
					varEquivalents.add(ref1.getName(), ref2.getName());
					return true;
				}
			}
			return false;
		}
		case APPLY: {
			Apply a1 = (Apply) e1;
			Apply a2 = (Apply) e2;
			// Functions are compared by name and arguments by position, so swapped operands of a
			// commutative function do not match.
			if(!a1.getFunc().getName().equals(a2.getFunc().getName()))
				return false;
			if(a1.getChildren().size() != a2.getChildren().size())
				return false;
			for(int i = 0; i < a1.getChildren().size(); i++) {
				if(!isEquivalent(a1.getChild(i), a2.getChild(i), varEquivalents))
					return false;
			}
			return true;
		}
		case REFERENCE: {
			return((Reference)e1).getDef().equals(((Reference)e2).getDef());
		}
		case FIELDSELECT: {
			FieldSelect fs1 = (FieldSelect)e1;
			FieldSelect fs2 = (FieldSelect)e2;
			return fs1.getFieldName().equals(fs2.getFieldName())
					&& isEquivalent(fs1.getSet(), fs2.getSet(), varEquivalents);
		}
		case CONSTANT:
			return false;
		}
		// Any other code is compared child by child in order.
		if(e1.getChildren().size() != e2.getChildren().size())
			return false;
		for(int i = 0; i < e1.getChildren().size(); i++) {
			if(!isEquivalent(e1.getChild(i), e2.getChild(i), varEquivalents))
				return false;
		}
		return true;
	}
}
