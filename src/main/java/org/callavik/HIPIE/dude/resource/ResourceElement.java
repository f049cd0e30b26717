/*
 * Base type for entries of the RESOURCES section and for the section root itself.
 * CreateResourceElement turns a parsed element into the subclass matching its type tag by copying
 * its state. toString prints the tree back in source form. The validate methods walk the child
 * resources and gather every result into one ErrorBlock. Children are cast to ResourceElement, so
 * every child must be one; in the validate methods a failed cast becomes a SYSTEM error.
 */
package org.callavik.HIPIE.dude.resource;

import net.minidev.json.JSONObject;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.lanvira.parsing.ParseContext;

public class ResourceElement extends Element {
	public static final String LOGICALFILE_TYPE = "LOGICALFILE";
	public static final String INDEX_TYPE = "INDEX";
	public static final String SUPERFILE_TYPE = "SUPERFILE";
	public static final String ECL_TYPE = "ECL";
	public static final String LOCALFILE_TYPE = "FILE";
	public static final String IMAGE_TYPE = "IMAGE";
		
	/**
	 * Chooses the subclass by exact, case-sensitive match on getType. A null argument gives null,
	 * and an unknown type returns the argument unchanged.
	 */
	public static ResourceElement CreateResourceElement(ResourceElement eo){
		if (eo==null)
			return null;
		if (LOGICALFILE_TYPE.equals(eo.getType())) eo = new LogicalFileResourceElement(eo);
		else if (INDEX_TYPE.equals(eo.getType())) eo = new IndexResourceElement(eo);
		else if (SUPERFILE_TYPE.equals(eo.getType())) eo = new SuperfileResourceElement(eo);
		else if (IMAGE_TYPE.equals(eo.getType())) eo = new ImageResourceElement(eo);
		else if (ECL_TYPE.equals(eo.getType())) eo = new EclResourceElement(eo);
		else if (LOCALFILE_TYPE.equals(eo.getType())) eo = new FileResourceElement(eo);
		

		return eo;
	}
	

	/**
	 * Copies options, params, type, name, source file name, parse context, custom options and
	 * parent container from eo's getters; child elements are not among them.
	 */
	public ResourceElement(Element eo) {
		super();
 
		this.O=eo.getOptions();
		this.params=eo.getParams();
		this.Type=eo.getType();
		this.name=eo.getName();
		this.fileName=eo.getFileName();
		this.ctx=eo.getParseContext();
		this.customOptions=eo.getCustomOptions();
		this.parentContainer=eo.getParentContainer();
	}
	/**
	 * Same keyword that toString prints as the root header.
	 */
	public static String GetOrigin() { return "RESOURCES"; }

	@Override
	public RecordInstance getRecordInstance(ContractInstance contractInstance, String property) {
		return null;
	}

	public ResourceElement(){
		super();
	}
	public ResourceElement(ParseContext parseContext){
		super(parseContext);
	}
	/**
	 * Among the types shown, only FileResourceElement overrides this.
	 */
	public String getContent(boolean base64Encoded) throws Exception{
		return null;
	}
	
	@Override
	public String toString(){
		return toString(false);
	}
	/**
	 * Example: a root holding one FILE named f prints "RESOURCES", then a tab, "FILE f", its
	 * options text and ";", then "END", each on its own line.
	 */
	public String toString(Boolean includeFilecontent){
		StringBuffer sb=new StringBuffer();
		
		if (this.getName()==null){
			if (this.getChildElements().size()==0){
				// root node with no resources
				return "";
			}
			sb.append("\n").append("RESOURCES").append("\n");
		}else if (this.getName()!=null){
			String fcontent = "";
			try {
				// Content is fetched even when includeFilecontent is false; if it throws, the
				// exception's message takes its place.
				fcontent=this.getContent(true);
			} catch (Exception e) {
				fcontent=e.getMessage();
			}
			sb.append(this.getType()).append(" ").append(this.getName()).append(optionsToString());
			if (includeFilecontent) sb.append(",FILECONTENT(\""+fcontent+"\")");
			sb.append(";").append("\n");
		}
		
		if (this.kids!=null&&this.kids.size()>0){
			for (Element ie:this.kids){
				// Each child recurses with the same flag, and a child with kids of its own closes
				// them with its own END. Only the first line of a child's text gets the tab.
				sb.append("\t").append(((ResourceElement)ie).toString(includeFilecontent));
			}
			sb.append("END").append("\n");
		}
		return sb.toString();
	}
	@Override
	public ErrorBlock validate() {
		ErrorBlock er=new ErrorBlock();
		try {
			
			if ( this.getChildElements()!=null&&this.getChildElements().size()>0){
				for (Element child:this.getChildElements()){
					ResourceElement rchild=(ResourceElement)child;
					// Calls each child's own validate(), so subclass overrides such as the HPCC
					// checks apply.
					er.addAll(rchild.validate());
				}
			}
			
		} catch (Exception e) {
			try {
				er.add(this.createError(HipieErrorType.SYSTEM, 
						HipieErrorCode.UNCAUGHT_EXCEPTION, 
						e.getMessage()
					));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}		
		return er;
	}
	@Override
	public ErrorBlock validate(ContractInstance ci){
		
		ErrorBlock er=new ErrorBlock();
		try {
			// Option checks against the contract instance run before any child is visited.
			for (ElementOption eo:this.getOptions().values()){ 			
							er.addAll(eo.validate(ci));
						} 
			if ( this.getChildElements()!=null&&this.getChildElements().size()>0){
				for (Element child:this.getChildElements()){
					ResourceElement rchild=(ResourceElement)child;
					er.addAll(rchild.validate(ci));
				}
			}
			
		} catch (Exception e) {
			try {
				er.add(this.createError(HipieErrorType.SYSTEM, 
						HipieErrorCode.UNCAUGHT_EXCEPTION, 
						e.getMessage()
					));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}		
		return er;
	}
	@Override
	public ErrorBlock validate(String value, ContractInstance ci) {
		ErrorBlock er=new ErrorBlock();
		try {
			if ( this.getChildElements()!=null&&this.getChildElements().size()>0){
				for (Element child:this.getChildElements()){
					ResourceElement rchild=(ResourceElement)child;
					er.addAll(rchild.validate(value, ci));
				}
			}
			
		} catch (Exception e) {
			try {
				er.add(this.createError(HipieErrorType.SYSTEM, 
						HipieErrorCode.UNCAUGHT_EXCEPTION, 
						e.getMessage()
					));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}		
		return er;
	}
	@Override
	public ErrorBlock validate(RecordInstance value) {
		// Returns null, not an empty block, so callers must allow for that.
		return null;
	}
	
	/**
	 * Returns jo as given, even if null; ImageResourceElement overrides this.
	 */
	public JSONObject toJSON(JSONObject jo,ContractInstance ci,HIPIEOutput o) throws Exception{
		return jo;

	}
}
