/*
 * Turns KEL text into ECL by running the KEL compiler twice and writing the results to a
 * HIPIEOutput. The first run compiles the whole text, with IMPORT lines from getKelImports added
 * in front by getText. The second run, with "--submit", compiles only the QUERY lines. Each
 * compiled result is split into ECL files: the file named like the BWR name is written line by
 * line as KELACTION lines, and every other file is written whole as a KEL attribute. The validate
 * methods run getText to check that the text substitutes; the instance version also checks that
 * the kelbase property names a KelbaseInputElement.
 */
package org.callavik.HIPIE.dude;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.KelBrowser;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.HPCCUtility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.kel.CompilerInputs;
import org.lanvira.kel.CompilerOutputs;
import org.lanvira.kel.Main;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.ParseContext;

/**
 * Generates ECL from KEL text.
 *
 */
public class GenerateKelElement extends GenerateElement
{
	String kelbaseName;
	/**
	 * Matches "KEL" followed by up to two digits, e.g. "KEL" or "KEL12" but not "KEL123".
	 */
	public static final String KEL_DIRPATTERN = "^KEL\\d{0,2}$";

    /**
     * Read by includeAction; while false, action lines containing "BuildAll" are not written.
     */
    boolean buildIndexes = false;

	/**
	 * Instantiates a new GenerateKelElement.  Intended for use by the parser.
	 */
	public GenerateKelElement(String kelbase, String text)
	{
		super(text);
		this.kelbaseName = kelbase;
	}
	
	public GenerateKelElement(ParseContext parseContext, String buildefiname, String txt) {
		super(parseContext, txt);
		this.kelbaseName = buildefiname;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nGENERATES KEL");

		if (this.kelbaseName != null)
		{
			sb.append("(").append(this.kelbaseName).append(")");
		}

		if (this.getRawText() != null)
		{
			sb.append("\n").append(this.getRawText());
		}

		sb.append("\nENDGENERATES");
		return sb.toString();
	}

	@Override
	public ErrorBlock validate()
	{
		ErrorBlock eb = new ErrorBlock();

		try
		{
			eb.addAll(this.getParseErrors());

			// See if the text will substitute
			HIPIEOutput o = new HIPIEOutputString();
			// A placeholder user lets getText run without a contract instance; with a null
			// instance getKelImports adds no IMPORT lines.
			o.setUsername("temp");

			// The text is discarded; only a thrown exception matters, and it is recorded as
			// INVALID_ECL_TEMPLATE.
			this.getText(null, o);
		}
		catch (Exception e)
		{
			try
			{
				eb.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_ECL_TEMPLATE, e.getMessage()));
			} catch (Exception e1)
			{
				// SHould never get here
				e1.printStackTrace();
			}
		}

		return eb;
	}

	@Override
	public ErrorBlock validate(ContractInstance ci)
	{
		ErrorBlock eb = this.validate();

		try
		{
			try
			{
				HIPIEOutput o = new HIPIEOutputString();
				o.setUsername(ci.getCurrentUsername());

				// Repeats the substitution with the real instance, so the kelbase IMPORT and
				// instance values are now included.
				this.getText(ci, o);
			}
			catch (Exception e)
			{
				try
				{
					eb.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_ECL_TEMPLATE, e.getMessage()));
				} catch (Exception e1)
				{
					// SHould never get here
					e1.printStackTrace();
				}
			}

			// Checks run in order (no name, empty property, no such element, wrong element type),
			// and only the first that fails is reported.
			if (this.kelbaseName == null)
			{
				eb.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Kelbase Required"));
			}
			else if (ci.getProperty(this.kelbaseName) == null || ci.getProperty(this.kelbaseName).isEmpty())
			{
				eb.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Kelbase " + this.kelbaseName + " is null"));
			}
			else if (ci.getContract().getElement(this.kelbaseName) == null)
			{
				eb.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Kelbase " + this.kelbaseName + " does not exist"));
			}
			else if (!(ci.getContract().getElement(this.kelbaseName) instanceof KelbaseInputElement))
			{
				eb.add(this.createError(HipieErrorType.VALIDATE,HipieErrorCode.REQUIRED_PROPERTY, "Input " + this.kelbaseName + " is not a KELBASE input"));
			}

		}
		catch (Exception e)
		{
			// Errors gathered before the exception are still returned.
			e.printStackTrace();
		}

		return eb;
	}

	@Override
	public void generate(ContractInstance ci, HIPIEOutput o) throws Exception {
		
		// A set, so two identical compiler outputs are written once; HashSet iteration order does
		// not fix which output is written first.
		HashSet<String> kelecls = new HashSet<>();
		KelBrowser	kb = ci.getContainer().getKelBrowser();
		String keldirs = "";
		
		// Get ALL the KEL directories.
		for(String dir : kb.getRepositoryDirs().values()) {
			// Each directory gets a trailing ";", e.g. dirs "a" and "b" give "a;b;".
			keldirs += dir + ";";
		}
		// Get the Kel text if there is some.
		String keltext = getText(ci, o);
		
		String[] args = new String[] {"-i",keldirs,"-m",o.getECLModuleName(),o.getECLModuleName()};
		Trace.Info("Compiling Kel " + keltext + " with args " + StringUtils.join(args, " "));
		CompilerInputs compi = new CompilerInputs(args,keltext);
		CompilerOutputs co = Main.compile(compi);
		
		Trace.Debug(co.getOutput());
		// Any compiler error stops generation before the submit compile, with all messages joined
		// by newlines.
		if(co.getErrors() != null && co.getErrors().length > 0) {
			throw new Exception(StringUtils.join(co.getErrors(),"\n"));
		}
		if(co.getOutput() != null) {
			kelecls.add(co.getOutput());
			Trace.Debug(co.getOutput());
		}
		
		// Compile the QUERY lines again for submission
		String[] argssubmit = new String[] {"-i",keldirs,"-m",o.getECLModuleName(),"--submit",o.getECLModuleName()};
		Trace.Info("Compiling Kel " + keltext + " with args " + StringUtils.join(argssubmit, " "));
		// getQueryText keeps only lines starting with QUERY, so the IMPORT lines that getText
		// added are not in this input.
		CompilerInputs compisubmit = new CompilerInputs(argssubmit,getQueryText(keltext));
		CompilerOutputs cosubmit = Main.compile(compisubmit);
		
		Trace.Debug(cosubmit.getOutput());
		if(cosubmit.getErrors() != null && cosubmit.getErrors().length > 0) {
			throw new Exception(StringUtils.join(cosubmit.getErrors(),"\n"));
		}
		if(cosubmit.getOutput() != null) {
			kelecls.add(cosubmit.getOutput());
			Trace.Debug(cosubmit.getOutput());
		}
		
		// Saved so the output type and current attribute can be restored after the KEL files are
		// written.
		HIPIEOutput.OutputType originaltype = o.getOutputType();
		String bwrname = getKelbaseBWRName(ci,o);
		String oldattr = o.getCurrentAttributeName();
		
		for(String kelecl : kelecls) {
			HashMap<String,HashMap<String,String>> ecls = HPCCUtility.ExplodeModFile(kelecl);
			for(Map.Entry<String,HashMap<String,String>> module : ecls.entrySet()) {
				for(Map.Entry<String, String> eclfile : module.getValue().entrySet()) {
					// Prefix match: for module "M" the BWR name is "BWR_M", so a key such as
					// "BWR_M2" is also treated as an action file.
					if(eclfile.getKey().startsWith(bwrname)) {
						// The BWR file holds the actions; output them line by line
						String[] lines = eclfile.getValue().split("\n");
						for(int i=0;i < lines.length; i++) {
							String line = lines[i].trim();
							// Runs after trimming and before the IMPORT test, e.g. "$.Q_x" in
							// module "M" becomes "M.Q_x".
							line = line.replaceAll("\\$\\.",o.getECLModuleName() + ".");
						    // Lines starting with IMPORT, # or // are passed to noteImport instead
						    // of being written.
						    if(!line.startsWith("IMPORT") && !line.startsWith("#") && !line.startsWith("//")) {
						    	if(includeAction(line)) {
							    	o.setOutputType(HIPIEOutput.OutputType.KELACTION);
							    	o.noteAttribute(line);
							    	o.write(line, 1);
						    	}
						    } else {
						    	o.noteImport(line);
						    }
						}
					} else {
						o.setOutputType(HIPIEOutput.OutputType.KEL);
						// "Q_" files are also noted as module-qualified imports, e.g. "M.Q_x".
						if(eclfile.getKey().startsWith("Q_")) {
							o.noteImport(o.getECLModuleName()+"."+eclfile.getKey());
						}
						o.noteAttribute(o.getECLModuleName(), eclfile.getKey());
						
						o.write(eclfile.getValue(), 1);
					}
				}
			}
		}
		
		o.setOutputType(originaltype);
		o.noteAttribute(oldattr);
	}


	public String getKelbase()
	{
		return this.kelbaseName;
	}
	
	public void setKelbase(String kelb) {
		this.kelbaseName = kelb;
	}

	/**
	 * Depends only on the module name, e.g. "BWR_MyMod"; the instance is not used.
	 */
	public String getKelbaseBWRName(ContractInstance ci, HIPIEOutput o) {
		return "BWR_" + o.getECLModuleName();
	}
	
	public HashSet<String> getKelImports(ContractInstance ci, HIPIEOutput o) throws Exception {
		HashSet<String> imports = new HashSet<String>();

		// Returning an empty set here is what lets validate() call getText with a null instance.
		if (ci == null) {
			return imports;
		}
		
		if (ci.getContainer() != null && ci.getContainer().getKelBrowser() != null) {
			String kelfilename = ci.getProperty(this.kelbaseName);
			// E.g. repository "Repo" and property "Repo.People" give the import "People".
			String prefix = ci.getContainer().getRepositoryName() + ".";
			
			// Strip the repository prefix from the kelbase name
			if (kelfilename != null && kelfilename.startsWith(prefix)) { 
				kelfilename = kelfilename.substring(prefix.length()) ;
			}

			imports.add(kelfilename);
		}

		return imports;
	}

	@Override
	public String getText(ContractInstance ci, HIPIEOutput o) throws Exception
	{
		// getKelImports adds at most one entry, so at most one IMPORT line is prepended.
		String val = super.getText(ci, o);

		for (String imp : this.getKelImports(ci, o))
		{
			val = "IMPORT " + imp + ";\n" + val;
		}

		return val;
	}
	
	@Override
	public void generateActions(ContractInstance ci, HIPIEOutput o)
			throws Exception {
		
		// KEL actions are written from the BWR file during generate, so nothing is done here.
		return;
	}
	/**
	 * Returns null for null input and an empty string when no line starts with QUERY; matching
	 * lines are kept untrimmed.
	 */
	private String getQueryText(String kel) {
		if(kel == null) {
			return null;
		}
		String querytext = "";
		String[] lines = kel.split("\n");
		
		for(int i = 0; i < lines.length; i++) {
			if(lines[i].trim().startsWith("QUERY")) {
				querytext = querytext + lines[i] + "\n";
			}
		}
		
		return querytext;
	}

	/**
	 * Determines whether a KEL action line is output; index builds are
	 * skipped unless buildIndexes is set.
	 */
	public boolean includeAction(String actionecl) {
		if(actionecl == null) {
			return false;
		}
		
		if(buildIndexes == false && actionecl.contains("BuildAll")) {
			return false;
		}
		return true;
	}
}
