/*
 * Generates the FILL check for a plugin field: on an OutputElement it is FILLS, on an InputElement
 * it is FILLED. generateDatasource writes an ECL EXPORT that calls $.Validate.Filled.
 * generateActions then refers to that export, so both must get the same attribute name from
 * getECLAttributeName with the same ContractInstance. For input fills, the datasource and the
 * field type come from the upstream instance. That instance is found through the ref source and
 * ref property name registered for the input's parent element. validate checks the percentage.
 * validate(ci) also checks the null value against the resolved field type.
 */
package org.callavik.HIPIE.dude.option;

import java.util.HashSet;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;

public class FillElementOption extends ElementOption
{

	/**
	 * FILL option for plugin element
	 */
	public FillElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		if (isInputFill())
			sb.append("FILLED");
		else
			sb.append("FILLS");
		
		if (params.size()>0)
		{
			sb.append("(");
			if (params.size()>0)
				sb.append(params.get(0).toString(false));
			if (params.size()>1)
			{
				sb.append(",");
				// An empty null value is written as a literal pair of double quotes. Any other
				// value goes through Utility.AddQuotes, giving the form FILLS(pct,quoted null
				// value).
				if (params.get(1).toString(false).isEmpty())
					sb.append("\"\"");
				else
					sb.append(Utility.AddQuotes(params.get(1).toString(false), true));
			}
			sb.append(")");
		}
		return(sb.toString());
	}
	
	/**
	 * Returns the first parameter as text without converting it; validate is where it is checked
	 * as an integer. Throws when there are no parameters.
	 */
	public String getPercent() throws Exception
	{
		if (params.size()>0)
		{
			return params.get(0).toString(false);
		}
		else
			throw new Exception("FILL Attribuute on "+this.getContainer().getName()+" has no parameters");
	}

	/**
	 * A field type containing STRING or UNICODE gets single quotes, so N/A becomes 'N/A' and a
	 * missing value becomes ''. For other types the text is kept as is, and an empty value becomes
	 * 0.
	 */
	public String getNullValue(ContractInstance ci) throws Exception
	{
		String nullval="";
		if (params.size()>1)
			nullval=params.get(1).toString(false);

		// add appropriate quotes for text fields.
		String fieldtype=this.getFieldType(ci);
		if (fieldtype.contains("STRING")||fieldtype.contains("UNICODE"))
		{
			nullval="'"+nullval+"'";
		}
		else
		{
			if (nullval.isEmpty())
				nullval="0";//default to 0 if its a numeric field
		}
		return nullval;
	}
	
	
	@Override
	public void generateDatasource(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		// input fill vs. output fill
		String pct=getPercent();

		String nullval=getNullValue(ci);
		
		// An exception from getDatasourceName, such as an input fill with no upstream plugin
		// wired, stops generation before anything is written.
		String eclDSName=getDatasourceName(ci); // verify we have one
		
		String attrname=getECLAttributeName(ci);
		
		String fieldname=getContainer().getName();
		// For an input fill, the ECL must use the upstream field that was bound to this input,
		// which is the instance property keyed by the input element's name.
		if (isInputFill())
		{
			fieldname=ci.getProperty(getContainer().getName());
		}
		
		
		// The instance name and the parse line and column are passed along with the data. The
		// result is output under the same name that generateActions refers to.
		String ecl="EXPORT "+attrname+":=OUTPUT($.Validate.Filled("+eclDSName+","+fieldname+","+nullval+","+pct+",'"+ci.getName()+"',"+getParseContext().getLineNum()+","+getParseContext().getColNum()+"),NAMED('"+attrname+"'));\n";		

		o.write(ecl,1);

	}
	
	@Override
	public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		o.noteAttribute(this.getECLAttributeName(ci));
		// Refers to the export written by generateDatasource, prefixed by HIPIE and the
		// container's attribute name for this output's user.
		o.write("HIPIE."+ci.getContainer().getECLAttributeName(o.getUsername())+"."+this.getECLAttributeName(ci),1);
	}
	

	/**
	 * For an output fill, the datasource is that of the OutputElement enclosing the field. For an
	 * input fill, it is the datasource of the upstream instance's element named by the ref
	 * property. Returns null for an input with no parent. Any lookup failure is logged and
	 * rethrown.
	 */
	private String getDatasourceName(ContractInstance ci) throws Exception
	{
		if (isOutputFill())
		{
			OutputElement oe=(OutputElement)this.getContainer().getParentContainer();
			return (oe.getDatasourceName(ci));
		}
		else if (isInputFill())
		{
			InputElement ie=(InputElement)this.getContainer();
			if (ie.getParentContainer()==null)
				return null;
			
			String refsource=ci.getRefSource(ie.getParentContainer().getName());
			String refpropname=ci.getRefPropertyName(ie.getParentContainer().getName());
			
			String dsbefore="";
			if (refsource!=null&&refpropname!=null)
			{
				try
				{
					ContractInstance pci=ci.getContainer().getContractInstance(refsource);
					// throw exception if no plugin is hooked up
					OutputElement poe=(OutputElement)pci.getContract().getElement(refpropname);
					dsbefore=(poe.getDatasourceName(pci));
				
					return(dsbefore);
				}
				catch (Exception e)
				{
					Trace.Error("Error retrieving Dataset name for the selected input element field:"+e.getMessage());
					throw e;   
				}
			}
			else
				throw new Exception("Could not retrieve previous plugin hooked up to Contract Instance "+ci.getName());
		}
		else
			throw new Exception("This FILL Attribute is not attached to an output or input dataset field");
	}	
	
	private String getFieldType(ContractInstance ci) throws Exception
	{
		String fieldtype="STRING";// default to string
		if (isInputFill())
			fieldtype=getInputFieldType(ci);
		else
			if (isOutputFill())
				fieldtype=getOutputFieldType();
		return fieldtype;
	}
	
	private String getOutputFieldType() throws Exception
	{
		if (isOutputFill())
		{
			return (this.getContainer().getType());
		}
		else
			throw new Exception("This FILL Attribute is not attached to an output dataset field");
	}
	
	
	/**
	 * Looks up the bound field in the upstream output's record instance and uses its base type.
	 * The STRING default stays when refs are missing or the field is not found.
	 */
	private String getInputFieldType(ContractInstance ci) throws Exception
	{
		String fieldtype="STRING"; //default it to string
		if (isInputFill())
		{
			InputElement ie=(InputElement)this.getContainer();
			String refsource=ci.getRefSource(ie.getParentContainer().getName());
			String refpropname=ci.getRefPropertyName(ie.getParentContainer().getName());
			String fieldname=ci.getProperty(this.getContainer().getName());
			
			if (refsource!=null&&refpropname!=null)
			{
				try
				{
					ContractInstance pci=ci.getContainer().getContractInstance(refsource);
					// throw exception if no plugin is hooked up
					OutputElement poe=(OutputElement)pci.getContract().getElement(refpropname);
					FieldInstance fi=poe.getRecordInstance(pci, null).getField(fieldname);
					if (fi!=null)
						fieldtype=fi.getTypeBase();
				}
				catch (Exception e)
				{
					Trace.Error("Error retrieving Field Information for the selected input element field:"+e.getMessage());
					e.printStackTrace();
					throw e;   
				}
			}
		}
		return fieldtype;
	}
	

	
	/**
	 * Output fills give datasource_field_fillserrors. Input fills give
	 * instance_parent_boundfield_fillederrors, so instance Clean, parent dsIn and bound field age
	 * give Clean_dsIn_age_fillederrors. An input with no bound property throws.
	 */
	public String getECLAttributeName(ContractInstance ci) throws Exception
	{
		if (isOutputFill())
		{
			OutputElement oe=(OutputElement)this.getContainer().getParentContainer();
			return (oe.getDatasourceName(ci)+"_"+this.getContainer().getName()+"_fillserrors");
		}
		else if (isInputFill())
		{
			String fieldname=ci.getProperty(this.getContainer().getName());
			if (fieldname==null)
				throw new Exception("This FILL Attribute is not attached to an input dataset field");
			else
			{
				Element parentds=this.getContainer().getParentContainer();
				return ci.getName()+"_"+parentds.getName()+"_"+fieldname+"_fillederrors";
			}
		}
		else
			throw new Exception("This FILL Attribute is not attached to an output dataset field");
	}
	
	
	@Override
	public String getName()
	{
		if (this.isOutputFill())
			return "FILLS";
		else
			return "FILLED";
	}
	
	public boolean isOutputFill()
	{
		if (this.getContainer()!=null&&this.getContainer() instanceof OutputElement)
			return true;
		else
			return false;
	}

	public boolean isInputFill()
	{
		if (this.getContainer()!=null&&this.getContainer() instanceof InputElement)
			return true;
		else
			return false;
	}
	
	@Override
	public HashSet<String> getECLErrorAttributeNames(ContractInstance ci) throws Exception
	{
		HashSet<String> attrs=new HashSet<String>();
		attrs.add(this.getECLAttributeName(ci));
		return attrs;
	}
	
	/***
	 * Validate all the params.
	 */
	@Override
	public ErrorBlock validate()
	{
		ErrorBlock eb=new ErrorBlock();

		// validate percentage parameter is not empty
		if (this.getParamCount()==0||this.getParam(0).isEmpty())
		{
			// error.
			try
			{
				eb.add(this.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION, "Option "+this.getName()+" for field "+this.getContainer().getName()+" requires a percentage parameter"));
			}
			catch (Exception e)
			{
				e.printStackTrace(); // error creation problem - this should really never happen
			}
			// Returns early so the numeric check never runs on a missing or empty percentage.
			return(eb);
		}
		
		// validate percentage parameter is numeric
		try
		{
			// The percentage must parse as a Java int: 95 passes, while 95.5 or 95% adds an
			// INVALID_OPTION error.
			Integer.parseInt(this.getParam(0).toString());
		}
		catch (Exception e)
		{
			try
			{
				eb.add(this.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION, "Option "+this.getName()+" for field "+this.getContainer().getName()+" requires a numeric percentage parameter."+this.getParam(0).toString()+" is not numeric."));
			}
			catch (Exception e1)
			{
				e1.printStackTrace(); // error creation problem - this should really never happen
			}
		}
		
		return(eb);
	}	
	
	@Override
	public ErrorBlock validate(ContractInstance ci)
	{
		ErrorBlock eb=this.validate(); // validate self (params)
		
		// The null value is checked only when exactly two parameters are given, and only when it
		// is non-empty and Utility.IsNumericType accepts the field type.
		if (this.getParamCount()==2)
		{
			// validate null value if specified
			// value parameter should be numeric if field is numeric
			try
			{
				// Any exception in this block, from the type lookup as well as from the parse, is
				// reported as the same numeric null value error.
				if (!this.getParam(1).toString().isEmpty()&&Utility.IsNumericType(this.getFieldType(ci)))
					Integer.parseInt(this.getParam(1));
			}
			catch (Exception e)
			{
				try
				{
					eb.add(this.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION, "Field "+this.getContainer().getName()+" is a numeric field. The null value option for "+this.toString()+" must be numeric."));
				}
				catch (Exception e1)
				{
					e1.printStackTrace(); // error creation problem - this should really never happen
				}
			}
		}
		return eb;
	}
}
