/*
 * Writes a SALT specification for a contract instance and the ECL dataset that reads its input
 * file, and supplies the action that writes the base dataset to that file. generate emits the SPC
 * lines under "SPC_<name>_SALT", with options chosen by method, then exports "In_<name>_SALT".
 * generateActions outputs the base dataset to the same filename, because both call
 * getSaltFilename. For the SCOREDSEARCH method, getServiceElement describes the scored-search
 * service's inputs and outputs, adding the static extra inputs shared by every instance.
 */
package org.callavik.HIPIE.dude;

import java.util.HashMap;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.lanvira.parsing.ParseContext;

/**
 * Generates a SALT specification and its input dataset.
 *
 */
public class GenerateSALTElement extends GenerateElement
{		
	/**
	 * Name of a contract element; validate requires that it exists and has type DATASET.
	 */
	String BaseFile;
	ServiceElement serviceElement; 
	/**
	 * Matches "SALT" followed by up to two digits, e.g. "SALT" or "SALT07".
	 */
	public static final String SALT_DIRPATTERN = "^SALT\\d{0,2}$";	
	public static final String PROFILE = "PROFILE";
	public static final String SCOREDSEARCH = "SCOREDSEARCH";
	
	/**
	 * "SCOREDSEARCH" selects "-sa" options and enables getServiceElement; any other value gives
	 * "-gh". It must be set before generate or getServiceElement, since both call equals on it.
	 */
	private String method;
	
	/**
	 * Static map shared by all instances: RecordsToReturn (default 1000), Threshold (default 0)
	 * and an optional ScoreCombine. The same InputElement objects are added to every service
	 * built.
	 */
	private static HashMap<String,InputElement> ssInputFields = new HashMap<String,InputElement>()
	{
		private static final long serialVersionUID = 1L;
		{
			InputElement ie 
			= new InputElement("UNSIGNED", "RecordsToReturn", new ParseContext());
		ie.addOption(new ElementOption("DEFAULT",new FieldInstance(null, "1000")));
		this.put(ie.getName(), ie);
		
		ie = new InputElement("UNSIGNED", "Threshold", new ParseContext());
		ie.addOption(new ElementOption("DEFAULT",new FieldInstance(null, "0")));
		this.put(ie.getName(), ie);
		
		ie= new InputElement("STRING1", "ScoreCombine", new ParseContext());
		ie.addOption(new ElementOption("OPTIONAL"));
		this.put(ie.getName(), ie);
		}
	};
	
	/**
	 * Leaves BaseFile and method unset; setBaseFile and setMethod must be called before use.
	 */
	public GenerateSALTElement(ParseContext ctx)
	{
		this.setParseContext(ctx);
	}
	
	/**
	 * Instantiates a new GenerateSALTElement.  Intended for use by the parser.
	 */
	public GenerateSALTElement(String text, String baseFile,String method)
	{
		super(text);
		this.BaseFile = baseFile;
		this.method = method;
	}

	public void setMethod(String m)
	{
		this.method = m;
	}
	public void setBaseFile(String file)
	{
		this.BaseFile = file;
	}
	
	
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nGENERATES SALT");

		if (this.BaseFile != null)
		{
			sb.append("(").append(this.BaseFile).append(")");
		}

		if (this.method != null)
		{
			sb.append(":").append(this.method);
		}		
		
		sb.append("\nENDGENERATES\n");
		return sb.toString();
	}

	@Override
	public ErrorBlock validate()
	{
		ErrorBlock er = new ErrorBlock();
		
		// Parse errors come first, then the base dataset checks.
		er.addAll(this.getParseErrors());
		
		try
		{
			if (this.BaseFile==null)
			{
				er.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_ECL_TEMPLATE, "Base dataset for SALT generation not specified"));
			}
			else
			{
				if (this.getContract().getElement(this.BaseFile)==null)
				{
					er.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_ECL_TEMPLATE, "Base Dataset "+this.BaseFile+" does not exist"));
				}
				else if (!"DATASET".equals(this.getContract().getElement(this.BaseFile).getType()))
				{
					er.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_ECL_TEMPLATE, "Base Dataset "+this.BaseFile+" is not a DATASET"));
				}
			}
		}
		catch (Exception e)
		{
			try
			{
				er.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_ECL_TEMPLATE, e.getMessage()));
			} catch (Exception e1)
			{
				// SHould never get here
				e1.printStackTrace();
			}
		}
		
		return er;
	}

	@Override
	public ErrorBlock validate(ContractInstance ci)
	{
		// No instance-specific checks; the result equals the context-free validate.
		ErrorBlock er = this.validate();
		return er;
	}
	
	public ServiceElement getServiceElement(ContractInstance ci) throws Exception
	{
		// Callers get null for any method other than SCOREDSEARCH.
		if (!this.method.equals("SCOREDSEARCH"))
		{
			return null;
		}

		ServiceElement se = new ServiceElement("DATASET", "ScoredSearch", this.getParseContext());

		se.addOption(new ElementOption("SCOREDSEARCH"));

		// Calc service name
		String basenodename = ci.getContainer().getECLModuleName(ci.getCurrentUsername());
		// E.g. module "M" and instance "inst" give "M.inst_salt_scoredsearchservice", and the
		// XPATH becomes that name plus "Response".
		basenodename += "." + ci.getName() + "_salt_scoredsearchservice";
		se.addOption(new ElementOption("XPATH", new FieldInstance(null, basenodename + "Response")),this.getParseContext());

		ElementOption soap = new ElementOption("SOAP");
		soap.getParams().add(new FieldInstance(null, "HIPIE.HIPIEConfig.RoxieInternalServiceUrl"));
		soap.getParams().add(new FieldInstance(null, basenodename));
		
		se.addOption(soap);

		RecordInstance r = ci.getRecordInstance(this.BaseFile);
		// Every base field becomes a STRING input, whatever its declared type; the shared extra
		// inputs follow.
		for (FieldInstance fi : r)
		{
			InputElement ie = new InputElement();
			ie.setName(fi.getName());
			ie.setType("STRING");
			se.addInputElement(ie);
		}
		for (Element e : ssInputFields.values())
		{
			se.addInputElement(e);
		}
		
		// Result1 repeats the base fields with their original types and adds a REAL score.
		OutputElement oe = new OutputElement("DATASET","Result1", this.getParseContext());
		oe.addOption(new ElementOption("XPATH",new FieldInstance(null, "Results/Result/Dataset[@name=\"Result 1\"]/Row")),this.getParseContext());
		for (FieldInstance fi : r)
		{
			oe.addChildElement(new OutputElement(fi.getType(), fi.getName(), this.getParseContext()));
		}
		oe.addChildElement(new OutputElement("REAL", "score", this.getParseContext()));

		se.addChildElement(oe);

		oe = new OutputElement("DATASET","RecordMatching", this.getParseContext());
		oe.addOption(new ElementOption("XPATH",new FieldInstance(null, "Results/Result/Dataset[@name=\"RecordMatching\"]/Row")),this.getParseContext());

		oe.addChildElement(new OutputElement("INTEGER", "RecordMatching", this.getParseContext()));		
		se.addChildElement(oe);
		
		oe = new OutputElement("DATASET","Result3", this.getParseContext());
		oe.addOption(new ElementOption("XPATH",new FieldInstance(null, "Results/Result/Dataset[@name=\"Result 3\"]/Row")),this.getParseContext());

		oe.addChildElement(new OutputElement("STRING", "grouptag", this.getParseContext()));
		oe.addChildElement(new OutputElement("REAL", "totalscore", this.getParseContext()));
		oe.addChildElement(new OutputElement("REAL", "avescore", this.getParseContext()));
		oe.addChildElement(new OutputElement("REAL", "cnt", this.getParseContext()));
		oe.addChildElement(new OutputElement("REAL", "minscore", this.getParseContext()));
		oe.addChildElement(new OutputElement("REAL", "maxscore", this.getParseContext()));
		oe.addChildElement(new OutputElement("REAL", "varscore", this.getParseContext()));
		
		se.addChildElement(oe);
				
		return se;
	}

	@Override
	public void generate(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		HIPIEOutput.OutputType old = o.getOutputType();
		String oldattr = o.getCurrentAttributeName();
		o.setOutputType(HIPIEOutput.OutputType.SALT);
		// Noted before writing so the SPC lines belong to this attribute.
		o.noteAttribute("SPC_" + ci.getName() + "_SALT");

		// Generate SALT Parameter File
		if (this.method.equals("SCOREDSEARCH"))
		{
			o.write("OPTIONS: -sa", 0);
		}
		else
		{
			o.write("OPTIONS: -gh", 0);
		}
		
		o.write("MODULE:" + ci.getContainer().getECLModuleName(o.getUsername()), 0);
		o.write("FILENAME:" + ci.getName() + "_SALT", 0);
		
		
		RecordInstance r = ci.getRecordInstance(this.BaseFile);
		// Without a record instance, no field lines are written into the specification.
		if (r!=null)
		{
			r.generateSPC(o);
		}
		
		String saltFilename = this.getSaltFilename(ci, o);
		// Module, attribute and formatted base name joined by "."; generateActions builds the same
		// name for the dataset it writes.
		String dsname = ci.getContainer().getECLModuleName(o.getUsername()) + "."
				+ ci.getContainer().getECLAttributeName(o.getUsername()) + "."
				+ ci.getFormatted(this.BaseFile);
		
		o.noteAttribute(ci.getContainer().getECLModuleName(o.getUsername()), "In_" + ci.getName() + "_SALT");
		// The record layout is taken from the base dataset, so the file written by generateActions
		// can be read back with it.
		o.write("EXPORT In_" + ci.getName() + "_SALT := DATASET('" + saltFilename + "',RECORDOF(" + dsname + "),THOR);", 1);

		// Restores the caller's output type and attribute.
		o.setOutputType(old);
		o.noteAttribute(oldattr);
	}
	
	
	/**
	 * Shared by generate and generateActions, so the file read and the file written always share
	 * one path.
	 */
	private String getSaltFilename(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		
		// E.g. attribute name "Attr" and instance "inst" give "~hipie::salt::Attr_inst_file_in".
		String saltFilename = "~hipie::salt::"
				+ ci.getContainer().getECLAttributeName(o.getUsername()) + "_" + ci.getName() + "_file_in";

		return saltFilename; 
	}
	
	
	@Override
	public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		String saltFilename = this.getSaltFilename(ci, o);
		String dsname = ci.getContainer().getECLModuleName(o.getUsername()) + "."
				+ ci.getContainer().getECLAttributeName(o.getUsername()) + "."
				+ ci.getFormatted(this.BaseFile);

		o.noteAttribute(dsname);
		// OVERWRITE lets a rerun replace the file left by an earlier run.
		o.write("OUTPUT(" + dsname + ",,'" + saltFilename + "',THOR,OVERWRITE)", 1);
	}	
	
	public String getMethod()
	{
		return this.method;
	}
	
	public String getBaseFile()
	{
		return this.BaseFile;
	}
	
	/**
	 * Returns the shared map itself, so changes made by a caller affect every later service.
	 */
	public static HashMap<String,InputElement> ScoredSearchInputAppends()
	{
		return ssInputFields;
	}

}
