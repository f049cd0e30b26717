/*
 * Walks a parsed contract tree as an ANTLR listener and fills the Contract given to the
 * constructor with properties, custom and resource sections, inputs, outputs, generate blocks,
 * visualizations and permissions. Enter callbacks create an element and park it in a field or push
 * it on a stack. Exit callbacks read type and name from the rule's child tokens, attach the
 * element to its open parent or to the contract, then pop or clear it. The state is shared across
 * callbacks: currentinput, current_input_parent, and the stacks currentoutputs, current_visuals
 * and CurrentRecords (index 0 is the innermost entry), plus currentoption and CurrentField.
 * Everything relies on the walker calling a rule's enter before its children's callbacks and its
 * exit after them. Problems go to the contract through addParseError; when that call itself
 * throws, the exception is only printed.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTree;
import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.dude.CustomElement;
import org.callavik.HIPIE.dude.DriveFieldInstance;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.GenerateEclElement;
import org.callavik.HIPIE.dude.GenerateElement;
import org.callavik.HIPIE.dude.GenerateKelElement;
import org.callavik.HIPIE.dude.GenerateSALTElement;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.KelbaseInputElement;
import org.callavik.HIPIE.dude.OptionList;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.ServiceElement;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.dude.option.SelectElementOption;
import org.callavik.HIPIE.dude.option.VizEnumElementOption;
import org.callavik.HIPIE.dude.resource.ResourceElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.utils.Utility;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.ParseContext;

// This is a Contract reader/walker

public class ContractReader extends DudeBaseListener {
	/**
	 * Target of every callback: elements, properties and parse errors are all recorded on this
	 * contract.
	 */
	private Contract me;
	/**
	 * Only stores the contract; nothing is read until a walker drives this listener over a
	 * DudeParser tree.
	 */
	public ContractReader(Contract c) {
		me = c;
	}
	/**
	 * Child 0 is the property key and child 1 its value list. After storing the property, a NAME
	 * key is checked against the file: the file's base name must equal the name plus ".dud",
	 * ignoring case. Files ending in ".tmp" and an empty file name are exempt.
	 */
	public void exitBase_prop(@NotNull DudeParser.Base_propContext ctx) {      
		// A rule with no first child is treated as an empty contract file: the error is reported
		// and nothing is stored.
		if (ctx.getChild(0)==null){
			try {
				me.addParseError(HipieErrorCode.FILE_READ_ERROR, "Contract file "+me.getFileName()+" is empty ");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// The key keeps its raw text. The value goes through listToProperty, which strips quotes
		// and skips separator children.
		me.setProp(ctx.getChild(0).getText(), listToProperty(ctx.getChild(1)));
		// setProp runs first, so this check comes after the property is stored.
		if (ctx.getChild(0).getText().equalsIgnoreCase("NAME") && me.getFileName()!=null && me.getName()!=null){
			if (!me.getFileName().toLowerCase().endsWith(".tmp")){
				if (!me.getFileName().equals("")){
					// Example: for /work/Sales.dud, NAME Sales or sales passes, but NAME Orders
					// reports INVALID_PROPERTY_VALUE quoting "Sales.dud".
					if (!new File(me.getFileName()).getName().equalsIgnoreCase(me.getName()+"."+"dud")){
						try {
							me.addParseError(HipieErrorCode.INVALID_PROPERTY_VALUE, "Contract NAME "+me.getName()+" is not the same as filename " + new File(me.getFileName()).getName());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}		
		}
		// Diagnostic trace of the rule's children only; it has no effect on the contract.
		Trace.Trace("Exist BaseProp:" + ctx.getChildCount());		
		for (int i = 0; i < ctx.getChildCount(); i++) {
			Trace.Trace("  Child:" + ctx.getChild(i));
		}
	}
	/**
	 * Input being built between an enter callback and its exit. Most exits reset it to null after
	 * attaching it.
	 */
	private Element currentinput = null;
	/**
	 * Innermost open input container (dataset, group or kel entity), or a blank InputElement while
	 * a service output is open. Nested containers are chained through setParentContainer, so exits
	 * can step back out one level at a time.
	 */
	private Element current_input_parent = null;
	private CustomElement currentcustom  = null;
	private Permission currentPerm  = null;
	/**
	 * Open custom section. It is non-null only between enterCustom_section and exitCustom_section,
	 * and custom values are attached only while it is set.
	 */
	private CustomElement current_custom_parent = null;
	/**
	 * Stack of open outputs, with the innermost at index 0. Nested field outputs attach themselves
	 * to the entry at index 1 before being popped.
	 */
	private ArrayList<OutputElement> currentoutputs = new ArrayList<OutputElement>();
	private ResourceElement currentresource= null;
	/**
	 * Option being assembled by the visual, select and link callbacks. It is set to null once the
	 * option has been stored on a visual.
	 */
	private ElementOption currentoption= null;
	/**
	 * Opens the custom section. Its name is only known at exit, from child 0.
	 */
	public void enterCustom_section(@NotNull DudeParser.Custom_sectionContext ctx) {      
		current_custom_parent = new CustomElement(new ParseContext(ctx));
		current_custom_parent.setFileName(me.getFileName());
	}
	public void exitCustom_section(@NotNull DudeParser.Custom_sectionContext ctx) {      
		current_custom_parent.setName(ctx.getChild(0).getText());
		// The contract holds a single custom section, so a later section replaces an earlier one.
		me.customs = current_custom_parent;
		current_custom_parent = null;
	}
	public void enterCustom_value(@NotNull DudeParser.Custom_valueContext ctx) {      
		currentcustom = new CustomElement(new ParseContext(ctx));
		currentcustom.setFileName(me.getFileName());
	}
	/**
	 * Child 0 names the value and child 1 is its quoted parameter, for example NAME "x" gives the
	 * parameter x. A value outside a section is built but not attached to anything.
	 */
	public void exitCustom_value(@NotNull DudeParser.Custom_valueContext ctx) {      
		currentcustom.setName(ctx.getChild(0).getText());
		currentcustom.AddParam(Utility.StripQuotes(ctx.getChild(1).getText()));
		if (current_custom_parent!=null) 
			current_custom_parent.addChildElement(currentcustom);
		// A fresh element is left in currentcustom after each value; the next enterCustom_value
		// replaces it anyway.
		currentcustom = new CustomElement(new ParseContext(ctx));
		currentcustom.setFileName(me.getFileName());
	}
	/**
	 * The type is taken from child 0 here and again at exit. Options parsed in between are added
	 * to this resource.
	 */
	public void enterResource_value(@NotNull DudeParser.Resource_valueContext ctx) {      
		currentresource = new ResourceElement(new ParseContext(ctx));
		if (ctx.getChildCount()>0)
			currentresource.setType(ctx.getChild(0).getText());
	}
	/**
	 * Starts a new resource so that option callbacks within the section have a target.
	 */
	public void enterResource_section(@NotNull DudeParser.Resource_sectionContext ctx) {      
		currentresource = new ResourceElement(new ParseContext(ctx));
	}
	/**
	 * One child means a bare flag option. Four children mean name ( params ), with the list at
	 * child 2. Option names beginning with an underscore are kept as custom options. Any other
	 * shape is only traced.
	 */
	public void exitResource_option(@NotNull DudeParser.Resource_optionContext ctx) {      	
		if (currentresource==null) return;
		String opname = ctx.getChild(0).getText();
		if (ctx.getChildCount()==1)
			currentresource.addOption(opname, new ParseContext(ctx));
		else if (ctx.getChildCount()==4) {
			Property params = listToProperty(ctx.getChild(2));
			if (opname.startsWith("_"))
				currentresource.addCustomOption(opname, params);
			else
				currentresource.addOption(opname, params);
		}
		else 
			Trace.T1("Unknown Resource Options Parse");
	}

	/**
	 * The resource is registered on the contract only when both the type (child 0) and the name
	 * (child 1) are present.
	 */
	public void exitResource_value(@NotNull DudeParser.Resource_valueContext ctx) {      
		if (ctx.getChildCount()>1) {
			currentresource.setName(ctx.getChild(1).getText());
			currentresource.setType(ctx.getChild(0).getText());
			me.addResourceElement(currentresource);	
		}
	}

	/**
	 * Simple inputs, service inputs and viz inputs all start as a plain InputElement. They differ
	 * only in where their exit attaches them.
	 */
	public void enterInputSimple(@NotNull DudeParser.InputSimpleContext ctx) {      
		currentinput = new InputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
	}
	public void enterService_input_value(@NotNull DudeParser.Service_input_valueContext ctx) {      
		currentinput = new InputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
	}
	public void enterViz_input_value(@NotNull DudeParser.Viz_input_valueContext ctx) {      
		currentinput = new InputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
	}

	/**
	 * Pushed on the front of the stack, so output options that follow apply to this output.
	 */
	public void enterOutputSimple(@NotNull DudeParser.OutputSimpleContext ctx) {      
		OutputElement oe = new OutputElement(new ParseContext(ctx));
		oe.setFileName(me.getFileName());
		currentoutputs.add(0, oe);
	}
	/**
	 * Options found while no input is open are ignored. Shapes follow the resource option rule:
	 * one child is a flag, four children are name ( list ).
	 */
	public void exitInput_option(@NotNull DudeParser.Input_optionContext ctx) {      
		if (currentinput==null) return;
		if (ctx.getChildCount()==1)
			currentinput.addOption(ctx.getChild(0).getText(), new ParseContext(ctx));
		else if (ctx.getChildCount()==4) {
			Property params = listToProperty(ctx.getChild(2));
			currentinput.addOption(ctx.getChild(0).getText(), params, new ParseContext(ctx));
		}
		else 
			Trace.T1("Unknown Input Options Parse " +ctx.getText());
	}
	/**
	 * Options apply to the innermost open output, and are dropped when no output is open. Example:
	 * READONLY becomes a parameterless option; DEFAULT("a","b") becomes an option with params [a,
	 * b].
	 */
	public void exitOutput_option(@NotNull DudeParser.Output_optionContext ctx) {      	
		if (currentoutputs.size()==0) return;
		if (ctx.getChildCount()==1) {
			ElementOption eo = new ElementOption(ctx.getChild(0).getText());
			eo.setFileName(me.getFileName());
			currentoutputs.get(0).addOption(eo);
		}
		else if (ctx.getChildCount()==4) {
			Property params = listToProperty(ctx.getChild(2));
			ElementOption eo = new ElementOption(ctx.getChild(0).getText(), params);
			eo.setFileName(me.getFileName());
			currentoutputs.get(0).addOption(eo);
		}
		else 
			Trace.T1("Unknown Output Option \""+ctx.getText()+"\"");
	}

	/**
	 * A line with fewer than two children is reported as a syntax error that quotes the source
	 * line. The input is then left unattached and currentinput is not cleared.
	 */
	public void exitInputSimple(@NotNull DudeParser.InputSimpleContext ctx) {      
		if (ctx.getChildCount()<2) {
			String msg="Invalid Input Line";
			String[] lines = null;
			try {
				lines = me.getFileText().split("\n");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (lines.length>=ctx.start.getLine())
				msg+=lines[ctx.start.getLine()-1];	
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, msg, ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return;
		}

		// The type is set from child 0 only when still null, so a type already set by
		// enterEnum_decl ("ENUM") is kept.
		currentinput.setName(ctx.getChild(1).getText());
		if (currentinput.getType()==null)
			currentinput.setType(ctx.getChild(0).getText());
		// Inside a dataset, group or service the input becomes a child of that container;
		// otherwise it is a top-level contract input.
		if (current_input_parent!=null)
			current_input_parent.addChildElement(currentinput);
		else
			me.addInputElement((InputElement)currentinput);
		currentinput = null;
	}

	/**
	 * Child 0 is the entry name, and an optional assigned value sits at child 2 when there are
	 * three children. Needs an open currentinput to receive the entry.
	 */
	public void exitEnum_entry(@NotNull DudeParser.Enum_entryContext ctx) {      
		Property name = listToProperty(ctx.getChild(0));
		FieldInstance fi = new FieldInstance(null, name.toString());
		if (ctx.getChildCount()==3)
			fi.setAssignment(listToProperty(ctx.getChild(2)));
		fi.setHadQuotes(name.hadQuotes());
		// The entry is appended to the enclosing input's parameter list, in source order.
		currentinput.getParams().add(fi);
	}

	/**
	 * Same validation and attachment as exitInputSimple, for inputs declared inside a service
	 * block.
	 */
	public void exitService_input_value(@NotNull DudeParser.Service_input_valueContext ctx) {      
		if (ctx.getChildCount()<2) {
			String msg="Invalid Input Line";
			String[] lines = null;
			try {
				lines = me.getFileText().split("\n");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (lines.length>=ctx.start.getLine())
				msg+=lines[ctx.start.getLine()-1];	
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, msg, ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return;
		}

		currentinput.setName(ctx.getChild(1).getText());
		if (currentinput.getType()==null)
			currentinput.setType(ctx.getChild(0).getText());
		if (current_input_parent!=null)
			current_input_parent.addChildElement(currentinput);
		else
			me.addInputElement((InputElement)currentinput);
		currentinput = null;
	}
	/**
	 * Same validation as exitInputSimple, but the input becomes a child of the innermost visual.
	 * The get(0) call requires an open visual, since it throws on an empty list.
	 */
	public void exitViz_input_value(@NotNull DudeParser.Viz_input_valueContext ctx) {      
		if (ctx.getChildCount()<2) {
			String msg="Invalid Input Line";
			String[] lines = null;
			try {
				lines = me.getFileText().split("\n");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (lines.length>=ctx.start.getLine())
				msg+=lines[ctx.start.getLine()-1];	
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, msg, ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return;
		}

		currentinput.setName(ctx.getChild(1).getText());
		if (currentinput.getType()==null)
			currentinput.setType(ctx.getChild(0).getText());
		if (current_visuals.get(0)!=null)
			current_visuals.get(0).addChildElement(currentinput);
		currentinput = null;
	}
	/**
	 * Does nothing while an input container or service placeholder is open.
	 */
	public void exitOutputSimple(@NotNull DudeParser.OutputSimpleContext ctx) {   
		if (current_input_parent!=null) return;
		if (ctx.getChildCount()<1) {
			String msg="Invalid Output Line:";
			String[] lines = null;
			try {
				lines = me.getFileText().split("\n");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (lines.length>=ctx.start.getLine())
				msg+="\n"+lines[ctx.start.getLine()-1];	
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, msg, ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// Also returns when nothing is stacked or there is no name child.
		if (currentoutputs.size()==0 || ctx.getChild(1)==null) return;
		currentoutputs.get(0).setName(ctx.getChild(1).getText());
		if (currentoutputs.get(0).getType()==null)
			currentoutputs.get(0).setType(ctx.getChild(0).getText());
		// The finished output is registered on the contract and popped, which exposes the next
		// enclosing output, if any.
		me.addOutputElement(currentoutputs.get(0));
		currentoutputs.remove(0);
	}

	/**
	 * Opening a container links it to the previously open one and makes it current. Fields
	 * declared inside attach to it, and the matching exit restores the outer container.
	 */
	public void enterInputDataset(@NotNull DudeParser.InputDatasetContext ctx){
		currentinput = new InputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
		if (current_input_parent!=null){
			currentinput.setParentContainer(current_input_parent);
		}
		current_input_parent = currentinput;
	} 
	/**
	 * Kel entities nest like datasets, but use a KelbaseInputElement.
	 */
	public void enterKel_entity_decl(@NotNull DudeParser.Kel_entity_declContext ctx){
		currentinput = new KelbaseInputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
		if (current_input_parent!=null){
			currentinput.setParentContainer(current_input_parent);
		}
		current_input_parent = currentinput;
	}
	public void enterInputKelbase(@NotNull DudeParser.InputKelbaseContext ctx){
		currentinput = new KelbaseInputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());		
		if (current_input_parent!=null){
			currentinput.setParentContainer(current_input_parent);
		}
		current_input_parent = currentinput;
	}
	public void enterInputGroup(@NotNull DudeParser.InputGroupContext ctx){
		currentinput = new InputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
		if (current_input_parent!=null){
			currentinput.setParentContainer(current_input_parent);
		}
		current_input_parent = currentinput;
	} 
	public void enterOutputDataset1(@NotNull DudeParser.OutputDataset1Context ctx){
		OutputElement oe = new OutputElement(new ParseContext(ctx));
		oe.setFileName(me.getFileName());
		currentoutputs.add(0, oe);
	}

	public void enterOutputDataset2(@NotNull DudeParser.OutputDataset2Context ctx){
		OutputElement oe = new OutputElement(new ParseContext(ctx));
		oe.setFileName(me.getFileName());
		currentoutputs.add(0, oe);
	}
	/**
	 * The blank InputElement collects the inputs declared inside the service block. It replaces
	 * whatever container was open before.
	 */
	public void enterOutputService2(@NotNull DudeParser.OutputService2Context ctx){
		ServiceElement oe = new ServiceElement(new ParseContext(ctx));
		oe.setFileName(me.getFileName());
		current_input_parent = new InputElement();
		currentoutputs.add(0, oe);
	}

	public void enterOutputService1(@NotNull DudeParser.OutputService1Context ctx){
		ServiceElement oe = new ServiceElement(new ParseContext(ctx));
		oe.setFileName(me.getFileName());
		currentoutputs.add(0, oe);
		current_input_parent = new InputElement();
	}
	/**
	 * Child 0 is the type and child 1 the name. The collected container becomes the service's
	 * input set before the service is registered and popped.
	 */
	public void exitOutputService2(@NotNull DudeParser.OutputService2Context ctx){
		currentoutputs.get(0).setType(ctx.getChild(0).getText()); 
		currentoutputs.get(0).setName(ctx.getChild(1).getText()); 	
		((ServiceElement)currentoutputs.get(0)).setInputElements((InputElement) current_input_parent);
		// The service's inputs are closed; later inputs and outputs belong to the contract.
		current_input_parent = null;
		me.addOutputElement(currentoutputs.get(0));
		currentoutputs.remove(0);
	}
	public void exitOutputService1(@NotNull DudeParser.OutputService1Context ctx){
		currentoutputs.get(0).setType(ctx.getChild(0).getText()); 
		currentoutputs.get(0).setName(ctx.getChild(1).getText()); 	
		((ServiceElement)currentoutputs.get(0)).setInputElements((InputElement) current_input_parent);
		// The service's inputs are closed; later inputs and outputs belong to the contract.
		current_input_parent = null;
		me.addOutputElement(currentoutputs.get(0));
		currentoutputs.remove(0);
	}
	/**
	 * Works on current_input_parent rather than currentinput, because child fields have already
	 * overwritten and cleared currentinput. Example: group G holding dataset D: exiting D adds D
	 * to G and makes G current again; exiting G adds G to the contract and clears the field.
	 */
	public void exitInputDataset(@NotNull DudeParser.InputDatasetContext ctx){
		current_input_parent.setType(ctx.getChild(0).getText()); 
		current_input_parent.setName(ctx.getChild(1).getText()); 	
		if (current_input_parent.getParentContainer()!=null){
			InputElement parent = (InputElement) current_input_parent.getParentContainer();
			parent.addChildElement(current_input_parent);
			current_input_parent = parent;
		} else {
			me.addInputElement((InputElement)current_input_parent);
			current_input_parent= null;
		}
	}
	public void exitKel_entity_decl(@NotNull DudeParser.Kel_entity_declContext ctx){
		current_input_parent.setType(ctx.getChild(0).getText()); 
		current_input_parent.setName(ctx.getChild(1).getText()); 	
		if (current_input_parent.getParentContainer()!=null){
			InputElement parent = (InputElement) current_input_parent.getParentContainer();
			parent.addChildElement(current_input_parent);
			current_input_parent = parent;
		} else {
			me.addInputElement((InputElement)current_input_parent);
			current_input_parent= null;
		}
	}
	public void exitInputKelbase(@NotNull DudeParser.InputKelbaseContext ctx){
		current_input_parent.setType(ctx.getChild(0).getText()); 
		current_input_parent.setName(ctx.getChild(1).getText()); 	
		if (current_input_parent.getParentContainer()!=null){
			InputElement parent = (InputElement) current_input_parent.getParentContainer();
			parent.addChildElement(current_input_parent);
			current_input_parent = parent;
		} else {
			me.addInputElement((InputElement)current_input_parent);
			current_input_parent= null;
		}
	}
	public void exitInputGroup(@NotNull DudeParser.InputGroupContext ctx){
		current_input_parent.setType(ctx.getChild(0).getText()); 
		current_input_parent.setName(ctx.getChild(1).getText()); 	
		if (current_input_parent.getParentContainer()!=null){
			InputElement parent = (InputElement) current_input_parent.getParentContainer();
			parent.addChildElement(current_input_parent);
			current_input_parent = parent;
		} else {
			me.addInputElement((InputElement)current_input_parent);
			current_input_parent= null;
		}
	}
	/**
	 * When the output declares optional fields, an extra transient ENUM input is created and added
	 * to the contract before the output. It is shown as a checkbox and lists those fields as its
	 * choices.
	 */
	public void exitOutputDataset1(@NotNull DudeParser.OutputDataset1Context ctx){
		currentoutputs.get(0).setType(ctx.getChild(0).getText()); 
		currentoutputs.get(0).setName(ctx.getChild(1).getText()); 
		OutputElement oe = currentoutputs.get(0);
		if (oe.hasOptionals()){
			InputElement ie = new InputElement();
			ie.setName(oe.getDisabledPropertyName());
			ie.setType("ENUM");
			ie.addOption("LABEL", new Property("Disable Optional "+oe.getName()+" Fields"));
			ie.addOption("FORMFIELD",new Property("CHECKBOX"));
			ie.addOption("OPTIONAL");
			// Each optional field is added to the enum's parameter list; the FieldInstance objects
			// are shared with the output.
			for (FieldInstance fi : oe.getOptionalFields()){
				ie.getParams().add(fi);
			}
			ie.setTransient(true);
			me.addInputElement(ie);
		}
		me.addOutputElement(oe);
		currentoutputs.remove(0);
	}
	public void exitOutputDataset2(@NotNull DudeParser.OutputDataset2Context ctx){
		currentoutputs.get(0).setType(ctx.getChild(0).getText()); 
		currentoutputs.get(0).setName(ctx.getChild(1).getText()); 
		me.addOutputElement(currentoutputs.get(0));
		currentoutputs.remove(0);
	}
	/**
	 * Child 1 of the base clause is stored as the base of the innermost open output.
	 */
	public void exitOutput_base(@NotNull DudeParser.Output_baseContext ctx){
		currentoutputs.get(0).setBase(ctx.getChild(1).getText());
	}
	/**
	 * Field declarations inside a dataset or kel entity start a fresh input; the exit attaches it
	 * to current_input_parent.
	 */
	public void enterField_decl(@NotNull DudeParser.Field_declContext ctx){      
		currentinput = new InputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
	}
	public void enterKel_attr_decl(@NotNull DudeParser.Kel_attr_declContext ctx){      
		currentinput = new KelbaseInputElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
	}
	public void enterKel_entity_decl_simple(@NotNull DudeParser.Kel_entity_decl_simpleContext ctx){  
		currentinput = new KelbaseInputElement(new ParseContext(ctx));	
		currentinput.setFileName(me.getFileName());
	}
	/**
	 * Nested output declarations are pushed above their parent output, so the exit can find the
	 * parent at index 1.
	 */
	public void enterEcloutput_decl(@NotNull DudeParser.Ecloutput_declContext ctx){ 
		OutputElement oe = new OutputElement(new ParseContext(ctx));
		oe.setFileName(me.getFileName());
		currentoutputs.add(0, oe);
	}
	public void enterOutfield_decl(@NotNull DudeParser.Outfield_declContext ctx){		
		OutputElement oe = new OutputElement(new ParseContext(ctx));
		oe.setFileName(me.getFileName());
		currentoutputs.add(0, oe);
	}
	/**
	 * Type and name are filled only when the rule has children. Without an open container the
	 * field is traced as an error and dropped.
	 */
	public void exitField_decl(@NotNull DudeParser.Field_declContext ctx){      
		if (ctx.getChildCount()>0) {
			currentinput.setName(ctx.getChild(1).getText());
			currentinput.setType(ctx.getChild(0).getText());
		}
		if (current_input_parent!=null)
			current_input_parent.addChildElement(currentinput);
		else 
			Trace.T1("Error: Null current_input_parent for "+currentinput.getName());
		currentinput = null;
	}
	public void exitKel_attr_decl(@NotNull DudeParser.Kel_attr_declContext ctx){
		if (ctx.getChildCount()>0) {
			currentinput.setName(ctx.getChild(1).getText());
			currentinput.setType(ctx.getChild(0).getText());
		}
		if (current_input_parent!=null)
			current_input_parent.addChildElement(currentinput);
		else 
			Trace.T1("Error: Null current_input_parent for "+currentinput.getName());
		currentinput = null;
	}
	public void exitKel_entity_decl_simple(@NotNull DudeParser.Kel_entity_decl_simpleContext ctx){
		if (ctx.getChildCount()>0) {
			currentinput.setName(ctx.getChild(1).getText());
			currentinput.setType(ctx.getChild(0).getText());
		}
		if (current_input_parent!=null)
			current_input_parent.addChildElement(currentinput);
		else 
			Trace.T1("Error: Null current_input_parent for "+currentinput.getName());
		currentinput = null;
	}
	/**
	 * The innermost output becomes a child of the next one down the stack and is then popped. With
	 * no parent on the stack it is traced and discarded.
	 */
	public void exitOutfield_decl(@NotNull DudeParser.Outfield_declContext ctx){
		currentoutputs.get(0).setName(ctx.getChild(1).getText());
		currentoutputs.get(0).setType(ctx.getChild(0).getText());
		if (currentoutputs.size()>1)
			currentoutputs.get(1).addChildElement(currentoutputs.get(0));
		else 
			Trace.T1("Error: Null current_output_parent for "+currentoutputs.get(0).getName());
		currentoutputs.remove(0);
	}
	/**
	 * Name, type, attachment and pop happen only when both type and name children exist; otherwise
	 * nothing is popped.
	 */
	public void exitEcloutput_decl(@NotNull DudeParser.Ecloutput_declContext ctx){ 
		if (ctx.getChildCount()>1) {
			currentoutputs.get(0).setName(ctx.getChild(1).getText());
			currentoutputs.get(0).setType(ctx.getChild(0).getText());
			if (currentoutputs.size()>1)
				currentoutputs.get(1).addChildElement(currentoutputs.get(0));
			else 
				Trace.T1("Error: Null current_output_parent for "+currentoutputs.get(0).getName());
			currentoutputs.remove(0);
		}
	}
	/**
	 * A service on top of the stack is left for exitOutputService1/2 to finish and pop.
	 */
	public void exitNested_dataset_decl(@NotNull DudeParser.Nested_dataset_declContext ctx){
		if (currentoutputs.get(0) instanceof ServiceElement)
			return;
		currentoutputs.get(0).setName(ctx.getChild(1).getText());
		currentoutputs.get(0).setType(ctx.getChild(0).getText());
		if (currentoutputs.size()>1)
			currentoutputs.get(1).addChildElement(currentoutputs.get(0));
		else 
			Trace.T1("Error: Null current_output_parent for "+currentoutputs.get(0).getName());
		currentoutputs.remove(0);
	}
	/**
	 * Sets ENUM before the input's exit runs, and the simple-input exits keep a non-null type.
	 */
	public void enterEnum_decl(DudeParser.Enum_declContext ctx){
		if (currentinput!=null)
			currentinput.setType("ENUM");
	}
	/**
	 * Builds an ENUM input named "vizenum" from the list at child 2. It is stored only when the
	 * option being built is a VizEnumElementOption; otherwise it is discarded.
	 */
	public void exitViz_enum_decl(@NotNull DudeParser.Viz_enum_declContext ctx) {
		InputElement currentEnum = new InputElement();
		currentEnum.setType("ENUM");
		currentEnum.setName("vizenum");
		Property vals = listToProperty(ctx.getChild(2));
		for (String s : vals){
			currentEnum.addParam(s);
		}
		if  (currentoption!=null && currentoption instanceof VizEnumElementOption)	
		{
			((VizEnumElementOption) currentoption).setEnum(currentEnum);
		}
	}
	/**
	 * Generate elements are created at enter so that exitGenerate_text can store raw text on them
	 * before the outer exit registers them.
	 */
	public void enterGenerateInline(@NotNull DudeParser.GenerateInlineContext ctx){      
		currentinput = new GenerateEclElement(new ParseContext(ctx), null);
		currentinput.setFileName(me.getFileName());
	}
	public void enterGenerateKel(@NotNull DudeParser.GenerateKelContext ctx){      
		currentinput = new GenerateKelElement(new ParseContext(ctx), null, null);
		currentinput.setFileName(me.getFileName());
	}
	public void enterGenerateSALT(@NotNull DudeParser.GenerateSALTContext ctx){      
		currentinput = new GenerateSALTElement(new ParseContext(ctx));
		currentinput.setFileName(me.getFileName());
	}
	/**
	 * Child 2 holds the kelbase name; the element is then registered on the contract.
	 */
	public void exitGenerateKel(@NotNull DudeParser.GenerateKelContext ctx){    
		GenerateKelElement k = (GenerateKelElement) currentinput;
		k.setKelbase(ctx.getChild(2).getText());
		me.addGenerateElement(k);	
		currentinput = null;
	}
	public void exitGenerateInline(@NotNull DudeParser.GenerateInlineContext ctx){     
		me.addGenerateElement((GenerateEclElement)currentinput);	
		currentinput = null;
	}
	/**
	 * Child 2 is the base file and child 5 the method; both are read by position from the rule's
	 * children.
	 */
	public void exitGenerateSALT(@NotNull DudeParser.GenerateSALTContext ctx){    
		GenerateSALTElement g = (GenerateSALTElement) currentinput;	
		g.setBaseFile(ctx.getChild(2).getText());
		g.setMethod(ctx.getChild(5).getText());
		me.addGenerateElement(g);	
		currentinput = null;
	}

	/**
	 * Requires currentinput to hold a generate element, since the cast fails otherwise.
	 */
	public void exitGenerate_text(@NotNull  DudeParser.Generate_textContext ctx) {
		GenerateElement ge = (GenerateElement)currentinput;
		ge.setRawText(getGenerateText(ctx));
	}
	/**
	 * Slices the original input between the first and last token, so whitespace and layout inside
	 * the block survive. getText() alone would concatenate token text without the skipped
	 * characters. Tokens with a negative index, such as those created by ANTLR error recovery,
	 * fall back to getText().
	 */
	private String getGenerateText(ParserRuleContext context) {
		if (context.getStart() == null
				|| context.getStop() == null
				|| context.getStart().getStartIndex() < 0
				|| context.getStop().getStopIndex() < 0) {
			return context.getText();
		}

		return context.getStart().getInputStream().getText(new Interval(context.getStart().getStartIndex(), context.getStop().getStopIndex()));
	}
	/**
	 * Stack of open visual containers, innermost at index 0. A LINK option temporarily pushes an
	 * OptionList here, which is why entries are typed as Element.
	 */
	private ArrayList<Element> current_visuals = new ArrayList<Element>();
	/**
	 * The section is registered on the contract at enter, before its name (child 1) is known at
	 * exit.
	 */
	public void enterVisual_section(@NotNull DudeParser.Visual_sectionContext ctx){
		VisualElement v = new VisualElement();
		current_visuals.add(0, v);
		v.setType("VISUALIZE");
		me.addVisualElement(v);		
	}
	public void exitVisual_section(@NotNull DudeParser.Visual_sectionContext ctx){
		current_visuals.get(0).setName(ctx.getChild(1).getText());
		current_visuals.remove(0);
	}
	/**
	 * A visualization is attached to the enclosing entry (index 1) as soon as it opens, so an
	 * enclosing section must already be on the stack.
	 */
	public void enterVisualization(@NotNull DudeParser.VisualizationContext ctx){
		VisualElement ve = new VisualElement(new ParseContext(ctx));
		ve.setFileName(me.getFileName());
		current_visuals.add(0, ve);
		current_visuals.get(1).addChildElement(current_visuals.get(0));
	}
	/**
	 * After popping, every visualization in the enclosing section has field types copied from its
	 * basis output: the basis qualifier and the FILTER parameters. This is repeated for all
	 * siblings each time a visualization closes.
	 */
	public void exitVisualization(@NotNull DudeParser.VisualizationContext ctx){
		if (ctx.getChildCount()>0){
			current_visuals.get(0).setType(ctx.getChild(0).getText());
			current_visuals.get(0).setName(ctx.getChild(1).getText());
		}
		current_visuals.remove(0);
		for (Element e : current_visuals.get(0).getChildElements()){
			VisualElement ve = (VisualElement)e;
			ve.setBasisQualifier(transferTypes (ve.getBasisQualifier(), ve.getBasis() ));
			if (ve.hasOption("FILTER")){
				ElementOption eo = ve.getOption("FILTER");
				for (FieldInstance fi : eo.getParams()){
					// transferType changes the field in place through setType, so the local
					// reassignment is not needed for the update to stick.
					fi = transferType (fi, ve.getBasis() );
				}
			}
		}
	}
	public void exitVis_name(@NotNull DudeParser.Vis_nameContext ctx){
		current_visuals.get(0).setType(ctx.getChild(0).getText());
	}
	/**
	 * For each field, the type is copied from the same-named child of oe. Fields whose type
	 * becomes DATASET leave the flat list and become child records that carry only their name.
	 * Every child record is then typed recursively against the matching child element. Example:
	 * fields a and b, where basis a is STRING and b is DATASET, leave a as a STRING field and turn
	 * b into a child record typed against basis child b.
	 */
	public RecordInstance transferTypes (RecordInstance in, Element oe){
		if (in==null || oe==null) return in;		
		ArrayList<FieldInstance> keepers = new ArrayList<FieldInstance>();
		for (FieldInstance fi : in){
			fi = transferType(fi, oe);
			if (fi!=null && fi.getType()!=null && fi.getType().equals("DATASET")){
				RecordInstance ri = new RecordInstance();
				ri.setName(fi.getName());
				in.AddChild(ri);
			} else {
				keepers.add(fi);
			}
		}
		// Rebuilding the list after the loop avoids changing it while iterating, and drops the
		// fields that were moved into child records.
		in.clear();
		in.addAll(keepers);
		for (int i = 0; i < in.GetChildCount();i++){
			RecordInstance ri = in.GetChild(i);
			Element fi2 = oe.getChildElement(ri.getName());
			in.UpdateChild(i,transferTypes(ri, fi2));
		}
		return in;
	}
	/**
	 * Function-form fields and names with no matching child keep their current type. The same
	 * instance is returned, not a copy.
	 */
	public FieldInstance transferType (FieldInstance in, Element out){
		if (in==null || out==null || in.isFn_form()) return in;
		Element fi2 = out.getChildElement(in.getName());
		if (fi2!=null)
			in.setType(fi2.getType());
		return in;		
	}
	/**
	 * Child 0 names the basis output, looked up with OutputElement.GetOrigin(). An optional child
	 * 1 wrapped in parentheses becomes the basis filter with its parentheses and quotes removed,
	 * for example ("x") gives x.
	 */
	public void exitVis_basis(@NotNull DudeParser.Vis_basisContext ctx){
		Element e = null;
		String filter = null;
		try {
			((VisualElement)current_visuals.get(0)).setBasisName(ctx.getChild(0).getText());
			e = me.getElement(ctx.getChild(0).getText(), OutputElement.GetOrigin());
			if (ctx.getChildCount()>1){
				filter = ctx.getChild(1).getText();
				if (filter.startsWith("(") && filter.endsWith(")")){
					filter = filter.substring(1,filter.length()-1);
					filter = Utility.StripQuotes(filter);
					((VisualElement)current_visuals.get(0)).setBasisFilter(filter);
				}
			}
		} catch (Exception err){
			try {
				me.addParseError(HipieErrorCode.DUPLICATE_OUTPUT, 
						"More than one output with name "+ctx.getChild(0).getText()+" exists ", ctx);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		((VisualElement)current_visuals.get(0)).setBasis((OutputElement)e);
		
	}
	/**
	 * Stack of records being filled by exitFunction and exitAssign, innermost at index 0.
	 * exitVisual_option consumes index 0 and clears the whole stack.
	 */
	private ArrayList<RecordInstance> CurrentRecords = new ArrayList<RecordInstance>();
	/**
	 * Renames the most recently added child record of the innermost record, using child 0 of the
	 * nested qualifier.
	 */
	public void exitNest_basis_qualifier(@NotNull DudeParser.Nest_basis_qualifierContext ctx){
		RecordInstance outer = CurrentRecords.get(0);
		outer.GetChild(outer.GetChildCount() - 1).setName(ctx.getChild(0).getText());
	}
	/**
	 * A new Permission per rule. exitCustom_permission_level may fill in its level before
	 * exitPermission runs.
	 */
	public void enterPermission(@NotNull  DudeParser.PermissionContext ctx){
		currentPerm = new Permission();
	}
	
	/**
	 * Child 0 must be exactly USER or GROUP. The names at children 2, 4, 6 and so on skip the
	 * separators between them, and are lower-cased, stripped of quotes and deduplicated. Example:
	 * USER("Ann","bob","ann") yields {ann, bob}.
	 */
	public void exitCustom_permission_level(@NotNull DudeParser.Custom_permission_levelContext ctx){
		String type = ctx.getChild(0).getText();
		if (!type.equals("USER") && !type.equals("GROUP")){
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, "Invalid custom permission level type "+type+". Valid types are GROUP and USER.");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}
		HashSet<String> items = new HashSet<String>();
		for (int i = 2;i<ctx.getChildCount();i+=2){
			items.add(Utility.StripQuotes(ctx.getChild(i).getText().toLowerCase()));
		}
		// An empty list is reported, but the level is still set to CUSTOM below.
		if (items.size()==0){
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, "No "+type.toLowerCase()+"s specified for custom permission level "+ctx.getText(), ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		currentPerm.setPermissionLevel(Permission.PermissionLevel.CUSTOM);
		if (type.equals("USER"))
			currentPerm.getUserIds().addAll(items);
		else if (type.equals("GROUP"))
			currentPerm.getGroups().addAll(items);
	}
	
	/**
	 * enterPermission starts a new Permission. The result is stored by permission type, so a later
	 * permission of the same type replaces an earlier one. An invalid level is reported and the
	 * permission is not stored.
	 */
	public void exitPermission(@NotNull  DudeParser.PermissionContext ctx){
		if (ctx.getChildCount()<2){
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, "Invalid Permission Syntax "+ctx.getText(), ctx);
			} catch (Exception e){
				e.printStackTrace();
			}
			return;
		}
		try {
			// valueOf needs an exact enum constant name; an unknown name throws and is reported.
			Permission.PermissionType pt = Permission.PermissionType.valueOf(ctx.getChild(0).getText());
			currentPerm.setPermissionType(pt);
		} catch (Exception e){
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, "Invalid Permission type "+ctx.getChild(0).getText(), ctx);
			} catch (Exception e1){
				e1.printStackTrace();
			}
			return;
		}
		try {
			// A level already set to CUSTOM by exitCustom_permission_level is kept. Otherwise
			// child 2 must name a PermissionLevel constant.
			if (currentPerm.getPermissionLevel()==null){
				Permission.PermissionLevel pl = Permission.PermissionLevel.valueOf(ctx.getChild(2).getText());
				currentPerm.setPermissionLevel(pl);
			}
		} catch (Exception e){
			try {
				me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, "Invalid Permission level "+ctx.getChild(2).getText(), ctx);
			} catch (Exception e1){
				e1.printStackTrace();
			}
			return;
		}
		me.permissions.put(currentPerm.getPermissionType(), currentPerm);
	}

	/**
	 * A nested qualifier list becomes a child record of the enclosing one, so the qualifiers form
	 * a tree.
	 */
	public void enterVis_basis_qualifiers (@NotNull DudeParser.Vis_basis_qualifiersContext ctx){
		CurrentRecords.add(0, new RecordInstance());
		if (CurrentRecords.size() > 1){
			CurrentRecords.get(1).AddChild(CurrentRecords.get(0));
		}
	}
	/**
	 * Only the outermost record (the stack is down to one) becomes the visual's basis qualifier.
	 * Inner records are reachable through it.
	 */
	public void exitVis_basis_qualifiers (@NotNull DudeParser.Vis_basis_qualifiersContext ctx){
		if (CurrentRecords.size()==1 ) {
			((VisualElement)current_visuals.get(0)).setBasisQualifier(CurrentRecords.get(0));
		}
		CurrentRecords.remove(0);
	}
	/**
	 * A single field from exitFunction or exitAssign when no record is open. exitVisual_option
	 * maps it to the basis and then clears it.
	 */
	private FieldInstance CurrentField = null;
	/**
	 * CreateElementOption may return a subtype, which the select and viz-enum callbacks detect
	 * with instanceof.
	 */
	public void enterVisual_option(@NotNull DudeParser.Visual_optionContext ctx){
		if (ctx.getChildCount()>0) {
			String fn = ctx.getChild(0).getText();
			currentoption = ElementOption.CreateElementOption(new ElementOption(fn));
			currentoption.setParseContext(new ParseContext(ctx));
			currentoption.setFileName(me.getFileName());
		}
	}
	/**
	 * Child 0 is the driving field. The children at 2, 4, 6 and so on are driven fields, except a
	 * literal MERGE. When the last child is MERGE, every drive already on the option is marked as
	 * merge, including drives from earlier mappings.
	 */
	public void exitSelectoptionmapping(@NotNull DudeParser.SelectoptionmappingContext ctx){ 
		if  (currentoption==null || !(currentoption instanceof SelectElementOption)) return;
		{
			FieldInstance param1 = new FieldInstance(null,ctx.getChild(0).getText());
			SelectElementOption se = (SelectElementOption)currentoption;
			se.addParam(param1);
			boolean ismerge = ctx.getChild(ctx.getChildCount()-1).getText().equals("MERGE");
			for (int i = 2; i<ctx.getChildCount(); i+=2)
			{
				if (!ctx.getChild(i).getText().equals("MERGE"))	
				{
					DriveFieldInstance df1 = new DriveFieldInstance(null,ctx.getChild(i).getText());
					df1.setDriverField(param1);
					se.getDrives().add(df1);
				}
			}
			if (ismerge)
				for (DriveFieldInstance dfi: se.getDrives()){
					dfi.setMerge(true);
				}
		}
	}
	/**
	 * The event text is stripped of quotes and must name an EventType constant; otherwise
	 * INVALID_ENUM is reported.
	 */
	public void exitSelectevent(@NotNull DudeParser.SelecteventContext ctx){
		if  (currentoption==null || !(currentoption instanceof SelectElementOption)) return;
		SelectElementOption se = (SelectElementOption)currentoption;
		try {
			se.setEventType(SelectElementOption.EventType.valueOf(Utility.StripQuotes(ctx.getText())));
		} catch (Exception e) {
			try {
				me.addParseError(HipieErrorCode.INVALID_ENUM, "Event type "+ctx.getText()+" is not a valid select event type. ");
			} catch (Exception ex) {
				ex.printStackTrace();
			}		
		}
	}
	public void enterSelect_option (@NotNull DudeParser.Select_optionContext ctx){
		if (ctx.getChildCount()>0) {
			String fn = ctx.getChild(0).getText();
			currentoption = ElementOption.CreateElementOption(new ElementOption(fn));
			currentoption.setParseContext(new ParseContext(ctx));
			currentoption.setFileName(me.getFileName());
		}
	}
	
	/**
	 * A visual keeps one SELECTS option. New selects are merged into it unless a field they share
	 * has a different event type. Example: an existing click on field f plus a new dblclick on f
	 * is reported, and nothing is stored.
	 */
	public void exitSelect_option (@NotNull DudeParser.Select_optionContext ctx){
		if  (currentoption==null || !(currentoption instanceof SelectElementOption)) return;
		SelectElementOption se = (SelectElementOption)currentoption;
		if (current_visuals.get(0).hasOption("SELECTS"))
		{
			SelectElementOption existing = (SelectElementOption) current_visuals.get(0).getOption("SELECTS");		
			for (FieldInstance prm : existing.getParams())
				for (FieldInstance sprm: se.getParams())
					if (prm.getName().equals(sprm.getName())) {
						if (!(existing.getEventType().equals(se.getEventType()))) {
							try {
								me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, "Only one SELECTS option for "+
										se.getEventType().getEvent()+" is allowed for the field " + sprm.getName()+". Multiple drives for an event can be described with SELECT(fielda->vizb.field1,fieldb->vizc.field2)");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							// This early return leaves currentoption set; the next
							// enterSelect_option or enterVisual_option replaces it.
							return;		
						}
					}
			existing.add(se);
		}
		else
			current_visuals.get(0).addOption(se);
		currentoption= null;
	}
	/**
	 * Child 0 is the option name and child 2 its first parameter text. LINK options are finished
	 * by exitLink_option instead.
	 */
	public void exitVisual_option(@NotNull DudeParser.Visual_optionContext ctx){
		{
			String fn = ctx.getChild(0).getText();	
			String param1="";
			if (ctx.getChildCount()>2)
				param1= ctx.getChild(2).getText();	
			if (fn.startsWith("LINK")){
				// Handled in exitLink_option
				return;
			}
			// With no record open, a bare option (one child) gets no parameter. Otherwise
			// CurrentField is mapped onto the visual's basis.
			if (CurrentRecords.size() == 0) {
				if (ctx.getChildCount()!=1 && CurrentField!=null && current_visuals.get(0)!=null)
					currentoption.addParam(CurrentField.mapToBasis(current_visuals.get(0)));
			} else {
				RecordInstance CurrentRecord = CurrentRecords.get(0);
				// First entry is added unmapped
				currentoption.addParam(CurrentRecord.get(0));
				for (int i = 1; i < CurrentRecord.size(); i++){
					FieldInstance fi = CurrentRecord.get(i);
					// Quoted values are literals and are not mapped to the basis
					if (fi.hadQuotes())
						currentoption.addParam(fi);
					else
						currentoption.addParam(fi.mapToBasis(current_visuals.get(0)));
				}
			}
			// FLAG options share one entry per visual. A second FLAG with the same first parameter
			// is reported; a different one is merged into the existing entry.
			if (fn.equals("FLAG")){
				if (current_visuals.get(0).hasOption("FLAG"))
				{
					ElementOption existing = current_visuals.get(0).getOption("FLAG");
					if (existing.getParam(0).equals(param1))
					{
						try {
							me.addParseError(HipieErrorCode.ANTLR_SYNTAXERROR, "Only one FLAG option for field "+param1+" is allowed per visualization");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// The error path resets the shared state as well, so the next option
						// starts clean.
						CurrentRecords.clear();
						CurrentField = null;
						currentoption = null;
						return;
					}
					else
					{
						existing.add(currentoption);
					}
				}
				else
					current_visuals.get(0).addOption(currentoption);
			}
			else if (fn.startsWith("_")) {
				current_visuals.get(0).addCustomOption(currentoption);
			}
			else
				current_visuals.get(0).addOption(currentoption);
			// Records and the current field belong to this one option, so they are cleared once it
			// is stored.
			CurrentRecords.clear();
			CurrentField = null;
			currentoption = null;
		}
	}
	/**
	 * Section-level options follow the flag / name ( list ) shapes used for input and resource
	 * options. Other shapes are ignored.
	 */
	public void exitVisual_section_option(@NotNull DudeParser.Visual_section_optionContext ctx){
		if (ctx.getChildCount()==1)
			current_visuals.get(0).addOption(ctx.getChild(0).getText(), new ParseContext(ctx));
		else if (ctx.getChildCount()==4) {
			Property params = listToProperty(ctx.getChild(2));
			current_visuals.get(0).addOption(ctx.getChild(0).getText(), params, new ParseContext(ctx));
		}
	}
	/**
	 * Pushes an empty record on exit. exitVisual_option reads index 0 and clears the whole stack.
	 */
	public void exitVisual_multival(@NotNull DudeParser.Visual_multivalContext ctx){
		CurrentRecords.add(0, new RecordInstance());
	}
	public void exitVisual_customoption (@NotNull DudeParser.Visual_customoptionContext ctx){
		CurrentRecords.add(0, new RecordInstance());
	}
	public void enterLink_option (@NotNull DudeParser.Link_optionContext ctx){
		current_visuals.add(0, new OptionList());
	}
	/**
	 * Child 2 is the link target. After popping the OptionList, the LINK is merged into an
	 * existing LINK option on the visual, or added as the first one.
	 */
	public void exitLink_option (@NotNull DudeParser.Link_optionContext ctx){
		ElementOption e = new ElementOption ("LINK", new FieldInstance(null, ctx.getChild(2).getText()));
		e.setParseContext(new ParseContext(ctx));
		e.setSuboptions((OptionList)current_visuals.get(0));
		current_visuals.remove(0);
		if (current_visuals.get(0).hasOption(e.getName())){
			current_visuals.get(0).getOption(e.getName()).add(e);
		} else {
			current_visuals.get(0).addOption(e);
		}
	}

	/**
	 * The function shape is chosen by child count. One leaf child is a bare name, where COUNT
	 * takes the first constructor argument and any other name the second. One child with four
	 * parts is a source-qualified field. Two children are a prefix plus a field, and the prefix
	 * also becomes the sort order. Four children are fn(field). Six children are fn(field, n),
	 * with n parsed from child 4.
	 */
	public void exitFunction(@NotNull DudeParser.FunctionContext ctx){
		FieldInstance fi = null;
		if (ctx.getChildCount()==1 && ctx.getChild(0).getChildCount()<=1) {
			String s = ctx.getChild(0).getText();
			if (s.equals("COUNT"))
				fi = new FieldInstance (s,null);
			else
				fi = new FieldInstance (null,s);		

		} else if (ctx.getChildCount()==1 && ctx.getChild(0).getChildCount()==4) {		
			//Source qualified field with no type
			fi = new FieldInstance(ctx.getChild(0).getChild(0).getText(),ctx.getChild(0).getChild(2).getText());
		} else if (ctx.getChildCount()==2){
			// COUNT gets no field name. A qualified field (four parts) keeps an unqualified copy
			// as its source field instance.
			if (ctx.getChild(1).getText().equals("COUNT"))
				fi = new FieldInstance (ctx.getChild(1).getText(),null);
			else if (ctx.getChild(1).getChildCount()==4){
				ParseTree ctx2 = ctx.getChild(1);
				FieldInstance sourcefi = new FieldInstance(null,ctx2.getChild(2).getText());
				fi = new FieldInstance(ctx2.getChild(0).getText(), ctx2.getChild(2).getText());
				fi.setSourceFieldInstance(sourcefi);
			} else 
				fi = new FieldInstance (ctx.getChild(0).getText(),ctx.getChild(1).getText());
			fi.setSortOrder(ctx.getChild(0).getText());
		} else if (ctx.getChildCount()==4){
			fi = new FieldInstance (ctx.getChild(0).getText(),ctx.getChild(2).getText());
		} else if (ctx.getChildCount()==6){
			if (ctx.getChild(2).getChildCount()==4){
				FieldInstance sourcefi = new FieldInstance(ctx.getChild(2).getChild(0).getText(),
						ctx.getChild(2).getChild(2).getText());
				fi = new FieldInstance(ctx.getChild(0).getText(), ctx.getChild(2).getChild(2).getText(),
						Integer.parseInt(ctx.getChild(4).getText()));
				fi.setSourceFieldInstance(sourcefi);
			} else {
				// Integer.parseInt throws NumberFormatException when child 4 is not an integer.
				fi = new FieldInstance(ctx.getChild(0).getText() , ctx.getChild(2).getText(), Integer.parseInt(ctx.getChild(4).getText()));
				String val = ctx.getChild(2).getText();
				FieldInstance sourcefi = null;
				if (val.equals("COUNT"))
					sourcefi = new FieldInstance(ctx.getChild(2).getText(), null);
				else 		
					sourcefi = new FieldInstance(null,ctx.getChild(2).getText());
				fi.setSourceFieldInstance(sourcefi);
			}
		}
		// The field joins the innermost open record. Otherwise it replaces CurrentField, and is
		// null for unmatched shapes.
		if (CurrentRecords.size()>0 && fi!=null)
		{
			CurrentRecords.get(0).add(fi);
		}
		else
		{
			CurrentField = fi;
		}
	}

	/**
	 * Child 0 is the name and child 2 the optional assigned value. Only the one-child and
	 * three-child shapes build a field. As with exitFunction, the field goes to the open record or
	 * to CurrentField.
	 */
	public void exitAssign(@NotNull DudeParser.AssignContext ctx)
	{
		FieldInstance fi = null;
		if (ctx.getChildCount()==0) return;
		Property name = listToProperty(ctx.getChild(0));
		if (ctx.getChildCount()==3)
			fi = new FieldInstance( null, name.toString(), listToProperty(ctx.getChild(2)));
		else if (ctx.getChildCount()==1)
			fi = new FieldInstance(null, name.toString());
		fi.setHadQuotes(name.hadQuotes());
		if (CurrentRecords.size()>0 && fi!=null)
		{
			CurrentRecords.get(0).add(fi);
		}
		else
		{
			CurrentField = fi;
		}
	}
	/**
	 * A leaf becomes a one-value property. Otherwise children 0, 2, 4 and so on are taken,
	 * skipping the separators, each stripped of quotes. The quote flag is computed on the whole
	 * text. Example: a list a , "b" gives [a, b].
	 */
	protected Property listToProperty(ParseTree r){
		Property ret = new Property();
		ret.setQuotes(Utility.HasQuotes(r.getText()));
		if (r.getChildCount()==0) {
			ret.add(Utility.StripQuotes(r.getText()));
			return ret;
		}
		for (int i = 0; i < r.getChildCount();i+=2)
			ret.add(Utility.StripQuotes(r.getChild(i).getText()));
		return ret;		
	}
}
