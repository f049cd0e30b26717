/*
 * Parses the compiler's command-line arguments with the Commons CLI GNU parser and stores the
 * results in two places. Values for this run (source file, output file or directory, import search
 * path, module name) go in this object's fields, and compiler-wide flags are written into the
 * shared CompilerProperties.props object. The constructor does all the work, and the getters only
 * read what it stored. When inline is true, only the global options are registered, no source
 * argument is checked and usage is never printed. Problems are reported to ErrorManager.errors and
 * leave isValid false.
 */
package org.lanvira.kel;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;

public class CommandLineOptions
{
	/**
	 * Usage line that HelpFormatter prints when a non-inline parse ends invalid.
	 */
	private final String USAGE = "java -jar KEL.jar <options> <sourcefile>";
	private String input;
	private String output;
	private String outputDir;
	private String searchPath;
	private String moduleName;
	private String attrName;
	/**
	 * True only when -m gave a non-empty module name; it also forces OUTEREXPORTS below.
	 */
	private boolean useModFormat;
	/**
	 * Stays false after help, a wrong number of source arguments or any option error.
	 */
	private boolean valid;
	
	/**
	 * When inline is true, only the global options are accepted and the residual arguments are not
	 * checked.
	 */
	public CommandLineOptions(String args[], boolean inline)
	{
		// define command line options
		Options opts = new Options();
		Option helpOpt = new Option("?", "help", false, "show command line parameters");
		Option outputOpt = new Option("o", "output", true, "filename for the ECL output");
		outputOpt.setArgName("file");
		Option outputDirOpt = new Option("D", "outputdir", true, "directory for the ECL module output");
		outputDirOpt.setArgName("dir");
		Option importDirOpt = new Option("i", "importdir", true, "directory or directories (semicolon or colon delimited) to search for imported files");
		importDirOpt.setArgName("dirlist");
		Option modFormatOpt = new Option("m", "modformat", true, "generate ECL code in 'mod' file format using the option value as the module name");
		modFormatOpt.setArgName("mod");
		// A null short name makes this a long-only option (--ide, --attr and the others built the
		// same way).
		Option ideIntegration = new Option(null, "ide", true, "enable ECL IDE integration mode");
		ideIntegration.setArgName("cachedir");
		Option attrNameOpt = new Option(null, "attr", true, "name of the KEL attribute (when different than source filename)");
		attrNameOpt.setArgName("attrname");
	    Option logOpt = new Option("l", "log", false, "enable logging for all logging sources");
	    Option loggersOpt = new Option(null, "loggers", true, "enable logging for specific logging sources (comma list of 'parse', 'symbol' and/or 'plan')");
	    loggersOpt.setArgName("loggerslist");
	    Option logFNOpt = new Option(null, "logfile", true, "specify log file location (defaults to KEL.log in current directory)");
	    logFNOpt.setArgName("logpath");
		Option saltErrorFormatOpt = new Option(null, "salterrorformat", false, "show errors using the SALT error format");
		Option calcImports = new Option(null, "findimports", false, "find and output names of all import dependencies");
		Option syntaxCheck = new Option(null, "syntaxcheck", false, "check syntax and exit without generating ECL");
		Option submit = new Option(null, "submit", false, "generate builder runnable attribute for execution in IDE");
		Option showResultsOpt = new Option(null, "showresults", false, "generate ECL code to output all query results (Debug)");
		Option outerExportsOpt = new Option(null, "outerexports", false, "generate EXPORT declarations for outer (top-level) definitions");
		Option persistOpt = new Option(null, "persist", true, "persist level: 0 = none, 1 = entity results, 2 = annotated entity results (default)");
		Option persistExpireOpt = new Option(null, "persistexpire", true, "set persist expiration time (default 7 days)");
		Option persistResultsOpt = new Option(null, "persistresults", true, "persist entity result (deprecated - use persist instead)");
		Option allowAnySkewOpt = new Option(null, "allowskew", false, "allow any skew for join operations");
		Option codegenOpt = new Option(null, "codegen", true, "set a code generation option (allowskew, nolookupjoins, nosmartjoins, noESCR)");

		// non-global options (not available for editor version)
		if (!inline)
		{
			// In inline mode these options are not registered, so passing one makes parse throw a
			// ParseException, which is reported as OPTION_ERROR.
			opts.addOption(helpOpt);
			opts.addOption(outputOpt);
			opts.addOption(outputDirOpt);
			opts.addOption(importDirOpt);
			opts.addOption(modFormatOpt);
			opts.addOption(saltErrorFormatOpt);
			opts.addOption(calcImports);
			opts.addOption(syntaxCheck);
			opts.addOption(submit);
			opts.addOption(ideIntegration);
			opts.addOption(attrNameOpt);
			opts.addOption(logOpt);
			opts.addOption(loggersOpt);
			opts.addOption(logFNOpt);
		}
		
		// global options (available for editor version)
		opts.addOption(showResultsOpt);
		opts.addOption(outerExportsOpt);
		opts.addOption(persistResultsOpt);
		opts.addOption(persistOpt);
		opts.addOption(persistExpireOpt);
		opts.addOption(allowAnySkewOpt);
		opts.addOption(codegenOpt);
		
	    try
	    {
	        CommandLineParser parser = new GnuParser();
	        CommandLine cl = parser.parse(opts, args);
	        
	        // parse command-line arguments for non-global inline (not available to editor)
	        if (!inline)
	        {
		        // check for help flag
		        valid = !cl.hasOption(helpOpt.getLongOpt());
		        // Help skips the source check and leaves valid false, so usage is printed at the
		        // end, but the option values below are still read.
		        if (valid)
		        {
			        // check residual arguments for source program
			        if (cl.getArgs().length == 0)
			        {
			        	// With no residual argument there is no source file to compile.
			        	ErrorManager.errors.report(Errors.NO_ARGS);
			        	valid = false;
			        }
			        else
			        if (cl.getArgs().length > 1)
			        {
			        	// More than one residual argument is rejected, for example "a.kel b.kel".
			        	ErrorManager.errors.report(Errors.TOO_MANY_ARGS);
			        	valid = false;
			        }
			        else
			        	input = cl.getArgs()[0];
		        }
		        
		        // Values are looked up by long name, and Commons CLI maps the short form (-o) to
		        // the same option. An absent option gives null.
		        output = cl.getOptionValue(outputOpt.getLongOpt(), null);
		        outputDir = cl.getOptionValue(outputDirOpt.getLongOpt(), null);
		        searchPath = cl.getOptionValue(importDirOpt.getLongOpt(), null);
		        moduleName = cl.getOptionValue(modFormatOpt.getLongOpt(), null);
		        attrName = cl.getOptionValue(attrNameOpt.getLongOpt(), null);
		        // An empty -m value counts as not given.
		        useModFormat = (moduleName != null) && !moduleName.isEmpty();
		        
		        CompilerProperties.props.SALT_ERROR_FORMAT = cl.hasOption(saltErrorFormatOpt.getLongOpt());
		        CompilerProperties.props.SYNTAX_CHECK_ONLY = cl.hasOption(syntaxCheck.getLongOpt());
		        CompilerProperties.props.CALCULATE_IMPORTS = cl.hasOption(calcImports.getLongOpt());
		        CompilerProperties.props.SUBMIT = cl.hasOption(submit.getLongOpt());
		        CompilerProperties.props.IDE_INTEGRATION_MODE = cl.hasOption(ideIntegration.getLongOpt());
		        CompilerProperties.props.IDE_INTEGRATION_CACHE = cl.getOptionValue(ideIntegration.getLongOpt());
		        // --attr wins; otherwise the input's base name is used ("src/Person.kel" gives
		        // "Person"); with no input, "Attr" is used.
		        CompilerProperties.props.ATTR_NAME = (attrName != null) ? attrName : ((input != null) ? FilenameUtils.getBaseName(input) : "Attr");
		        CompilerProperties.props.MODULE_NAME = useModFormat ? moduleName : CompilerProperties.props.DEFAULT_MODULE_NAME;
		        // -l enables all three logs; otherwise each log is chosen by a substring test on
		        // --loggers, so "parse,plan" enables parse and plan but not symbol.
		        CompilerProperties.props.ENABLE_PARSE_LOG = cl.hasOption(logOpt.getLongOpt()) || cl.getOptionValue(loggersOpt.getLongOpt(), "").contains("parse");
		        CompilerProperties.props.ENABLE_SYMBOL_LOG = cl.hasOption(logOpt.getLongOpt()) || cl.getOptionValue(loggersOpt.getLongOpt(), "").contains("symbol");
		        CompilerProperties.props.ENABLE_PLAN_LOG = cl.hasOption(logOpt.getLongOpt()) || cl.getOptionValue(loggersOpt.getLongOpt(), "").contains("plan");
		        CompilerProperties.props.LOG_PATH = cl.getOptionValue(logFNOpt.getLongOpt(), "KEL.log");
		        
		        // The module name becomes a namespace, with "my.mod" giving "my::mod"; with no -m
		        // the namespace is left as it was.
		        if ((moduleName != null) && !moduleName.isEmpty())
		        	CompilerProperties.props.GEN_FILE_NAMESPACE = StringUtils.replace(moduleName, ".", "::");
	        }
	        else
	        valid = true;
	        
	        // global options
	        if (cl.hasOption(outerExportsOpt.getLongOpt()) || ((outputDir != null) && !outputDir.isEmpty()) || useModFormat)
	        	CompilerProperties.props.OUTEREXPORTS = true;
	        // These global checks run in both modes. They only ever set flags to true, so an
	        // absent option leaves whatever CompilerProperties already holds.
	        if (cl.hasOption(showResultsOpt.getLongOpt()))
	        	CompilerProperties.props.DEBUG_SHOW_RESULTS = true;
	        if (cl.hasOption(persistResultsOpt.getLongOpt()))
	        {
	        	// Deprecated form: it sets level 1 and makes its value the namespace, replacing
	        	// the one derived from -m. --persist is checked next, so "--persistresults ns
	        	// --persist 2" gives level 2 with namespace "ns".
	        	CompilerProperties.props.PERSIST_LEVEL = 1;
	        	CompilerProperties.props.GEN_FILE_NAMESPACE = cl.getOptionValue(persistResultsOpt.getLongOpt());
	        }
	        if (cl.hasOption(persistOpt.getLongOpt()))
	        {
	        	String value = cl.getOptionValue(persistOpt.getLongOpt());
	        	// isNumeric accepts digits only, so "-1" and "1.5" are rejected here. A digit
	        	// string too large for int, such as "99999999999", passes but makes parseInt throw
	        	// NumberFormatException, which is caught below.
	        	if (!StringUtils.isNumeric(value) || (Integer.parseInt(value) < 0) || (Integer.parseInt(value) > 2))
	        		throw new ParseException("invalid value for persist - valid values are 0, 1 and 2");
	        	CompilerProperties.props.PERSIST_LEVEL = Integer.parseInt(value);
	        }
	        if (cl.hasOption(persistExpireOpt.getLongOpt()))
	        {
	        	String value = cl.getOptionValue(persistExpireOpt.getLongOpt());
	        	// "0" is rejected because the value must be positive; overflow is handled as for
	        	// --persist.
	        	if (!StringUtils.isNumeric(value) || (Integer.parseInt(value) <= 0))
	        		throw new ParseException("invalid value for persist expiration - must be positive integer");
	        	CompilerProperties.props.PERSIST_EXPIRE = Integer.parseInt(value);
	        }
	        if (cl.hasOption(allowAnySkewOpt.getLongOpt()))
	        	CompilerProperties.props.ALLOW_ANY_SKEW = true;
	        if (cl.hasOption(codegenOpt.getLongOpt()))
	        {
	        	// Each value must exactly match one of the four names (case-sensitive); any other
	        	// value aborts parsing, and the settings for any later options are not applied.
	        	for (String opt : cl.getOptionValues(codegenOpt.getLongOpt()))
	        	{
	        		if (opt.equals("allowskew"))
	        			CompilerProperties.props.ALLOW_ANY_SKEW = true;
		        	else
		        	if (opt.equals("nolookupjoins"))
		        		CompilerProperties.props.NO_LOOKUP_JOINS = true;
		        	else
		        	if (opt.equals("nosmartjoins"))
		        		CompilerProperties.props.NO_SMART_JOINS = true;
		        	else
		        	if (opt.equals("noESCR"))
		        		CompilerProperties.props.NO_ESCR = true;
		        	else
		        		throw new ParseException("invalid value for codegen option (must be allowskew, nolookupjoins, nosmartjoins, noESCR)");
	        	}
	        }
        }
        catch (ParseException | NumberFormatException pe)
        {
        	// ParseException and NumberFormatException messages become a single OPTION_ERROR.
        	// Options after the failing one have not been applied.
        	ErrorManager.errors.report(new org.lanvira.kel.admin.Error(Errors.OPTION_ERROR, null, pe.getMessage()));
        	valid = false;
        }
		
        // display usage
        if (!valid && !inline)
        {
            // Reached only when a non-inline parse ends invalid, which includes an explicit help
            // request.
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(USAGE, opts);
        }
	}
	
	/**
	 * Null in inline mode or when the source-argument check failed.
	 */
	public String getInput()
	{
		return input;
	}

	public String getOutput()
	{
		return output;
	}

	/**
	 * Returns the boxed form of the valid flag.
	 */
	public Boolean isValid()
	{
		return valid;
	}
	
	/**
	 * A non-empty directory has already forced OUTEREXPORTS during parsing.
	 */
	public String getOutputDir()
	{
		return outputDir;
	}
	
	public String getSearchPath()
	{
		return searchPath;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	/**
	 * Changes only this field. CompilerProperties MODULE_NAME and GEN_FILE_NAMESPACE keep the
	 * values set by the constructor.
	 */
	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}

	public boolean isUseModFormat()
	{
		return useModFormat;
	}

	/**
	 * Changes only this field. OUTEREXPORTS and MODULE_NAME, already set from the parsed -m value,
	 * are not updated.
	 */
	public void setUseModFormat(boolean useModFormat)
	{
		this.useModFormat = useModFormat;
	}
}
