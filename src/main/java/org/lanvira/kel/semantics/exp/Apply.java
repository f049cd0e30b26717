package org.lanvira.kel.semantics.exp;

import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.types.BaseType;

/**
 * An Apply expression represents the application of a function or an operator
 * to 0 or more parameters.
 */
public class Apply extends Exp {
	private String name;		// original apply-time name of the function
	private FuncDef func;		// the binding to the function/operator
	
	/**
	 * Construct an Apply for a function that we have not yet bound. At a minimum, 
	 * the name will be used to bind to a FuncDef on a future binding pass.
	 */
	public Apply(String name,SourceLocation source) {
		super(Codes.APPLY,source);
		this.name = name;
	}
	
	/**
	 * Construct an Apply for a function that we have bound already to a specific
	 * FuncDef.
	 */
	public Apply(FuncDef func, List<Exp> params, Exp original) {
		super(Codes.APPLY,original);
		this.func = func;
		addChildren(params);
	}
	
	/**
	 * Construct an Apply for a function that we have bound already to a specific
	 * FuncDef, while keeping track of the original name.
	 */
	public Apply(String name, FuncDef func, List<Exp> params, Exp original) {
		super(Codes.APPLY,original);
		this.name = name;
		this.func = func;
		addChildren(params);
	}
	
	/**
	 * Construct a Apply for a function that we have not yet bound. At a minimum, 
	 * the name will be used to bind to a FuncDef on a future binding pass. After
	 * it is constructed, we will stuff whatever non-null params are included into Apply.
	 */
	public Apply(String name,Exp original,Exp... params) {
		super(Codes.APPLY,original);
		this.name = name;
		// Null params are skipped, so later params move down one index for each null before them.
		for(Exp p : params) {
			if(p != null) addChild(p);
		}
	}
	
	/**
	 * Construct an Apply for a function that we have bound already to a specific
	 * FuncDef. After it is constructed, we will stuff whatever non-null params are
	 * included into the apply.
	 */
	public Apply(FuncDef func, Exp original, Exp... params) {
		super(Codes.APPLY,original);
		this.func = func;
		for(Exp p : params) {
			if(p != null) addChild(p);
		}
	}
	
	public void add(Exp param) {
		addChild(param);
	}

	public String getName() {
		return name;
	}

	public FuncDef getFunc() {
		return func;
	}
	
	public void setFunc(FuncDef func) {
		this.func = func;
	}

	public List<Exp> getParams() {
		// Returns the node's own children list, not a copy.
		return children;
	}

	public void setChild(int i, Exp e) {
		super.setChild(i, e);
	}

	/**
	 * Requires a bound func; before binding, func is null and this throws NullPointerException, as
	 * do the other func-based methods.
	 */
	public boolean isFuncWith(int characteristic) {
		return func.has(characteristic);
	}
	
	public boolean isFuncWith(int... which) {
		return func.hasAll(which);
	}
	
	public String getExpLabel() {
		// 16 marks an aggregate function
		if(func.has(FuncDef.NAME_EXP_USING_FUNC)) {
			// The label joins the function label to the aggregated expression's label, e.g. "sum"
			// and "x" give "sum_x". If nothing is extracted, the first child is used, which needs
			// at least one child.
			Exp aggExp = AggUtils.extractAggregateExp(this);
			if(aggExp != null) {
				return func.getExpLabel() + "_" + aggExp.getExpLabel();
			} else {
				return func.getExpLabel() + "_" + this.getChild(0).getExpLabel();
			}
		}
		return super.getExpLabel();
	}

	/**
	 * When the tree is morphed, Apply() nodes often need to be recalc'd and create
	 * new bindings.
	 */
	public Apply rebind() {
		return Binder.rebind(this);
	}

	@Override
	protected EclExp createEcl(EclCont within) {
		return func.createEcl(children, within); 
	}

	@Override
	public BaseType calcType() {
		return func.getResultType();
	}
	
	/**
	 * Whether the bound function's result is deduped for these parameters.
	 */
	public boolean isDeduped() {
		return func.isDeduped(children);
	}
	
	/**
	 * Check to make sure that the expression is called with the right parameter counts
	 * and report any errors that occur.
	 */
	public void checkParameterCounts() {
		BaseType[] paramTypes = func.getParamTypes();
		// Operators report 1022 for either mismatch. Functions report 3016 with the expected count
		// when there are too few arguments.
		if(children.size() < paramTypes.length) {
			if(func.isOp()) {
				ErrorManager.errors.report(Errors.INTERNAL_OP_PARAM_COUNT, source, func.getName());
			} else {
				ErrorManager.errors.report(Errors.NOT_ENOUGH_PARAMETERS, source, paramTypes.length, func.getName());
			}
		} else if(children.size() > paramTypes.length) {
			if(func.isOp()) {
				ErrorManager.errors.report(Errors.INTERNAL_OP_PARAM_COUNT, source, func.getName());
			} else {
				// Index paramTypes.length is the first surplus argument and is valid because size
				// exceeds it. With 2 formals and 3 arguments the error points at argument 2.
				ErrorManager.errors.report(Errors.EXTRA_PARAMETER,children.get(paramTypes.length).getSource(),func.getName());
			}
		}
	}
	
	@Override
	public void log(int indent) {
		if(debugLevel == 0) {
			// Display the bound function's name if there is one, otherwise the inbound name
			log(((func != null) ? func.getName():name)+"(",indent);
		} else {
			if(func != null) {
				StringBuilder types = new StringBuilder();
				for(BaseType t : func.getParamTypes()) {
					if(types.length() != 0) types.append(",");
					types.append(t.getLogName());
				}
				log(String.format("Apply[name=%s,result=%s,context=%s,formalparams=%s]", 
						func.getName(), getType().getLogName(), 
						getContext() != null ? getContext().getLogName() : "null",
								types), indent);
			} else {
				log(String.format("Apply[name=%s]",name != null ? name : "<none>"),indent);
			}
		}
		for(Exp e : children) {
			e.log(indent+1);
		}
		// Closes the "name(" opened above, so children print between the parentheses at level 0.
		if(debugLevel == 0) log(")",indent);
	}
}
