package org.lanvira.kel.admin;

/**
 * Container for key data used by the compilers routines.  Holds
 * hardcoded values and updates from the properties file.
 */
public class CompilerProperties {
	
	public String VERSION = "(dev)";								//Version of KEL
    public String DEFAULT_LIBRARY_NAME = "KEL";						//Path of library without variant
    /**
     * Copied from DEFAULT_LIBRARY_NAME at construction. loadVersion appends a suffix derived from
     * the version.
     */
    public String LIBRARY_NAME = DEFAULT_LIBRARY_NAME;				//Path of library with variant
    public String PROPERTIES_FILE = "KEL.properties";				//KEL properties file
    public String DEFAULT_MODULE_NAME = "MOD";						//Default MOD file module name
    public String KEL_LITE_SECRET_FILE = "KEL.data";				//Filename of KEL Lite secret file (file contains KEL_LITE_SECRET long)
   	/**
   	 * Compared with the long read from KEL_LITE_SECRET_FILE; a match sets KEL_LITE to false.
   	 */
   	public long KEL_LITE_SECRET = 5390232343L;						//KEL Lite secret identifier - used to verify KEL Lite vs. full KEL
   	/**
   	 * Exceeding this line count is fatal error 1405, but only while KEL_LITE is true.
   	 */
   	public int KEL_LITE_LINE_LIMIT = 100;							//Maximum number of lines allowed in a KEL Lite program
   	
    public boolean OUTEREXPORTS = false;			      			//Export top level elements of module
    public boolean DEBUG_SHOW_RESULTS = false;						//Debugging mode to display results
    public boolean TEST_MODE = false;								//Test mode disables features reliant on future support reflecting potential workflow
    public boolean SYNTAX_CHECK_ONLY = false; 						//Only check syntax, do not output ECL code (see also CALCULATE_IMPORTS)
    public boolean CALCULATE_IMPORTS = false;						//Calculate an imports list for use in an IDE (see also SYNTAX_CHECK_ONLY)
    public boolean SUBMIT = false;									//Generate .BWR stub for use in an IDE
    public int PERSIST_LEVEL = 2;                        			//Persist level
    public int PERSIST_EXPIRE = 7;                          		//Persist expiration
    /**
     * Copied from DEFAULT_MODULE_NAME at construction; changing the default later does not affect
     * it.
     */
    public String GEN_FILE_NAMESPACE = DEFAULT_MODULE_NAME;			//Namespace (filename) to apply generated content within resulting file 
    public String MODULE_NAME = DEFAULT_MODULE_NAME;                //MOD module name
    public String ATTR_NAME = null;                					//IDE attribute name
    public boolean SALT_ERROR_FORMAT = false; 						//Use SALT compatible format for displaying error
    public boolean IDE_INTEGRATION_MODE = false;					
    public String IDE_INTEGRATION_CACHE = null;
    public boolean KEL_LITE = true;									//Indicate KEL lite - Throttled version of KEL (100 lines max)
    public boolean ALLOW_ANY_SKEW = false;							//Allow setting any MAX_SKEW value instead of only allowing known perf improving values
    public boolean NO_LOOKUP_JOINS = false;							//Disable the use of LOOKUP JOINS
    public boolean NO_SMART_JOINS = false;							//Disable the use of SMART JOINS
    public boolean NO_ESCR = false;									//Disable the auto-application of #OPTION('expandSelectCreateRow',true)
    
    public boolean ENABLE_PARSE_LOG = false;						//Enable logging of AST with text representation
    public boolean ENABLE_SYMBOL_LOG = false;						//Enable logging of symbol table (symbols, sets, constants, etc.) 
    public boolean ENABLE_PLAN_LOG = false;							//Enable logging of transformed plans
    public String LOG_PATH = "KEL.log";								//Path of log file to write
    
    /**
     * reset replaces this instance, so a reference kept across a reset sees old values.
     */
    public static CompilerProperties props = new CompilerProperties();
    
    public static void reset() {
    	props = new CompilerProperties();
    }

}
