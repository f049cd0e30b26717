/*
 * Parses the command-line arguments into a HipieArgs object and runs one action chosen from them:
 * validating a DUD or composition file, or generating contract ECL, LUCI ECL, databomb DDL or
 * composition ECL, the last with an optional import into an HPCC cluster. When CSV files are
 * given, they are converted to JSON first, before the action is chosen. Messages go through Trace.
 * When the source is the ECL IDE, the error messages that use the static eclprepend prefix carry a
 * file-position prefix. Most failures end the process with exit code 1.
 */
package org.callavik.HIPIE.commandline;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionInstance;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.HPCCManager;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Utility;
import org.callavik.LUCI.Family;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;
import org.kohsuke.args4j.CmdLineParser;

public class CommandLineService {
	/**
	 * Error prefix shared by every method here. It stays empty unless run sees the ECL IDE source.
	 * It is static and only assigned, never cleared, so a later run call in the same JVM keeps the
	 * earlier value.
	 */
	static String eclprepend = "";
	public static void main(String[] args) {
        run(args);
    }

	public static void run(String[] args) {
		HipieArgs hargs = new HipieArgs();
        CmdLineParser parser = new CmdLineParser(hargs);
        try {
	        parser.parseArgument(args);
		} catch (Exception e) {
			// eclprepend is not built yet at this point, so the message carries a literal
			// placeholder position.
			Trace.Error("filename(0,0):error H" + HipieErrorCode.UNCAUGHT_EXCEPTION.getNumVal() + ":Error parsing args " + StringUtils.join(args, " ") + ":" + e.getMessage());
			// The constant is on the left, so a null source gives false instead of throwing; usage
			// text goes to the error stream only for non-IDE sources.
			if (!HipieArgs.ECL_IDE_SOURCE.equals(hargs.getSource()))
				parser.printUsage(Trace.errorout);
			System.exit(1);
		}
        // Prefix file choice: the composition file first, then the DUD validation file, else
        // "unknown file". For example, composition /w/a.cmp gives "/w/a.cmp(0,0):error <code>:".
        if (HipieArgs.ECL_IDE_SOURCE.equals(hargs.getSource())){
	        	//prepend each error message with error code for ECL IDE
        		String file = "unknown file";
        		if (hargs.getCompositionFile() != null){
        			file = hargs.getCompositionFile().getAbsolutePath();
        		} else if (hargs.getValidationDudeFile() != null){
        			file = hargs.getValidationDudeFile().getAbsolutePath();
        		}
        		eclprepend = file + "(0,0):error " + HipieErrorCode.UNCAUGHT_EXCEPTION.getNumVal() + ":";
        	}

	    try{
	        // The default level is ERROR; verbose lowers it to INFO so the many Trace.Info
	        // progress messages below are emitted.
	        Trace.setLevel(Trace.TraceLevel.ERROR);
	        if (hargs.isVerbose()){
	        	Trace.setLevel(Trace.TraceLevel.INFO);
	        }
	        if (hargs.isHelp()) {
	        	parser.printUsage(Trace.infoout);
	        	return;
	        }
	        // At least one input kind must be given; an empty CSV list counts as none.
	        if ((hargs.getCompositionFile() == null) && (hargs.getLuciFamily() == null) && (hargs.getValidationCompFile() == null) && (hargs.getValidationDudeFile() == null) && (hargs.getContractECLFile() == null) && (hargs.getDatabomb() == null) && (hargs.getCsv().isEmpty())){
	        	Trace.Error(eclprepend + "A validation file, contract ecl file, luci family file, csv file or composition file must be specified. For information on using HIPIE, use the -help arg.");
	        	if (hargs.isVerbose()){
	        		parser.printUsage(Trace.infoout);
	        	}
	        	System.exit(1);
	        }
	        // ECL-producing inputs need an output file, except when an import cluster name is
	        // given, which lets composition ECL go to a repository instead.
	        if (((hargs.getCompositionFile() != null) || (hargs.getContractECLFile() != null) || (hargs.getLuciFamily() != null) || (hargs.getDatabomb() != null)) && (hargs.getOutputFile() == null) && (hargs.getImportClustername() == null)){
	        	Trace.Error(eclprepend + "An output file must be specified for the generated ECL.");
	        	parser.printUsage(Trace.infoout);
	        	System.exit(1);
	        }
	        // CSV conversion runs before and independently of the action dispatch below; with a
	        // databomb it additionally demands a CSV output file.
	        if ((hargs.getCsv() != null) && (hargs.getCsv().size() > 0)){
	        	if ((hargs.getDatabomb() != null) && (hargs.getCsvOutputFile() == null)){
		        	Trace.Error(eclprepend + "A csv output file must be specified with the -csvo flag for the json data generated from the csv.");
		        	parser.printUsage(Trace.infoout);
		        	System.exit(1);
	        	}
	        	generateJsonFromCSV(hargs);
	        }
			// Only the first matching input runs, in this priority: DUD validation, contract ECL,
			// LUCI family, databomb, composition validation, composition ECL. For example, passing
			// both a DUD validation file and a composition file validates only the DUD file.
			if (hargs.getValidationDudeFile() != null){
				validateDUDFile(hargs);
			} else if (hargs.getContractECLFile() != null){
				generateContractECL(hargs);
			} else if (hargs.getLuciFamily() != null){
				generateLuciECL(hargs);
			} else if (hargs.getDatabomb() != null){
				generateDatabombDDL(hargs);
			} else if (hargs.getValidationCompFile() != null){
				validateCompositionFile(hargs);
			} else if (hargs.getCompositionFile() != null){
				generateCompositionECL(hargs);
			}
	    } catch (Exception e){
	    	Trace.Error(eclprepend + e.getMessage());
	    	if (!hargs.getSource().equals(HipieArgs.ECL_IDE_SOURCE)){
	    		parser.printUsage(Trace.errorout);
	    	}
	    	System.exit(1);
	    }
	}

	/**
	 * Parses the DUD file into a Contract, reports parse errors, then calls validate even when
	 * parsing reported errors. ECL-format errors go to the error stream, full text to info.
	 * Exceptions are logged but the process is not exited, so run returns normally.
	 */
	private static void validateDUDFile(HipieArgs hargs) {
        
        Trace.Info("Validating file " + hargs.getValidationDudeFile().getAbsolutePath());
		try {
			Contract cn = new Contract("test", hargs.getValidationDudeFile());
			ErrorBlock err = cn.getParseErrors();
			if ((err.getErrors().size() == 0) && hargs.isVerbose())
			{
				Trace.Info(hargs.getValidationDudeFile().getAbsolutePath() + " is a valid DUD file.");
			}
			if (err.getErrors().size() > 0){
				Trace.Error(err.toECLErrorString());
				Trace.Info(err.toString());
			}
			ErrorBlock othererrs = cn.validate();
			if (othererrs.getErrors().size() > 0){
				Trace.Error(othererrs.toECLErrorString());
				Trace.Info(othererrs.toString());
			}
		} catch (Exception e) {
			Trace.Error(eclprepend + "Uncaught Exception parsing DUD file " + hargs.getValidationDudeFile().getAbsolutePath() + ":" + e.getMessage());
			if (hargs.isVerbose()){
				e.printStackTrace(Trace.errorout);
			}		
		}
	}

	/**
	 * Runs in two phases. The first parses the contract only to report parse errors and never
	 * stops generation. The second asks the service for ECL and writes three files.
	 */
	private static void generateContractECL(HipieArgs hargs) {
        
        Trace.Info("Validating file " + hargs.getContractECLFile().getAbsolutePath());
		try {
			Contract cn = new Contract("test", hargs.getContractECLFile());
			ErrorBlock err = cn.getParseErrors();
			if ((err.getErrors().size() == 0) && hargs.isVerbose())
			{
				Trace.Info(hargs.getContractECLFile().getAbsolutePath() + " is a valid DUD file.");
			}
			if (err.getErrors().size() > 0){
				Trace.Error(err.toECLErrorString());
			}
		} catch (Exception e) {
			Trace.Error(eclprepend + "Uncaught Exception parsing DUD file " + hargs.getContractECLFile().getAbsolutePath() + ":" + e.getMessage());
			if (hargs.isVerbose()){
				e.printStackTrace(Trace.errorout);
			}		
		}
		
		try {
			HIPIEService hs = HIPIEFactory.getInstance().getService(hargs.getConfigFile());
			Trace.Info("Generating ECL for contract...");
			// The empty string argument and globalargs are passed straight to the service.
			HIPIEOutputString hos = hs.getContractECL(hargs.getModuleName(), hargs.getContractECLFile(), "",  hargs.globalargs);
			// Module, KEL, SALT and service ECL are joined with CRLF into one module file.
			String allecl = hos.getModuleECL() +"\r\n" + hos.getKelECL() + hos.getSaltECL() + "\r\n" + hos.getServiceECL();
			// Action ECL is asked for with the first flag true only when the contract produced at
			// least one service.
			String actionecl = hos.getActionECL(hos.getServices().size() > 0, false);
			String functionecl = hos.getFunctionECL(hs.getRepositoryManager().getDefaultRepository());
			File modfile = hargs.getOutputFile();
			// Siblings of the output file get prefixed names. For example, /out/m.ecl yields
			// /out/actions_m.ecl and /out/functions_m.ecl, and both are always overwritten.
			File actionfile = new File(hargs.getOutputFile().getParent(), "actions_" + hargs.getOutputFile().getName());
			File functionfile = new File(hargs.getOutputFile().getParent(), "functions_" + hargs.getOutputFile().getName());
			// Append applies only to the module file and only if it already exists; otherwise
			// Files.write creates or truncates it.
			if (hargs.isAppend() && modfile.exists()){
				Files.write(modfile.toPath(), allecl.getBytes(), StandardOpenOption.WRITE,
						StandardOpenOption.APPEND, StandardOpenOption.CREATE);
			} else {
				Files.write(modfile.toPath(), allecl.getBytes());
			}
			Files.write(actionfile.toPath(), actionecl.getBytes());
			Files.write(functionfile.toPath(), functionecl.getBytes());
			Trace.Info("Wrote module ECL to " + modfile.getAbsolutePath() + "\n");
			Trace.Info("Wrote function ECL to " + functionfile.getAbsolutePath() + "\n");
			Trace.Info("Wrote action ECL to " + actionfile.getAbsolutePath() + "\n");
			// Closed only on success; an exception skips this and exits 1.
			hos.close();
		} catch (Exception e) {
			
			Trace.Error(eclprepend + "Uncaught Exception generating ECL for DUD file " + hargs.getContractECLFile().getAbsolutePath() + ":" + e.getMessage());
			if (hargs.isVerbose()){
				e.printStackTrace(Trace.errorout);
			}	
			System.exit(1);
		}
	}

	/**
	 * Builds the Composition with the service's contract browser, HPCC manager, KEL browser and
	 * repository manager so references can be resolved. Parse errors exit 1 before validation
	 * runs. Validation errors are only logged.
	 */
	private static void validateCompositionFile(HipieArgs hargs) {
		Trace.Info("Validating file " + hargs.getValidationCompFile().getAbsolutePath());
		try {
			HIPIEService hs = HIPIEFactory.getInstance().getService(hargs.getConfigFile());
			Composition cn = new Composition("test", hargs.getValidationCompFile(), hs.getContractBrowser(), hs.getHpccManager(), hs.getKelBrowser(), hs.getRepositoryManager());
			ErrorBlock err = cn.getParseErrors();
			if ((err.getErrors().size() == 0) && hargs.isVerbose())
			{
				Trace.Info(hargs.getValidationCompFile().getAbsolutePath() + " is a valid Composition file.");
			} else if (err.getErrors().size() > 0){
				Trace.Error(err.toECLErrorString());
				Trace.Info(err.toString());
				System.exit(1);
			}
			err = cn.validate();
			if (err.getErrors().size() > 0){
				Trace.Error(err.toECLErrorString());
				Trace.Info(err.toString());
			}
		} catch (Exception e) {
			Trace.Error(eclprepend + "Uncaught Exception parsing DUD file " + hargs.getValidationCompFile().getAbsolutePath() + ":" + e.getMessage());
			if (hargs.isVerbose()){
				e.printStackTrace(Trace.errorout);
			}		
		}
	}

	/**
	 * Stage one reads and validates the composition and exits on any error or exception, which
	 * guarantees cmp and hs are non-null in stage two.
	 */
	private static void generateCompositionECL(HipieArgs hargs) {
		Composition cmp = null;
		HIPIEService hs = null;
		try {
			if (hargs.getConfigFile() == null){
				Trace.Info("null config file" );
			} else {
				Trace.Info("config file:" + hargs.getConfigFile().getAbsolutePath());
			}
			hs = HIPIEFactory.getInstance().getService(hargs.getConfigFile());
			cmp = hs.createComposition("test", "default");
			// The file name must be set before read, which loads from it.
			cmp.setFileName(hargs.getCompositionFile().getAbsolutePath());
			cmp.read();
            ErrorBlock err = cmp.getParseErrors();
            // Validation errors are merged into the parse error block so both kinds are reported
            // together and either one stops generation.
            err.addAll(cmp.validate());
            if (err.getErrors().size() > 0) {
				Trace.Error(err.toECLErrorString());
				Trace.Info(err.toString());
				System.exit(1);
            }
		} catch (Exception e) {
			Trace.Error(eclprepend + "Uncaught exception generating ECL:" + e.getMessage());
			if (hargs.isVerbose()){
				e.printStackTrace(Trace.errorout);
			}	
			System.exit(1);
		} 
		
		try {
            CompositionInstance ci = new CompositionInstance(cmp, hargs.getUsername());
            // The file output and the repository import are independent; when both are requested,
            // ECL is generated twice into separate output objects.
            if (hargs.getOutputFile() != null) {
                HIPIEOutputString t = new HIPIEOutputString();
                t.setUsername(hargs.getUsername());
                Trace.Info("Generating ECL for composition...");
                ci.generateECL(t);
                String allecl = t.getAllECL(hs.getRepositoryManager().getDefaultRepository());
                Files.write((new File(hargs.getOutputFile().getAbsolutePath())).toPath(), allecl.getBytes());
                Trace.Info("Wrote ECL to " + hargs.getOutputFile().getAbsolutePath() + "\n");
                t.close();
            }
            if (hargs.getImportClustername() != null) {
                // The import builds its own RepositoryManager and HPCCManager from the config file
                // path rather than reusing those of hs, so a config file is required here.
                RepositoryManager rm = new RepositoryManager(hargs.getConfigFile().getAbsolutePath(), true);
                HPCCManager hm = new HPCCManager(hargs.getConfigFile().getAbsolutePath());
                HPCCConnection conn = hm.getConnection(hargs.getImportClustername());
                // The cluster name is looked up as a label in the config; an unknown label aborts
                // the import.
                if (conn == null) {
                        throw new Exception("Cannot import generated ECL to " + hargs.getImportClustername() + ". No HPCC Cluster with this label exists in config file" + hargs.getConfigFile().getAbsolutePath());
                }
                Trace.Info("Importing ecl to HPCC Cluster " + conn.toString());
                // Connection failures are rethrown with the cluster name so the outer handler
                // reports which label failed.
                try{
                	conn.testConnection();
                } catch (Exception e) {
                    throw new Exception("Connection to " + hargs.getImportClustername() + " failed:" + e.getMessage());                		
                }
                // Only connections flagged legacy, meaning wsAttributes was found on the
                // attributes port, can receive the ECL.
                if (!conn.isLegacyFlag()){
                    throw new Exception("Cannot import ECL. Connection " + hargs.getImportClustername() + " is not a legacy HPCC Repository; wsAttributes service not found on port " + conn.getAttributesPort());
                }				
                HIPIEOutputString hso = new HIPIEOutputString();
                
                ci.generateECL(hso);
                // The module file name comes from the composition and username; the same text is
                // written to the default repository and imported through the connection.
                rm.writeECLToRepository(rm.getDefaultRepository(), conn, cmp.getECLModuleFilename(hargs.getUsername()), hso.getAllECL(rm.getDefaultRepository()));
                Trace.Info("Wrote ECL to Default repository .mod file " + cmp.getECLModuleFilename(hargs.getUsername()) +" and imported it to legacy HPCC repository " + hargs.getImportClustername() + "(" + conn.getUrl() + ")");
	        }
		} catch (Exception e) {
			// The error line omits the message part when the exception has no message, avoiding a
			// trailing "null".
			Trace.Info("failed.\n");
			if (hargs.isVerbose()){
				e.printStackTrace(Trace.errorout);
			}	
			String errstr = eclprepend + "Error generating ECL";
			if (e.getMessage() !=null){
				errstr += ": " + e.getMessage();
			}
			Trace.Error(errstr);
			System.exit(1);
		}
	}
	
	
	/**
	 * Converts each CSV to a list of records and stores it in one map under an attribute name
	 * derived from the CSV file name and, when given, the databomb text. The map is then written
	 * as pretty-printed JSON. An unreadable CSV is reported and skipped, while a naming failure
	 * exits 1.
	 */
	public static void generateJsonFromCSV(HipieArgs hargs){
		List<Object> data = null;
		// Keys are attribute names; two CSVs mapping to the same name leave only the later one's
		// data.
		Map<String, Object> jo = new HashMap<String, Object>();
		for (File csv : hargs.getCsv()){
			try {
				data  = Utility.CsvToJson(csv, hargs.getHeader(), hargs.getSeparator(), hargs.getQuote(), hargs.getEscape(), hargs.getLineSeparator());
			} catch (Exception e){
				Trace.Error(eclprepend + "error reading csv file " + csv.getAbsolutePath() + " : " + e.getMessage());
				if (hargs.isVerbose()){
					e.printStackTrace(Trace.errorout);
				}	
				continue;
			}
			try {
				String databomb = null;
				if (hargs.getDatabomb() != null){
					// The databomb file is re-read for every CSV in the loop.
					databomb = new String(Files.readAllBytes(hargs.getDatabomb().toPath()));
				}
				String attrname = Utility.GetCSVOutputName(csv.getName(), databomb);
				jo.put(attrname, data);
			} catch (Exception e) {
				Trace.Error(eclprepend + "Uncaught Exception generating json for csv file " + csv.getAbsolutePath() + ":" + e.getMessage());
				if (hargs.isVerbose()){
					e.printStackTrace(Trace.errorout);
				}	
				System.exit(1);
			}
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.writerWithDefaultPrettyPrinter().writeValue(hargs.getCsvOutput(), jo);			
		} catch (Exception e){
			Trace.Error(eclprepend + "Uncaught Exception writing json generated from csv:" + e.getMessage());
			if (hargs.isVerbose()){
				e.printStackTrace(Trace.errorout);
			}	
			System.exit(1);					
		}
	}
	

	/**
	 * Reads every CSV's text keyed by file name, plus the optional JSON and databomb text, derives
	 * output record fields from them, and has the service build DDL, which overwrites the output
	 * file. Errors print only the raw message, without the IDE prefix, and exit 1.
	 */
	private static void generateDatabombDDL(HipieArgs hargs) {
		try{
			HashMap<String, String> csvs = null;
			if (hargs.getCsv() != null){
				csvs = new HashMap<String, String>();
				// Two CSVs with the same file name in different directories collapse to the later
				// one.
				for (File file : hargs.getCsv()){
					csvs.put(file.getName(), new String(Files.readAllBytes(file.toPath())));
				}
			}
			String json = null;
			if (hargs.getJson() != null) {
				json = new String(Files.readAllBytes(hargs.getJson().toPath()));
			}
			String databomb = null;
			if (hargs.getDatabomb() != null){
				databomb = new String(Files.readAllBytes(hargs.getDatabomb().toPath()));
			}
			HashMap<String, RecordInstance> outputfields = Utility.getDatabombOutputFields(csvs, json, databomb, hargs.getHeader(), hargs.getSeparator(), hargs.getQuote(), hargs.getEscape(), hargs.getLineSeparator());
			HIPIEService hs = HIPIEFactory.getInstance().getService(hargs.getConfigFile());
			Trace.Info("Generating Databomb DDL for contract...");
			String ddl = hs.getDatabomb(hargs.getUsername(), hargs.getDatabomb(), outputfields);
			Files.write(hargs.getOutputFile().toPath(), ddl.getBytes());
		} catch (Exception e) {
			Trace.Error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Loads the LUCI family from its path, exiting 1 if that fails, then generates ECL into an
	 * output buffer and writes its string form to the output file.
	 */
	public static void generateLuciECL(HipieArgs hargs){
		Family f = null;
		try {
			f = new Family(hargs.getLuciFamily().getAbsolutePath());
		} catch (Exception e) {
			Trace.Error(eclprepend + "Uncaught Exception reading LUCI Family file " + hargs.getLuciFamily().getAbsolutePath() + ":" + e.getMessage());
			System.exit(1);
		}
		try {
			if (hargs.isVerbose()){
					Trace.Info(("Generating Luci ecl from file " + hargs.getLuciFamily().getAbsolutePath() + "..."));
			}
			HIPIEOutputString h = new HIPIEOutputString();
			f.generate(h);
			Files.write(hargs.getOutputFile().toPath(), h.toString().getBytes());
			if (hargs.isVerbose()){
				Trace.Info(("ecl written to file " + hargs.getOutputFile().getAbsolutePath() + "."));
			}
		} catch (Exception e) {
			Trace.Error(eclprepend + "Uncaught generating ECL from LUCI file " + hargs.getLuciFamily().getAbsolutePath() + ":" + e.getMessage());
			System.exit(1);
		}
	}
}
