/*
 * Wraps access to one HPCC cluster: it holds host, ports, credentials and cluster choices, builds
 * ESP and Roxie URLs from them, and creates web-service clients for DFU, workunits, topology and
 * attributes. Each client and cluster list is cached in a transient field on first use and dropped
 * by resetTransients when the server host or password changes. Callers use it to discover Thor,
 * hThor and Roxie cluster groups, to list and probe logical files through a name cache, and to
 * compile, run and query workunits. Most network failures are caught, printed or traced, and
 * turned into empty results.
 */
package org.callavik.HIPIE.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.axis.AxisProperties;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.RecordInstance;
import org.lanvira.ws.client.HPCCWsClient;
import org.lanvira.ws.client.HPCCWsDFUClient;
import org.lanvira.ws.client.HPCCWsTopologyClient;
import org.lanvira.ws.client.HPCCWsWorkUnitsClient;
import org.lanvira.ws.client.extended.HPCCWsAttributesClient;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFUDataColumn;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFULogicalFile;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFUQueryRequest;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFUQueryResponse;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUInfoResponse;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUQuery;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUQueryResponse;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUResult;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUResultResponse;
import org.lanvira.ws.client.platform.Platform;
import org.lanvira.ws.client.platform.WorkunitInfo;
import org.lanvira.ws.client.utils.Connection;

/**
 * Plain fields hold configuration; transient fields are caches rebuilt on demand and are skipped
 * by Java serialization.
 */
public class HPCCConnection {

	/*
	 * Cluster and connection information.
	 */
	private String serverHost;
	/**
	 * Main ESP port, used by getUrl and, when roxieEspPort is unset, by getRoxieESPUrl.
	 */
	private Integer serverPort;
	/**
	 * Null or 0 means unset; getAttributesPort then reports 8145.
	 */
	private Integer attributesPort; 
	private String userName;
	private String thorCluster;
	private String roxieCluster;
	private String createdBy;
	private Boolean useDefaultCluster = true; // If a cluster hasn't been assigned use the first in the list.
	private transient Boolean legacyFlag = null; // Legacy connections are to attribute server.

	
	/**
	 * Null until first read; getThorclusters, getHthorclusters and getRoxieclusters fill them from
	 * the cluster-group list.
	 */
	private transient List<String> thorclusters;
	private transient List<String> hthorclusters;
	private transient List<String> roxieclusters;
	
	/**
	 * Kept in plain form here; getPwd and setPwd pass it through Utility.encrypt and
	 * Utility.decrypt.
	 */
	private String pwd;
	public String label;
	public Boolean isHttps = false;
	public Boolean allowInvalidCerts = false;
	
	// Roxie information
	private String roxieServerHost;				// IP address of roxie server (if attribute doesn't exist)
	private String roxieInternalServerHost;		// IP address of roxie server for internal requests (if attribute doesn't exist)
	private Integer roxieServicePort;           // Roxie query service port
	private Integer roxieInternalServicePort;	// Internal Roxie query service port
	private Integer roxieEspPort;				// Roxie cluster ESP port

	/**
	 * Shared source of every web-service client below; built once by getPlatform.
	 */
	private transient Platform platform = null;
	
	
	// Utility clients
	transient private HPCCWsClient hpccWsService = null;
	transient private HPCCWsAttributesClient hpccWsAttributesService = null;
	transient private HPCCWsDFUClient hpccWsDFUService = null;
	transient private HPCCWsWorkUnitsClient hpccWsWorkunitService = null;
	transient private HPCCWsTopologyClient hpccWsTopologyService = null;
	transient private Connection hpccAttributeConnection = null;
	/**
	 * Cache for fileExists, keyed by DFU node group, holding lower-cased logical names without a
	 * leading tilde.
	 */
	transient private HashMap<String, HashSet<String>> files = new HashMap<String,HashSet<String>>();
	
	@Override
	public String toString()
	{
		// Cluster lookups can reach the server; their exceptions are ignored so the text still
		// lists the other fields.
		StringBuilder sb = new StringBuilder();
		sb.append("Label:").append(label).append("\n");
		sb.append("URL:").append(getUrl()).append("\n");
		sb.append("attributePort:").append(String.valueOf(attributesPort)).append("\n");
		sb.append("thorCluster:"); 
		try {
		sb.append(getThorCluster());
		}
		catch (Exception ex) {
		}
		sb.append("\n");
		sb.append("roxieCluster:");
		try {
		sb.append(getRoxieCluster());
		} catch (Exception ex) {
			
		}
		sb.append("\n");
		sb.append("useDefaultClusters:").append(String.valueOf(useDefaultCluster)).append("\n");
		sb.append("userName:").append(userName).append("\n");
		sb.append("allowInvalidCerts:").append(String.valueOf(allowInvalidCerts)).append("\n");
		return sb.toString();
	}
	
	/**
	 * Drops every cached client, cluster list and file name so the next getter rebuilds them from
	 * current settings.
	 */
	private void resetTransients()
	{
		this.thorclusters = null;
		this.hthorclusters = null;
		this.roxieclusters = null;
		this.hpccAttributeConnection = null;
		this.files = new HashMap<String,HashSet<String>>();
		this.hpccWsService = null;
		this.legacyFlag = null;
		this.hpccWsDFUService = null;
		this.hpccWsAttributesService = null;
		this.hpccWsWorkunitService = null;
		this.hpccWsTopologyService = null;
		this.platform = null;
	}
	
	public String getUrl(Integer port) {
		
		String url = "://" + this.serverHost + ":" + port + "/";
		if (this.isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		return url;
	}
	public String getESPUrl() {
		
		String url = "://" + this.serverHost + ":" + this.serverPort + "/";
		if (this.isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		return url;
	}
	
	/**
	 * Uses the Roxie host and ESP port, each falling back to the main server host and port.
	 */
	public String getRoxieESPUrl() {
		
		String url = "://" + this.getRoxieServerHost() + ":" + this.getRoxieEspPort() + "/";
		if (this.isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		return url;
	}

	/**
	 * Appends the current Roxie cluster, which may be a discovered default or an empty string.
	 */
	public String getRoxieQueryUrl() throws Exception {
		
		return this.getRoxieServiceUrl() + "WsEcl/submit/query/" + this.getRoxieCluster() + "/";
	}
	
	public String getRoxieInternalQueryUrl() throws Exception {
		
		return this.getRoxieInternalServiceUrl() + "WsEcl/submit/query/" + this.getRoxieCluster() + "/";
	}
	
	/**
	 * Same scheme choice as getUrl; the port defaults to 8002, or 18002 under HTTPS.
	 */
	public String getRoxieServiceUrl() {
		
		String url = "://" + this.getRoxieServerHost() + ":" + this.getRoxieServicePort() + "/";
		if (this.isHttps)
			url = "https" + url;
		else
			url = "http" + url;
		return url;
	}
	
	public String getRoxieInternalServiceUrl() {
		
		// Without an internal host this is the public Roxie service URL, scheme included.
		if (roxieInternalServerHost == null)
			return this.getRoxieServiceUrl();
		// Internal URL doesn't use SSL
		String url = "http://" + this.roxieInternalServerHost + ":" + this.getRoxieInternalServicePort() + "/";
		return url;
	}
	
	public String getRoxieServerHost() {
		
		if (roxieServerHost == null)
			return serverHost;
		return roxieServerHost;
	}
	
	public void setRoxieInternalServerHost(String roxieServerHost) {
		
		roxieInternalServerHost = roxieServerHost;
	}
	
	public String getRoxieInternalServerHost() {
		
		if (roxieInternalServerHost == null)
			return this.getRoxieServerHost();
		return roxieInternalServerHost;
	}
	
	public void setRoxieServerHost(String roxieServerHost) {
		
		this.roxieServerHost = roxieServerHost;
	}
	
	public Integer getRoxieEspPort() {
		
		if (roxieEspPort == null)
			return serverPort;
		return roxieEspPort;
	}
	
	public void setRoxieServicePort(Integer roxieServicePort) {
		
		this.roxieServicePort = roxieServicePort;
	}
	
	/**
	 * Example: no port set and isHttps true returns 18002; with isHttps false it returns 8002.
	 */
	public Integer getRoxieServicePort() {
		
		if (roxieServicePort == null) {
			if (isHttps)
				return 18002;
			else
				return 8002;
		}
		
		return roxieServicePort;
	}
	
	/**
	 * Falls back to 9876 when no internal port is set.
	 */
	public Integer getRoxieInternalServicePort() {
		
		if (roxieInternalServicePort == null)
			return 9876;
		return roxieInternalServicePort;
	}
	
	public void setRoxieInternalServicePort(Integer port) {
		
		roxieInternalServicePort = port;
	}
	
	public void setRoxieEspPort(Integer roxieServerPort) {
		
		this.roxieEspPort = roxieServerPort;
	}
	
	
	public HPCCConnection()
	{
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	public String getWorkunitStatusUrl() {
		return getUrl() + "WsWorkunits/WUInfo.json?Wuid=";
	}
	
	public String getThorFieldsUrl() {
		// The logical file name must be appended by the caller; the fixed parameters ask for
		// schema only.
		return getUrl() + "WsDfu/DFUSearchData?ver_=1.2&StartIndex=0&EndIndex=2&SchemaOnly=1&OpenLogicalName=";
	}

	public String getDeleteWorkunitUrl() {
		return getUrl() + "WsWorkunits/WUAbort.json?Wuid=";
	}
	/**
	 * A name counts as Thor if it contains "thor" but not "hthor", case-insensitively; e.g.
	 * [mythor, hthor, roxie] gives [mythor]. If the client call fails before the list is created,
	 * the field stays null and the next call retries.
	 */
	public List<String> getThorclusters() {
		if (this.thorclusters == null)
		{
			try {
				String[] thors;
				thors = this.getHpccWsService().getAvailableClusterGroups();
				thorclusters = new ArrayList<String>();
				if (thors != null) {
					for (int i = 0; i < thors.length; ++i) 
						if (thors[i].toLowerCase().contains("thor") && !thors[i].toLowerCase().contains("hthor"))
							this.thorclusters.add(thors[i]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Trace.Warning("No thor clusters exist for " + this.getUrl());
			}
		}
		return this.thorclusters;
	}
	
	/**
	 * Keeps every group name containing "hthor"; from [mythor, hthor, roxie] this gives [hthor].
	 */
	public List<String> getHthorclusters() {
		if (this.hthorclusters == null)
		{
			try {
				String[] thors;
				thors = this.getHpccWsService().getAvailableClusterGroups();
				hthorclusters = new ArrayList<String>();
				if (thors != null) {
					for (int i = 0; i < thors.length; ++i) 
						if (thors[i].toLowerCase().contains("hthor"))
							this.hthorclusters.add(thors[i]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Trace.Warning("No thor clusters exist for " + this.getUrl());
			}
		}
		return this.hthorclusters;
	}

	/**
	 * Keeps every group name containing "roxie", case-insensitively.
	 */
	public List<String> getRoxieclusters() {
		if (this.roxieclusters == null)
		{
			try {
				String[] all = this.getHpccWsService().getAvailableClusterGroups();
				roxieclusters = new ArrayList<String>();
				if (all != null) {
					for (int i = 0; i < all.length; ++i) 
						if (all[i].toLowerCase().contains("roxie"))
							this.roxieclusters.add(all[i]);
				}			
			} catch (Exception e) {
				e.printStackTrace();
				Trace.Warning("No roxie clusters exist for " + this.getUrl());
			}
		}
		return this.roxieclusters;
	}
	
	/**
	 * A null thorCluster means unset: with useDefaultCluster on, the first discovered Thor group
	 * is used, else "".
	 */
	public String getThorCluster() throws Exception {
		if (this.thorCluster == null)
		{
			if (this.useDefaultCluster && this.getThorclusters() != null && this.getThorclusters().size() > 0)
				return this.getThorclusters().get(0);
			else
				return "";
		}
		return this.thorCluster; 
	}
	
	public String getRoxieCluster() throws Exception {
		// Unlike getThorCluster, an empty string also counts as unset here.
		if (this.roxieCluster == null || this.roxieCluster.equals(""))
		{
			if (this.useDefaultCluster && this.getRoxieclusters() != null && this.getRoxieclusters().size() > 0)
				return this.getRoxieclusters().get(0);
			else
				return "";
		}
		return this.roxieCluster; 
	}

	public RecordInstance getDatasetFields(String datasetname,String fieldseparator) throws Exception {
		// The DFU client supplies column labels and types; the virtual "__fileposition__" column
		// is left out of the record.
		ArrayList<DFUDataColumn> resp = this.getHpccDFUService().getDatasetFields(datasetname, null, fieldseparator);
		RecordInstance ri = new RecordInstance();
		for (DFUDataColumn d : resp)
			if (!d.getColumnLabel().equalsIgnoreCase("__fileposition__"))
				ri.add(new FieldInstance(d.getColumnType(),d.getColumnLabel()));
		return ri;
	}

	/**
	 * Lists logical files in a scope, optionally limited to one cluster group. A file matches when
	 * no cluster is given, when it reports no cluster, or when its cluster or node group is in the
	 * set made of the group name and its member cluster names. Files served from a Roxie cluster
	 * are always left out.
	 */
	public ArrayList<HPCCLogicalFile> getFilenames(String scope, String cluster) throws Exception 
	{
		// Lower-cased so the later match ignores case.
		HashSet<String> clusters = new HashSet<String>(); 
		if (cluster != null)
		{
			clusters.add(cluster.toLowerCase());
			for (String val : getClusterNames(cluster))
				clusters.add(val.toLowerCase());
		}
		// Every tilde is removed from the scope before the DFU query.
		if (scope != null && scope.startsWith("~"))
			scope = scope.replace("~", "");
		ArrayList<HPCCLogicalFile> filenames = new ArrayList<HPCCLogicalFile>();
		// Null means nothing came back; an empty list is returned.
		DFULogicalFile[] result = this.getHpccDFUService().getFiles(scope);
		if (result == null)
			return filenames;
		for (int i = 0; i < result.length; ++i)
		{
			// When the cluster name is missing the node group is used for matching.
			String matchcluster = result[i].getClusterName();
			if (matchcluster == null || matchcluster.isEmpty())
				matchcluster = result[i].getNodeGroup();
			
			if ((cluster == null  
					|| matchcluster == null 
					|| matchcluster.isEmpty() 
					|| clusters.contains(matchcluster.toLowerCase())) 
					&& !result[i].getFromRoxieCluster())
			{
				HPCCLogicalFile lf = new HPCCLogicalFile();
				String dirname = result[i].getDirectory();
				String filename = result[i].getName();
				// An entry with no file name is a directory and takes its directory name instead.
				Boolean isDir = filename == null || filename.equals("");
				String name = isDir ? dirname : filename;				
				lf.setFileName(name);	
				lf.setIsDirectory(isDir);
				lf.setScope(scope);
				lf.setSuperfile(result[i].getIsSuperfile());
				lf.setCompressed(result[i].getIsCompressed());
				lf.setClusterName(result[i].getClusterName());
				lf.setRecordCount(result[i].getIntRecordCount());
				lf.setModified(result[i].getModified());
				lf.setOwner(result[i].getOwner());
				filenames.add(lf);
			}
		}
		return filenames;
	}
	

	public String getServiceListUrl() {
		return getUrl() + "WsTopology/TpServiceQuery.json?type=";
	}

	public String getServerHost() {
		return serverHost;
	}

	/**
	 * Changing the host invalidates every cached client and cluster list.
	 */
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
		this.resetTransients();
	}

	public Integer getServerPort() {
		return serverPort;
	}

	public void setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Clients built with the old password are discarded before the new one is stored.
	 */
	public void setPassword(String password) {
		this.resetTransients();
		pwd = password;
	}

	public Boolean getIsHttps() {
		return isHttps;
	}
	
	/**
	 * Only "true" (any case) or "1" turn HTTPS on; anything else, null included, turns it off.
	 */
	public void setIsHttps(String isHttps) {
		this.isHttps = false;
		if (isHttps != null && (isHttps.equalsIgnoreCase("true") || isHttps.equals("1")))
			this.isHttps = true;
	}

	public Boolean getAllowInvalidCerts() {
		return allowInvalidCerts;
	}	

	public Boolean isUseDefaultCluster() {
		return useDefaultCluster;
	}

	public void setUseDefaultCluster(Boolean useDefaultCluster) {
		this.useDefaultCluster = useDefaultCluster;
	}
	
	public void setAllowInvalidCerts(String allowInvalidCerts) {
		this.allowInvalidCerts = false;
		if (allowInvalidCerts != null && (allowInvalidCerts.equalsIgnoreCase("true") || allowInvalidCerts.equals("1")))
			this.allowInvalidCerts = true;
	}


	/**
	 * The Axis socket factory is a global Axis property, set only when the platform is first
	 * built: a trust-all factory if allowInvalidCerts is on, otherwise the JSSE one. Later changes
	 * to the flag take effect only after resetTransients.
	 */
	public Platform getPlatform() {
		String protocol = this.isHttps ? "https" : "http";
		if (this.platform == null)
		{
			if (allowInvalidCerts)
				AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
			else
				AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.JSSESocketFactory");
			this.platform = Platform.get(protocol, this.getServerHost(), this.getServerPort(), this.getUserName(), pwd);	
		}
		
		return this.platform;
	}
	
	/**
	 * On failure the error is printed and null is returned; the next call tries again.
	 */
	public HPCCWsDFUClient getHpccDFUService() {
		if (this.hpccWsDFUService == null)
		{
			try 
			{
				this.hpccWsDFUService = this.getPlatform().getWsDfuClient();
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.hpccWsDFUService;
	}
	
	/**
	 * The port argument matters only on the first successful call; later calls return the cached
	 * client whatever port is passed. Failure returns null and caches nothing.
	 */
	public HPCCWsAttributesClient getHpccAttributeService(String attrPort) {
		if (this.hpccWsAttributesService == null)
		{
			try 
			{
				this.hpccWsAttributesService = this.getPlatform().getHPCCWSClient().getWsAttributesClient(attrPort);
				
			} 
			catch (Exception e) {
				return null;
			}
		}
		return this.hpccWsAttributesService;
	}
	
	public HPCCWsClient getHpccWsService() {
		if (this.hpccWsService == null)
		{
			try 
			{
				this.hpccWsService = this.getPlatform().getHPCCWSClient();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.hpccWsService;
	}
	
	/**
	 * The connection is cached even when credential encoding fails; it then carries no
	 * credentials.
	 */
	public Connection getHpccAttributeConnection() {
		if (this.hpccAttributeConnection == null)
		{
			String protocol = this.isHttps ? "https" : "http";
			this.hpccAttributeConnection = new Connection(protocol, this.getServerHost(), String.valueOf(this.getAttributesPort()));
			try 
			{
				hpccAttributeConnection.setEncodedCredentials(HttpUtility.GetAuthString(userName, pwd));
			} 
			catch (Exception e) {
			}
		}
		return this.hpccAttributeConnection;
	}

	public HPCCWsWorkUnitsClient getHpccWorkunitService() {
		if (this.hpccWsWorkunitService == null)
		{
			try 
			{
				this.hpccWsWorkunitService = this.getPlatform().getWsWorkunitsClient();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.hpccWsWorkunitService;
	}
	
	public HPCCWsTopologyClient getHpccTopologyService() {
		if (this.hpccWsTopologyService == null)
		{
			try 
			{
				this.hpccWsTopologyService = this.getPlatform().getWsTopologyClient();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.hpccWsTopologyService;
	}
	
	/**
	 * Tests the main ESP port.
	 */
	public boolean testConnection() throws Exception {		
		return this.testConnection(this.getServerPort());
	}
	
	/**
	 * Succeeds only if the URL for the given port answers and a WUInfo request for a non-existent
	 * workunit on the main ESP URL returns text containing "20052"; any other outcome throws.
	 */
	public boolean testConnection(Integer port) throws Exception
	{		
		String url = this.getUrl(port);
		try {
			HttpUtility.TestConnection(url, userName, pwd, allowInvalidCerts);

			String status = HttpUtility.processRequest(this.getWorkunitStatusUrl() + "NOWORKUNIT",null,this.userName,this.pwd,this.allowInvalidCerts);
			if (status.contains("20052"))
				return true;
			throw new Exception("Could not contact ESP on "  + url);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	
	public String getUrl()
	{
		return getUrl(this.getServerPort());
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getWorkunitResult(String wuid, String resultname) throws Exception
	{
		WUResult wur = new WUResult();
		wur.setResultName(resultname);
		wur.setWuid(wuid);
		wur.setSuppressXmlSchema(true);
		WUResultResponse resp = this.getPlatform().getWsWorkunitsClient().getWorkunitResult(wur,true);
		return resp.getResult();
	}
	
	/**
	 * Returns an empty list if the server cannot be reached or the query fails; only workunits
	 * under application name "HIPIE" with the given key and value are asked for.
	 */
	public ArrayList<WorkunitInfo> getWorkunitsbyAppValue(String key, String val) 
	{	
		ArrayList<WorkunitInfo> wks = new ArrayList<WorkunitInfo>();
		try {
			this.testConnection();
		}
		catch (Exception ex)
		{
			return wks;
		}
		WUQuery params = new WUQuery();
		params.setApplicationKey(key);
		params.setApplicationData(val);
		params.setApplicationName("HIPIE");
		try {
			wks = this.getHpccWorkunitService().getWorkunits(params);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return wks;
	}
	
	/**
	 * Lists workunits, filtered by job name when match is non-empty, then splits each job name
	 * into job and owner. After the prefix from Utility.getJobNamePrefix is removed, the last
	 * "_"-separated part becomes the owner and the rest is rejoined with "_".
	 */
	public ArrayList<WorkunitInfo> getWorkunits(String match) {
		
		ArrayList<WorkunitInfo> wks = new ArrayList<WorkunitInfo>();
		try {
		this.testConnection();
		}
		catch (Exception ex)
		{
			return wks;
		}
		try {		
			WUQuery wu = new WUQuery();
			if (match != null && !match.isEmpty()) 
				wu.setJobname(match);
			wks = this.getHpccWorkunitService().getWorkunits(wu);
			
		} catch (Exception e) {
			e.printStackTrace(); 
			return wks;
		}
		
        // Example: "my_job_alice" sets owner alice and job name "my_job"; "alice" alone sets owner
        // alice and keeps the job name, since job stays empty.
        for (WorkunitInfo ew : wks)
        {
        	ew.setJobname(ew.getJobname().replace(Utility.getJobNamePrefix(), ""));
        	String[] nameparts = StringUtils.split(ew.getJobname(),"_");
        	String job = "";
        	for (int i = 0; i < nameparts.length; ++i)
        	{
        		if (i == nameparts.length - 1)
        			ew.setOwner(nameparts[i]);
        		else
        		{
        			job += nameparts[i];
        			// No separator after the second-to-last part, because the last part is the
        			// owner.
        			if (i < nameparts.length - 2)
        				job += "_";
        		}
        	}
        	if (!job.isEmpty())
        		ew.setJobname(job);
        }
        return wks;
	}
	
	/**
	 * Computed once and cached: true if testConnection succeeds on the attributes port, false if
	 * it throws.
	 */
	public Boolean isLegacyFlag() {
		if (this.legacyFlag == null)
		{
			if (this.getAttributesPort() == null)
				this.legacyFlag = false;
			else
			{						
				try
				{
					this.testConnection(this.getAttributesPort());
				} 
				catch (Exception e) 
				{
					this.legacyFlag = false;
					return false;					
				}
				this.legacyFlag = true;
			}
		}
		return legacyFlag;
	}

	public void setThorCluster(String cluster) {
		this.thorCluster = cluster;
	}	
	public void setRoxieCluster(String cluster) {
		this.roxieCluster = cluster;
	}
	
	/**
	 * Expects Base64 of "user:password"; the split limit of 2 lets the password hold colons, so
	 * "bob:pa:ss" gives user bob and password "pa:ss". Cached clients are not reset here.
	 */
	public void setAuthString(String encodedCreds) throws Exception 
	{
    	String credstring = new String(Base64.decodeBase64(encodedCreds));
    	String[] creds = credstring.split(":", 2);
    	if (creds.length != 2)
    		throw new Exception("Invalid credentials: Should be base64-encoded <username>:<password>");
		
    	this.userName = creds[0];
    	this.pwd = creds[1];
	}
	
	public void setAttributesPort(int port) {
		this.attributesPort = port;
	}

	/**
	 * Example: unset or 0 gives 8145; 8200 stays 8200.
	 */
	public Integer getAttributesPort() {
		if (attributesPort == null || attributesPort == 0)
			return 8145;
		return attributesPort;
	}

	/**
	 * Returns the stored password encrypted by Utility.encrypt; setPwd expects that form back.
	 */
	public String getPwd() throws Exception  {
		return Utility.encrypt(pwd);
	}


	public void setPwd(String pwd) throws Exception {
		this.pwd = Utility.decrypt(pwd);
	}
	
	
	
	/**
	 * Submits the package's ECL as a new workunit and attaches its latest info to the package. If
	 * creation throws, the error is traced and the first workunit found with the same job name and
	 * cluster supplies the id; if none is found the id stays "".
	 */
	public ECLPackage runECLPackage(ECLPackage actionpkg, String cluster, String jobname) throws Exception {
		long begintime = System.currentTimeMillis();
		WorkunitInfo wu = new WorkunitInfo();
		// 3600000 ms is one hour of monitoring, polled every 1000 ms per setSleepMillis.
		wu.setMaxMonitorMillis(3600000);
		wu.setECL(actionpkg.getPackagedEcl());
		wu.setCluster(cluster);
		wu.setJobname(jobname);
		wu.setResultCount(100);
		wu.setDebugValues(null);
		wu.setSleepMillis(1000);
		wu.setNamedValues(actionpkg.getNamedValues());
		wu.setApplicationValues(actionpkg.getApplicationValues());
		String wuid = "";
		try {
			wuid = this.getHpccWorkunitService().createAndRunWUFromECLAndGetWUID(wu);
		} catch (Exception e) {
			WUQueryResponse resp = this.getHpccWorkunitService().workUnitUQuery(null, wu.getJobname(), wu.getCluster(), null, null, null, null, null, null,null,null, null, null, null, null);
			if (resp != null && resp.getWorkunits() != null && resp.getWorkunits().length > 0)
				wuid = resp.getWorkunits()[0].getWuid();
			Trace.Error(e.getMessage());
		}
		WorkunitInfo updated = this.getHpccWorkunitService().getWUInfo(wuid);
		actionpkg.setWorkunit(updated);
		Trace.Trace("HPCCConnection.runECLPackage() timing:" + String.valueOf(System.currentTimeMillis() - begintime));
		
		return actionpkg;
	}

	/**
	 * Compiles without running; unlike runECLPackage, a failing compile call propagates to the
	 * caller.
	 */
	public ECLPackage compileECLPackage(ECLPackage compilepkg,String cluster) throws Exception {
		long begintime = System.currentTimeMillis();
		WorkunitInfo result = null;
		WorkunitInfo wu = new WorkunitInfo();
		wu.setMaxMonitorMillis(3600000);
		wu.setECL(compilepkg.getPackagedEcl());
		wu.setCluster(cluster);
		wu.setJobname(compilepkg.getJobname());
		
		wu.setResultCount(100);
		wu.setDebugValues(null);
		wu.setSleepMillis(1000);
		wu.setApplicationValues(compilepkg.getApplicationValues());
		wu.setNamedValues(compilepkg.getNamedValues());

		result = this.getHpccWorkunitService().compileWUFromECL(wu);
		
		WorkunitInfo updated = this.getHpccWorkunitService().getWUInfo(result.getWuid());
		compilepkg.setWorkunit(updated);
		Trace.Trace("HPCCConnection.compileECLPackage() timing:" + String.valueOf(System.currentTimeMillis() - begintime));
		
		return compilepkg;
	}

	/**
	 * Returns an empty modifiable list when the server reports nothing, else a fixed-size list
	 * backed by the returned array.
	 */
	public List<String> getClusterNames(String clusterGroupName) throws Exception 
	{
		List<String> result = new ArrayList<String>();
		String[] clusternames = this.getHpccWsService().getAvailableClusterNames(clusterGroupName);
		if (clusternames != null)
			result = Arrays.asList(clusternames);
		return result;
	}

	/**
	 * Returns an empty WorkunitInfo when the response or its workunit is null.
	 */
	public WorkunitInfo getWorkunitInfo(String wuid) throws Exception
	{
		WorkunitInfo wi = new WorkunitInfo();

		WUInfoResponse wur = this.getHpccWorkunitService().getWUInfo(wuid,
				true,
				false,
				false,
				true,
				false,
				true,
				false,
				false,
				false,
				true);
		if (wur != null && wur.getWorkunit() != null)
			wi = new WorkunitInfo(wur.getWorkunit());
		return wi;
	}
	
	// Call with null cluster to search for files with the name on any cluster.
	public boolean fileExists(String logicalFilename, String cluster, boolean refresh) throws Exception
	{
		// Names are compared without a leading tilde and in lower case. The cache is consulted
		// first; the server is asked only on a miss or when refresh is set.
		if (logicalFilename.startsWith("~"))
			logicalFilename = logicalFilename.substring(1);
		
		boolean found = false;
		
		// Check the cached file names first: the given cluster if it is cached, otherwise all clusters.
		if (cluster != null && this.files.containsKey(cluster))
			found = this.files.get(cluster).contains(logicalFilename.toLowerCase());
		else
		{
			for (String clus : this.files.keySet())
				if (this.files.get(clus).contains(logicalFilename.toLowerCase()))
					found = true;
		}
		// Example: "~Data::X" cached under group thor1 and cluster thor1 gives true with no server
		// call unless refresh is true.
		if (!found || refresh)
		{
			DFUQueryRequest req = new DFUQueryRequest();
			// A null cluster leaves the node group unset so the query spans all groups.
			req.setNodeGroup(cluster);
			req.setLogicalName(logicalFilename);
			DFUQueryResponse resp = this.getHpccDFUService().getSoapProxy().DFUQuery(req);
			// On no match the name is dropped from the given group's cache, or from every group
			// when cluster is null.
			if (resp.getDFULogicalFiles() == null || resp.getDFULogicalFiles().length == 0)
			{
				for (String clus : this.files.keySet())
				{
					if (cluster == null || clus.equals(cluster))
						this.files.get(clus).remove(logicalFilename.toLowerCase());
				}
				found = false;
			}
			else
			{
				// Hits are cached under their own node groups, which need not match the cluster
				// argument.
				this.addLFs(resp.getDFULogicalFiles());
				found = true;
			}
		}
		return found;
	}
	
	public String getAuthString() 
	{
		return HttpUtility.GetAuthString(this.userName, this.pwd);
	}
	
	/**
	 * Groups names by node group, creating each set on first sight, and stores them without a
	 * leading tilde and lower-cased to match fileExists lookups.
	 */
	private void addLFs(DFULogicalFile[] items) {
		
		for (int i = 0; i < items.length; ++i)
		{
			String grp = items[i].getNodeGroup();
			String name = items[i].getName();
			
			
			if (!this.files.containsKey(grp))
				this.files.put(grp, new HashSet<String>());
			if (name.startsWith("~"))
				name = name.substring(1);
			this.files.get(grp).add(name.toLowerCase());
		}
		
	}
}
