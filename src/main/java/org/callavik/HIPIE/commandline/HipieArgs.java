/*
 * Holds the HIPIE command-line settings as an args4j option bean. The parser calls each annotated
 * setter, or fills the annotated field, when it meets the matching flag, and the rest of the
 * program then reads the results through the getters. Setters for input files check that the path
 * names an existing regular file and throw otherwise, so a bad path stops parsing at that option.
 * CSV settings are kept as strings, with typed escape sequences turned into real characters, and
 * most CSV getters hand back only the first character. Options not given on the command line keep
 * their initial defaults.
 */
package org.callavik.HIPIE.commandline;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;
import org.kohsuke.args4j.spi.MapOptionHandler;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class HipieArgs {
    private String importClustername;
    private File compFile;
    private File contractECLFile;
    private File validationFile;
    private File validationCompFile;
    private File outputFile;
    private File csvo;
    private File lucifamily;
    private File configFile;
    private String username;

    private String moduleName;

    /**
     * CSV defaults used when the matching option is absent: comma separator, double-quote quoting,
     * newline line ends and backslash escape.
     */
    private String separator = ",";
    private String quote = "\"";
    private String lineseparator = "\n";
    private String escape = "\\";
    private File databombDud;
    private File json;

    /**
     * Set only through -header; stays true, so CSV input is assumed to start with a header row
     * unless told otherwise.
     */
    private boolean header = true;
    /**
     * Starts empty and collects every file named by -csv; repeated -csv options keep adding to the
     * same list.
     */
    private ArrayList<File> csv = new ArrayList<File>();
    private Boolean help = false;
    private Boolean verbose = false;
    private Boolean refresh = false;
    private Boolean append = false;

    public static String ECL_IDE_SOURCE = "eclide";
    public static String SALT_SOURCE = "salt";
    public static String DEFAULT_USER = "HIPIE";
    public static String COMMAND_LINE_SOURCE = "commandline";
    /**
     * Defaults to the command-line source; setSource accepts only this, the SALT source or the ECL
     * IDE source.
     */
    private String source = COMMAND_LINE_SOURCE;

    /**
     * Filled by args4j's map handler from -G key=value options; stays null when no -G is given, so
     * callers of getGlobalVariables must allow for null.
     */
    @Option(name = "-G", handler = MapOptionHandler.class)
    Map<String, String> globalargs;

    @Option(name = "-c", usage = "Filename of Composition File to process")
    public void setCompositionFile(File f) throws Exception
    {
        // Both checks are needed: a missing path is rejected, and so is a directory, which exists
        // but is not a file.
        if (f.exists() && f.isFile()) {
            compFile = f;
        } else {
            throw new Exception("File " + f.getAbsolutePath() + " does not exist");
        }
    }

    /**
     * The explicit handler lets a value follow the flag, so -header false can turn the header row
     * off.
     */
    @Option(name = "-header", handler = ExplicitBooleanOptionHandler.class, usage = "when a -csv file is specified, true if there is a header row and false if there is none")
    public void setHeader(Boolean f) throws Exception {
        header = f;
    }

    @Option(name = "-ce", usage = "Contract filename to generate ECL for")
    public void setContractECLFile(File f) throws Exception
    {
        if (f.exists() && f.isFile()) {
            contractECLFile = f;
        } else {
            throw new Exception("File " + f.getAbsolutePath() + " does not exist");
        }
    }

    @Option(name = "-modname", usage = "Module Name to use in ECL generated for a Contract")
    public void setModuleName(String f) throws Exception
    {
        moduleName = f;
    }

    @Option(name = "-separator", usage = "CSV separator (, if none specified)")
    public void setSeparator(String f) throws Exception
    {
        // Only the exact two-character input backslash-t becomes a tab; any other text, such as ;
        // or ||, is stored unchanged.
        if (f.equals("\\t"))
            f= f.replace("\\t","\t");
        separator = f;
    }

    @Option(name = "-lineseparator", usage = "CSV lineseparator (\\n if none specified)")
    public void setLineSeparator(String f) throws Exception
    {
        // Unlike the other CSV setters, sequences are replaced anywhere in the text, so typing
        // backslash-r backslash-n yields the two-character CR LF ending.
        if ( f.contains("\\n")){
            f = f.replace("\\n", "\n");
        }
        if (f.contains("\\r"))
            f= f.replace("\\r", "\r");
        lineseparator = f;
    }

    @Option(name = "-quote", usage = "CSV quote char (\" if none specified)")
    public void setQuote(String f) throws Exception
    {
        // Turns a typed backslash-quote into a bare double quote; any other input is stored as
        // given.
        if (f.equals("\\\""))
            f= f.replace("\\\"", "\"");
        quote = f;
    }

    @Option(name = "-escape", usage = "CSV escape character (\\ if none specified)")
    public void setEscape(String f) throws Exception
    {
        // Turns a typed double backslash into a single backslash; any other input is stored as
        // given.
        if (f.equals("\\\\"))
            f= f.replace("\\\\", "\\");
        escape = f;
    }

    
    @Option(name = "-csv", handler = StringArrayOptionHandler.class, usage = "Filename for Comma-delimited file from which to generate databomb")
    public void setCsv(String str_csv[]) throws Exception
    {
        // Each path is checked in turn; the first missing file throws, but files accepted before
        // it stay in the list.
        for(int i = 0; i < str_csv.length; i++) {
            File test = new File(str_csv[i]);
            if (test.exists() && test.isFile()) {
                csv.add(test);
            } else {
                throw new Exception("CSV data File " + test.getAbsolutePath() + " does not exist");
            }
        }
    }

    public Map<String, String> getGlobalVariables() {
        return globalargs;
    }

    @Option(name = "-json", usage = "Filename for Comma-delimited file from which to generate databomb")
    public void setJson(File f) throws Exception {
        if (f.exists() && f.isFile()) {
            json = f;
        } else {
            throw new Exception("Json data File " + f.getAbsolutePath() + " does not exist");
        }
    }
    
    public File getLuciFamily()
    {
        return lucifamily;
    }

    @Option(name = "-luci", usage = "LUCI family file")
    public void setLuciFamily(File f) throws Exception {
        if (f.exists() && f.isFile()) {
            lucifamily = f;
        } else {
            throw new Exception("LUCI family File " + f.getAbsolutePath() + " does not exist");
        }
    }

    @Option(name = "-databomb", usage = "Filename for DUD from which to generate databomb")
    public void setDatabomb(File f) throws Exception
    {
        if (f.exists() && f.isFile()) {
            databombDud = f;
        } else {
            throw new Exception("Databomb DUD File " + f.getAbsolutePath() + " does not exist");
        }
    }


    /**
     * Like -verbose, -help and -refresh, this Boolean option is handled by args4j's default
     * Boolean handler as a bare flag, so giving it sets true.
     */
    @Option(name = "-append", usage = "Flag defining whether to append to existing output")
    public void setAppend(Boolean f) throws Exception
    {
        append = f;
    }

    @Option(name = "-source", usage = "The source of the HIPIE request. this determines error output format, etc. Current valid values are 'eclide' and 'commandline'")
    public void setSource(String s) throws Exception
    {
        // Accepts only the three source names, compared case-sensitively; null or anything else
        // throws and leaves the previous source in place.
        if (s == null || !(COMMAND_LINE_SOURCE.equals(s) || SALT_SOURCE.equals(s) || ECL_IDE_SOURCE.equals(s))) {
            throw new Exception("Invalid source value" + s);
        }
        source = s;
    }

    @Option(name = "-o", usage = "Filename to output generated ECL to")
    public void setOutputFile(File f) throws Exception
    {
        // Unlike the input files, this path is stored without any existence check.
        outputFile = f;
    }

    @Option(name = "-csvo", usage = "Filename to output CSV json to")
    public void setCsvOutputFile(File f) throws Exception
    {
        csvo = f;
    }

    @Option(name = "-verbose", usage = "Log verbose messages during processing")
    public void setVerbose(Boolean v) throws Exception
    {
        verbose = v;
    }

    @Option(name = "-help", usage = "How to use the HIPIE command-line")
    public void help(Boolean h)
    {
        help = h;
    }

    @Option(name = "-refresh", usage = "Refresh repositories and contract plugins")
    public void refresh(Boolean h)
    {
        refresh = h;
    }


    @Option(name = "-config", usage = "config file defining HIPIE repositories")
    public void setConfigFile(File f) throws Exception
    {
        if (f.exists() && f.isFile()) {
            configFile = f;
        } else {
            throw new Exception("File " + f.getAbsolutePath() + " does not exist");
        }
    }


    @Option(name = "-v", usage = "Filename of Dude File to validate")
    public void setValidationDudeFile(File f) throws Exception
    {
        if (f.exists() && f.isFile()) {
            validationFile = f;
        } else {
            throw new Exception("File " + f.getAbsolutePath() + " does not exist");
        }
    }


    public File getValidationDudeFile()
    {
        return validationFile;
    }

    @Option(name = "-vcomp", usage = "Filename of Composition File to validate")
    public void setValidationCompFile(File f) throws Exception
    {
        if (f.exists() && f.isFile()) {
            validationCompFile = f;
        } else {
            throw new Exception("File " + f.getAbsolutePath() + " does not exist");
        }
    }


    public File getValidationCompFile()
    {
        return validationCompFile;
    }

    public Boolean isRefresh()
    {
        return refresh;
    }

    public File getOutputFile()
    {
        return outputFile;
    }

    public File getDatabomb()
    {
        return databombDud;
    }

    public ArrayList<File> getCsv()
    {
        return csv;
    }

    /**
     * Picks the file for CSV output: -csvo when given, otherwise the -o file, so with only -o
     * out.ecl both outputs go to out.ecl; null when neither was set.
     */
    public File getCsvOutput() {
        if(csv == null){
            return null;
        } else {
            if(csvo != null){
                return csvo;
            } else {
                return getOutputFile();
            }
        }
    }

    public File getCompositionFile()
    {
        return compFile;
    }

    public File getConfigFile()
    {
        if (configFile != null) {
            return configFile;
        }
        return null;
    }

    public Boolean isVerbose()
    {
        return verbose;
    }

    public Boolean isHelp()
    {
        return help;
    }

    /**
     * Lists only a subset of options, each prefixed with its flag; for example -c a.comp -verbose
     * gives " -c: <absolute path> -verbose".
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer();
        if (compFile != null) {
            sb.append(" -c: " + compFile.getAbsolutePath());
        }
        if (outputFile != null) {
            sb.append(" -o: " + outputFile.getAbsolutePath());
        }
        if (validationFile != null) {
            sb.append(" -v: " + validationFile.getAbsolutePath());
        }
        if (contractECLFile != null) {
            sb.append(" -ce: " + contractECLFile.getAbsolutePath());
        }
        if (moduleName != null) {
            sb.append(" -modname: " + moduleName);
        }
        if (verbose) {
            sb.append(" -verbose");
        }
        if (help) {
            sb.append(" -help");
        }
        return sb.toString();
    }

    public String getSource() {
        return source;
    }

    public String getImportClustername() {
        return importClustername;
    }

    @Option(name = "-import", usage = "Name of the HPCC Cluster defined in repositories.cfg to import the generated ecl to")
    public void setImportClustername(String importClustername) {
        this.importClustername = importClustername;
    }

    /**
     * Falls back to HIPIE when -user was not given.
     */
    public String getUsername() {
        if (username == null ) return DEFAULT_USER;
        return username;
    }

    @Option(name = "-user", usage = "User generating composition")
    public void setUsername(String username) {
        this.username = username;
    }

    public File getContractECLFile() {
        return contractECLFile;
    }

    public String getModuleName() {
        return moduleName;
    }

    public Boolean isAppend() {
        return append;
    }

    /**
     * Only the first character of the stored text is used, so -separator || yields '|'; an empty
     * value makes charAt throw.
     */
    public char getSeparator()
    {
        return separator.charAt(0);
    }
    public char getEscape()
    {
        return escape.charAt(0);
    }
    public char getQuote()
    {
        return quote.charAt(0);
    }
    public boolean getHeader()
    {
        return header;
    }

    public File getJson() {
        return json;
    }

    /**
     * Returned whole, unlike the single-character CSV getters, so a two-character ending such as
     * CR LF is kept.
     */
    public String getLineSeparator() {
        return lineseparator;
    }

    /**
     * Returns -csvo exactly as given, without the -o fallback that getCsvOutput applies.
     */
    public File getCsvOutputFile() {
        return csvo;
    }
}
