/*
 * Builds the semantic model of a KEL program by listening to an ANTLR walk of its parse tree.
 * parseStream lexes and parses a stream and, only if there were no syntax errors, walks the tree
 * with this listener. Exit callbacks build expressions and mappings bottom-up and store them in
 * per-node maps, so each parent reads its children's results. Enter callbacks store containers
 * such as entity declarations, mappings and models, so that children can reach them through
 * getParentNode. Entities go into the shared symbol table, and queries and shells go into the
 * results list. Imports are parsed recursively into the same builder, with nestingLevel raised
 * while they are parsed.
 */
package org.lanvira.kel.parse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.antlr.v4.runtime.ANTLRFileStream;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeProperty;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.io.FilenameUtils;
import org.lanvira.kel.CommandLineOptions;
import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.KELIOException;
import org.lanvira.kel.admin.Logger;
import org.lanvira.kel.admin.SourceFile;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.funcs.Functions;
import org.lanvira.kel.semantics.ElementMapping;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.EntityMapping;
import org.lanvira.kel.semantics.EntityModel;
import org.lanvira.kel.semantics.Mapping;
import org.lanvira.kel.semantics.Parameter;
import org.lanvira.kel.semantics.Query;
import org.lanvira.kel.semantics.ResultsList;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.ShellDeclaration;
import org.lanvira.kel.semantics.Use;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.BinaryOp;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.PropertySelect;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.semantics.exp.UnaryOp;
import org.lanvira.kel.symbols.Symbol;
import org.lanvira.kel.symbols.Table;

/**
 * Builder - This class builds a semantic model of KEL source code
 * from the parse tree.  It walks the parse tree looking for specific
 * file structure and then builds the semantic model by adding elements
 * appropriately.
 */
public class Builder extends KELBaseListener {
	/**
	 * Split in findFile on ';' or the platform path separator, ignoring spaces around either, and
	 * each piece is tried in order as a directory.
	 */
	private String searchPath = null;
	/**
	 * Queries and shell declarations are appended here in the order their declarations finish
	 * during the walk.
	 */
	private ResultsList rl = new ResultsList();
	/**
	 * Shared by every file parsed through this builder. Entity declarations are bound here by
	 * name, and productions, generators, constants and Use.create look entities up here.
	 */
	private Table symTable = new Table();
	/**
	 * An id is added before its file is read, so a repeated or cyclic import of the same id is
	 * skipped rather than parsed again.
	 */
	private Set<String> imports = new HashSet<String>();
	/**
	 * Summed over every stream that parsed without syntax errors, imported files included.
	 */
	private int lineCount = 0;
	private ErrorListener errorHandler = new ErrorListener();

	/**
	 * importFile raises this around each nested parse and lowers it afterwards.
	 */
	private int nestingLevel = 0; // Level of KEL file embedding

	/**
	 * The three maps below carry results from a child node up to its parent. A child stores its
	 * value on exit, and the parent's exit reads it back by node.
	 */
	private ParseTreeProperty<String> stringValues = new ParseTreeProperty<String>();
	private ParseTreeProperty<List<String>> stringListValues = new ParseTreeProperty<List<String>>();
	/**
	 * A node may have entries in more than one map. A named expression, for example, keeps its
	 * name here in stringValues and its expression in nodeValues.
	 */
	private ParseTreeProperty<SemanticElement> nodeValues = new ParseTreeProperty<SemanticElement>();

	// Often we need to match child expressions of do logic to the list of enclosing 
	// contexts in the entity def.  This allows us to keep track of what's going on.
	// We also track the current constant declaration context for essentially the same thing.
	// 
	private KELParser.LogicPropertyStatementContext  currLogic = null;
	private KELParser.ConstantDeclStatementContext   currConstant = null;

	/**
	 * Holds one entry per enclosing named expression, true when that expression has a name. An
	 * empty stack reads as not named.
	 */
	private Stack<Boolean> named = new Stack<Boolean>();

	public Builder(String searchPath )
	{
		this.searchPath = searchPath;
	}
	public int getLineCount()
	{
		return lineCount;
	}
	public ResultsList getResultsList()
	{
		return rl;
	}
	public Set<String> getImports()
	{
		return imports;
	}
	public Table getSymTable()
	{
		return symTable;
	}

	/**
	 * A boolean option passes no value, so only "--name" reaches the options parser.
	 */
	@Override
	public void exitOptionBool(KELParser.OptionBoolContext ctx) {
		setOption(ctx.name.getText(), null);
	}

	@Override
	public void exitOptionInt(KELParser.OptionIntContext ctx) {
		setOption(ctx.name.getText(), ctx.value.getText());
	}

	@Override
	public void exitOptionStr(KELParser.OptionStrContext ctx) {
		setOption(ctx.name.getText(), decodeString(ctx.value));
	}

	@Override
	public void exitImportStatement(KELParser.ImportStatementContext ctx) {
		// Each dotted id has already been flattened to "a.b.c" form, because exitDotId runs for
		// the children before this exit.
		for(KELParser.DotIdContext id: ctx.dotId())
			importFile(getString(id),getTokenLocation(id.getStart()));
	}

	/**
	 * Done on enter rather than exit, so the declaration is already stored before its field
	 * mappings and models run and look it up as their parent. The keyword "ENTITY" selects ENTITY
	 * and any other keyword selects ASSOCIATION.
	 */
	@Override
	public void enterEntityDeclaration(KELParser.EntityDeclarationContext ctx) {
		EntityDeclaration e = new EntityDeclaration
		(ctx.t.getText().equals("ENTITY") ? EntityDeclaration.EntityType.ENTITY: EntityDeclaration.EntityType.ASSOCIATION, 
				ctx.ID().getText(),
				getTokenLocation(ctx.t));
		addSymbol(new Symbol(ctx.ID().getText(),e));
		put(ctx,e);
	}

	@Override
	public void enterEntityProperty(KELParser.EntityPropertyContext ctx) {
		// Relays the enclosing declaration down one level, so that grandchildren such as
		// fieldMapping and model rules find it with a single getParentNode step.
		put(ctx, getParentNode(ctx));
	}

	@Override
	public void enterFieldMapping(KELParser.FieldMappingContext ctx) {
		EntityDeclaration e = (EntityDeclaration) this.getParentNode(ctx);
		Mapping map = new Mapping(ctx.fileType().getText(),getTokenLocation(ctx.fileType().getStart()));
		e.addFieldMapping(map);
		put(ctx,map);
	}

	@Override
	public void exitMappingElement(KELParser.MappingElementContext ctx) {
		// The parent's Mapping was stored by enterFieldMapping before this child was entered.
		Mapping map = (Mapping) getParentNode(ctx);
		SourceLocation loc = getTokenLocation(ctx.i);
		String name = ctx.i.getText();
		// An element named UID is always typed "UID", whatever ctx.t says. Otherwise the explicit
		// type is used, or null when none was written.
		String type = name.equals("UID") ? "UID" : ctx.t != null ? ctx.t.getText() : null;
		String fromName = getString(ctx.from);
		List<String> composite = getStringList(ctx.c);
		ElementMapping mapping;

		// Three shapes: a UID with a composite spec maps only the composite ids, other composites
		// keep type and name, and plain elements map from a single source field (null if none was
		// given).
		if (type != null && type.equals("UID") && composite != null) 	
			mapping = new ElementMapping(composite,loc); 
		else if (composite != null) 
			mapping = new ElementMapping(type, name, composite, loc);
		else
			mapping = new ElementMapping(type, name, fromName, loc);

		if (ctx.nspec != null) 
			mapping.setNullValue((Constant) getNode(ctx.nspec));
		map.add(mapping);
	}

	@Override
	public void exitNullSpec(KELParser.NullSpecContext ctx) {
		put(ctx,getNode(ctx.c));
	}

	@Override
	public void exitCompositeIdSpec(KELParser.CompositeIdSpecContext ctx) {
		List<String> ids = new ArrayList<String>();
		for(KELParser.DotIdContext id: ctx.dotId())
			ids.add(getString(id));
		put(ctx, ids);
	}

	@Override
	public void exitSingleRowModel(KELParser.SingleRowModelContext ctx) {
		EntityDeclaration e = (EntityDeclaration) getParentNode(ctx);
		// The true flag marks a single-row model; enterComplexModel uses the constructor without
		// it.
		EntityModel model = new EntityModel(e.getName(), e, true, getTokenLocation(ctx.start));
		e.setModel(model);
	}

	@Override
	public void enterComplexModel(KELParser.ComplexModelContext ctx) {
		EntityDeclaration e = (EntityDeclaration) getParentNode(ctx);
		EntityModel model = new EntityModel(e.getName(), e, getTokenLocation(ctx.start));
		put(ctx, model);
		e.setModel(model);
	}

	@Override
	public void exitSingleValueSubModel(KELParser.SingleValueSubModelContext ctx) {
		EntityModel m = (EntityModel) getParentNode(ctx);
		m.add(ctx.i.getText(),getTokenLocation(ctx.i));
	}

	@Override
	public void exitExplicitSubModel(KELParser.ExplicitSubModelContext ctx) {
		EntityModel m = (EntityModel) getParentNode(ctx);
		// Without an explicit name the first submodel id becomes the name. For ids a and b, the
		// sub-model is called "a" and holds both a and b.
		String name = ctx.n != null ? ctx.n.getText() : ctx.submodelId().get(0).getText();
		EntityModel sm = new EntityModel(name, m.getEntity(), getTokenLocation(ctx.n != null ? ctx.n : ctx.b));
		m.add(name,sm);
		for(KELParser.SubmodelIdContext id: ctx.submodelId())
			sm.add(id.getText(), getTokenLocation(id.start));
	}

	@Override
	public void exitRemainderSubModel(KELParser.RemainderSubModelContext ctx) {
		EntityModel m = (EntityModel) getParentNode(ctx);
		// A remainder sub-model is always registered under the fixed name "ROWS".
		EntityModel sm = new EntityModel("ROWS", m.getEntity(), true, getTokenLocation(ctx.b));
		m.add("ROWS", sm);
	}

	@Override
	public void enterUseElement(KELParser.UseElementContext ctx) {
		// The keyword is stored on enter, so each child entityMapping can read it from its parent
		// when it exits before this node.
		put(ctx, ctx.t.getText());
	}

	@Override
	public void exitUseElement(KELParser.UseElementContext ctx) {
		List<EntityMapping> mappings = new ArrayList<EntityMapping>();
		for(KELParser.EntityMappingContext map: ctx.entityMapping())
			mappings.add((EntityMapping) getNode(map));
		// Each child mapping was built by exitEntityMapping, which runs before this exit.
		Use.create(symTable,getString(ctx.attr), mappings,getTokenLocation(ctx.attr));
	}

	@Override
	public void exitEntityMapping(KELParser.EntityMappingContext ctx) {
		// Reads the keyword that enterUseElement stored on the enclosing use element.
		String type = getString(ctx.getParent());
		EntityMapping em = new EntityMapping(type,ctx.e.getText(),getTokenLocation(ctx.e));

		if (ctx.p != null)
			em.setPrefix(ctx.p.getText());

		if (ctx.f != null) {
			// The filter is kept as raw source text. It runs from the first character of its first
			// token to the last character of its last token inclusive, so the spacing between
			// tokens is preserved.
			int beg =  ctx.f.start.getStartIndex();
			int end = ctx.f.stop.getStopIndex();
			em.setFilter(ctx.start.getInputStream().getText(new Interval(beg,end)));
		}

		// Each override was stored by one of the two MappingOverride exits below.
		for(KELParser.UseMappingOverrideContext override: ctx.useMappingOverride())
			em.add((ElementMapping) getNode(override));

		put(ctx,em);
	}

	@Override
	public void exitNormalMappingOverride(KELParser.NormalMappingOverrideContext ctx) {
		// Overrides carry no type of their own, hence the null first argument.
		ElementMapping map = new ElementMapping(null,ctx.ef.getText(),getString(ctx.from),getTokenLocation(ctx.ef));
		if (ctx.nspec != null) 
			map.setNullValue((Constant) getNode(ctx.nspec));
		put(ctx,map);
	}

	@Override
	public void exitConstantMappingOverride(KELParser.ConstantMappingOverrideContext ctx) {
		ElementMapping map	= new ElementMapping(null,ctx.ef.getText(),(Constant) getNode(ctx.c),getTokenLocation(ctx.ef));
		put(ctx,map);
	}

	@Override
	public void exitDotId(KELParser.DotIdContext ctx) {
		StringBuilder sb = new StringBuilder();
		// Joins the ids with dots, so a, b and c become "a.b.c".
		for(TerminalNode t: ctx.ID()){
			if (sb.length() > 0) sb.append(".");
			sb.append(t.getText());
		}
		put(ctx, sb.toString());
	}

	@Override
	public void enterLogicPropertyStatement(KELParser.LogicPropertyStatementContext ctx) {
		// Set on enter so that logicProduction exits nested inside this statement can read its
		// context, predicate and sub-model.
		currLogic = ctx;
	}

	@Override
	public void exitLogicPropertyStatement(KELParser.LogicPropertyStatementContext ctx) {
		currLogic = null;
		super.exitLogicPropertyStatement(ctx);
	}

	@Override
	public void enterConstantDeclStatement(KELParser.ConstantDeclStatementContext ctx) {
		// Plays the same role as currLogic, for productions nested inside a constant declaration.
		currConstant = ctx;
		super.enterConstantDeclStatement(ctx);
	}

	@Override
	public void exitConstantDeclStatement(KELParser.ConstantDeclStatementContext ctx) {
		currConstant = null;
		super.exitConstantDeclStatement(ctx);
	}

	@Override
	public void exitEntityGeneratorStatement(KELParser.EntityGeneratorStatementContext ctx) {
		// A single predicate object is shared by every production in this statement.
		Exp predicate = (Exp) getNode(ctx.logicPredicate());
		for(KELParser.EntityProductionContext prod: ctx.entityProductions().entityProduction()){

			// Each production becomes a projection over the empty dataset. It holds only the
			// expression children of the production, in source order.
			Projection p = new Projection(Constant.emptydataset,getTokenLocation(prod));

			for(ParseTree expNode: prod.children) {
				if (expNode instanceof KELParser.ExpressionContext) {
					Exp exp = (Exp) getNode(expNode);
					p.add(exp);
				}
			}
			addEntityGenerator(prod.name.getText(),predicate,p);
		}
	}

	@Override
	public void exitLogicPredicate(KELParser.LogicPredicateContext ctx) {
		// Conditions are joined left-nested: e1, e2, e3 become (e1 AND e2) AND e3. With no
		// expressions the result is null.
		Exp cond = null;
		for(KELParser.ExpressionContext e: ctx.expression())
			if (cond==null)
				cond = (Exp) getNode(e);
			else
				cond = new BinaryOp(cond,(Exp)getNode(e),"AND",getTokenLocation(e.start));
		put(ctx,cond);
	}

	@Override
	public void exitLogicProduction(KELParser.LogicProductionContext ctx) {

		// A logic statement context takes precedence over a constant context. When neither is set,
		// the production adds nothing.
		if (this.currLogic != null) {
			String entity = this.currLogic.c.getText();
			String submodel = this.currLogic.mvp != null ? this.currLogic.mvp.getText() : null;

			// The predicate is read from the enclosing statement's p child, which has already
			// exited because it precedes the productions.
			Exp predicate  = (Exp) getNode(this.currLogic.p);
			String name = ctx.name.getText();
			Exp value = (Exp) getNode(ctx.ex);

			addPropertyProduction(entity, submodel, predicate, name, value, 
					getTokenLocation(this.currLogic.c),
					getTokenLocation(ctx.name),
					this.currLogic.mvp != null ? getTokenLocation(this.currLogic.mvp) : null);
		}
		else if (this.currConstant != null) {
			String entity = this.currConstant.c.getText();
			String name = ctx.name.getText();
			Exp value = (Exp) getNode(ctx.ex);

			addConstant(entity, name, value, 
					getTokenLocation(this.currConstant.c),
					getTokenLocation(ctx.name));
		}
	}

	@Override
	public void exitQueryDeclaration(KELParser.QueryDeclarationContext ctx) {
		List<Exp> el = new ArrayList<Exp>();
		for(KELParser.ExpressionContext e: ctx.expression())
			el.add((Exp) getNode(e));

		List<Parameter> params = new ArrayList<Parameter>();
		// The parameter list is optional; without it the query gets an empty list.
		if (ctx.ps != null)
			for(KELParser.QparamContext qp: ctx.ps.qparam()) {
				String type = qp.t != null ? qp.t.getText() : null;
				// An auto-match parameter also gets its name with the first character removed, as
				// computed by getAutoMatchText.
				if (qp.sid != null)  {
					Parameter p = new Parameter(qp.sid.getText(),type,getAutoMatchText(qp.sid.getText()),getTokenLocation(qp));
					params.add(p);
				}
				else {
					Parameter p = new Parameter(qp.id.getText(),type,getTokenLocation(qp));
					params.add(p);
				}
			}

		Query q = new Query(ctx.name.getText(),params,el,getTokenLocation(ctx.name));
		rl.add(q);
	}

	@Override
	public void exitShellDeclaration(KELParser.ShellDeclarationContext ctx) {
		ShellDeclaration sh = new ShellDeclaration(ctx.name.getText(),(Exp) getNode(ctx.ex),getTokenLocation(ctx.name));
		rl.add(sh);
	}

	@Override
	public void exitExpression(KELParser.ExpressionContext ctx) {
		// Passes the boolean expression's node up unchanged, so callers of getNode on an
		// expression see the built Exp.
		put(ctx,getNode(ctx.be));
	}

	@Override
	public void exitBooleanDisjunction(KELParser.BooleanDisjunctionContext ctx) {
		scanBinaryOpList(ctx);
	}

	@Override
	public void exitBooleanConjunction(KELParser.BooleanConjunctionContext ctx) {
		scanBinaryOpList(ctx);
	}

	@Override
	public void exitBooleanTerm(KELParser.BooleanTermContext ctx) {
		if (ctx.op != null) {
			UnaryOp u = new UnaryOp((Exp) getNode(ctx.t), ctx.op.getText(), getTokenLocation(ctx.op));
			put(ctx,u);
		}
		else
			put(ctx,getNode(ctx.a));
	}

	@Override
	public void exitBooleanAtom(KELParser.BooleanAtomContext ctx) {
		scanBinaryOpList(ctx);
	}

	@Override
	public void exitValueExpression(KELParser.ValueExpressionContext ctx) {
		scanBinaryOpList(ctx);
	}

	@Override
	public void exitValueTerm(KELParser.ValueTermContext ctx) {
		scanBinaryOpList(ctx);
	}

	/**
	 * Children alternate operand and operator token, and the operands are folded
	 * left-associatively. For a - b + c the result is BinaryOp(BinaryOp(a,b,"-"),c,"+"). A single
	 * operand passes through unchanged, and the last terminal seen before an operand supplies its
	 * operator.
	 */
	private void scanBinaryOpList(ParserRuleContext ctx) {
		Exp result = null;
		Token op = null;
		for(ParseTree c: ctx.children) {
			if (c instanceof TerminalNode) 
				op = ((TerminalNode) c).getSymbol();
			else {
				Exp next = (Exp) getNode(c);
				if (result == null)
					result = next;
				else
					result = new BinaryOp(result,next,op.getText(),getTokenLocation(op));
			}
		}
		put(ctx,result);
	}

	@Override
	public void exitUnaryValueFactor(KELParser.UnaryValueFactorContext ctx) {
		UnaryOp u = new UnaryOp((Exp) getNode(ctx.f),ctx.op.getText(),getTokenLocation(ctx.op));
		put(ctx,u);
	}

	@Override
	public void exitPropValueFactor(KELParser.PropValueFactorContext ctx) {
		Exp result = (Exp) getNode(ctx.a);
		// An optional trailing property access wraps the atom in a PropertySelect with no range
		// type, valued by the template's v child.
		if (ctx.op != null) {
			Exp value = (Exp) getNode(ctx.tp.v);
			result = new PropertySelect(ctx.tp.id.getText(),result,null,value,getTokenLocation(ctx.tp.id));
		}
		put(ctx,result);
	}

	@Override
	public void exitScopedValueFactor(KELParser.ScopedValueFactorContext ctx) {
		put(ctx,getNode(ctx.se));
	}

	@Override
	public void exitConstValueFactor(KELParser.ConstValueFactorContext ctx) {
		put(ctx,getNode(ctx.c));
	}

	@Override
	public void exitNestedValueFactor(KELParser.NestedValueFactorContext ctx) {
		put(ctx,getNode(ctx.e));
	}

	@Override
	public void exitSetValueFactor(KELParser.SetValueFactorContext ctx) {
		// A set literal becomes an Apply of the internal name "__SETCONST__", with its elements as
		// arguments in source order.
		Apply setcons = new Apply("__SETCONST__",getTokenLocation(ctx.start));
		for(KELParser.ExpressionContext e: ctx.expression())
			setcons.add((Exp) getNode(e));
		put(ctx,setcons);
	}

	@Override
	public void exitProjValueAtom(KELParser.ProjValueAtomContext ctx) {
		// We process this here rather in the sub-level to allow us to
		// know that it is a standalone projection.
		Exp proj = handleProjection(Constant.emptydataset,ctx.p, !peekNamed(),getTokenLocation(ctx.start));
		put(ctx,proj);
	}

	@Override
	public void exitIdValueAtom(KELParser.IdValueAtomContext ctx) {
		put(ctx,getNode(ctx.id));
	}

	@Override
	public void exitAutoMatchValueAtom(KELParser.AutoMatchValueAtomContext ctx) {
		Reference r = new Reference(ctx.sid.getText(),getTokenLocation(ctx.sid));
		put(ctx,r);
	}

	@Override
	public void exitQueryOpValueAtom(KELParser.QueryOpValueAtomContext ctx) {
		Exp result = (Exp) getNode(ctx.base);
		// Operators are applied left to right, each wrapping the previous result. base(x).f
		// therefore becomes a FieldSelect over the filter or call built for (x).
		for(KELParser.QueryFuncOpContext op: ctx.queryFuncOp())
			result = handleQueryFuncOp(result,op);
		put(ctx,result);
	}

	private Exp handleQueryFuncOp(Exp base, KELParser.QueryFuncOpContext op) {
		// When there are arguments and the base is not a known function reference, the call
		// becomes a filter. Otherwise it becomes an Apply, and handleFunction expects the base to
		// be a Reference.
		if (op.f != null)
			// Arguments on a base that is not a known function form a filter
			if (!isFunction(base) && op.f.expression().size() != 0 )
				return handleFilter(base,op.f);
			else
				return handleFunction(base,op.f);

		if (op.p != null )
			return handleProjection(base, op.p,false,base.getSource());

		if (op.fs != null)
			return handleFieldSelect(base, op.fs);

		// Reached only when the operator carries none of the three alternatives.
		return null;
	}

	private Exp handleFunction(Exp base, KELParser.FuncOrFilterContext func) {

		// The function name comes from the reference id, and any argument whose node is null is
		// left out.
		Apply a = new Apply(((Reference) base).getId(),base.getSource());
		for(KELParser.ExpressionContext e: func.expression()) {
			Exp node = (Exp) getNode(e);
			if (node != null) a.add(node);
		}

		return a;
	}

	private Exp handleFilter(Exp base, KELParser.FuncOrFilterContext filter) {
		Exp cond = null;
		for(KELParser.ExpressionContext e: filter.expression())
			if (cond==null)
				cond = (Exp) getNode(e);
			else
				cond = new BinaryOp(cond,(Exp)getNode(e),"AND",getTokenLocation(e.start));
		return new Filter(base,cond, base.getSource());
	}

	private Exp handleProjection(Exp base, KELParser.EntityProjectionContext proj, boolean anonymous, SourceLocation source) {
		// Every projection built here is marked DEDUP.
		Projection p = new Projection(base,true,anonymous,Projection.ProjectionKind.DEDUP,source);

		for(KELParser.NamedExpressionContext e: proj.namedExpression()) {
			// A name is present only when exitNamedExpression stored one for this child.
			String name = getString(e);
			if (name != null)
				p.add((Exp) getNode(e),name);
			else
				p.add((Exp) getNode(e));
		}
		return p;
	}

	private Exp handleFieldSelect(Exp base, KELParser.FieldSelectorContext selector) {
		FieldSelect fs = new FieldSelect(base,selector.id.getText(),getTokenLocation(selector));
		return fs;
	}

	// In some cases, an expression like a.b() should be interpreted as a special projection.  This
	// keeps track of whether we are in a named effect or not.
	//
	@Override
	public void enterNamedExpression(KELParser.NamedExpressionContext ctx) {
		// The flag is pushed on enter so that a projection atom inside this expression can read it
		// through peekNamed when it exits.
		pushNamed(ctx.n != null);
	}

	@Override
	public void exitNamedExpression(KELParser.NamedExpressionContext ctx) {
		// Both the name and the expression are stored under the same node, in the string map and
		// the node map respectively.
		if (ctx.n != null) 
			put(ctx,ctx.n.getText());
		put(ctx,getNode(ctx.ex));
		// Popped only after the whole subtree has exited, so the flag covers every projection
		// nested within.
		popNamed();
	}

	@Override
	public void exitSelfScopeExpression(KELParser.SelfScopeExpressionContext ctx) {
		// SELF, OUTER and explicit scope expressions differ only in the range argument: a range
		// type for the first two, and the built scope expression for explicit ones.
		PropertySelect ps = new PropertySelect(ctx.p.id.getText(),
				PropertySelect.RangeType.SELF,
				getScopeExpressionId(ctx),
				(Exp) getNode(ctx.p.v),
				getTokenLocation(ctx.p));
		put(ctx,ps);
	}

	@Override
	public void exitOuterScopeExpression(KELParser.OuterScopeExpressionContext ctx) {
		PropertySelect ps = new PropertySelect(ctx.p.id.getText(),
				PropertySelect.RangeType.OUTER,
				getScopeExpressionId(ctx),
				(Exp) getNode(ctx.p.v),
				getTokenLocation(ctx.p));
		put(ctx,ps);
	}

	@Override
	public void exitExplicitScopeExpression(KELParser.ExplicitScopeExpressionContext ctx) {
		PropertySelect ps = new PropertySelect(ctx.p.id.getText(),
				(Exp) getNode(ctx.se),
				getScopeExpressionId(ctx),
				(Exp) getNode(ctx.p.v),
				getTokenLocation(ctx.p));
		put(ctx,ps);
	}

	private Exp getScopeExpressionId(ParserRuleContext ctx) {
		// Assumes the scope expression is a direct child of a scopedValueFactor and reads that
		// parent's ref child as the scope id.
		KELParser.ScopedValueFactorContext parentCtx = (KELParser.ScopedValueFactorContext) ctx.getParent();
		return (Exp) getNode(parentCtx.ref);
	}

	@Override
	public void exitQualifiedId(KELParser.QualifiedIdContext ctx) {
		// a.b.c becomes FieldSelect(FieldSelect(Reference a, "b"), "c"), with the first id as the
		// root reference.
		Exp result = null;
		for(KELParser.SimpleIdContext id: ctx.simpleId()) {
			if (result == null) 
				result = new Reference(id.getText(),getTokenLocation(id));
			else
				result = new FieldSelect(result,id.getText(),getTokenLocation(id));
		}
		put(ctx,result);
	}

	@Override
	public void exitSimpleLeadingId(KELParser.SimpleLeadingIdContext ctx) {
		put(ctx, getNode(ctx.id));
	}

	@Override
	public void exitTemplateId(KELParser.TemplateIdContext ctx) {
		// A template id is a Reference built with the flags false, true, true, unlike the plain
		// two-argument form in exitSimpleId.
		Reference r = new Reference(ctx.id.getText(),null,false,true,true,getTokenLocation(ctx.id));
		put(ctx, r);
	}

	@Override
	public void exitSimpleId(KELParser.SimpleIdContext ctx) {
		Reference r = new Reference(ctx.id.getText(),getTokenLocation(ctx.id));
		put(ctx, r);
	}

	@Override
	public void exitNonSetConstant(KELParser.NonSetConstantContext ctx) {
		// Relays whichever constant alternative is the first child.
		put(ctx,getNode(ctx.getChild(0)));
	}

	@Override
	public void exitStringConstant(KELParser.StringConstantContext ctx) {
		Constant c = new Constant(decodeString(ctx.s),getTokenLocation(ctx.s));
		put(ctx,c);
	}

	@Override
	public void exitRealConstant(KELParser.RealConstantContext ctx) {
		Constant c = new Constant(decodeReal(ctx.r),getTokenLocation(ctx.r));
		put(ctx,c);
	}

	@Override
	public void exitTrueConstant(KELParser.TrueConstantContext ctx) {
		Constant c = new Constant(true,getTokenLocation(ctx.b));
		put(ctx,c);
	}

	@Override
	public void exitFalseConstant(KELParser.FalseConstantContext ctx) {
		Constant c = new Constant(false,getTokenLocation(ctx.b));
		put(ctx,c);
	}

	@Override
	public void exitGeneralIntConstant(KELParser.GeneralIntConstantContext ctx) {
		put(ctx,getNode(ctx.i));
	}

	@Override
	public void exitDecIntConstant(KELParser.DecIntConstantContext ctx) {
		Constant c = new Constant(decodeInt(ctx.i),getTokenLocation(ctx.i));
		put(ctx,c);
	}

	@Override
	public void exitNegIntCosntant(KELParser.NegIntCosntantContext ctx) {
		// Negates the decoded magnitude. If decodeInt reports a range error it yields 1, so the
		// constant becomes -1.
		Constant c = new Constant(-decodeInt(ctx.i),getTokenLocation(ctx.i));
		put(ctx,c);
	}

	@Override
	public void exitHexConstant(KELParser.HexConstantContext ctx) {
		Constant c = new Constant(decodeHex(ctx.i),getTokenLocation(ctx.i));
		put(ctx,c);
	}

	@Override
	public void exitBinConstant(KELParser.BinConstantContext ctx) {
		Constant c = new Constant(decodeBin(ctx.i),getTokenLocation(ctx.i));
		put(ctx,c);
	}

	@Override
	public void exitEmptySetConstant(KELParser.EmptySetConstantContext ctx) {
		// The empty set is built with a null element.
		Constant c = Constant.set(null,getTokenLocation(ctx));
		put(ctx,c);
	}

	private String getString(ParseTree node) {
		return stringValues.get(node);
	}

	private SemanticElement getNode(ParseTree node) {
		return nodeValues.get(node);
	}

	private SemanticElement getParentNode(ParseTree node) {
		return nodeValues.get(node.getParent());
	}

	private List<String> getStringList(ParseTree node) {
		return stringListValues.get(node);
	}
	private void put(ParseTree node, String value) {
		stringValues.put(node,value);
	}

	private void put(ParseTree node, SemanticElement value) {
		nodeValues.put(node,value);
	}

	private void put(ParseTree node, List<String> value) {
		stringListValues.put(node,value);
	}

	private void pushNamed(boolean on){
		named.push(on);
	}

	private void popNamed() {
		named.pop();
	}

	private boolean peekNamed() {
		// Returns false when no named expression encloses the current node.
		return named.isEmpty() ? false : named.peek();
	}

	private void addSymbol(Symbol s) {
		// A duplicate is reported at the new symbol's source location, and the new symbol is still
		// added afterwards.
		SemanticElement t = symTable.GetBinding(s.getName());
		if (t != null) {
			ErrorManager.errors.report(Errors.ENTITY_ALREADY_DECLARED,s.getBinding().getSource(),s.getName());
		}
		symTable.Add(s);
	}

	private static SourceLocation getTokenLocation(Token t) {
		return new SourceLocation(t);
	}

	private static SourceLocation getTokenLocation(ParserRuleContext t) {
		return new SourceLocation(t.start);
	}

	private boolean isFunction(Exp e) {
		if (e.getCode() != Exp.Codes.REFERENCE)
			return false;
		else
			return Functions.exists(((Reference)e).getId(),false);
	}

	private String getAutoMatchText(String id) {
		// Drops the first character of the auto-match id.
		return id.substring(1);
	}

	private String decodeString(Token s) {
		String str = s.getText();
		// Strips the surrounding quote characters. Escapes are then handled one at a time, and
		// each case advances i past what it consumed.
		str = str.substring(1,str.length()-1);
		if (str.contains("\\")) {
			StringBuilder b = new StringBuilder(str.length());
			for(int i = 0; i < str.length(); )
				if (str.charAt(i)=='\\')
					switch(str.charAt(i+1)) {
					case '0': 
					case '1': 
					case '2': 
					case '3': 
					case '4': 
					case '5': 
					case '6': 
					case '7': 
						// An octal escape always consumes three digits after the backslash: "\101"
						// parses base 8 to code 65 and i advances by 4.
						b.append((char) Integer.parseInt(str.substring(i+1,i+4), 8)); i += 4; continue;
					case 'r': b.append("\r"); i += 2; continue;
					case 'n': b.append("\n"); i += 2; continue;
					case 't': b.append("\t"); i += 2; continue;
					case '\\': b.append("\\"); i += 2; continue;
					case '\'': b.append("'"); i += 2; continue;
					// Any other escaped character stands for itself, so a backslash followed by q
					// yields q.
					default : b.append(str.charAt(i+1)); i += 2; continue;
					}
				else
					b.append(str.charAt(i++));
			return b.toString(); 
		}
		else
			return str;
	}

	private long decodeInt(Token i) {
		try {
			// On overflow the error is reported and 1 is returned, so building can continue and
			// collect further errors.
			return Long.parseLong(i.getText());
		}
		catch(NumberFormatException e) {
			ErrorManager.errors.report(Errors.INT_NOT_IN_RANGE,getTokenLocation(i),i.getText());
			return 1;
		}
	}

	private long decodeHex(Token h) {
		try {
			String s = h.getText();
			// Accepts either form: "1Fx" loses its trailing x and "0x1F" loses its two-character
			// prefix. Both become "1F", which is 31.
			s = s.substring(s.length()-1).equals("x") ? s.substring(0,s.length()-1) : s.substring(2);
			return Long.parseLong(s, 16);
		}
		catch(NumberFormatException e) {
			ErrorManager.errors.report(Errors.INT_NOT_IN_RANGE,getTokenLocation(h),h.getText());
			return 1;
		}
	}

	private long decodeBin(Token b) {
		try {
			String s = b.getText();
			// Same two forms as hex: "101b" and "0b101" both become "101", which is 5.
			s = s.substring(s.length()-1).equals("b") ? s.substring(0,s.length()-1) : s.substring(2);
			return Long.parseLong(s, 2);
		}
		catch(NumberFormatException e) {
			ErrorManager.errors.report(Errors.INT_NOT_IN_RANGE,getTokenLocation(b),b.getText());
			return 1;
		}
	}

	private double decodeReal(Token d) {
		try {
			// Like the integer decoders, reports the error and returns 1.0 when parsing fails.
			return Double.parseDouble(d.getText());
		}
		catch(NumberFormatException e) {
			ErrorManager.errors.report(Errors.REAL_NOT_IN_RANGE,getTokenLocation(d),d.getText());
			return 1.0;
		}
	}

	private void addPropertyProduction(String context, String subcontext, 
			Exp predicate, String propertyName, Exp propertyValue,
			SourceLocation contextSource, SourceLocation propSource, SourceLocation submodelSource) {
		// A null part means the production failed earlier, so nothing is added and nothing more is
		// reported.
		if (context == null || propertyName == null || propertyValue == null)
			return;  // in this case,there is an error
		SemanticElement def = symTable.GetBinding(context);
		// The context name must be bound to an EntityDeclaration; any other binding is reported as
		// ENTITY_REQUIRED.
		if (def == null || !(def instanceof EntityDeclaration)) {
			ErrorManager.errors.report(Errors.ENTITY_REQUIRED,contextSource, context);
			return;  // in this case, there is an error
		}
		EntityDeclaration entity = (EntityDeclaration) def;
		entity.addProduction(subcontext, propertyName, predicate, propertyValue, propSource, submodelSource);
	}

	private void addEntityGenerator(String entityName, Exp predicate, Projection definition) {
		// The generator is attached only if the name is bound to an entity declaration.
		SemanticElement def = symTable.GetBinding(entityName);
		if (def == null || !(def instanceof EntityDeclaration)) {
			ErrorManager.errors.report(Errors.ENTITY_REQUIRED,definition.getSource(), entityName);
			return;  // in this case, there is an error
		}
		EntityDeclaration entity = (EntityDeclaration) def;
		entity.addGenerator(predicate, definition);
	}

	@SuppressWarnings("deprecation")
	private void addConstant(String context, String constantName,
			Exp constantValue, SourceLocation contextSource, SourceLocation constantSource) {
		if (context == null || constantName == null || constantValue == null)
			return;  // in this case,there is an error
		SemanticElement def = symTable.GetBinding(context);
		if (def == null || !(def instanceof EntityDeclaration)) {
			ErrorManager.errors.report(Errors.ENTITY_REQUIRED,contextSource, context);
			return;  // in this case, there is an error
		}
		// A constant name that is not all upper case is reported, but the constant is still added.
		if (constantName.compareTo(constantName.toUpperCase()) != 0)
			ErrorManager.errors.report(Errors.CONSTANT_MUST_BE_UPPER,constantSource);
		EntityDeclaration entity = (EntityDeclaration) def;
		entity.addConstant(constantName,  constantValue, constantSource);
	}

	private void setOption(String name, String value) {
		// Options act only in the top-level file. They are turned into an argument array such as
		// {"--name", "value"} and handed to CommandLineOptions; the object is not kept, so any
		// effect comes from its constructor.
		if (this.nestingLevel == 0) {
			List<String> opts = new ArrayList<String>();
			opts.add("--"+name);
			if (value != null) opts.add(value);
			String[] optArr = opts.toArray(new String[0]);			
			new CommandLineOptions(optArr, true);
		}
	}

	// This walks the parse tree and builds the semantic model
	//
	public void parseStream(CharStream sourceStream) {
		KELLexer lex = new KELLexer(sourceStream);
		CommonTokenStream tokens = new CommonTokenStream(lex);
		KELParser parser = new KELParser(tokens);
		// Both the lexer and the parser report through the same listener.
		errorHandler.attach(lex);
		errorHandler.attach(parser);
		ParseTree tree = parser.program();
		// The tree is walked only when there were no syntax errors, so listener callbacks never
		// see a partial tree. lineCount grows only for such parses, by the line where the lexer
		// stopped.
		if (tree != null && parser.getNumberOfSyntaxErrors() == 0) {
			this.lineCount += lex.getLine();
			Logger.logger.logParse(tree.toStringTree(parser));
			ParseTreeWalker walker = new ParseTreeWalker();
			// Walking calls back into this builder, and an import met during the walk re-enters
			// parseStream for the imported file before the walk continues.
			walker.walk(this,tree);
		}
	}

	// This takes an import specification and looks for an associated KEL file.
	//
	private void importFile(String id, SourceLocation source) {
		if (!imports.contains(id)) {
			imports.add(id);
			// When only calculating imports or submitting, the id is recorded but the file is
			// neither located nor read.
			if (CompilerProperties.props.CALCULATE_IMPORTS || CompilerProperties.props.SUBMIT) return;
			String fn = findFile(id, source);
			// An imported file is one level down: its options don't apply.
			nestingLevel++;
			// Anything thrown while reading or parsing the import is reported rather than
			// propagated. nestingLevel is therefore restored in every case.
			if (fn != null) try {
				CharStream sourceStream = getSourceStream(fn);
				parseStream(sourceStream);
			} catch (Throwable e) {
				ErrorManager.errors.report(Errors.exceptionToError(e));
			}
			nestingLevel--;
		}
	}

	// Uses the module/dir prefix and the search path to find a file
	//
	private String findFile(String id, SourceLocation source) {
		// Dots become directory separators: "a.b" becomes "a/b.kel" on Unix-style systems.
		String name = FilenameUtils.separatorsToSystem(id.replace(".", File.separator)) + ".kel";
		String testName;
		// The first directory holding a regular file of that name wins.
		for(String dir: searchPath.split(" *[;"+File.pathSeparator+"] *")) {
			testName = FilenameUtils.concat(dir, name);
			if (new File(testName).isFile()) return testName;
		}
		// If it is not found in the search path, try again with the module name
		// as prefix.
		if (!id.contains("."))
			return findFile(CompilerProperties.props.MODULE_NAME+"."+id, source);
		ErrorManager.errors.report(Errors.IMPORT_NOT_FOUND,source,name);
		return null;
	}

	/**
	 * Reads the file as UTF-8 and registers it with SourceFile under its name. I/O failures are
	 * rethrown as KELIOException carrying that name.
	 */
	public static CharStream getSourceStream(String sourceName) throws Exception {
		try {
			ANTLRFileStream s = new ANTLRFileStream(sourceName,"UTF-8");
			SourceFile.create(sourceName,s);
			return s;
		} catch (IOException e) {
			throw new KELIOException(e,sourceName);
		}
	}

	/**
	 * Same as the file version, but reads from a caller-supplied stream, decoded as UTF-8 and
	 * registered under sourceName.
	 */
	public static CharStream getSourceStream(String sourceName, InputStream source) throws Exception {
		try {
			ANTLRInputStream s = new ANTLRInputStream(new InputStreamReader(source,"UTF-8"));
			SourceFile.create(sourceName,s);
			return s;
		} catch (IOException e) {
			throw new KELIOException(e,sourceName);
		}
	}
}
