package org.lanvira.kelbase.parse;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Listener with one enter and one exit callback per rule of the KEL grammar, and per labeled
 * alternative where a rule has them (valueFactor, valueAtom). A ParseTreeWalker calls enter before
 * visiting a node's children and exit after all of them, so an exit handler sees every descendant
 * already processed. Labeled alternatives get their own callbacks instead of a shared valueFactor
 * or valueAtom pair.
 */
public interface KELListener extends ParseTreeListener {
	void enterProgram(KELParser.ProgramContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#program}.
	 * @param ctx the parse tree
	 */
	void exitProgram(KELParser.ProgramContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(KELParser.StatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(KELParser.StatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#optionBool}.
	 * @param ctx the parse tree
	 */
	void enterOptionBool(KELParser.OptionBoolContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#optionBool}.
	 * @param ctx the parse tree
	 */
	void exitOptionBool(KELParser.OptionBoolContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#optionStr}.
	 * @param ctx the parse tree
	 */
	void enterOptionStr(KELParser.OptionStrContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#optionStr}.
	 * @param ctx the parse tree
	 */
	void exitOptionStr(KELParser.OptionStrContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#optionInt}.
	 * @param ctx the parse tree
	 */
	void enterOptionInt(KELParser.OptionIntContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#optionInt}.
	 * @param ctx the parse tree
	 */
	void exitOptionInt(KELParser.OptionIntContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#importStatement}.
	 * @param ctx the parse tree
	 */
	void enterImportStatement(KELParser.ImportStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#importStatement}.
	 * @param ctx the parse tree
	 */
	void exitImportStatement(KELParser.ImportStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterEntityDeclaration(KELParser.EntityDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitEntityDeclaration(KELParser.EntityDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityProperty}.
	 * @param ctx the parse tree
	 */
	void enterEntityProperty(KELParser.EntityPropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityProperty}.
	 * @param ctx the parse tree
	 */
	void exitEntityProperty(KELParser.EntityPropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#fieldMapping}.
	 * @param ctx the parse tree
	 */
	void enterFieldMapping(KELParser.FieldMappingContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#fieldMapping}.
	 * @param ctx the parse tree
	 */
	void exitFieldMapping(KELParser.FieldMappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#fileType}.
	 * @param ctx the parse tree
	 */
	void enterFileType(KELParser.FileTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#fileType}.
	 * @param ctx the parse tree
	 */
	void exitFileType(KELParser.FileTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#mappingElement}.
	 * @param ctx the parse tree
	 */
	void enterMappingElement(KELParser.MappingElementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#mappingElement}.
	 * @param ctx the parse tree
	 */
	void exitMappingElement(KELParser.MappingElementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#nullSpec}.
	 * @param ctx the parse tree
	 */
	void enterNullSpec(KELParser.NullSpecContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#nullSpec}.
	 * @param ctx the parse tree
	 */
	void exitNullSpec(KELParser.NullSpecContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#compositeIdSpec}.
	 * @param ctx the parse tree
	 */
	void enterCompositeIdSpec(KELParser.CompositeIdSpecContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#compositeIdSpec}.
	 * @param ctx the parse tree
	 */
	void exitCompositeIdSpec(KELParser.CompositeIdSpecContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#complexModel}.
	 * @param ctx the parse tree
	 */
	void enterComplexModel(KELParser.ComplexModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#complexModel}.
	 * @param ctx the parse tree
	 */
	void exitComplexModel(KELParser.ComplexModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#singleRowModel}.
	 * @param ctx the parse tree
	 */
	void enterSingleRowModel(KELParser.SingleRowModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#singleRowModel}.
	 * @param ctx the parse tree
	 */
	void exitSingleRowModel(KELParser.SingleRowModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#singleValueSubModel}.
	 * @param ctx the parse tree
	 */
	void enterSingleValueSubModel(KELParser.SingleValueSubModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#singleValueSubModel}.
	 * @param ctx the parse tree
	 */
	void exitSingleValueSubModel(KELParser.SingleValueSubModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#remainderSubModel}.
	 * @param ctx the parse tree
	 */
	void enterRemainderSubModel(KELParser.RemainderSubModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#remainderSubModel}.
	 * @param ctx the parse tree
	 */
	void exitRemainderSubModel(KELParser.RemainderSubModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#explicitSubModel}.
	 * @param ctx the parse tree
	 */
	void enterExplicitSubModel(KELParser.ExplicitSubModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#explicitSubModel}.
	 * @param ctx the parse tree
	 */
	void exitExplicitSubModel(KELParser.ExplicitSubModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#submodelId}.
	 * @param ctx the parse tree
	 */
	void enterSubmodelId(KELParser.SubmodelIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#submodelId}.
	 * @param ctx the parse tree
	 */
	void exitSubmodelId(KELParser.SubmodelIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#useDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterUseDeclaration(KELParser.UseDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#useDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitUseDeclaration(KELParser.UseDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#useElement}.
	 * @param ctx the parse tree
	 */
	void enterUseElement(KELParser.UseElementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#useElement}.
	 * @param ctx the parse tree
	 */
	void exitUseElement(KELParser.UseElementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityMapping}.
	 * @param ctx the parse tree
	 */
	void enterEntityMapping(KELParser.EntityMappingContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityMapping}.
	 * @param ctx the parse tree
	 */
	void exitEntityMapping(KELParser.EntityMappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#normalMappingOverride}.
	 * @param ctx the parse tree
	 */
	void enterNormalMappingOverride(KELParser.NormalMappingOverrideContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#normalMappingOverride}.
	 * @param ctx the parse tree
	 */
	void exitNormalMappingOverride(KELParser.NormalMappingOverrideContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#constantMappingOverride}.
	 * @param ctx the parse tree
	 */
	void enterConstantMappingOverride(KELParser.ConstantMappingOverrideContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#constantMappingOverride}.
	 * @param ctx the parse tree
	 */
	void exitConstantMappingOverride(KELParser.ConstantMappingOverrideContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#dotId}.
	 * @param ctx the parse tree
	 */
	void enterDotId(KELParser.DotIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#dotId}.
	 * @param ctx the parse tree
	 */
	void exitDotId(KELParser.DotIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicStatement}.
	 * @param ctx the parse tree
	 */
	void enterLogicStatement(KELParser.LogicStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicStatement}.
	 * @param ctx the parse tree
	 */
	void exitLogicStatement(KELParser.LogicStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicPredicate}.
	 * @param ctx the parse tree
	 */
	void enterLogicPredicate(KELParser.LogicPredicateContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicPredicate}.
	 * @param ctx the parse tree
	 */
	void exitLogicPredicate(KELParser.LogicPredicateContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicProductions}.
	 * @param ctx the parse tree
	 */
	void enterLogicProductions(KELParser.LogicProductionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicProductions}.
	 * @param ctx the parse tree
	 */
	void exitLogicProductions(KELParser.LogicProductionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicProduction}.
	 * @param ctx the parse tree
	 */
	void enterLogicProduction(KELParser.LogicProductionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicProduction}.
	 * @param ctx the parse tree
	 */
	void exitLogicProduction(KELParser.LogicProductionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#queryDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterQueryDeclaration(KELParser.QueryDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#queryDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitQueryDeclaration(KELParser.QueryDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#qparams}.
	 * @param ctx the parse tree
	 */
	void enterQparams(KELParser.QparamsContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#qparams}.
	 * @param ctx the parse tree
	 */
	void exitQparams(KELParser.QparamsContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#qparam}.
	 * @param ctx the parse tree
	 */
	void enterQparam(KELParser.QparamContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#qparam}.
	 * @param ctx the parse tree
	 */
	void exitQparam(KELParser.QparamContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#typeId}.
	 * @param ctx the parse tree
	 */
	void enterTypeId(KELParser.TypeIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#typeId}.
	 * @param ctx the parse tree
	 */
	void exitTypeId(KELParser.TypeIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#shellDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterShellDeclaration(KELParser.ShellDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#shellDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitShellDeclaration(KELParser.ShellDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(KELParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(KELParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanDisjunction}.
	 * @param ctx the parse tree
	 */
	void enterBooleanDisjunction(KELParser.BooleanDisjunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanDisjunction}.
	 * @param ctx the parse tree
	 */
	void exitBooleanDisjunction(KELParser.BooleanDisjunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanConjunction}.
	 * @param ctx the parse tree
	 */
	void enterBooleanConjunction(KELParser.BooleanConjunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanConjunction}.
	 * @param ctx the parse tree
	 */
	void exitBooleanConjunction(KELParser.BooleanConjunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanTerm}.
	 * @param ctx the parse tree
	 */
	void enterBooleanTerm(KELParser.BooleanTermContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanTerm}.
	 * @param ctx the parse tree
	 */
	void exitBooleanTerm(KELParser.BooleanTermContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanAtom}.
	 * @param ctx the parse tree
	 */
	void enterBooleanAtom(KELParser.BooleanAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanAtom}.
	 * @param ctx the parse tree
	 */
	void exitBooleanAtom(KELParser.BooleanAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#valueExpression}.
	 * @param ctx the parse tree
	 */
	void enterValueExpression(KELParser.ValueExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#valueExpression}.
	 * @param ctx the parse tree
	 */
	void exitValueExpression(KELParser.ValueExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#valueTerm}.
	 * @param ctx the parse tree
	 */
	void enterValueTerm(KELParser.ValueTermContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#valueTerm}.
	 * @param ctx the parse tree
	 */
	void exitValueTerm(KELParser.ValueTermContext ctx);
	/**
	 * Enter a parse tree produced by the {@code unaryValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void enterUnaryValueFactor(KELParser.UnaryValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by the {@code unaryValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void exitUnaryValueFactor(KELParser.UnaryValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by the {@code propValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void enterPropValueFactor(KELParser.PropValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by the {@code propValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void exitPropValueFactor(KELParser.PropValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by the {@code scopedValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void enterScopedValueFactor(KELParser.ScopedValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by the {@code scopedValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void exitScopedValueFactor(KELParser.ScopedValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by the {@code constValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void enterConstValueFactor(KELParser.ConstValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by the {@code constValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void exitConstValueFactor(KELParser.ConstValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by the {@code nestedValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void enterNestedValueFactor(KELParser.NestedValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by the {@code nestedValueFactor}
	 * labeled alternative in {@link KELParser#valueFactor}.
	 * @param ctx the parse tree
	 */
	void exitNestedValueFactor(KELParser.NestedValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by the {@code queryOpValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void enterQueryOpValueAtom(KELParser.QueryOpValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by the {@code queryOpValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void exitQueryOpValueAtom(KELParser.QueryOpValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by the {@code ProjValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void enterProjValueAtom(KELParser.ProjValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by the {@code ProjValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void exitProjValueAtom(KELParser.ProjValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by the {@code idValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void enterIdValueAtom(KELParser.IdValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by the {@code idValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void exitIdValueAtom(KELParser.IdValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by the {@code autoMatchValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void enterAutoMatchValueAtom(KELParser.AutoMatchValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by the {@code autoMatchValueAtom}
	 * labeled alternative in {@link KELParser#valueAtom}.
	 * @param ctx the parse tree
	 */
	void exitAutoMatchValueAtom(KELParser.AutoMatchValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#queryFuncOp}.
	 * @param ctx the parse tree
	 */
	void enterQueryFuncOp(KELParser.QueryFuncOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#queryFuncOp}.
	 * @param ctx the parse tree
	 */
	void exitQueryFuncOp(KELParser.QueryFuncOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#funcOrFilter}.
	 * @param ctx the parse tree
	 */
	void enterFuncOrFilter(KELParser.FuncOrFilterContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#funcOrFilter}.
	 * @param ctx the parse tree
	 */
	void exitFuncOrFilter(KELParser.FuncOrFilterContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityProjection}.
	 * @param ctx the parse tree
	 */
	void enterEntityProjection(KELParser.EntityProjectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityProjection}.
	 * @param ctx the parse tree
	 */
	void exitEntityProjection(KELParser.EntityProjectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#namedExpression}.
	 * @param ctx the parse tree
	 */
	void enterNamedExpression(KELParser.NamedExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#namedExpression}.
	 * @param ctx the parse tree
	 */
	void exitNamedExpression(KELParser.NamedExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#fieldSelector}.
	 * @param ctx the parse tree
	 */
	void enterFieldSelector(KELParser.FieldSelectorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#fieldSelector}.
	 * @param ctx the parse tree
	 */
	void exitFieldSelector(KELParser.FieldSelectorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#selfScopeExpression}.
	 * @param ctx the parse tree
	 */
	void enterSelfScopeExpression(KELParser.SelfScopeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#selfScopeExpression}.
	 * @param ctx the parse tree
	 */
	void exitSelfScopeExpression(KELParser.SelfScopeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#outerScopeExpression}.
	 * @param ctx the parse tree
	 */
	void enterOuterScopeExpression(KELParser.OuterScopeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#outerScopeExpression}.
	 * @param ctx the parse tree
	 */
	void exitOuterScopeExpression(KELParser.OuterScopeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#explicitScopeExpression}.
	 * @param ctx the parse tree
	 */
	void enterExplicitScopeExpression(KELParser.ExplicitScopeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#explicitScopeExpression}.
	 * @param ctx the parse tree
	 */
	void exitExplicitScopeExpression(KELParser.ExplicitScopeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#tableProperty}.
	 * @param ctx the parse tree
	 */
	void enterTableProperty(KELParser.TablePropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#tableProperty}.
	 * @param ctx the parse tree
	 */
	void exitTableProperty(KELParser.TablePropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#func_id}.
	 * @param ctx the parse tree
	 */
	void enterFunc_id(KELParser.Func_idContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#func_id}.
	 * @param ctx the parse tree
	 */
	void exitFunc_id(KELParser.Func_idContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#qualifiedId}.
	 * @param ctx the parse tree
	 */
	void enterQualifiedId(KELParser.QualifiedIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#qualifiedId}.
	 * @param ctx the parse tree
	 */
	void exitQualifiedId(KELParser.QualifiedIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#simpleId}.
	 * @param ctx the parse tree
	 */
	void enterSimpleId(KELParser.SimpleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#simpleId}.
	 * @param ctx the parse tree
	 */
	void exitSimpleId(KELParser.SimpleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#constant}.
	 * @param ctx the parse tree
	 */
	void enterConstant(KELParser.ConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#constant}.
	 * @param ctx the parse tree
	 */
	void exitConstant(KELParser.ConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#stringConstant}.
	 * @param ctx the parse tree
	 */
	void enterStringConstant(KELParser.StringConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#stringConstant}.
	 * @param ctx the parse tree
	 */
	void exitStringConstant(KELParser.StringConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#realConstant}.
	 * @param ctx the parse tree
	 */
	void enterRealConstant(KELParser.RealConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#realConstant}.
	 * @param ctx the parse tree
	 */
	void exitRealConstant(KELParser.RealConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#trueConstant}.
	 * @param ctx the parse tree
	 */
	void enterTrueConstant(KELParser.TrueConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#trueConstant}.
	 * @param ctx the parse tree
	 */
	void exitTrueConstant(KELParser.TrueConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#falseConstant}.
	 * @param ctx the parse tree
	 */
	void enterFalseConstant(KELParser.FalseConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#falseConstant}.
	 * @param ctx the parse tree
	 */
	void exitFalseConstant(KELParser.FalseConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#generalIntConstant}.
	 * @param ctx the parse tree
	 */
	void enterGeneralIntConstant(KELParser.GeneralIntConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#generalIntConstant}.
	 * @param ctx the parse tree
	 */
	void exitGeneralIntConstant(KELParser.GeneralIntConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#decIntConstant}.
	 * @param ctx the parse tree
	 */
	void enterDecIntConstant(KELParser.DecIntConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#decIntConstant}.
	 * @param ctx the parse tree
	 */
	void exitDecIntConstant(KELParser.DecIntConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#negIntCosntant}.
	 * @param ctx the parse tree
	 */
	void enterNegIntCosntant(KELParser.NegIntCosntantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#negIntCosntant}.
	 * @param ctx the parse tree
	 */
	void exitNegIntCosntant(KELParser.NegIntCosntantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#hexConstant}.
	 * @param ctx the parse tree
	 */
	void enterHexConstant(KELParser.HexConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#hexConstant}.
	 * @param ctx the parse tree
	 */
	void exitHexConstant(KELParser.HexConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#binConstant}.
	 * @param ctx the parse tree
	 */
	void enterBinConstant(KELParser.BinConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#binConstant}.
	 * @param ctx the parse tree
	 */
	void exitBinConstant(KELParser.BinConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#emptySetConstant}.
	 * @param ctx the parse tree
	 */
	void enterEmptySetConstant(KELParser.EmptySetConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#emptySetConstant}.
	 * @param ctx the parse tree
	 */
	void exitEmptySetConstant(KELParser.EmptySetConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#stringSetConstant}.
	 * @param ctx the parse tree
	 */
	void enterStringSetConstant(KELParser.StringSetConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#stringSetConstant}.
	 * @param ctx the parse tree
	 */
	void exitStringSetConstant(KELParser.StringSetConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#intSetConstant}.
	 * @param ctx the parse tree
	 */
	void enterIntSetConstant(KELParser.IntSetConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#intSetConstant}.
	 * @param ctx the parse tree
	 */
	void exitIntSetConstant(KELParser.IntSetConstantContext ctx);
}
