package org.callavik.HIPIE;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.OutputElement;
import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.resource.ResourceElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.repo.IRepository;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PermissionsManager;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.kelbase.Kel;
import org.callavik.HIPIE.utils.Trace;

/**
 * The HIPIEService oversees the repositories, contracts and compositions.
 */
public class HIPIEService
{
    private String configFile;
    private HPCCManager hpccManager;
    private KelBrowser kelBrowser;
    private ContractBrowser contractBrowser;
    private CompositionBrowser compositionBrowser;
    private RepositoryManager repoManager;
    private PermissionsManager permManager;

    /**
     * Instantiates a new HIPIE service.
     *
     * @param cfgfile
     *            the configuration file
     * @throws Exception
     *             the exception
     */
    public HIPIEService(String cfgfile) throws Exception
    {
        this.configFile = cfgfile;
        init();
    }

    /**
     * Instantiates a new HIPIE service.
     *
     * @throws Exception
     *             the exception
     */
    public HIPIEService() throws Exception
    {
        init();
    }

    /**
     * Initializes this service.
     *
     * @throws Exception
     *             the exception
     */
    protected void init() throws Exception
    {
        init(configFile);
    }

    /**
     * Destroys this service.
     */
    protected void destroy()
    {

    }

    /**
     * Initializes this service using a given configuration file.
     *
     * @param configFile
     *            the configuration file
     * @throws Exception
     *             the exception
     */
    protected void init(String configFile) throws Exception
    {
        hpccManager = null;
        contractBrowser = null;
        compositionBrowser = null;
        kelBrowser = null;
        repoManager = null;
        if ((configFile != null) && !(new File(configFile).exists()))
        {
            throw new Exception("Unable to find the config file " + (new File(configFile)).getAbsolutePath());
        }

        try
        {
            repoManager = new RepositoryManager(configFile, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Error loading Repository Manager from " + configFile + ":" + e.getMessage());
        }

        try
        {
            hpccManager = new HPCCManager(configFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Error loading HPCC Manager from " + configFile + ":" + e.getMessage());
        }
        try
        {
            kelBrowser = new KelBrowser(repoManager);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Error loading Kel browser Manager from " + configFile + ":" + e.getMessage());
        }

        try
        {
            contractBrowser = new ContractBrowser(repoManager);
            compositionBrowser = new CompositionBrowser(contractBrowser, hpccManager, kelBrowser);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Error loading Composition Manager from " + configFile + ":" + e.getMessage());
        }

        try
        {
            permManager = new PermissionsManager();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Error loading Permissions auth Manager from " + configFile + ":" + e.getMessage());
        }
    }

    /**
     * Saves the hpcc and respository properties.
     *
     * @throws Exception
     *             the exception
     */
    public void saveProperties() throws Exception
    {
        // one write, so that the .bak keeps the file as it was before
        PropertyManager.GetProperties().put("HPCC_CONNECTIONS", hpccManager.toPropertyString());
        repoManager.saveRepositoryProperties();
    }

    /**
     * Creates a new composition instance and attempts to run it.
     *
     * @param comp
     *            the composition
     * @param conn
     *            the connection to the HPCC
     * @param username
     *            the hpcc username
     * @return the composition instance
     * @throws Exception
     *             the exception
     */
    public CompositionInstance runComposition(Composition comp, HPCCConnection conn, String username) throws Exception
    {
        Trace.Debug("Creating new Composition Instance");
        CompositionInstance ci = new CompositionInstance(comp, conn, username);
        comp.addCompositionInstance(ci);
        return runCompositionInstance(ci, username);
    }

    /**
     * Runs a composition instance.
     *
     * @param ci
     *            the composition instance
     * @param username
     *            the username
     * @return the composition instance
     * @throws Exception
     *             the exception
     */
    public CompositionInstance runCompositionInstance(CompositionInstance ci, String username) throws Exception
    {
        ErrorBlock ers = new ErrorBlock();
        long beginTime = System.currentTimeMillis();
        Trace.Debug("Validating Composition Instance");
        ers.addAll(ci.validate(false));
        if (ers.getErrors().size() > 0)
        {
            ci.compileErrors = ers;
            return ci;
        }

        if (!permManager.userCanRun(username, ci.getComposition()))
        {
            throw new AccessControlException("User " + username + " does not have permission to run composition " + ci.getComposition().getName());
        }
        ci.run();
        Trace.Trace("HIPIEService.runCompositionInstance() timing:" + String.valueOf(System.currentTimeMillis() - beginTime));
        return ci;
    }

    /**
     * Refresh data.
     *
     * @throws Exception
     *             the exception
     */
    public void refreshData() throws Exception
    {
        this.getRepositoryManager().refreshAll();
        this.getContractBrowser().reset();
        this.getCompositionBrowser().reset();
        this.getKelBrowser().reset();
    }

    /**
     * Gets the configuration file.
     *
     * @return the configuration file
     */
    public String getConfigFile()
    {
        return configFile;
    }

    /**
     * Gets the HPCC manager.
     *
     * @return the HPCC manager
     */
    public HPCCManager getHpccManager()
    {
        return hpccManager;
    }

    /**
     * Gets the contract browser.
     *
     * @return the contract browser
     */
    public ContractBrowser getContractBrowser()
    {
        return contractBrowser;
    }

    /**
     * Gets the repository manager.
     *
     * @return the repository manager
     */
    public RepositoryManager getRepositoryManager()
    {
        return repoManager;
    }

    /**
     * Gets the composition browser.
     *
     * @return the composition browser
     */
    public CompositionBrowser getCompositionBrowser()
    {
        return compositionBrowser;
    }

    /**
     * Gets the kelbase.
     *
     * @return the kelbase.
     */
    public Kel getKelbase()
    {
        return kelBrowser.getKelbase();
    }

    /**
     * Creates the composition.
     *
     * @param name
     *            the composition name
     * @param repositoryName
     *            the repository name
     * @return the composition
     * @throws Exception
     */
    public Composition createComposition(String name, String repositoryName) throws Exception
    {
        Composition cmp = new Composition(name, getContractBrowser(), getHpccManager(), kelBrowser, getRepositoryManager());
        if (repositoryName == null)
        {
            repositoryName = "default";
        }
        IRepository repo = getRepositoryManager().getRepos().get(repositoryName);
        if (repo == null)
        {
            throw new Exception("Can't create composition, repository " + repositoryName + " does not exist");
        }
        cmp.setRepository(repo);
        return cmp;
    }

    /**
     * Gets the contract.
     *
     * @param user
     *            the user name
     * @param matchname
     *            the name to match
     * @return the contract
     * @throws Exception
     *             the exception
     */
    public Contract getContract(String user, String matchname) throws Exception
    {
        return getContract(user, matchname, null, null, null);
    }

    /**
     * Gets the contract.
     *
     * @param username
     *            the user name
     * @param matchname
     *            the matchname
     * @param repo
     *            the repository name
     * @param version
     *            the contract version
     * @param refresh
     *            if true, refresh the data
     * @return the contract
     * @throws Exception
     *             the exception
     */
    public Contract getContract(String username, String matchname, String repo, String version, Boolean refresh) throws Exception
    {
        if ((refresh != null) && refresh)
        {
            refreshData();
        }

        Contract c = contractBrowser.getContract(matchname, repo, version);
        if (c == null || permManager.userCanView(username, c))
        {
            return c;
        }
        throw new AccessControlException("User " + username + " does not have permissions to view contract " + c.getName());
    }

    /**
     * Gets the Kel.
     *
     * @param user
     *            the user name
     * @param matchname
     *            the name to match
     * @return the Kel
     * @throws Exception
     *             the exception
     */
    public Kel getKel(String user, String matchname) throws Exception
    {
        return getKel(user, matchname, null, null, null);
    }

    /**
     * Gets the Kel.
     *
     * @param username
     *            the user name
     * @param matchname
     *            the matchname
     * @param repo
     *            the repository name
     * @param version
     *            the contract version
     * @param refresh
     *            if true, refresh the data
     * @return the Kel
     * @throws Exception
     *             the exception
     */
    public Kel getKel(String username, String matchname, String repo, String version, Boolean refresh) throws Exception
    {
        if ((refresh != null) && refresh)
        {
            refreshData();
        }

        Kel k = kelBrowser.getKel(matchname, repo, version);
        if (k == null || permManager.hasPermission(username, k, Permission.PermissionType.VIEW))
        {
            return k;
        }
        throw new AccessControlException("User " + username + " does not have permissions to view Kel " + k.getName());
    }

    /**
     * Gets an ECL code snippet for a contract. NOTE: This does not include the ECL module header or any waypoint info
     *
     * @param moduleName
     *            the module name
     * @param contractFilename
     *            the contract filename
     * @param username
     *            the name of the user that owns the contract
     * @param saltOptions
     *            the salt options
     * @return the Generated ECL for a contract.
     * @throws Exception
     */

    public HIPIEOutputString getContractECL(String moduleName, File contractFilename, String username, Map<String, String> saltOptions) throws Exception
    {
        Contract cm = null;
        try
        {
            cm = new Contract("test", contractFilename);
        }
        catch (Exception e)
        {
            if (cm == null)
            {
                HError er = new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.CONTRACT_NOT_FOUND,
                        "Contract " + contractFilename.getAbsolutePath() + " does not exist");
                Trace.Error(er.toECLErrorString());
                throw new Exception(er.getErrorString());
            }
        }
        return getContractECL(moduleName, cm, username, saltOptions);
    }

    /**
     * Gets an ECL code snippet for a contract. NOTE: This does not include the ECL module header or any waypoint info
     *
     * @param moduleName
     *            the module name
     * @param cm
     *            the contract
     * @param username
     *            the name of the user that owns the contract
     * @param saltOptions
     *            the salt options
     * @return the Generated ECL for a contract.
     * @throws Exception
     */

    public HIPIEOutputString getContractECL(String moduleName, Contract cm, String username,
            Map<String, String> saltOptions) throws Exception
    {
        if (cm.getErrors().size() > 0)
        {
            Trace.Error(cm.getErrors().toECLErrorString());
            throw new Exception(cm.getErrors().toECLErrorString());
        }
        Composition cmp = new Composition(cm.getName(), getContractBrowser(), getHpccManager(), kelBrowser, getRepositoryManager());

        if (moduleName != null)
        {
            cmp.setECLModuleName(moduleName);
        }
        ContractInstance cei = cm.createContractInstance();
        cmp.addContractInstance(cei);
        if (saltOptions != null)
        {
            for (Map.Entry<String, String> entry : saltOptions.entrySet())
            {
                cei.setProperty(entry.getKey(), entry.getValue());
            }
        }
        cmp.setRepository(getRepositoryManager().getDefaultRepository());
        CompositionInstance ci = new CompositionInstance(cmp, null, null);
        // set a placeholder input property for contracts that have inputs
        ci.setProperty("input1", "value");

        HIPIEOutputString hos = new HIPIEOutputString();
        hos.setRepository(cmp.getRepository());
        hos.setUsername(username);
        ci.generateECL(hos);
        return hos;
    }

    /**
     * Gets the dude ddl that represents a given contract file.
     *
     * @param user
     *            the user name
     * @param contractfile
     *            the contract filename
     * @param outputfields
     *            the fields that should exist in the databomb.
     * @return the ddl string
     * @throws Exception
     *             the exception
     */
    public String getDatabomb(String user, File contractfile, HashMap<String, RecordInstance> outputfields) throws Exception
    {
        String val = new String(Files.readAllBytes(contractfile.toPath()));
        return getDatabomb(user, val, outputfields, new ErrorBlock());
    }

    /**
     * Gets the dude ddl that represents a databomb contract
     *
     * @param user
     *            the user name
     * @param contracttext
     *            the contract text
     * @param outputfields
     *            the output fields
     * @param eb
     *            the eb current result
     * @return the databomb
     * @throws Exception
     *             the exception
     */
    public String getDatabomb(String user, String contracttext, HashMap<String, RecordInstance> outputfields, ErrorBlock eb) throws Exception
    {
        if (contracttext.startsWith("VISUALIZE"))
        {
            contracttext = "ID 1234;\nNAME temp;\nLABEL temp\nAUTHOR temp;\nDESCRIPTION temp;\nCATEGORY CUSTOM\nVERSION temp;\n" + contracttext;
        }
        Contract cm = new Contract("temp", contracttext);
        if (cm.getOutputElements().size() == 0) // No outputs defined
        {
            if (outputfields.size() == 0)
            {
                eb.add(cm.createError(
                        HipieErrorType.VALIDATE,
                        HipieErrorCode.INVALID_OPTION,
                        "No Outputs defined and no csv file specified"));
            }
            else // check that the bases exist
            {
                // make sure bases, if they exist, are in the file.
                HashSet<String> bases = cm.visuals.getBasesNames();
                if (bases.size() > outputfields.size())
                {
                    eb.add(cm.createError(
                            HipieErrorType.VALIDATE,
                            HipieErrorCode.INVALID_OPTION,
                            "This contract has no outputs section. Multiple outputs specified in the visualizations--if using a csv as the output, only one output name is allowed."));
                }
                if (eb.getErrors().size() > 0)
                {
                    throw new Exception(eb.toECLErrorString());
                }

                // build an output for each base found in the file; report the others.
                OutputElement container = new OutputElement();
                for (String dsname : bases)
                {

                    OutputElement dataset = new OutputElement();

                    if (!outputfields.containsKey(dsname))
                    {
                        eb.add(cm.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION,
                                "This contract has no outputs section. The output " + dsname + " referenced in a visualization does not exist in the data file."));
                    }
                    else
                    {
                        dataset.setName(dsname);
                        dataset.addOption("DATABOMB");
                        dataset.setType("DATASET");
                        dataset.setChildElements(outputfields.get(dsname).toOutputElements());

                        container.addChildElement(dataset);
                    }
                }
                cm.outputs = container;
                cm = new Contract(cm.getName(), cm.toString());
            }
            eb.addAll(cm.validate());
            if (eb.getErrors().size() > 0)
            {
                throw new Exception(eb.toECLErrorString());
            }

            for (Element e : cm.getOutputElements())
            {
                if (!e.hasOption("DATABOMB"))
                {
                    eb.add(cm.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION,
                            "Output " + e.getName() + " does not have the DATABOMB option."));
                }
                if (cm.getInputElements().size() > 0)
                {
                    eb.add(cm.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION,
                            "This contract has inputs. Databomb contracts should contain only outputs and visualizations."));
                }
                if (cm.getGenerateElements().size() > 0)
                {
                    eb.add(cm.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION,
                            "This contract has an ecl generation section. Databomb contracts should contain only outputs and visualizations."));
                }
                if (cm.getVisualElements().size() == 0)
                {
                    eb.add(cm.createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_OPTION,
                            "No Visualization defined."));
                }
            }
        }
        if (eb.getErrors().size() > 0)
        {
            throw new Exception(eb.toECLErrorString());
        }

        return getContractDDL(user, cm);
    }

    /**
     * Gets the contract ddl.
     *
     * @param user
     *            the user name
     * @param cm
     *            the contract
     * @return the contract ddl
     * @throws Exception
     *             the exception
     */
    public String getContractDDL(String user, Contract cm) throws Exception
    {
        if (cm.getErrors().size() > 0)
        {
            Trace.Error(cm.getErrors().toECLErrorString());
            throw new Exception(cm.getErrors().toECLErrorString());
        }
        Composition cmp = new Composition(cm.getName(), getContractBrowser(), getHpccManager(), kelBrowser, getRepositoryManager());
        cmp.addContractInstance(cm.createContractInstance());
        cmp.setRepository(getRepositoryManager().getDefaultRepository());
        HashMap<String, HashMap<String, String>> val = cmp.getVisualizationDDLs(user, null);
        if (val.values().size() == 1)
        {
            Map.Entry<String, HashMap<String, String>> entry = val.entrySet().iterator().next();
            Map.Entry<String, String> entry2 = entry.getValue().entrySet().iterator().next();
            return entry2.getValue();
        }
        throw new Exception(
                "Only one DDL expected from this contract;" + String.valueOf(val.size()) + " ddls generated.");
    }

    /**
     * Gets the composition.
     *
     * @param user
     *            the user name
     * @param matchname
     *            the matchname
     * @return the composition
     * @throws Exception
     *             the exception
     */
    public Composition getComposition(String user, String matchname) throws Exception
    {
        return getComposition(user, matchname, null, null, null, false);
    }

    /**
     * Gets the composition.
     *
     * @param user
     *            the user name
     * @param matchname
     *            the matchname
     * @param repository
     *            the repository
     * @param version
     *            the version
     * @param refresh
     *            the refresh the data
     * @param template
     *            whether a template is requested; not used for the lookup
     * @return the composition
     * @throws Exception
     *             the exception
     */
    public Composition getComposition(String user, String matchname, String repository, String version, Boolean refresh,
            Boolean template) throws Exception
    {
        if ((refresh != null) && refresh)
        {
            repoManager.refreshAll();
            compositionBrowser.reset();
        }

        Composition cmp = compositionBrowser.getComposition(matchname, repository, version);
        if (cmp == null)
        {
            return cmp;
        }
        if (permManager.userCanView(user, cmp))
        {
            return cmp;
        }
        throw new AccessControlException("User " + user + " does not have permissions to view composition " + cmp.getName());
    }

    /**
     * Gets the html source.
     *
     * @param ci
     *            the ci
     * @return the html
     * @throws Exception
     *             the exception
     */
    public String getHtml(ContractInstance ci) throws Exception
    {
        return getHtml(ci, true, true);
    }

    /**
     * Gets the html source.
     *
     * @param ci
     *            the ci
     * @param includeValidation
     *            the include validation
     * @param includeJavascript
     *            the include javascript
     * @return the html
     * @throws Exception
     *             the exception
     */
    public String getHtml(ContractInstance ci, boolean includeValidation, boolean includeJavascript) throws Exception
    {
        HIPIEOutputString hs = new HIPIEOutputString();
        ci.generateHTML(hs, includeJavascript, includeValidation);
        return hs.toString();
    }

    /**
     * Gets the composition templates.
     *
     * @param username
     *            the username
     * @return the composition templates
     * @throws Exception
     *             the exception
     */
    public HashMap<String, CompositionElement> getCompositionTemplates(String username) throws Exception
    {
        return getCompositions(username, null, null, null, true);
    }

    /**
     * Gets the compositions.
     *
     * @param username
     *            the username
     * @return the compositions
     * @throws Exception
     *             the exception
     */
    public HashMap<String, CompositionElement> getCompositions(String username) throws Exception
    {
        return getCompositions(username, null, null, null, false);
    }

    /**
     * Gets all the workunits that are running for the given user.
     *
     * @param username
     *            the username
     * @return the running workunits for the given user.
     * @throws Exception
     */
    public List<CompositionInstance> getRunningCompositions(String username) throws Exception
    {
        List<CompositionInstance> running = new ArrayList<CompositionInstance>();
        HashMap<String, CompositionElement> ces = getCompositions(username, null, null, null, false);
        for (CompositionElement ce : ces.values())
        {
            running.addAll(ce.getComposition().getRunningWorkunits(username));
        }
        return running;
    }

    /**
     * Gets all the workunits that failed for the given user.
     *
     * @param username
     *            the username
     * @return the failed workunits for the given user.
     * @throws Exception
     */
    public List<CompositionInstance> getFailedCompositions(String username) throws Exception
    {
        List<CompositionInstance> failed = new ArrayList<CompositionInstance>();
        HashMap<String, CompositionElement> ces = getCompositions(username, null, null, null, false);
        for (CompositionElement ce : ces.values())
        {
            failed.addAll(ce.getComposition().getFailedWorkunits(username));
        }
        return failed;
    }

    /**
     * Gets the compositions.
     *
     * @param username
     *            the username
     * @param matchpattern
     *            the matchpattern
     * @param repo
     *            the repository name
     * @param refresh
     *            the refresh the data
     * @param isTemplate
     *            the is template
     * @return the compositions
     * @throws Exception
     *             the exception
     */
    public HashMap<String, CompositionElement> getCompositions(String username, String matchpattern, String repo, Boolean refresh,
            Boolean isTemplate) throws Exception
    {
        if ((refresh != null) && refresh)
        {
            repoManager.refreshAll();
            compositionBrowser.reset();
        }

        ArrayList<String> matchpatterns = null;
        if (matchpattern != null)
        {
            matchpatterns = new ArrayList<>();
            matchpatterns.add(matchpattern);
        }

        ArrayList<String> repos = null;
        if (repo != null)
        {
            repos = new ArrayList<>();
            repos.add(repo.toLowerCase());
        }
        HashMap<String, CompositionElement> comps = compositionBrowser.getCompositions(matchpatterns, repos);
        comps = filterCompositions(comps, username);

        if (isTemplate == null)
        {
            return comps;
        }

        HashMap<String, CompositionElement> finalcomps = new HashMap<String, CompositionElement>();
        for (Map.Entry<String, CompositionElement> item : comps.entrySet())
        {
            if (isTemplate && item.getValue().isTemplate())
            {
                finalcomps.put(item.getKey(), item.getValue());
            }
            else if (!isTemplate && !item.getValue().isTemplate())
            {
                finalcomps.put(item.getKey(), item.getValue());
            }
        }

        return finalcomps;
    }

    /**
     * Gets the compositions by canonical name.
     *
     * @param username
     *            the username
     * @param canonicalName
     *            the canonical name
     * @return the compositions
     * @throws Exception
     *             the exception
     */
    public List<Composition> getCompositionsByPlugInName(String username, String canonicalName) throws Exception
    {
        List<Composition> CmpList = new ArrayList<>();
        HashMap<String, CompositionElement> comps = getCompositions(username);
        for (Map.Entry<String, CompositionElement> item : comps.entrySet())
        {
            for (ContractInstance ci : item.getValue().getComposition().getContractInstances().values())
            {
                if (ci.getContract().getCanonicalName().equals(canonicalName))
                {
                    CmpList.add(item.getValue().getComposition());
                }
            }
        }
        return CmpList;
    }

    /**
     * Gets the contracts.
     *
     * @param username
     *            the username
     * @return the contracts
     * @throws Exception
     *             the exception
     */
    public List<ContractElement> getContracts(String username) throws Exception
    {
        return getContracts(username, null, null);
    }

    /**
     * Saves a composition to disk and updates the internal listing.
     *
     * @param username
     *            the username
     * @param cmp
     *            the composition
     * @throws Exception
     *             the exception
     */
    public void saveComposition(String username, Composition cmp) throws Exception
    {
        if (!permManager.userCanEdit(username, cmp))
        {
            throw new AccessControlException("User " + username + " does not have permissions to update composition " + cmp.getName());
        }
        // First, save it to the internal listing
        this.getCompositionBrowser().updateComposition(cmp);

        // Next, persist the changes.
        cmp.save();
    }

    /**
     * Saves a contract to disk and updates the internal listing.
     *
     * @param username
     *            the username
     * @param cmp
     *            the contract
     * @throws Exception
     *             the exception
     */
    public void saveContract(String username, Contract cmp) throws Exception
    {
        if (!permManager.userCanEdit(username, cmp))
        {
            throw new AccessControlException("User " + username + " does not have permissions to update contract " + cmp.getName());
        }
        // First, save it to the internal listing
        this.getContractBrowser().updateContract(cmp);

        // Next, persist the changes.
        cmp.save();
    }

    /**
     * Save contract as.
     *
     * @param username
     *            the username
     * @param cmp
     *            the contract
     * @param newfile
     *            the new file
     * @return the contract
     * @throws Exception
     *             the exception
     */
    public Contract saveContractAs(String username, Contract cmp, String newfile) throws Exception
    {
        if (cmp.getRepository() == null)
        {
            cmp.setRepository(this.getRepositoryManager().getDefaultRepository());
        }
        File requiredUnderDir = new File(cmp.getRepository().getLocaldir());
        File defaultDir = new File(cmp.getRepository().getLocaldir(), username);
        File saveFilePath = Utility.GetContractFilePath(newfile, requiredUnderDir, defaultDir);

        return this.getContractBrowser().addContract(cmp, newfile, saveFilePath);
    }

    /**
     * Save composition as.
     *
     * @param username
     *            the username
     * @param cmp
     *            the composition
     * @param newfile
     *            the new file
     * @return the composition
     * @throws Exception
     *             the exception
     */
    public Composition saveCompositionAs(String username, Composition cmp, String newfile) throws Exception
    {
        File requiredUnderDir = new File(cmp.getRepository().getLocaldir());
        File defaultDir = new File(cmp.getRepository().getLocaldir(), username);
        File saveFilePath = Utility.GetCompositionFilePath(newfile, requiredUnderDir, defaultDir);

        return this.getCompositionBrowser().addComposition(cmp, newfile, saveFilePath, false);
    }

    /**
     * Save composition as template.
     *
     * @param username
     *            the username
     * @param cmp
     *            the composition
     * @param newname
     *            the newname
     * @return the composition
     * @throws Exception
     *             the exception
     */
    public Composition saveCompositionAsTemplate(String username, Composition cmp, String newname) throws Exception
    {
        File requiredUnderDir = new File(cmp.getRepository().getLocaldir());
        File defaultDir = new File(cmp.getRepository().getLocaldir(), username);
        File saveFilePath = Utility.GetCompositionFilePath(newname, requiredUnderDir, defaultDir);
        Composition newcomp = null;
        if (permManager.userCanCreateTemplate(username, cmp))
        {
            newcomp = this.getCompositionBrowser().addComposition(cmp, newname, saveFilePath, true);
        }
        else
        {
            throw new Exception("User " + username + " does not have permission to create a composition template");
        }
        return newcomp;
    }

    /**
     * Delete composition.
     *
     * @param username
     *            the username
     * @param cmp
     *            the composition
     * @throws Exception
     *             the exception
     */
    public ErrorBlock deleteComposition(String username, Composition cmp) throws Exception
    {
        ErrorBlock eb = new ErrorBlock();
        try
        {
            if (cmp.getFileName() != null)
            {
                if (permManager.userCanEdit(username, cmp))
                {
                    cmp.getRepository().deleteFile(cmp.getFileName());
                    this.refreshData();
                }
                else
                {
                    throw new Exception("User " + username + " does not have permission to delete this composition");
                }
            }
        }
        catch (Exception e)
        {
            eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.FILE_NOT_FOUND, "File" + cmp.getFileName() + " does not exist:"
                    + e.getMessage()));
        }
        return eb;
    }

    /**
     * Gets the contracts.
     *
     * @param username
     *            the username
     * @param matchpattern
     *            the matchpattern
     * @return the contracts
     * @throws Exception
     *             the exception
     */
    public List<ContractElement> getContracts(String username, String matchpattern, String repo) throws Exception
    {
        ArrayList<String> matchpatterns = null;

        if (matchpattern == null || matchpattern.equals(""))
        {
        }
        else
        {
            matchpatterns = new ArrayList<>();
            matchpatterns.add(matchpattern);
        }

        ArrayList<String> repos = null;
        if (repo != null)
        {
            repos = new ArrayList<>();
            repos.add(repo.toLowerCase());
        }

        List<ContractElement> ces = contractBrowser.getContracts(matchpatterns, repos);

        ces = filterContracts(ces, username);

        return ces;
    }

    /**
     * Filter compositions to those the given user may view.
     *
     * @param comps
     *            the comps to filter
     * @return the hash map of compositions matching the parameters specified
     * @throws Exception
     *             the exception
     */
    protected HashMap<String, CompositionElement> filterCompositions(HashMap<String, CompositionElement> comps, String username) throws Exception
    {
        HashMap<String, CompositionElement> filtered = new HashMap<>();
        for (CompositionElement cl : comps.values())
        {
            if (username == null)
            {
                throw new Exception("No username given");
            }
            if (permManager.userCanView(username, cl))
            {
                filtered.put(cl.getName(), cl);
            }
        }
        return filtered;
    }

    /**
     * Filter contracts to those the given user may view.
     *
     * @param comps
     *            the comps to filter
     * @return the list of contracts matching the parameters specified
     * @throws Exception
     *             the exception
     */
    protected List<ContractElement> filterContracts(List<ContractElement> comps, String username) throws Exception
    {
        List<ContractElement> filtered = new ArrayList<>();
        for (ContractElement cl : comps)
        {
            if (username == null)
            {
                throw new Exception("No username given");
            }
            if (permManager.userCanView(username, cl))
            {
                filtered.add(cl);
            }
        }
        return filtered;
    }

    /**
     * Gets the html for a contract.
     *
     * @param c
     *            the c
     * @return the html
     * @throws Exception
     *             the exception
     */
    public String getHtml(Contract c) throws Exception
    {
        return getHtml(c.createContractInstance());
    }

    /**
     * Gets the composition template.
     *
     * @param username
     *            the username
     * @param templateName
     *            the template name
     * @return the composition template
     * @throws Exception
     *             the exception
     */
    public Composition getCompositionTemplate(String username, String templateName) throws Exception
    {
        Composition comp = getComposition(username, templateName, null, null, null, true);
        if (comp == null)
        {
            throw new Exception("Composition template " + templateName + " Does not exist.");
        }
        return comp;
    }

    /**
     * File exists.
     *
     * @param filename
     *            the filename
     * @return true, if successful
     * @throws Exception
     *             the exception
     */
    public boolean fileExists(IRepository repo, String filename) throws Exception
    {
        String[] extensions =
        { "cmp", "dud", "kel" };

        return fileExists(repo, filename, extensions);
    }

    /**
     * File exists, with given extensions
     *
     * @param filename
     *            the filename
     * @return true, if successful
     * @throws Exception
     *             the exception
     */
    public boolean fileExists(IRepository repo, String filename, String[] extensions) throws Exception
    {
        File root = new File(repo.getLocaldir());
        boolean recursive = true;
        File file = null;
        Collection<File> files = FileUtils.listFiles(root, extensions, recursive);

        if (!FilenameUtils.isExtension(filename.toLowerCase(), extensions))
        {
            filename += "." + extensions[0];
        }

        for (Iterator<File> iterator = files.iterator(); iterator.hasNext();)
        {
            file = iterator.next();
            String path = file.getAbsolutePath().toLowerCase();
            String name = filename.toLowerCase();
            if (path.endsWith(name) && (path.length() == name.length() || name.startsWith(File.separator)
                    || path.charAt(path.length() - name.length() - 1) == File.separatorChar))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the permissions manager.
     *
     * @return the permissions manager
     */
    public PermissionsManager getPermissionsManager()
    {
        return permManager;
    }

    /**
     * Gets the kel (resource) browser
     *
     * @return the kel browser
     */
    public KelBrowser getKelBrowser()
    {
        return kelBrowser;
    }

    /**
     * Gets the resources by type.
     *
     * @param username
     *            the username
     * @param resourceType
     *            the resource type
     * @return the resources by type
     * @throws Exception
     */
    public HashSet<ResourceElement> getResourcesByType(String username, String resourceType) throws Exception
    {
        HashSet<ResourceElement> filtered = new HashSet<>();

        List<ContractElement> all;
        all = getContracts(username);
        for (ContractElement ce : all)
        {
            Contract c = null;
            try
            {
                c = ce.getContract();
            }
            catch (Exception e) // skip contracts that fail to load
            {
                continue;
            }
            for(Element e : c.getResourceElements())
            {
                if (resourceType.equals(e.getType()))
                {
                    filtered.add((ResourceElement)e);
                }
            }
        }

        return filtered;
    }

    /**
     * Gets the resources by name and subtype.
     *
     * @param username
     *            the username
     * @param resourceType
     *            the resource type
     * @param resourceName
     *            the resource name
     * @param options
     *            the options
     * @return the resources by name and subtype
     * @throws Exception
     *             the exception
     */
    public HashSet<ContractElement> getContractsByResource(String username, String resourceType, String resourceName, HashMap<String,String> options) throws Exception
    {
        List<ContractElement> all = getContracts(username);
        HashSet<ContractElement> filtered = new HashSet<>();
        for (ContractElement ce : all)
        {
            Contract c = null;
            try
            {
                c = ce.getContract();
            }
            catch (Exception e) // skip contracts that fail to load
            {
                continue;
            }
            for(Element e : c.getResourceElements())
            {
                if (   (resourceType == null || resourceType.equals(e.getType()))
                    && (resourceName == null || resourceName.equals(e.getName())))
                {
                    if (options == null)
                    {
                        filtered.add(ce);
                    }
                    else
                    {
                        int matchcount = 0;
                        for (Map.Entry<String, String> eo : options.entrySet())
                        {
                            if (e.hasOption(eo.getKey()) && e.getOptionValue(eo.getKey(), "", "").equalsIgnoreCase(eo.getValue()))
                            {
                                matchcount++;
                            }
                        }
                        if (matchcount == options.size())
                        {
                            filtered.add(ce);
                        }
                    }
                }
            }
        }

        return filtered;
    }



}
