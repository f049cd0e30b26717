package org.lanvira.kel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.Set;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.RecognitionException;
import org.apache.commons.io.FilenameUtils;
import org.lanvira.kel.admin.AbortException;
import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.ImportManager;
import org.lanvira.kel.admin.Logger;
import org.lanvira.kel.admin.SourceFile;
import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.parse.Builder;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.SetRef;
import org.lanvira.kel.transform.algebra.FormulaClassifier;

/**
 * Main entry point of HPCC Systems KEL
 *
 */
public class Main {
	
    /**
     * Main entry point
     * @param args		CLI arguments
     */
    public static void main(String[] args) {
    	// Passes noexit as false, so invalid options or a failed compile end the process with exit
    	// status 1.
    	main(args, false);
    }
    
    /**
     * In-memory entry point. All compiler state is static, so it is reset first. Output is MOD, or
     * NULL when only checking syntax, and errors are returned instead of ending the process.
     */
    public static CompilerOutputs compile(CompilerInputs inputs) {
    	
    	//Make sure a previous compile didn't leave parameters set
    	reset();
    	
    	//Load version and properties
        loadVersion();
        
        //Parse command line args storing them in properties
        CommandLineOptions opts = new CommandLineOptions(inputs.getArgs(), false);
        
        // Runs after option parsing because the options set the logging flags and path in
        // CompilerProperties.
        configureLogger();
        
        //If the options are invalid return the errors
        if (!opts.isValid()) {
            return new CompilerOutputs(ErrorManager.errors);
        }
        
        //Get module name, source, output, and search path
        String moduleName = opts.getModuleName();
        String sourceName = opts.getInput();
        // The name labels the output only; the text goes to the sink. For example,
        // "rules/model.kel" becomes "rules/model.mod".
        String outputName = opts.getOutput() != null ? opts.getOutput() : FilenameUtils.removeExtension(sourceName) + ".mod";
        String searchPath = opts.getSearchPath();
        
        EclWriter.Format format = EclWriter.Format.MOD;
    	if (CompilerProperties.props.SYNTAX_CHECK_ONLY) {
    		format = EclWriter.Format.NULL;
    	}
    	
        //Compile
        try {
	        // Getting bytes by charset name can throw a checked exception; it is caught below and
	        // reported as error 1001.
	        ByteArrayInputStream source = new ByteArrayInputStream(inputs.getInput().getBytes("UTF-8"));
	        ByteArrayOutputStream sink = new ByteArrayOutputStream();
	        if (!compile(sourceName, source, outputName, sink, format, moduleName, searchPath)) {
	        	return new CompilerOutputs(ErrorManager.errors);
	        }
	        return new CompilerOutputs(sink.toString("UTF-8"));
        }
        catch (Exception e) {
        	// Error 1001 has no source location, and its message may be null for exceptions that
        	// carry none.
        	ErrorManager.errors.report(Errors.GENERAL_ERROR, (SourceLocation)null, e.getMessage());
        	return new CompilerOutputs(ErrorManager.errors);
        }
    }

    /**
     * Main entry point
     * @param args		CLI arguments
     * @param noexit	Do not quit
     */
    public static void main(String[] args, boolean noexit) {
        //Load version and properties
        loadVersion();
        
        //Print banner by default
        printBanner();
        
        //Parse command line args storing them in properties
        CommandLineOptions opts = new CommandLineOptions(args, false);
        
        configureLogger();
        
        //If the options are invalid terminate
        if (!opts.isValid()) {
            // Returning instead of exiting lets an embedding caller keep the JVM running.
            if (noexit) return;
            abort();
        }
        
        //Get module name, source, output, and search path
        boolean useModFormat = opts.isUseModFormat();
        String moduleName = opts.getModuleName();
        
        String defaultExt = useModFormat ? ".mod" : ".ecl";
        String sourceName = opts.getInput();
        // For example, "rules/model.kel" becomes "rules/model.ecl", or "rules/model.mod" with the
        // MOD format.
        String outputName = opts.getOutput() != null ? opts.getOutput() : FilenameUtils.removeExtension(sourceName) + defaultExt;
        String outputDir = opts.getOutputDir();
        String searchPath = opts.getSearchPath();
        String attrName = CompilerProperties.props.ATTR_NAME;
        
        // The result of mkdirs is ignored. An existing directory is fine, and a failure shows up
        // later when a file is opened.
        ensureDirectoryExists(outputDir);
        
        printSource(sourceName);
        
        EclWriter.Format format = EclWriter.Format.MONOLITHIC;
        
        if (useModFormat) {
        	// MOD format writes a single output file, placed in the output directory if one was given
	        if (outputDir != null && !outputDir.isEmpty()) {
	            outputName = FilenameUtils.concat(outputDir, FilenameUtils.getName(outputName));
	        }
	        format = EclWriter.Format.MOD;
        }
        
        else if (outputDir != null && !outputDir.isEmpty()) {
            // If an output directory was specified, this implies STD format, one ECL file per module
            outputName = outputDir;
            format = EclWriter.Format.STANDARD;
        }
        
        // Checked last, so it overrides both the directory and MOD choices. Syntax-only checking
        // outranks import calculation and submit.
        if (CompilerProperties.props.SYNTAX_CHECK_ONLY) {
        	format = EclWriter.Format.NULL;
        }
        else if (CompilerProperties.props.CALCULATE_IMPORTS || CompilerProperties.props.SUBMIT) {
        	format = EclWriter.Format.MOD;
        }
        
        boolean doAbort = false;

        // When skip returns true nothing is compiled, but IdeIntegration.execute below still runs.
        if (!IdeIntegration.skip(attrName)) {
        	if (!compile(sourceName, outputName, format, moduleName, attrName, searchPath)) {
        		doAbort = true;
        	}
        	else {
        		printComplete();
        	}
        }

        // If we are operating from within the IDE, the finishing touch...
        
        IdeIntegration.execute(sourceName, attrName);
        
        // The exit is delayed until IDE execution has run, even after a failed compile.
        if (doAbort) {
        	if (noexit) return;
        	abort();
        }
    }
    
    /**
     * Compile KEL
     * @param sourceName	Source name or path
     * @param outputName	Output name, path, or directory depending on format
     * @param format		Output format mode (normal, single, etc.)
     * @param moduleName	Module name
     * @param attrName		IDE attribute name
     * @param searchPath	Import search path
     * @return				Success or failure
     */
    public static boolean compile(String sourceName, String outputName, EclWriter.Format format, String moduleName, String attrName, String searchPath) {
    	
    	//Setup output namespace and open the source
        try {
    		// The source is opened before beginWrite, so a source that cannot be read never
    		// creates or truncates an output file.
    		CharStream sourceStream = Builder.getSourceStream(sourceName);
    		
	    	//Compile within output context
	    	try {
	    		//Begin writing output
	    		EclWriter.beginWrite(outputName, format, moduleName);
		    	
		        //Compile this stream
	    		compileFromStream(sourceStream, searchPath, attrName);
	    	}
	    	finally {
	    		//Stop writing output
	    		EclWriter.endWrite();
	    	}
        }
        catch (AbortException e) {
        	//Fatal exceptions indicate the error has already been displayed and further processing is aborted
        }
        catch (Throwable e) {
        	//Add raw exceptions to errors
        	ErrorManager.errors.report(Errors.exceptionToError(e));
        }
        
        // Counts every error recorded since the last reset, not only errors from this call. The
        // CLI path never calls reset.
        return !ErrorManager.errors.checkErrors();
    }
    
    /**
     * Unlike the file variant, this one catches Exception, not Throwable. The attribute name is
     * the source's base name.
     */
    public static boolean compile(String sourceName, InputStream source, String sinkName, OutputStream sink, EclWriter.Format format, String moduleName, String searchPath) {
    	//Setup output namespace and open the source
        try {
	        CharStream sourceStream = Builder.getSourceStream(sourceName, source);
	        
	    	//Compile within output context
	    	try {
	    		//Begin writing output
	    		EclWriter.beginWrite(sinkName, format, moduleName, sink);
		    	
		        //Compile this stream
	    		compileFromStream(sourceStream, searchPath, FilenameUtils.getBaseName(sourceName));
	    	}
	    	finally {
	    		//Stop writing output
	    		EclWriter.endWrite();
	    	}
        }
        catch (AbortException e) {
        	//Fatal exceptions indicate the error has already been displayed and further processing is aborted
        }
        catch (Exception e) {
        	//Add raw exceptions to errors
        	ErrorManager.errors.report(Errors.exceptionToError(e));
        }
        
        return !ErrorManager.errors.checkErrors();
    }
    
    private static boolean compileFromStream(CharStream source, String searchPath, String attrName) throws RecognitionException, AbortException {
        // With no search path, imports are looked up in the source file's directory (getFullPath
        // keeps the trailing separator).
        Builder builder = new Builder(searchPath != null ? searchPath : FilenameUtils.getFullPath(source.getSourceName()));
        builder.parseStream(source);
        builder.getSymTable().Dump();
        
        //IDE integration -
        //If this is import calculation time just quit now, spitting out a MOD file that contains all the imports
        //If this is submit time just quit now and ask the IDE for the BWR stub of the current attribute
        if (CompilerProperties.props.CALCULATE_IMPORTS) {
        	// Only one mode runs: import calculation first, then submit. Normal processing runs
        	// only if no error has been recorded yet.
        	writeImports(builder.getImports());
        	IdeIntegration.imports(builder.getImports());
        }
        else if (CompilerProperties.props.SUBMIT) {
        	builder.getResultsList().writeBWR(IdeIntegration.getBwrAttrName(attrName));
        }
        else if (!ErrorManager.errors.checkErrors()) {
        	builder.getResultsList().Process(builder.getSymTable());
        }
        
        //KEL Lite parser check
        int lineCount = builder.getLineCount();
        // Checked after processing, so output may already be written. reportFatal throws
        // AbortException, which the compile methods catch.
        if (CompilerProperties.props.KEL_LITE && lineCount > CompilerProperties.props.KEL_LITE_LINE_LIMIT) {
        	ErrorManager.errors.reportFatal(1405, (SourceLocation)null, CompilerProperties.props.KEL_LITE_LINE_LIMIT);
        }
        
        return !ErrorManager.errors.checkErrors();
    }
    
    /**
     * IDE import capture.  Output the results where the IDE can see them.
     * @param imports    The complete set of imports detected in the parsing process
     */
    private static void writeImports(Set<String> imports) {
        // Each import becomes an empty METADATA module. In MOD format each one yields a single
        // //IMPORT line.
        for (String attr : imports) {
            EclWriter.writer.beginModule(attr, EclWriter.ModuleType.METADATA);
            EclWriter.writer.endModule();
        }
    }
    
    /** Reset all compiler state */
    public static void reset() {
    	// Replaces every static singleton so nothing leaks between compiles in one JVM. Properties
    	// reset here also drops earlier option values, so this must come before options are
    	// parsed.
    	CompilerProperties.reset();
    	ErrorManager.reset();
    	ImportManager.reset();
    	SemanticElement.reset();
    	SourceFile.reset();
    	SetRef.reset();
    	
    	FormulaClassifier.reset();
    	QuerySizeEstimator.reset();
    }
    
    private static void ensureDirectoryExists(String name) {
        if (name != null && !name.isEmpty()) {
            File dir = new File(name);
            dir.mkdirs();
        }
    }
    
    private static void loadVersion() {
        Package pkg = Main.class.getPackage();
        String version = pkg.getImplementationVersion();
        if (version != null && !version.isEmpty()) {
	        CompilerProperties.props.VERSION = version;
	        // For example, "1.2.3" gives suffix "12" (LIBRARY_NAME "KEL12"), and "1.2.b4-x" gives
	        // "12b". A version that does not match is appended whole. The unescaped '.' matches
	        // any character.
	        String libSuffix = version.replaceAll("^[a-z]*(\\d+).(\\d+).([a-z]?)\\d+.*$", "$1$2$3");
	        CompilerProperties.props.LIBRARY_NAME = CompilerProperties.props.DEFAULT_LIBRARY_NAME + libSuffix;
        }
        
        //Look for a file that contains the KEL Lite secret and enable full KEL if present
        try {
			// Read from the classpath. If the resource is absent, the stream is null and KEL Lite
			// stays on.
			InputStream secretStream = Main.class.getResourceAsStream("/" + CompilerProperties.props.KEL_LITE_SECRET_FILE);
			if (secretStream != null) {
	        	try {
			        Scanner reader = new Scanner(secretStream);
			        try {
				        long secret = reader.nextLong();
				        // Only an exact match with KEL_LITE_SECRET turns KEL Lite off.
				        if (secret == CompilerProperties.props.KEL_LITE_SECRET) {
				        	CompilerProperties.props.KEL_LITE = false;
				        }
			        }
			        finally {
			        	reader.close();
			        }
	        	}
	        	finally {
	        		secretStream.close();
	        	}
			}
        }
		catch (IOException e) {
			//Ignored: KEL Lite stays enabled
		}

	}
    
    private static void printBanner() {
        System.out.println(getBanner());
    }
    
    public static String getBanner() {
        // "Lite " keeps its trailing space so the banner reads "KEL Lite Compiler".
        return String.format("HPCC Systems KEL %sCompiler Version %s", CompilerProperties.props.KEL_LITE ? "Lite " : "", CompilerProperties.props.VERSION );
    }

    private static void printSource(String name) {
        System.out.println(String.format("Parsing %s...", name));
    }

    private static void printComplete() {
        System.out.println("Success.");
    }

    private static void abort() {
        System.exit(1);
    }
    
    private static void configureLogger() {
    	CompilerProperties p = CompilerProperties.props;
    	// Logging is on if any of the three flags is set. Each enabled log gets the same LOG_PATH,
    	// so all logs share one file.
    	Logger.logger.configure(p.ENABLE_PARSE_LOG | p.ENABLE_SYMBOL_LOG | p.ENABLE_PLAN_LOG, 
    							false, 
    							0, 
    							p.ENABLE_PARSE_LOG ? p.LOG_PATH : null, 
    							p.ENABLE_SYMBOL_LOG ? p.LOG_PATH : null, 
    							p.ENABLE_PLAN_LOG ? p.LOG_PATH : null);
    }
    
}
