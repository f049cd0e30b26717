package org.lanvira.kel.parse;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link KELParser}.
 */
public interface KELListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link KELParser#decIntConstant}.
	 * @param ctx the parse tree
	 */
	void enterDecIntConstant(@NotNull KELParser.DecIntConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#decIntConstant}.
	 * @param ctx the parse tree
	 */
	void exitDecIntConstant(@NotNull KELParser.DecIntConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityProductions}.
	 * @param ctx the parse tree
	 */
	void enterEntityProductions(@NotNull KELParser.EntityProductionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityProductions}.
	 * @param ctx the parse tree
	 */
	void exitEntityProductions(@NotNull KELParser.EntityProductionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanAtom}.
	 * @param ctx the parse tree
	 */
	void enterBooleanAtom(@NotNull KELParser.BooleanAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanAtom}.
	 * @param ctx the parse tree
	 */
	void exitBooleanAtom(@NotNull KELParser.BooleanAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#optionStr}.
	 * @param ctx the parse tree
	 */
	void enterOptionStr(@NotNull KELParser.OptionStrContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#optionStr}.
	 * @param ctx the parse tree
	 */
	void exitOptionStr(@NotNull KELParser.OptionStrContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#balBit}.
	 * @param ctx the parse tree
	 */
	void enterBalBit(@NotNull KELParser.BalBitContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#balBit}.
	 * @param ctx the parse tree
	 */
	void exitBalBit(@NotNull KELParser.BalBitContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#outerScopeExpression}.
	 * @param ctx the parse tree
	 */
	void enterOuterScopeExpression(@NotNull KELParser.OuterScopeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#outerScopeExpression}.
	 * @param ctx the parse tree
	 */
	void exitOuterScopeExpression(@NotNull KELParser.OuterScopeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#compositeIdSpec}.
	 * @param ctx the parse tree
	 */
	void enterCompositeIdSpec(@NotNull KELParser.CompositeIdSpecContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#compositeIdSpec}.
	 * @param ctx the parse tree
	 */
	void exitCompositeIdSpec(@NotNull KELParser.CompositeIdSpecContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#program}.
	 * @param ctx the parse tree
	 */
	void enterProgram(@NotNull KELParser.ProgramContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#program}.
	 * @param ctx the parse tree
	 */
	void exitProgram(@NotNull KELParser.ProgramContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityProduction}.
	 * @param ctx the parse tree
	 */
	void enterEntityProduction(@NotNull KELParser.EntityProductionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityProduction}.
	 * @param ctx the parse tree
	 */
	void exitEntityProduction(@NotNull KELParser.EntityProductionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#templateId}.
	 * @param ctx the parse tree
	 */
	void enterTemplateId(@NotNull KELParser.TemplateIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#templateId}.
	 * @param ctx the parse tree
	 */
	void exitTemplateId(@NotNull KELParser.TemplateIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#nonSetConstant}.
	 * @param ctx the parse tree
	 */
	void enterNonSetConstant(@NotNull KELParser.NonSetConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#nonSetConstant}.
	 * @param ctx the parse tree
	 */
	void exitNonSetConstant(@NotNull KELParser.NonSetConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanTerm}.
	 * @param ctx the parse tree
	 */
	void enterBooleanTerm(@NotNull KELParser.BooleanTermContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanTerm}.
	 * @param ctx the parse tree
	 */
	void exitBooleanTerm(@NotNull KELParser.BooleanTermContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#explicitSubModel}.
	 * @param ctx the parse tree
	 */
	void enterExplicitSubModel(@NotNull KELParser.ExplicitSubModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#explicitSubModel}.
	 * @param ctx the parse tree
	 */
	void exitExplicitSubModel(@NotNull KELParser.ExplicitSubModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#singleValueSubModel}.
	 * @param ctx the parse tree
	 */
	void enterSingleValueSubModel(@NotNull KELParser.SingleValueSubModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#singleValueSubModel}.
	 * @param ctx the parse tree
	 */
	void exitSingleValueSubModel(@NotNull KELParser.SingleValueSubModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#qparam}.
	 * @param ctx the parse tree
	 */
	void enterQparam(@NotNull KELParser.QparamContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#qparam}.
	 * @param ctx the parse tree
	 */
	void exitQparam(@NotNull KELParser.QparamContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#falseConstant}.
	 * @param ctx the parse tree
	 */
	void enterFalseConstant(@NotNull KELParser.FalseConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#falseConstant}.
	 * @param ctx the parse tree
	 */
	void exitFalseConstant(@NotNull KELParser.FalseConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#fieldSelector}.
	 * @param ctx the parse tree
	 */
	void enterFieldSelector(@NotNull KELParser.FieldSelectorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#fieldSelector}.
	 * @param ctx the parse tree
	 */
	void exitFieldSelector(@NotNull KELParser.FieldSelectorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#negIntCosntant}.
	 * @param ctx the parse tree
	 */
	void enterNegIntCosntant(@NotNull KELParser.NegIntCosntantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#negIntCosntant}.
	 * @param ctx the parse tree
	 */
	void exitNegIntCosntant(@NotNull KELParser.NegIntCosntantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityProjection}.
	 * @param ctx the parse tree
	 */
	void enterEntityProjection(@NotNull KELParser.EntityProjectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityProjection}.
	 * @param ctx the parse tree
	 */
	void exitEntityProjection(@NotNull KELParser.EntityProjectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#tableProperty}.
	 * @param ctx the parse tree
	 */
	void enterTableProperty(@NotNull KELParser.TablePropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#tableProperty}.
	 * @param ctx the parse tree
	 */
	void exitTableProperty(@NotNull KELParser.TablePropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#queryFuncOp}.
	 * @param ctx the parse tree
	 */
	void enterQueryFuncOp(@NotNull KELParser.QueryFuncOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#queryFuncOp}.
	 * @param ctx the parse tree
	 */
	void exitQueryFuncOp(@NotNull KELParser.QueryFuncOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#simpleId}.
	 * @param ctx the parse tree
	 */
	void enterSimpleId(@NotNull KELParser.SimpleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#simpleId}.
	 * @param ctx the parse tree
	 */
	void exitSimpleId(@NotNull KELParser.SimpleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanDisjunction}.
	 * @param ctx the parse tree
	 */
	void enterBooleanDisjunction(@NotNull KELParser.BooleanDisjunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanDisjunction}.
	 * @param ctx the parse tree
	 */
	void exitBooleanDisjunction(@NotNull KELParser.BooleanDisjunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#valueTerm}.
	 * @param ctx the parse tree
	 */
	void enterValueTerm(@NotNull KELParser.ValueTermContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#valueTerm}.
	 * @param ctx the parse tree
	 */
	void exitValueTerm(@NotNull KELParser.ValueTermContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#useDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterUseDeclaration(@NotNull KELParser.UseDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#useDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitUseDeclaration(@NotNull KELParser.UseDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#autoMatchValueAtom}.
	 * @param ctx the parse tree
	 */
	void enterAutoMatchValueAtom(@NotNull KELParser.AutoMatchValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#autoMatchValueAtom}.
	 * @param ctx the parse tree
	 */
	void exitAutoMatchValueAtom(@NotNull KELParser.AutoMatchValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#hexConstant}.
	 * @param ctx the parse tree
	 */
	void enterHexConstant(@NotNull KELParser.HexConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#hexConstant}.
	 * @param ctx the parse tree
	 */
	void exitHexConstant(@NotNull KELParser.HexConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#optionBool}.
	 * @param ctx the parse tree
	 */
	void enterOptionBool(@NotNull KELParser.OptionBoolContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#optionBool}.
	 * @param ctx the parse tree
	 */
	void exitOptionBool(@NotNull KELParser.OptionBoolContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#simpleLeadingId}.
	 * @param ctx the parse tree
	 */
	void enterSimpleLeadingId(@NotNull KELParser.SimpleLeadingIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#simpleLeadingId}.
	 * @param ctx the parse tree
	 */
	void exitSimpleLeadingId(@NotNull KELParser.SimpleLeadingIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#constantDeclStatement}.
	 * @param ctx the parse tree
	 */
	void enterConstantDeclStatement(@NotNull KELParser.ConstantDeclStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#constantDeclStatement}.
	 * @param ctx the parse tree
	 */
	void exitConstantDeclStatement(@NotNull KELParser.ConstantDeclStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#generalIntConstant}.
	 * @param ctx the parse tree
	 */
	void enterGeneralIntConstant(@NotNull KELParser.GeneralIntConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#generalIntConstant}.
	 * @param ctx the parse tree
	 */
	void exitGeneralIntConstant(@NotNull KELParser.GeneralIntConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#qualifiedId}.
	 * @param ctx the parse tree
	 */
	void enterQualifiedId(@NotNull KELParser.QualifiedIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#qualifiedId}.
	 * @param ctx the parse tree
	 */
	void exitQualifiedId(@NotNull KELParser.QualifiedIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#useElement}.
	 * @param ctx the parse tree
	 */
	void enterUseElement(@NotNull KELParser.UseElementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#useElement}.
	 * @param ctx the parse tree
	 */
	void exitUseElement(@NotNull KELParser.UseElementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#propValueFactor}.
	 * @param ctx the parse tree
	 */
	void enterPropValueFactor(@NotNull KELParser.PropValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#propValueFactor}.
	 * @param ctx the parse tree
	 */
	void exitPropValueFactor(@NotNull KELParser.PropValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityMapping}.
	 * @param ctx the parse tree
	 */
	void enterEntityMapping(@NotNull KELParser.EntityMappingContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityMapping}.
	 * @param ctx the parse tree
	 */
	void exitEntityMapping(@NotNull KELParser.EntityMappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#booleanConjunction}.
	 * @param ctx the parse tree
	 */
	void enterBooleanConjunction(@NotNull KELParser.BooleanConjunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#booleanConjunction}.
	 * @param ctx the parse tree
	 */
	void exitBooleanConjunction(@NotNull KELParser.BooleanConjunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicProduction}.
	 * @param ctx the parse tree
	 */
	void enterLogicProduction(@NotNull KELParser.LogicProductionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicProduction}.
	 * @param ctx the parse tree
	 */
	void exitLogicProduction(@NotNull KELParser.LogicProductionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityProperty}.
	 * @param ctx the parse tree
	 */
	void enterEntityProperty(@NotNull KELParser.EntityPropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityProperty}.
	 * @param ctx the parse tree
	 */
	void exitEntityProperty(@NotNull KELParser.EntityPropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#typeId}.
	 * @param ctx the parse tree
	 */
	void enterTypeId(@NotNull KELParser.TypeIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#typeId}.
	 * @param ctx the parse tree
	 */
	void exitTypeId(@NotNull KELParser.TypeIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#trueConstant}.
	 * @param ctx the parse tree
	 */
	void enterTrueConstant(@NotNull KELParser.TrueConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#trueConstant}.
	 * @param ctx the parse tree
	 */
	void exitTrueConstant(@NotNull KELParser.TrueConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#nullSpec}.
	 * @param ctx the parse tree
	 */
	void enterNullSpec(@NotNull KELParser.NullSpecContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#nullSpec}.
	 * @param ctx the parse tree
	 */
	void exitNullSpec(@NotNull KELParser.NullSpecContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#valueExpression}.
	 * @param ctx the parse tree
	 */
	void enterValueExpression(@NotNull KELParser.ValueExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#valueExpression}.
	 * @param ctx the parse tree
	 */
	void exitValueExpression(@NotNull KELParser.ValueExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#projValueAtom}.
	 * @param ctx the parse tree
	 */
	void enterProjValueAtom(@NotNull KELParser.ProjValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#projValueAtom}.
	 * @param ctx the parse tree
	 */
	void exitProjValueAtom(@NotNull KELParser.ProjValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#optionInt}.
	 * @param ctx the parse tree
	 */
	void enterOptionInt(@NotNull KELParser.OptionIntContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#optionInt}.
	 * @param ctx the parse tree
	 */
	void exitOptionInt(@NotNull KELParser.OptionIntContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#complexModel}.
	 * @param ctx the parse tree
	 */
	void enterComplexModel(@NotNull KELParser.ComplexModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#complexModel}.
	 * @param ctx the parse tree
	 */
	void exitComplexModel(@NotNull KELParser.ComplexModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#balBitFrag}.
	 * @param ctx the parse tree
	 */
	void enterBalBitFrag(@NotNull KELParser.BalBitFragContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#balBitFrag}.
	 * @param ctx the parse tree
	 */
	void exitBalBitFrag(@NotNull KELParser.BalBitFragContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#idValueAtom}.
	 * @param ctx the parse tree
	 */
	void enterIdValueAtom(@NotNull KELParser.IdValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#idValueAtom}.
	 * @param ctx the parse tree
	 */
	void exitIdValueAtom(@NotNull KELParser.IdValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#explicitScopeExpression}.
	 * @param ctx the parse tree
	 */
	void enterExplicitScopeExpression(@NotNull KELParser.ExplicitScopeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#explicitScopeExpression}.
	 * @param ctx the parse tree
	 */
	void exitExplicitScopeExpression(@NotNull KELParser.ExplicitScopeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#importStatement}.
	 * @param ctx the parse tree
	 */
	void enterImportStatement(@NotNull KELParser.ImportStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#importStatement}.
	 * @param ctx the parse tree
	 */
	void exitImportStatement(@NotNull KELParser.ImportStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#scopedValueFactor}.
	 * @param ctx the parse tree
	 */
	void enterScopedValueFactor(@NotNull KELParser.ScopedValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#scopedValueFactor}.
	 * @param ctx the parse tree
	 */
	void exitScopedValueFactor(@NotNull KELParser.ScopedValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#nestedValueFactor}.
	 * @param ctx the parse tree
	 */
	void enterNestedValueFactor(@NotNull KELParser.NestedValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#nestedValueFactor}.
	 * @param ctx the parse tree
	 */
	void exitNestedValueFactor(@NotNull KELParser.NestedValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#constValueFactor}.
	 * @param ctx the parse tree
	 */
	void enterConstValueFactor(@NotNull KELParser.ConstValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#constValueFactor}.
	 * @param ctx the parse tree
	 */
	void exitConstValueFactor(@NotNull KELParser.ConstValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#shellDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterShellDeclaration(@NotNull KELParser.ShellDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#shellDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitShellDeclaration(@NotNull KELParser.ShellDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#setValueFactor}.
	 * @param ctx the parse tree
	 */
	void enterSetValueFactor(@NotNull KELParser.SetValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#setValueFactor}.
	 * @param ctx the parse tree
	 */
	void exitSetValueFactor(@NotNull KELParser.SetValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#stringConstant}.
	 * @param ctx the parse tree
	 */
	void enterStringConstant(@NotNull KELParser.StringConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#stringConstant}.
	 * @param ctx the parse tree
	 */
	void exitStringConstant(@NotNull KELParser.StringConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(@NotNull KELParser.StatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(@NotNull KELParser.StatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#mappingElement}.
	 * @param ctx the parse tree
	 */
	void enterMappingElement(@NotNull KELParser.MappingElementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#mappingElement}.
	 * @param ctx the parse tree
	 */
	void exitMappingElement(@NotNull KELParser.MappingElementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityGeneratorStatement}.
	 * @param ctx the parse tree
	 */
	void enterEntityGeneratorStatement(@NotNull KELParser.EntityGeneratorStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityGeneratorStatement}.
	 * @param ctx the parse tree
	 */
	void exitEntityGeneratorStatement(@NotNull KELParser.EntityGeneratorStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#funcOrFilter}.
	 * @param ctx the parse tree
	 */
	void enterFuncOrFilter(@NotNull KELParser.FuncOrFilterContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#funcOrFilter}.
	 * @param ctx the parse tree
	 */
	void exitFuncOrFilter(@NotNull KELParser.FuncOrFilterContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicPredicate}.
	 * @param ctx the parse tree
	 */
	void enterLogicPredicate(@NotNull KELParser.LogicPredicateContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicPredicate}.
	 * @param ctx the parse tree
	 */
	void exitLogicPredicate(@NotNull KELParser.LogicPredicateContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#binConstant}.
	 * @param ctx the parse tree
	 */
	void enterBinConstant(@NotNull KELParser.BinConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#binConstant}.
	 * @param ctx the parse tree
	 */
	void exitBinConstant(@NotNull KELParser.BinConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#normalMappingOverride}.
	 * @param ctx the parse tree
	 */
	void enterNormalMappingOverride(@NotNull KELParser.NormalMappingOverrideContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#normalMappingOverride}.
	 * @param ctx the parse tree
	 */
	void exitNormalMappingOverride(@NotNull KELParser.NormalMappingOverrideContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#emptySetConstant}.
	 * @param ctx the parse tree
	 */
	void enterEmptySetConstant(@NotNull KELParser.EmptySetConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#emptySetConstant}.
	 * @param ctx the parse tree
	 */
	void exitEmptySetConstant(@NotNull KELParser.EmptySetConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(@NotNull KELParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(@NotNull KELParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#namedExpression}.
	 * @param ctx the parse tree
	 */
	void enterNamedExpression(@NotNull KELParser.NamedExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#namedExpression}.
	 * @param ctx the parse tree
	 */
	void exitNamedExpression(@NotNull KELParser.NamedExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#remainderSubModel}.
	 * @param ctx the parse tree
	 */
	void enterRemainderSubModel(@NotNull KELParser.RemainderSubModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#remainderSubModel}.
	 * @param ctx the parse tree
	 */
	void exitRemainderSubModel(@NotNull KELParser.RemainderSubModelContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#constantMappingOverride}.
	 * @param ctx the parse tree
	 */
	void enterConstantMappingOverride(@NotNull KELParser.ConstantMappingOverrideContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#constantMappingOverride}.
	 * @param ctx the parse tree
	 */
	void exitConstantMappingOverride(@NotNull KELParser.ConstantMappingOverrideContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#func_id}.
	 * @param ctx the parse tree
	 */
	void enterFunc_id(@NotNull KELParser.Func_idContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#func_id}.
	 * @param ctx the parse tree
	 */
	void exitFunc_id(@NotNull KELParser.Func_idContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#realConstant}.
	 * @param ctx the parse tree
	 */
	void enterRealConstant(@NotNull KELParser.RealConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#realConstant}.
	 * @param ctx the parse tree
	 */
	void exitRealConstant(@NotNull KELParser.RealConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#queryOpValueAtom}.
	 * @param ctx the parse tree
	 */
	void enterQueryOpValueAtom(@NotNull KELParser.QueryOpValueAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#queryOpValueAtom}.
	 * @param ctx the parse tree
	 */
	void exitQueryOpValueAtom(@NotNull KELParser.QueryOpValueAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#queryDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterQueryDeclaration(@NotNull KELParser.QueryDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#queryDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitQueryDeclaration(@NotNull KELParser.QueryDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#dotId}.
	 * @param ctx the parse tree
	 */
	void enterDotId(@NotNull KELParser.DotIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#dotId}.
	 * @param ctx the parse tree
	 */
	void exitDotId(@NotNull KELParser.DotIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#fieldMapping}.
	 * @param ctx the parse tree
	 */
	void enterFieldMapping(@NotNull KELParser.FieldMappingContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#fieldMapping}.
	 * @param ctx the parse tree
	 */
	void exitFieldMapping(@NotNull KELParser.FieldMappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicPropertyStatement}.
	 * @param ctx the parse tree
	 */
	void enterLogicPropertyStatement(@NotNull KELParser.LogicPropertyStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicPropertyStatement}.
	 * @param ctx the parse tree
	 */
	void exitLogicPropertyStatement(@NotNull KELParser.LogicPropertyStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#logicProductions}.
	 * @param ctx the parse tree
	 */
	void enterLogicProductions(@NotNull KELParser.LogicProductionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#logicProductions}.
	 * @param ctx the parse tree
	 */
	void exitLogicProductions(@NotNull KELParser.LogicProductionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#selfScopeExpression}.
	 * @param ctx the parse tree
	 */
	void enterSelfScopeExpression(@NotNull KELParser.SelfScopeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#selfScopeExpression}.
	 * @param ctx the parse tree
	 */
	void exitSelfScopeExpression(@NotNull KELParser.SelfScopeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#entityDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterEntityDeclaration(@NotNull KELParser.EntityDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#entityDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitEntityDeclaration(@NotNull KELParser.EntityDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#unaryValueFactor}.
	 * @param ctx the parse tree
	 */
	void enterUnaryValueFactor(@NotNull KELParser.UnaryValueFactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#unaryValueFactor}.
	 * @param ctx the parse tree
	 */
	void exitUnaryValueFactor(@NotNull KELParser.UnaryValueFactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#qparams}.
	 * @param ctx the parse tree
	 */
	void enterQparams(@NotNull KELParser.QparamsContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#qparams}.
	 * @param ctx the parse tree
	 */
	void exitQparams(@NotNull KELParser.QparamsContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#submodelId}.
	 * @param ctx the parse tree
	 */
	void enterSubmodelId(@NotNull KELParser.SubmodelIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#submodelId}.
	 * @param ctx the parse tree
	 */
	void exitSubmodelId(@NotNull KELParser.SubmodelIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#fileType}.
	 * @param ctx the parse tree
	 */
	void enterFileType(@NotNull KELParser.FileTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#fileType}.
	 * @param ctx the parse tree
	 */
	void exitFileType(@NotNull KELParser.FileTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link KELParser#singleRowModel}.
	 * @param ctx the parse tree
	 */
	void enterSingleRowModel(@NotNull KELParser.SingleRowModelContext ctx);
	/**
	 * Exit a parse tree produced by {@link KELParser#singleRowModel}.
	 * @param ctx the parse tree
	 */
	void exitSingleRowModel(@NotNull KELParser.SingleRowModelContext ctx);
}
