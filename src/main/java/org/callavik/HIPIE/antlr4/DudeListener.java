package org.callavik.HIPIE.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link DudeParser}.
 */
public interface DudeListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link DudeParser#program}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterProgram(DudeParser.ProgramContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#program}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitProgram(DudeParser.ProgramContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#base_prop}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterBase_prop(DudeParser.Base_propContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#base_prop}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitBase_prop(DudeParser.Base_propContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#category_type}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterCategory_type(DudeParser.Category_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#category_type}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitCategory_type(DudeParser.Category_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#category_type_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterCategory_type_list(DudeParser.Category_type_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#category_type_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitCategory_type_list(DudeParser.Category_type_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterValue(DudeParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitValue(DudeParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#value_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterValue_list(DudeParser.Value_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#value_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitValue_list(DudeParser.Value_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#token_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterToken_list(DudeParser.Token_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#token_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitToken_list(DudeParser.Token_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#assign}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterAssign(DudeParser.AssignContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#assign}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitAssign(DudeParser.AssignContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#assign_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterAssign_list(DudeParser.Assign_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#assign_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitAssign_list(DudeParser.Assign_listContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#composition_header}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterComposition_header(DudeParser.Composition_headerContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#composition_header}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitComposition_header(DudeParser.Composition_headerContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#instance_id}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInstance_id(DudeParser.Instance_idContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#instance_id}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInstance_id(DudeParser.Instance_idContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#instance_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInstance_options(DudeParser.Instance_optionsContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#instance_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInstance_options(DudeParser.Instance_optionsContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#instance_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInstance_option(DudeParser.Instance_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#instance_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInstance_option(DudeParser.Instance_optionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#contract_instance}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterContract_instance(DudeParser.Contract_instanceContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#contract_instance}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitContract_instance(DudeParser.Contract_instanceContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#field_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterField_decl(DudeParser.Field_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#field_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitField_decl(DudeParser.Field_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#kel_attr_decl}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterKel_attr_decl(DudeParser.Kel_attr_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#kel_attr_decl}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitKel_attr_decl(DudeParser.Kel_attr_declContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#kel_entity_decl_simple}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterKel_entity_decl_simple(
			DudeParser.Kel_entity_decl_simpleContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#kel_entity_decl_simple}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitKel_entity_decl_simple(
			DudeParser.Kel_entity_decl_simpleContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#kel_entity_decl}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterKel_entity_decl(DudeParser.Kel_entity_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#kel_entity_decl}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitKel_entity_decl(DudeParser.Kel_entity_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#enum_entry}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterEnum_entry(DudeParser.Enum_entryContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#enum_entry}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitEnum_entry(DudeParser.Enum_entryContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#enum_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterEnum_list(DudeParser.Enum_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#enum_list}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitEnum_list(DudeParser.Enum_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#enum_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterEnum_decl(DudeParser.Enum_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#enum_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitEnum_decl(DudeParser.Enum_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#input_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInput_section(DudeParser.Input_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#input_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInput_section(DudeParser.Input_sectionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#input_simple_types}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInput_simple_types(DudeParser.Input_simple_typesContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#input_simple_types}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInput_simple_types(DudeParser.Input_simple_typesContext ctx);
	/**
	 * Enter a parse tree produced by the {@code inputSimple}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInputSimple(DudeParser.InputSimpleContext ctx);
	/**
	 * Exit a parse tree produced by the {@code inputSimple}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInputSimple(DudeParser.InputSimpleContext ctx);
	/**
	 * Enter a parse tree produced by the {@code inputDataset}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInputDataset(DudeParser.InputDatasetContext ctx);
	/**
	 * Exit a parse tree produced by the {@code inputDataset}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInputDataset(DudeParser.InputDatasetContext ctx);
	/**
	 * Enter a parse tree produced by the {@code inputKelbase}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInputKelbase(DudeParser.InputKelbaseContext ctx);
	/**
	 * Exit a parse tree produced by the {@code inputKelbase}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInputKelbase(DudeParser.InputKelbaseContext ctx);
	/**
	 * Enter a parse tree produced by the {@code inputGroup}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInputGroup(DudeParser.InputGroupContext ctx);
	/**
	 * Exit a parse tree produced by the {@code inputGroup}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInputGroup(DudeParser.InputGroupContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#input_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInput_options(DudeParser.Input_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#input_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInput_options(DudeParser.Input_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#input_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInput_option(DudeParser.Input_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#input_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInput_option(DudeParser.Input_optionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#formfield_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterFormfield_option(DudeParser.Formfield_optionContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#formfield_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitFormfield_option(DudeParser.Formfield_optionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#inputtype_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInputtype_option(DudeParser.Inputtype_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#inputtype_option}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInputtype_option(DudeParser.Inputtype_optionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#inputtype_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterInputtype_options(DudeParser.Inputtype_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#inputtype_options}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitInputtype_options(DudeParser.Inputtype_optionsContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#integrate_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterIntegrate_section(DudeParser.Integrate_sectionContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#integrate_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitIntegrate_section(DudeParser.Integrate_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutput_section(DudeParser.Output_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutput_section(DudeParser.Output_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#outfield_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutfield_decl(DudeParser.Outfield_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#outfield_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutfield_decl(DudeParser.Outfield_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#eclfield_type}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterEclfield_type(DudeParser.Eclfield_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#eclfield_type}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitEclfield_type(DudeParser.Eclfield_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#ecloutput_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterEcloutput_decl(DudeParser.Ecloutput_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#ecloutput_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitEcloutput_decl(DudeParser.Ecloutput_declContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#service_input_value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterService_input_value(
			DudeParser.Service_input_valueContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#service_input_value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitService_input_value(
			DudeParser.Service_input_valueContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#service_input_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterService_input_section(
			DudeParser.Service_input_sectionContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#service_input_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitService_input_section(
			DudeParser.Service_input_sectionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#nested_dataset_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterNested_dataset_decl(
			DudeParser.Nested_dataset_declContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#nested_dataset_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitNested_dataset_decl(DudeParser.Nested_dataset_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutput_option(DudeParser.Output_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutput_option(DudeParser.Output_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutput_options(DudeParser.Output_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutput_options(DudeParser.Output_optionsContext ctx);
	/**
	 * Enter a parse tree produced by the {@code outputSimple}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutputSimple(DudeParser.OutputSimpleContext ctx);
	/**
	 * Exit a parse tree produced by the {@code outputSimple}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutputSimple(DudeParser.OutputSimpleContext ctx);
	/**
	 * Enter a parse tree produced by the {@code outputDataset1}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutputDataset1(DudeParser.OutputDataset1Context ctx);
	/**
	 * Exit a parse tree produced by the {@code outputDataset1}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutputDataset1(DudeParser.OutputDataset1Context ctx);
	/**
	 * Enter a parse tree produced by the {@code outputDataset2}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutputDataset2(DudeParser.OutputDataset2Context ctx);
	/**
	 * Exit a parse tree produced by the {@code outputDataset2}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutputDataset2(DudeParser.OutputDataset2Context ctx);
	/**
	 * Enter a parse tree produced by the {@code outputService1}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutputService1(DudeParser.OutputService1Context ctx);
	/**
	 * Exit a parse tree produced by the {@code outputService1}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutputService1(DudeParser.OutputService1Context ctx);
	/**
	 * Enter a parse tree produced by the {@code outputService2}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutputService2(DudeParser.OutputService2Context ctx);
	/**
	 * Exit a parse tree produced by the {@code outputService2}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutputService2(DudeParser.OutputService2Context ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#output_base}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterOutput_base(DudeParser.Output_baseContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#output_base}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitOutput_base(DudeParser.Output_baseContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#permissions}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterPermissions(DudeParser.PermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#permissions}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitPermissions(DudeParser.PermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#permission}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterPermission(DudeParser.PermissionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#permission}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitPermission(DudeParser.PermissionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#custom_permission_level}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterCustom_permission_level(
			DudeParser.Custom_permission_levelContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#custom_permission_level}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitCustom_permission_level(
			DudeParser.Custom_permission_levelContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#generate_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterGenerate_section(DudeParser.Generate_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#generate_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitGenerate_section(DudeParser.Generate_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#generate_text}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterGenerate_text(DudeParser.Generate_textContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#generate_text}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitGenerate_text(DudeParser.Generate_textContext ctx);
	/**
	 * Enter a parse tree produced by the {@code generateInline}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterGenerateInline(DudeParser.GenerateInlineContext ctx);
	/**
	 * Exit a parse tree produced by the {@code generateInline}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitGenerateInline(DudeParser.GenerateInlineContext ctx);
	/**
	 * Enter a parse tree produced by the {@code generateSALT}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterGenerateSALT(DudeParser.GenerateSALTContext ctx);
	/**
	 * Exit a parse tree produced by the {@code generateSALT}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitGenerateSALT(DudeParser.GenerateSALTContext ctx);
	/**
	 * Enter a parse tree produced by the {@code generateKel}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterGenerateKel(DudeParser.GenerateKelContext ctx);
	/**
	 * Exit a parse tree produced by the {@code generateKel}
	 * labeled alternative.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitGenerateKel(DudeParser.GenerateKelContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisual_section(DudeParser.Visual_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisual_section(DudeParser.Visual_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#vis_name}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVis_name(DudeParser.Vis_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#vis_name}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVis_name(DudeParser.Vis_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#viz_input_value}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterViz_input_value(DudeParser.Viz_input_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#viz_input_value}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitViz_input_value(DudeParser.Viz_input_valueContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#viz_basis_parens}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterViz_basis_parens(DudeParser.Viz_basis_parensContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#viz_basis_parens}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitViz_basis_parens(DudeParser.Viz_basis_parensContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visualization}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisualization(DudeParser.VisualizationContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visualization}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisualization(DudeParser.VisualizationContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#vis_basis}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVis_basis(DudeParser.Vis_basisContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#vis_basis}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVis_basis(DudeParser.Vis_basisContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#vis_filter}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVis_filter(DudeParser.Vis_filterContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#vis_filter}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVis_filter(DudeParser.Vis_filterContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#vis_basis_qualifiers}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVis_basis_qualifiers(
			DudeParser.Vis_basis_qualifiersContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#vis_basis_qualifiers}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVis_basis_qualifiers(
			DudeParser.Vis_basis_qualifiersContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#qfunction}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterQfunction(DudeParser.QfunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#qfunction}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitQfunction(DudeParser.QfunctionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#nest_basis_qualifier}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterNest_basis_qualifier(
			DudeParser.Nest_basis_qualifierContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#nest_basis_qualifier}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitNest_basis_qualifier(
			DudeParser.Nest_basis_qualifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#countfunction}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterCountfunction(DudeParser.CountfunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#countfunction}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitCountfunction(DudeParser.CountfunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#aggfunction}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterAggfunction(DudeParser.AggfunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#aggfunction}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitAggfunction(DudeParser.AggfunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#function}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterFunction(DudeParser.FunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#function}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitFunction(DudeParser.FunctionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#visual_section_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisual_section_options(
			DudeParser.Visual_section_optionsContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#visual_section_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisual_section_options(
			DudeParser.Visual_section_optionsContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#visual_section_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisual_section_option(
			DudeParser.Visual_section_optionContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#visual_section_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisual_section_option(
			DudeParser.Visual_section_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisual_options(DudeParser.Visual_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisual_options(DudeParser.Visual_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#viz_assign}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterViz_assign(DudeParser.Viz_assignContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#viz_assign}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitViz_assign(DudeParser.Viz_assignContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#viz_assign_list}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterViz_assign_list(DudeParser.Viz_assign_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#viz_assign_list}
	 * .
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitViz_assign_list(DudeParser.Viz_assign_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#viz_enum_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterViz_enum_decl(DudeParser.Viz_enum_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#viz_enum_decl}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitViz_enum_decl(DudeParser.Viz_enum_declContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisual_option(DudeParser.Visual_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisual_option(DudeParser.Visual_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#selectevent}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterSelectevent(DudeParser.SelecteventContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#selectevent}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitSelectevent(DudeParser.SelecteventContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#selectoptionmapping}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterSelectoptionmapping(
			DudeParser.SelectoptionmappingContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#selectoptionmapping}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitSelectoptionmapping(DudeParser.SelectoptionmappingContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#select_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterSelect_option(DudeParser.Select_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#select_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitSelect_option(DudeParser.Select_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#link_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterLink_option(DudeParser.Link_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#link_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitLink_option(DudeParser.Link_optionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#visual_multival}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisual_multival(DudeParser.Visual_multivalContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#visual_multival}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisual_multival(DudeParser.Visual_multivalContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#visibility_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisibility_option(DudeParser.Visibility_optionContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#visibility_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisibility_option(DudeParser.Visibility_optionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#visual_customoption}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterVisual_customoption(
			DudeParser.Visual_customoptionContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#visual_customoption}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitVisual_customoption(DudeParser.Visual_customoptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#custom_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterCustom_section(DudeParser.Custom_sectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#custom_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitCustom_section(DudeParser.Custom_sectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#custom_value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterCustom_value(DudeParser.Custom_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#custom_value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitCustom_value(DudeParser.Custom_valueContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#resource_type}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterResource_type(DudeParser.Resource_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_type}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitResource_type(DudeParser.Resource_typeContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#resource_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterResource_option(DudeParser.Resource_optionContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_option}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitResource_option(DudeParser.Resource_optionContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#resource_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterResource_options(DudeParser.Resource_optionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_options}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitResource_options(DudeParser.Resource_optionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link DudeParser#resource_value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterResource_value(DudeParser.Resource_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link DudeParser#resource_value}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitResource_value(DudeParser.Resource_valueContext ctx);
	/**
	 * Enter a parse tree produced by
	 * {@link DudeParser#resource_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void enterResource_section(DudeParser.Resource_sectionContext ctx);
	/**
	 * Exit a parse tree produced by
	 * {@link DudeParser#resource_section}.
	 * 
	 * @param ctx
	 *          the parse tree
	 */
	void exitResource_section(DudeParser.Resource_sectionContext ctx);
}
