/*
 * Keeps a map of named HPCC connections and the compiler, temp-file and timeout settings, all read
 * from and written back to the shared PropertyManager properties. load (or the one-argument
 * constructor) runs init, which resets the connection map and fills it from the JSON held in the
 * HPCC_CONNECTIONS property; the no-argument constructor skips this, so the settings stay unset
 * until load is called. Connections can then be added or removed, and saveProperties serializes
 * them back to HPCC_CONNECTIONS before writing the file. getWorkunits queries every connection and
 * caches the results by owner, and getMostRecentStatus searches that cache by job name.
 */
package org.callavik.HIPIE;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.log4j.Logger;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.ws.client.platform.WorkunitInfo;

public class HPCCManager
{
    public static final String ECL_INSTALL_DIR = "ECL_INSTALL_DIR";
    public static final String TEMP_DIR = "TEMP_DIR";
    public static final String DELETE_TEMP_FILES = "DELETE_TEMP_FILES";
    private String eclCCDir;
    private String tempDir;
    private Boolean deleteTempFiles;
    private int compileEclTimeout;
    /**
     * Cache of workunits keyed by owner name. It is null until the first getWorkunits call and is
     * cleared whenever that call is made with refresh set to true.
     */
    private HashMap<String, ArrayList<WorkunitInfo>> allWorkunits;

    /**
     * Keyed by the name passed to addConnection, but loadConnections keys each entry by its label
     * instead.
     */
    private HashMap<String, HPCCConnection> conns = new HashMap<String, HPCCConnection>();

    private static Logger logger = Logger.getLogger(HPCCManager.class);

    /**
     * Optional -- load a stored Manager configuration file
     *
     * @param configFilename
     * @return
     * @throws Exception
     */
    public ErrorBlock load(String configFilename) throws Exception
    {
        ErrorBlock er = new ErrorBlock();

        if (configFilename != null)
        {
            PropertyManager.LoadFromFile(configFilename);
        }
        // init replaces the connection map, so any connections added before load are discarded.
        er.addAll(init());
        return er;
    }

    /**
     * Constructor
     *
     * @throws Exception
     */
    public HPCCManager() throws Exception
    {
    }

    /**
     * Constructor + setting a property file
     *
     * @param cfgfile
     * @throws Exception
     */
    public HPCCManager(String cfgfile) throws Exception
    {
        // With a null cfgfile, init still reads whatever PropertyManager already holds.
        load(cfgfile);
    }

    /**
     * Delete a Client configuration for a connection
     *
     * @param name
     * @throws Exception
     */
    public void removeConnection(String name) throws Exception
    {
        HPCCConnection conn = conns.get(name);
        if (conn == null)
        {
            logger.error("Cannot delete Connection: Connection " + name + " does not exist ");
            throw new Exception("Cannot delete Connection: Connection " + name + " does not exist ");
        }
        conns.remove(name);
        // This only updates the in-memory properties. A saveProperties call is needed to write the
        // change to a file.
        PropertyManager.GetProperties().put("HPCC_CONNECTIONS", this.toPropertyString());
    }

    /**
     * Initialize the Manager properties - called by constructor
     *
     * @return
     * @throws Exception
     */
    protected ErrorBlock init() throws Exception
    {
        ErrorBlock er = new ErrorBlock();

        // A fresh map means a repeated init keeps no entries from an earlier load.
        conns = new HashMap<String, HPCCConnection>();

        try
        {
            // init ECL compiler dir from property file

            eclCCDir = PropertyManager.GetProperty(ECL_INSTALL_DIR);

            tempDir = PropertyManager.GetProperty(TEMP_DIR);
            String strdeleteTempFiles = PropertyManager.GetProperty(DELETE_TEMP_FILES);
            if (tempDir != null)
            {
                tempDir = Utility.StripQuotes(tempDir);
            }
            // Deletion defaults to on. Only the text "false", in any case, turns it off: "FALSE"
            // gives false, while "no" or a misspelling gives true.
            deleteTempFiles = true;
            if (strdeleteTempFiles != null && strdeleteTempFiles.equalsIgnoreCase("false"))
            {
                deleteTempFiles = false;
            }
            String timeoutText = PropertyManager.GetProperty("COMPILE_ECL_TIMEOUT");
            if (timeoutText != null)
            {
                timeoutText = Utility.StripQuotes(timeoutText);
                // If the value is empty after quotes are stripped, the previous timeout stays (0
                // unless set). Non-numeric text throws NumberFormatException, which the catch
                // below turns into an exception.
                if (timeoutText.length() > 0)
                {
                    setCompileEclTimeout(Integer.parseInt(timeoutText));
                }
            }

            String repstring = PropertyManager.GetProperty("HPCC_CONNECTIONS");

            er = loadConnections(repstring);

        }
        catch (Exception e)
        {
            // Any failure is rethrown with the property file name, including a bad timeout or
            // connection JSON that will not parse. The caller gets the exception, not this
            // ErrorBlock.
            er.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
            throw new Exception("Unable to Initialize HPCCConnections from properties file " + PropertyManager.GetPropertyFilename() + ":" + e.getMessage());
        }
        return er;
    }

    /**
     * Add a new ECLWatch Connection
     *
     * @param name
     *            : connection name
     * @param conn
     *            : ECLWatch connection info
     * @throws Exception
     */
    public void addConnection(String name, HPCCConnection conn) throws Exception
    {
        // A duplicate name is rejected rather than replacing the existing entry.
        if (conns.containsKey(name))
        {
            throw new Exception("A HPCC Connection named " + name + " already exists");

        }
        // The label defaults to the name. This keeps the entry under the same key once it has been
        // saved and reloaded through loadConnections, which keys by label.
        if (conn.getLabel() == null)
        {
            conn.setLabel(name);
        }

        conns.put(name, conn);

    }

    /*
     * To be used if the property filename was not previously set
     */
    public void saveProperties(String filename) throws Exception
    {
        // Connections are copied into the properties first, so the saved file reflects the current
        // map.
        PropertyManager.GetProperties().put("HPCC_CONNECTIONS", this.toPropertyString());
        PropertyManager.SaveToFile(filename);
    }

    public void saveProperties() throws Exception
    {
        PropertyManager.GetProperties().put("HPCC_CONNECTIONS", this.toPropertyString());
        PropertyManager.Save();
    }

    public ErrorBlock loadConnections(String repstring) throws Exception
    {
        ErrorBlock er = new ErrorBlock();

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HPCCConnection conn = new HPCCConnection();
        JsonNode root = null;

        // A missing HPCC_CONNECTIONS property means no connections, and an empty ErrorBlock is
        // returned.
        if (repstring == null)
        {
            return er;
        }
        try
        {

            root = mapper.readTree(repstring);
        }
        catch (Exception e)
        {
            throw new Exception("unable to convert JSON data to Map object: " + e.getMessage());
        }
        // elements() visits the values of the JSON object written by toPropertyString, and its
        // keys are ignored. Each value becomes an HPCCConnection, with unknown fields skipped
        // because of the mapper setting above.
        for (Iterator<JsonNode> it = root.elements(); it.hasNext();)
        {
            JsonNode item = it.next();
            try
            {
                conn = mapper.readValue(item.toString(), HPCCConnection.class);

            }
            catch (Exception e)
            {
                throw new Exception("Error getting server configuration:  " + e);
            }
            // Entries are keyed by label, so a later entry with the same label overwrites an
            // earlier one.
            conns.put(conn.getLabel(), conn);

        }
        return er;
    }

    /*
     * return connection map
     */
    public HashMap<String, HPCCConnection> getConnections()
    {
        // This returns the live map, not a copy, so changes the caller makes affect this manager
        // and what gets saved.
        return conns;
    }

    protected void setRepos(HashMap<String, HPCCConnection> repos)
    {
        this.conns = repos;
    }

    /**
     * Builds a JSON object keyed by connection name with the connection objects as values.
     * loadConnections reads it back by its values alone.
     */
    public String toPropertyString()
    {
        HashMap<String, Object> repomap = new HashMap<String, Object>();
        for (Map.Entry<String, HPCCConnection> r : conns.entrySet())
        {
            repomap.put(r.getKey(), r.getValue());
        }
        return JSONObject.toJSONString(repomap);

    }

    /**
     * get path to installed ECLCC (ECL Compiler)
     *
     * @return
     */
    public String getEclCCDir()
    {
        return eclCCDir;
    }

    /**
     * Set the installation location of the ECL compiler
     * @param eclCCDir
     *            file system path
     */
    public void setEclCCDir(String eclCCDir)
    {
        this.eclCCDir = eclCCDir;
        // The setters write through to PropertyManager so that a later saveProperties persists the
        // value. setCompileEclTimeout is the exception.
        PropertyManager.GetProperties().put(ECL_INSTALL_DIR, eclCCDir);
    }

    /**
     * @return file system path
     */
    public String getTempDir() {
        // This reads the raw property, not the field. It therefore skips the StripQuotes that init
        // applied and can differ from what setTempDir or init stored.
        return PropertyManager.GetProperty(TEMP_DIR);
    }

    /**
     * @param tempDir
     */
    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
        PropertyManager.GetProperties().put(TEMP_DIR, tempDir);
    }

    public Boolean getDeleteTempFiles() {
        // Null when init never ran, as with the no-argument constructor and no load.
        return this.deleteTempFiles;
    }

    /**
     * @param deleteTempFiles
     */
    public void setDeleteTempFiles(Boolean deleteTempFiles) {
        this.deleteTempFiles = deleteTempFiles;
        PropertyManager.GetProperties().put(DELETE_TEMP_FILES, String.valueOf(deleteTempFiles));
    }

    public int getCompileEclTimeout() {
        return compileEclTimeout;
    }

    public void setCompileEclTimeout(int compileEclTimeout) {
        // Kept only in the field and not stored in the properties, so it is not saved.
        this.compileEclTimeout = compileEclTimeout;
    }

    /**
     * @param canonicalname
     *            : unique object name (class + instance)
     * @param username
     *            : (optional) restrict status to a particular user
     * @param refresh
     *            : refresh using latest information from server
     * @return string representation of most recent outstanding job for the object on any cluster
     */
    public String getMostRecentStatus(String canonicalname, String username, Boolean refresh)
    {
        try
        {

            // The thrown exception is caught below, logged, and turned into a null result.
            if (canonicalname == null)
            {
                throw new Exception("Canonical composition name required");

            }
            // Scan all active workunits for matching canonical name

            canonicalname = canonicalname.toLowerCase();
            HashMap<String, ArrayList<WorkunitInfo>> wks = getWorkunits(refresh);

            // An empty string means no workunits were found at all. Null, returned below, means
            // workunits exist but none match.
            if (wks == null || wks.size() == 0)
            {
                return "";
            }

            // For a known user, the result is the state of the first matching workunit in that
            // user's list order, not necessarily the newest. An unknown user falls through to the
            // search over all users.
            if (username != null && wks.containsKey(username))
            {
                ArrayList<WorkunitInfo> uwks = wks.get(username);

                if (uwks.size() > 0)
                {
                    for (WorkunitInfo ew : uwks)
                    {
                        if (ew.getJobname().toLowerCase().contains(canonicalname))
                        {
                            return ew.getState();

                        }
                    }
                }

                return null;
            }
            else
            { // Check all Users
                WorkunitInfo mostrecent = null;
                for (ArrayList<WorkunitInfo> uwks : wks.values())
                {
                    if (uwks.size() > 0)
                    {

                        for (WorkunitInfo ew : uwks)
                        {

                            // Matching is a case-insensitive substring test. For example, "abc"
                            // matches the job name "run_ABC_01".
                            if (ew.getJobname().toLowerCase().contains(canonicalname))
                            {
                                // Use most recent workunit selected by wuid
                                if (mostrecent == null || ew.getWuid().compareTo(mostrecent.getWuid()) > 0)
                                {
                                    mostrecent = ew;
                                }
                            }
                        }
                    }
                }
                if (mostrecent == null)
                {
                    return null;
                }

                return mostrecent.getState();

            }
        }
        catch (Exception e)
        {
            // Any failure, including one from a connection, is logged and returns null.
            logger.error("Unable to get status for " + canonicalname + ": " + e.getMessage(), e);
            return null;
        }

    }

    /**
     * Get the workunits of all registered connections, grouped by owner
     *
     * @param refresh
     *            using latest information from server
     * @return workunit lists keyed by owner
     */
    public HashMap<String, ArrayList<WorkunitInfo>> getWorkunits(Boolean refresh)
    {
        // refresh is unboxed, so it must not be null.
        if (refresh)
        {
            allWorkunits = null;
        }

        // Without refresh the cached map is kept and new workunits are added to it, but every
        // connection is still queried on each call.
        if (allWorkunits == null)
        {
            allWorkunits = new HashMap<String, ArrayList<WorkunitInfo>>();
        }

        for (HPCCConnection conn : getConnections().values())
        {

            // Each connection is queried with the shared job-name prefix from Utility as its
            // filter.
            ArrayList<WorkunitInfo> wks = conn.getWorkunits(Utility.getJobNamePrefix());

            for (WorkunitInfo ew : wks)
            {

                String uname = ew.getOwner();

                if (allWorkunits.get(uname) == null)
                {
                    allWorkunits.put(uname, new ArrayList<WorkunitInfo>());
                }
                // contains relies on WorkunitInfo's equals. This stops repeated calls without
                // refresh from listing the same workunit twice.
                if (!allWorkunits.get(uname).contains(ew))
                {
                    allWorkunits.get(uname).add(ew);
                }

            }
        }

        return allWorkunits;
    }

    public HPCCConnection getConnection(String string) {
        // Returns null for an unknown name instead of throwing, unlike removeConnection.
        if (conns != null && conns.containsKey(string)) {
            return conns.get(string);
        }
        return null;
    }
}
