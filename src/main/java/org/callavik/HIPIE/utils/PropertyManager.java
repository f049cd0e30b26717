package org.callavik.HIPIE.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 
 * Load and Save property file. Also provides get capability for properties
 *
 */
public class PropertyManager {

    //property file keys
    /**
     * Base directory property name 
     */
    public static final String BASEDIR = "BASEDIR";
    
    /**
     * Repositories property name 
     */
    public static final String REPOSITORIES = "REPOSITORIES";
    
    /**
     * Default composition repository property name 
     */
    public static final String DEFAULT_COMPOSITION_REPO = "DEFAULT_COMPOSITION_REPO";
    
    /**
     * Visualization version property name 
     */
    public static final String VIZ_VERSION = "VISUALIZATION_VERSION";
    
    /**
     * HPCC Connections property name 
     */
    public static final String HPCC_CONNECTIONS = "HPCC_CONNECTIONS";
    
    /**
     * HPCC Salt directory property name
     */
    public static final String SALT_DIR = "SALT_DIR";
    
    /**
     * Authentication property name
     */
    public static final String AUTH = "AUTH"; 
    
    /**
     * Temporary file directory property name
     */
    public static final String TEMP_DIR = "TEMP_DIR";
    
    /**
     * Delete temporary files property name
     */
    public static final String DELETE_TEMP_FILES = "DELETE_TEMP_FILES";
    
    /**
     * Public directory property name
     */
    public static final String PUBLICDIR = "PUBLIC_DIR";
    
    /**
     * Compile ECL timeout property name
     */
    public static final String COMPILE_ECL_TIMEOUT = "COMPILE_ECL_TIMEOUT";
    
    // default values if not specified in file
    private static final HashMap<String,String> defaultProperties = new HashMap<String, String>();
    
    
    /**
     *  The name of the file to load and save the properties in
     */
    private static String propertiesFile;
    
    /**
     * The properties as stored in the propertiesFile
     */
    private static Properties propertyBag;
    
    private static Logger logger = Logger.getLogger(PropertyManager.class);
    
    /**
     * Matches a value holding at least one %NAME% reference, where NAME is letters, digits or
     * underscores. Values without one skip resolution.
     */
    private static final Pattern SYS_VAR_PATTERN = Pattern.compile(".*%[a-zA-Z_0-9]+%.*");
    
    /**
     * Caches values GetProperty has returned from propertyBag, with environment references already
     * resolved. Nothing in this class clears it.
     */
    private static Properties resolvedProps = new Properties();
    
    static{
      //put defaults in here
        
        String defdir = new File( PropertyManager.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent();
        // The code-source location is a URL path, so a space arrives as "%20". URLDecoder also
        // turns a literal '+' into a space.
        try {
            defaultProperties.put(TEMP_DIR, URLDecoder.decode(new File(defdir, "temp").getAbsolutePath(), "utf-8"));
            defaultProperties.put(BASEDIR, URLDecoder.decode(new File(defdir, "HIPIERepos").getAbsolutePath(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8. If this catch ever ran, TEMP_DIR and BASEDIR would have
            // no default and GetProperty would return null for them.
            e.printStackTrace();
        }
        
        defaultProperties.put("DELETE_TEMP_FILES", "true");
        defaultProperties.put(PUBLICDIR,"compositions_public");
        defaultProperties.put(VIZ_VERSION,"master");
        defaultProperties.put(REPOSITORIES,"{\"default\":{\"type\":\"file\",\"localdir\":\"HIPIE_Plugins\"}}");
        defaultProperties.put(HPCC_CONNECTIONS,"{}");
        defaultProperties.put(COMPILE_ECL_TIMEOUT,"30");
        
        // This is a relative name, so it resolves against the process working directory.
        propertiesFile = "repositories.cfg";  //used for Save if no explicit file name passed
        propertyBag = new Properties();
    }


    /**
     * Loads the property file into memory.  Must call before Get
     
     * @return the loaded properties in a Properties object
     * @throws Exception
     */
    public static Properties Load() throws Exception {    
    	return LoadFromFile(propertiesFile);
    }

	/**
	 * Loads the property file with the given name into memory.
	 *
	 * @param propsfile - name of the property file
	 * @return the properties as stored in the file
	 * @throws Exception
	 */
    public static Properties LoadFromFile(String propsfile) throws Exception {
        FileInputStream in = null;
        // This is set before the open is tried, so even a failed load changes the file that Save
        // writes to.
        propertiesFile=propsfile;
        try {
            in = new FileInputStream(propertiesFile);
        } catch (Exception e) {
            logger.error("Error opening properties file:"+e.getMessage());
            throw new Exception("Error Opening properties file " +
                               propertiesFile + ":" + e.getMessage(),e);
        }
        try {
            // A fresh bag replaces the old one before parsing. A parse failure leaves an empty or
            // partial bag, not the previous contents.
            propertyBag = new Properties();
            // Values resolved from the file loaded before are dropped with it.
            resolvedProps = new Properties();
            propertyBag.load(in);
            in.close();
        } catch (Exception e) {
            throw new Exception("Invalid Properties File " + propertiesFile +
                                ":" + e.getMessage(),e);
        } finally {
            in.close();
        }
        return propertyBag;
    }
    
    /**
     * Returns the name of file where the properties are stored
     * @return name of property file
     */
    public static String GetPropertyFilename(){
        return propertiesFile;
    }

    /**
     * Saves the property file to disk using its currently set file name
     * 
     * @throws Exception
     */
    public static void Save() throws Exception {    
    	SaveToFile(propertiesFile);
    }
    
    /**
     * Returns the properties as stored in the property file
     * 
     * @return the properties managed by this object
     */
    public static Properties GetProperties(){
    	return propertyBag;
    }
    
    /**
     * Returns the String property for the key passed
     * 
     * @param propname name of the property for which to retrieve the value
     * @return the value of the property
     */
    public static String GetProperty(String propname){
    	
    	// Cached entries win until the next load, so an environment change is not seen for a key
    	// already read.
    	if (resolvedProps.containsKey(propname)) {
    		return resolvedProps.getProperty(propname);
    	}
    	
    	if (propertyBag.containsKey(propname)) {
    		
    	   String value = Utility.StripQuotes(propertyBag.getProperty(propname));
    	   if (!SYS_VAR_PATTERN.matcher(value).matches()) {
    		   resolvedProps.put(propname, value);
    		   return value;
    	   }
    	   
    	   // Unset variables stay in the text as %NAME%, and that result is cached too.
    	   String newValue = resolveSysVarsForProperty(propname, value); 
    	   resolvedProps.put(propname, newValue);
    	   return newValue;
    	}
    	    	
    	// Defaults apply only when the key is absent from the file, and they are never cached.
    	// Unknown keys give null.
    	if (defaultProperties.containsKey(propname)) {
    		return defaultProperties.get(propname);
    	}
    	
    	return null;
    }
    
    /*
     * Backs up the current property file and writes
     * the properties to the file with the name passed.
     * 
     * @param propsfile - string name for the new file to write
     * @throws Exception
     */
    public static void SaveToFile(String propsfile)throws Exception{
        FileOutputStream fos = null;
        try {
            //backup current property file
            File propFile = new File(propertiesFile);
            // The backup is always of the current file name, e.g. "repositories.cfg.bak", even
            // when writing elsewhere. propertiesFile is not changed to propsfile.
            File propFileBackup = new File(propertiesFile+".bak");
            if(propFile.exists()){
                Files.copy(propFile.toPath(),propFileBackup.toPath(),StandardCopyOption.REPLACE_EXISTING);
            }
    
            //write new property file
            fos = new FileOutputStream(propsfile);
            // This writes the raw bag, so quotes and %NAME% references are kept, not the resolved
            // values.
            propertyBag.store(fos,"save");
            fos.flush();
        }catch ( Exception e){
            throw new Exception("Error writing properties to " + propsfile + ":"+e.getMessage());    
        }finally {
            if (fos != null){
                fos.close();
            }
        }
    }
    
    /**
     * Replaces each %NAME% with environment variable NAME. For example, "%HOME%/repos" with
     * HOME=/u gives "/u/repos". A '%' with no closing partner ends the scan.
     */
    private static String resolveSysVarsForProperty(String propName, String propValue) {
    	    	
    	// inputs are already stripped of quotes
    	String value = propValue; 
    	
    	int iStart = value.indexOf('%');
    	while (iStart >= 0) {
    		int iEnd = value.indexOf('%', iStart+1);
    		if (iEnd < 0)
    			break;
    		
    		String sysEnvName = value.substring(iStart + 1, iEnd);
    		String envValue = System.getenv(sysEnvName);
    		if (envValue == null) {
    			Trace.Error("System variable [" + sysEnvName + "] does not exist.");
    			// skip past the unresolved variable
    			iStart = value.indexOf('%', iEnd + 1);
    			continue;
    		} else {
    			String param = Matcher.quoteReplacement("%" + sysEnvName + "%");
    			// quoteReplacement keeps any '$' and '\' in the environment value literal in
    			// replaceAll.
    			envValue = Matcher.quoteReplacement(envValue);
    			if (IsJson(propName)) {
    				// JSON text needs escaped backslashes. C:\data lands as C:\\data, which a JSON
    				// parser reads back as C:\data.
    				envValue = envValue.replace("\\", "\\\\");
    			}
    			value = value.replaceAll(param, envValue);
    		}
    		// Scanning resumes inside the inserted text, so a '%' from an environment value can
    		// open a further reference.
    		iStart = value.indexOf('%', iStart + 1);
    	}     	
    	
    	return value;
    }
    
    /**
     * Only these two properties hold JSON text.
     */
    private static boolean IsJson(String propname) {
    	if (!REPOSITORIES.equals(propname) && !HPCC_CONNECTIONS.equals(propname))
    		return false;
    	
    	return true;
    }

}
