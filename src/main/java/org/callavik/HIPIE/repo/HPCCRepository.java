/*
 * Mirrors the attributes of a legacy HPCC platform's wsAttributes service into a local directory,
 * with one folder per module and one file per attribute, and writes local edits back. Each
 * constructor fills the shared properties map and then calls init. init builds the HPCCConnection
 * from that map, creates the local directory, checks the platform and pulls files through
 * getLatest and getAllFiles. saveFile, refreshFile and deleteFile turn a local path back into a
 * module (the parent folder name) and an attribute (the file name without its extension) before
 * they call the attribute service. getListProperties and getSaveProperties export the same map,
 * and only the saved form replaces the plain password with an encrypted one.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;

import org.apache.commons.lang.NotImplementedException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.HPCCUtility;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.ws.client.extended.HPCCWsAttributesClient;
import org.lanvira.ws.client.gen.extended.wsattributes.v1_21.ECLAttribute;

public class HPCCRepository implements IRepository
{
	/**
	 * Keys of the properties map. ENCRYPTEDPASSWORD holds the encrypted copy written by
	 * getSaveProperties and read back by init.
	 */
	public static final String SERVERHOST = "serverhost";
	public static final String ESPPORT = "espport";
	public static final String ATTRIBUTESPORT = "attrport";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ENCRYPTEDPASSWORD = "coded";
	public static final String ISHTTPS = "ishttps";
	public static final String LOCALDIR = "localdir";
	public static final String TYPE = "type";

	/**
	 * Not set by any constructor, so it is null during init.
	 */
	private String name;
	private HPCCConnection conn = null;
	private RepositoryManager rm = null;
	/**
	 * Holds every configuration value as Integer, Boolean or String, which is why init reads
	 * through String.valueOf. init adds TYPE and rewrites LOCALDIR to an absolute path.
	 */
	HashMap<java.lang.String,Object> properties = new HashMap<java.lang.String,Object>();
	private RepositoryType type = null;
	
	public HPCCRepository(String serverhost, Integer espport, Integer attrport,
			String username, String password, Boolean isHttps,
			String localdir) throws Exception
	{
		properties.put(LOCALDIR, localdir);
		properties.put(SERVERHOST, serverhost);
		properties.put(ESPPORT, espport);
		properties.put(ATTRIBUTESPORT, attrport);
		properties.put(USERNAME, username);
		properties.put(PASSWORD, password);
		properties.put(ISHTTPS, isHttps);
		init();
	}
	/**
	 * Keeps the caller's map itself rather than a copy, so the TYPE and absolute LOCALDIR that
	 * init writes show up in the caller's map.
	 */
	public HPCCRepository(HashMap<java.lang.String,Object> props) throws Exception
	{
		properties = props;
		init();
	}

	
	public HPCCRepository(HPCCConnection inconn, String localdir) throws Exception
	{
		properties.put(SERVERHOST, inconn.getServerHost());
		properties.put(ESPPORT, inconn.getServerPort());
		properties.put(ATTRIBUTESPORT, inconn.getAttributesPort());
		properties.put(USERNAME, inconn.getUserName());
		// The password is stored decrypted, matching the plain form that the other constructors
		// store.
		properties.put(PASSWORD, Utility.decrypt(inconn.getPwd()));
		properties.put(ISHTTPS,inconn.isHttps);
		properties.put(LOCALDIR,localdir);
		init();
	}
	
	public void setLocaldir(String dir)
	{
		properties.put(LOCALDIR, dir);
	}
	
	private void init() throws Exception
	{
		//setup connection
		conn = new HPCCConnection();
		conn.setServerHost(String.valueOf(properties.get(SERVERHOST)));
		// Ports pass through String.valueOf and then Integer.valueOf, so both an Integer and a
		// numeric String work. A missing port becomes the text "null", and parsing it throws
		// NumberFormatException.
		conn.setServerPort(Integer.valueOf(String.valueOf(properties.get(ESPPORT))));
		conn.setAttributesPort(Integer.valueOf(String.valueOf(properties.get(ATTRIBUTESPORT))));
		conn.setUserName(String.valueOf(properties.get(USERNAME)));
		conn.setPassword(String.valueOf(properties.get(PASSWORD)));
		// With no plain password, the line above stored the text "null". This block replaces it
		// with the decrypted ENCRYPTEDPASSWORD. A decryption failure is only logged.
		if (properties.get(PASSWORD)==null && properties.get(ENCRYPTEDPASSWORD) !=null)
		{
			try
			{
				String pwd = Utility.decrypt((String)properties.get(ENCRYPTEDPASSWORD));
				conn.setPassword(pwd);
			}
			catch (Exception e)
			{
				Trace.Error("Error decripting encrypted password in HPCC Repository properties for " + getName() + ":" + e.getMessage());
				e.printStackTrace();
			}
		}
		conn.setIsHttps(String.valueOf(properties.get(ISHTTPS)));
		// The type is fixed here, and any TYPE value already in the map is overwritten.
		type = RepositoryType.LEGACY_HPCC;
		properties.put(TYPE, type);

		// The list constructor and the connection constructor always put LOCALDIR, so this check
		// only rejects maps from the map constructor that lack the key.
		if (!properties.containsKey(HPCCRepository.LOCALDIR))
		{
			throw new ConfigurationException("Missing required property '" + HPCCRepository.LOCALDIR + "'");
		}
		
		//Ensure local directory exists
		File localdirfile = new File(getLocaldir());
		if (!localdirfile.exists())
		{
			// mkdir creates only the last path element, so the directory stays missing if its
			// parent does not exist.
			localdirfile.mkdir();
		}
		// Stores the absolute path, which the prefix checks in saveFile and deleteFile compare
		// against.
		setLocaldir(localdirfile.getAbsolutePath());
		
		try {
			// A failed connection test propagates and aborts construction.
			conn.testConnection();
		} catch (Exception e) {
			throw e;
		}
		// All file operations use the wsAttributes service on the attributes port, so construction
		// fails unless the connection reports the legacy flag.
		if (!conn.isLegacyFlag())
		{
			throw new Exception(conn.getUrl() + " is not a legacy HPCC environment; no wsAttributes service on port " + String.valueOf(conn.getAttributesPort()));
		}
		//Retrieve files
		try
		{
			// Errors from the first download are traced but not thrown, and the returned
			// ErrorBlock is not inspected. A repository can therefore be built with a partly
			// filled directory.
			this.getLatest(false);
		}
		catch(Exception e)
		{
			Trace.Error(e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	public String getServerHost()
	{
		// These getters return null only while conn is unset, and init sets conn before anything
		// else.
		if (conn != null)
		{
			return conn.getServerHost();
		}
		return null;
	}
	public void setServerHost(String host)
	{
		if (conn != null)
		{
			conn.setServerHost(host);
		}
	}
	public Integer getServerPort()
	{
		// Reads the connection's attributes port, not its ESP port, and the setter below writes
		// that same port.
		if (conn != null)
		{
			return conn.getAttributesPort();
		}
		return null;
	}
	public void setServerPort(Integer host)
	{
		if (conn != null)
		{
			conn.setAttributesPort(host);
		}
	}
	public String getUsername()
	{
		if (conn != null)
		{
			return conn.getUserName();
		}
		return null;
	}
	public void setUsername(String user)
	{
		if (conn != null)
		{
			conn.setUserName(user);
		}
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String nm) {
		name = nm;
	}
	
	@Override
	public String getLocaldir()
	{
		return (String)properties.get(LOCALDIR);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("HPCC Repository").append("\nDir=").append(getLocaldir());
		return sb.toString();
	}
	
	@Override
	public ErrorBlock getLatest(String subdir) throws Exception {
		// unused for HPCC
		return null;
	}
	
	/**
	 * Downloads every attribute of one type into basedir/module/name.type. A file is written only
	 * when it is missing locally or older than the remote modified date. Problems with a single
	 * attribute go into the returned ErrorBlock and the loop continues. Failures of the service
	 * lookup or of findItems itself propagate.
	 */
	private ErrorBlock getAllFiles(File basedir, String filetype) throws Exception
	{
		ErrorBlock eb = new ErrorBlock();

		if (!basedir.exists())
		{
			basedir.mkdir();
		}
		
		HPCCWsAttributesClient svc = conn.getHpccAttributeService(String.valueOf(conn.getAttributesPort()));
		ECLAttribute[] attrs = svc.findItems(null, null, filetype, null, null, null);
		  if (attrs!=null && attrs.length > 0)
		  {
			  for (int i = 0; i < attrs.length; i++)
		  	{
				  	ECLAttribute attr = attrs[i];				  	
				  	// Attributes with no type, and results whose type differs from filetype, are
				  	// skipped without any error.
				  	if (attr.getType()==null)
				  	{
				  		//ACTION UNKNOWN.
				  	}
				  	else if (attr.getType().equalsIgnoreCase(filetype))
				  	{
				  		//Create a folder
					  	File moddir = new File(basedir,attr.getModuleName());
					  	// Module names such as "../x" whose canonical path leaves basedir are
					  	// recorded as errors and skipped.
					  	if (!isWithin(basedir, moddir))
					  	{
					  		eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM,
							    	    HipieErrorCode.UNCAUGHT_EXCEPTION, "Module " + attr.getModuleName() + " resolves outside of " + basedir.getAbsolutePath()));
					  		continue;
					  	}
					  	if (!moddir.exists())
					  	{
					  		moddir.mkdir();
					  	}
					  	try
					  	{
						  	// The text is fetched before the date check, so each matching
						  	// attribute costs one remote call even when the local copy is current.
						  	String text = svc.getAttributeText(attr.getModuleName(), attr.getName(), filetype);
						  	String filename = attr.getName() + "." + filetype;
						  	//read local file date and compare
						  	String attrmod = attr.getModifiedDate();
						  	// The z pattern in SimpleDateFormat does not accept a bare Z, so a
						  	// trailing Z becomes " GMT". The date part of the pattern contains no
						  	// Z to be replaced by mistake.
						  	if (attrmod.endsWith("Z"))
						  	{
						  		attrmod = attrmod.replace("Z", " GMT");
						  	}
						  	File attribute = new File(moddir,filename);
						  	// Thrown rather than recorded directly, so the catch below adds it to
						  	// the ErrorBlock and the loop moves on.
						  	if (!isWithin(moddir, attribute))
						  	{
						  		throw new IOException("Attribute " + filename + " resolves outside of " + moddir.getAbsolutePath());
						  	}
						  	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
						  	Date attrdate = null, filedate = null;
						  	// For a missing file lastModified returns 0, but that case takes the
						  	// first branch and is written whenever text is not null.
						  	filedate = new Date(attribute.lastModified());
						  	try
						  	{
						  		attrdate = sdf.parse(attrmod);
						  	}
						  	catch(Exception e){}
						  	
						  	if (!attribute.exists())
						  	{
						  		if (text != null)
						  		{
						  			Files.write(attribute.toPath(), text.getBytes(StandardCharsets.UTF_8));
						  		}						  		
						  	}
						  	else if(filedate.before(attrdate))
						  	{
						  		// An existing file is overwritten only when its modification time
						  		// is earlier than the remote date. Local edits saved after the
						  		// last remote change are kept.
						  		Files.write(attribute.toPath(), text.getBytes(StandardCharsets.UTF_8));
						  	}
						  	
					  	}
					  	//catch any errors and continue
					  	catch(Exception e)
					  	{
					  		eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM,
							    	    HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
					  	}
				  	}
			  	}
		  }

		return eb;
	}

	/**
	 * Compares canonical paths element by element, after symlinks and ".." are resolved. A sibling
	 * such as /a/bc therefore does not count as inside /a/b.
	 */
	private static boolean isWithin(File base, File target) throws IOException
	{
		Path basePath = base.getCanonicalFile().toPath();
		Path targetPath = target.getCanonicalFile().toPath();
		return targetPath.startsWith(basePath);
	}
	
	/**
	 * Pulls each supported type into the local directory and merges the per-type error blocks. A
	 * failure on a single attribute is reported, not thrown.
	 */
	@Override
	public ErrorBlock getLatest(boolean resetToOrigin) throws Exception {
		//Get all files from HPCC
		ErrorBlock eb = new ErrorBlock();
		File ldir = new File(this.getLocaldir());

		eb.addAll(getAllFiles(ldir,"kel"));
		eb.addAll(getAllFiles(ldir,"dud"));
		eb.addAll(getAllFiles(ldir,"cmp"));
		eb.addAll(getAllFiles(ldir,"kel"));
		return eb;
	}

	@Override
	public RepositoryType getType() {
		return type;
	}

	/**
	 * A shallow clone that still contains the plain password. Only getSaveProperties removes it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<java.lang.String,Object> getListProperties()
	{
		HashMap<java.lang.String,Object> exportProps = new HashMap<java.lang.String,Object>();

		exportProps = (HashMap<java.lang.String, Object>) properties.clone();

		return exportProps;
	}

	@SuppressWarnings("unchecked")
	@Override
	public HashMap<java.lang.String,Object> getSaveProperties()
	{
		HashMap<java.lang.String,Object> exportProps = new HashMap<java.lang.String,Object>();

		exportProps = (HashMap<java.lang.String, Object>) properties.clone();

		try
		{
			// The encrypted copy goes under ENCRYPTEDPASSWORD, which init decrypts when PASSWORD
			// is absent. The plain password is removed even if encryption fails. In that case the
			// map keeps only an ENCRYPTEDPASSWORD entry that was already present, if any.
			if (exportProps.get(HPCCRepository.PASSWORD) != null)
			{
				String encryptpwd = Utility.encrypt(String.valueOf(exportProps.get(HPCCRepository.PASSWORD)));
				exportProps.put(HPCCRepository.ENCRYPTEDPASSWORD,encryptpwd);
			}
		}
		catch (Exception e)
		{
			Trace.Error("Error encrypting password for " + getName() + ", setting value to null");
			e.printStackTrace();
		}
		exportProps.remove(HPCCRepository.PASSWORD);

		return exportProps;
	}

	@Override
	public void close() throws Exception
	{
		
	}

	@Override
	public void open() throws Exception
	{
		
	}

	public void setType(RepositoryType type)
	{
		this.type = type;
	}
	/**
	 * Overwrites the local copy with the remote text. For example, Mod/Foo.cmp gives module "Mod",
	 * attribute "Foo" and type "cmp". Only .cmp and .dud set a type. Any other name keeps its
	 * extension and is sent with a null type.
	 */
	public void refreshFile(String filename) throws Exception {
		File fl = new File(filename);
		String type = null;
		HPCCWsAttributesClient svc = conn.getHpccAttributeService(String.valueOf(conn.getAttributesPort()));
		String modulename = new File(fl.getParent()).getName();
		String attributename = fl.getName();
		if (attributename.endsWith(".cmp"))
		{
			type="cmp";
			attributename = attributename.replace(".cmp", "");
		}
		else if (attributename.endsWith(".dud"))
		{
			type="dud";
			attributename = attributename.replace(".dud", "");
		}
		attributename = Utility.SafeECLName(attributename);
		String remoteText = svc.getAttributeText(modulename, attributename, type);
		// The target is resolved against localdir, so filename is taken as relative to it, while
		// the module name comes from filename's own parent.
		Files.write(new File(getLocaldir(),filename).toPath(), remoteText.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes fileContent locally and, when updateRemote is true, also to the platform. A path that
	 * does not start with localdir, compared case-insensitively, is treated as relative to it. A
	 * .mod file is written whole, split by HPCCUtility.ExplodeModFile into module and attribute
	 * texts, and each part is updated or created without a conflict check. Any failure is rethrown
	 * wrapped with the file name and the connection URL.
	 */
	@Override
	public void saveFile(String filename, String fileContent, boolean updateRemote) throws Exception {
		File fl = new File(filename);
		String existingText = null;
		if (!filename.toLowerCase().startsWith(this.getLocaldir().toLowerCase()))
		{
			fl = new File(this.getLocaldir(),filename);
		}
		
		try
		{
			HPCCWsAttributesClient svc = conn.getHpccAttributeService(String.valueOf(conn.getAttributesPort()));
			//check to see if path to file exists, if not create it
			Path parentDir = fl.toPath().getParent();
			if (!Files.exists(parentDir))
			{
				Files.createDirectories(parentDir);
			}
			
			//Getting existing text
			if (fl.exists())
			{
				// Read before the new content is written, because this earlier local copy is the
				// baseline for the conflict check.
				existingText = new String(Files.readAllBytes(fl.toPath()), StandardCharsets.UTF_8);
			}
			//Getting text to be written
			if (fl.getAbsolutePath().toLowerCase().endsWith(".mod"))
			{
				Trace.Info("Writing " + fl.getAbsolutePath());
				Files.write(fl.toPath(), fileContent.getBytes(StandardCharsets.UTF_8));
				//explode to components (attributes)
				HashMap<String, HashMap<String, String>> extractedfiles = HPCCUtility.ExplodeModFile(this.getLocaldir(), fileContent);

				if (updateRemote)
				{
					for (Map.Entry<String, HashMap<String, String>> extractedmod : extractedfiles.entrySet())
					{
						for (Map.Entry<String, String> extractedattr : extractedmod.getValue().entrySet())
						{
							// Attributes taken from a .mod file are checked and written with a
							// null type.
							if (svc.attributeExists(extractedmod.getKey(), extractedattr.getKey(), null))
								{
										long beginTime = System.currentTimeMillis();
										svc.updateAttribute(extractedmod.getKey(), extractedattr.getKey(), null, extractedattr.getValue(), true, "Checked in by HIPIE Instance on " + InetAddress.getLocalHost().getHostName());
										Trace.Trace("Update Remote Attribute " + extractedmod.getKey()  + "."+ extractedattr.getKey() + ":" + String.valueOf(System.currentTimeMillis()-beginTime) + "ms");
								}
								else
								{
									long beginTime = System.currentTimeMillis();
									svc.createAttribute(extractedmod.getKey(), extractedattr.getKey(), null, extractedattr.getValue(), true, " Created by HIPIE Instance on " + InetAddress.getLocalHost().getHostName());
									Trace.Trace("Update Remote Attribute " + extractedmod.getKey()  + "."+ extractedattr.getKey() + ":" +  String.valueOf(System.currentTimeMillis()-beginTime) + "ms");
								}
							}
					}
				}
			}
			else
			{
				Files.write(fl.toPath(), fileContent.getBytes(StandardCharsets.UTF_8));
				if (updateRemote)
				{

					String modulename = new File(fl.getParent()).getName();
					String type = null;
					String attributename = fl.getName();
					if (attributename.endsWith(".dud"))
					{
						attributename = attributename.replace(".dud", "");
						type = "dud";
					}
					else if (attributename.endsWith(".cmp"))
					{
						attributename = attributename.replace(".cmp", "");
						type = "cmp";
					}
					attributename = Utility.SafeECLName(attributename);
					if (svc.attributeExists(modulename, attributename, type))
					{
							String remoteText = svc.getAttributeText(modulename, attributename, type);

							// Whitespace is stripped from both sides and the comparison ignores
							// case, so reformatting alone does not count as a remote change. If
							// the local file did not exist there is no baseline, and the remote
							// attribute is overwritten.
							remoteText = remoteText.replaceAll("\\s", "");
							if (existingText != null)
							{
								existingText = existingText.replaceAll("\\s", "");
							}
							// A mismatch throws before the remote update. The local file has
							// already been overwritten by then, so the new content exists only
							// locally.
							if (existingText != null && !existingText.equalsIgnoreCase(remoteText))
							{
								throw new java.util.ConcurrentModificationException("Remote attribute " + modulename + "." + attributename + " has changed since a copy was retrieved by HIPIE. Refresh this attribute before saving.");
							}
							else
							{
								long beginTime = System.currentTimeMillis();
								svc.updateAttribute(modulename, attributename, type, fileContent, true, "Checked in by HIPIE Instance on " + InetAddress.getLocalHost().getHostName());
								Trace.Trace("Update Remote Attribute " + modulename  + "."+ attributename + ":" + String.valueOf(System.currentTimeMillis()-beginTime) );
							}
						
					}
					else 
					{
						// A missing remote attribute is created using the same module, name and
						// type derivation as the update path.
						long beginTime = System.currentTimeMillis();
						svc.createAttribute(modulename, attributename, type, fileContent, true, " Created by HIPIE Instance on " + InetAddress.getLocalHost().getHostName());
						Trace.Trace("Create Remote Attribute "  + modulename  + "."+ attributename + ":" + String.valueOf(System.currentTimeMillis()-beginTime) );
					}
				}
			}
		}
		catch(Exception e)
		{
			
			throw new Exception("Error saving file " + filename + " to repository " + this.getHPCCConnection().getUrl() + ":" + e.getMessage(),e);
		}
	}

	@Override
	public RepositoryManager getManager() {
		return rm;
	}

	@Override
	public void setManager(RepositoryManager repositoryManager) {
		rm = repositoryManager;
		
	}
	public HPCCConnection getHPCCConnection() {
		return conn;
		
	}

	/**
	 * Deletes the local file and its attribute on the platform (the module is the file's folder), so that the
	 * next getLatest does not bring it back.
	 */
	@Override
	public void deleteFile(String filename) throws Exception {
		File fl = new File(filename);
		if (!filename.toLowerCase().startsWith(this.getLocaldir().toLowerCase()))
		{
			fl = new File(this.getLocaldir(),filename);
		}
		String modulename = fl.getParentFile().getName();
		String attributename = fl.getName();
		// For example, localdir/Mod/Foo.cmp gives module "Mod", type "cmp" and attribute "Foo".
		// Unlike saveFile, any extension becomes the type.
		String type = attributename.substring(attributename.lastIndexOf('.') + 1);
		attributename = Utility.SafeECLName(attributename.substring(0, attributename.lastIndexOf('.')));
		HPCCWsAttributesClient svc = conn.getHpccAttributeService(String.valueOf(conn.getAttributesPort()));
		// The remote attribute is deleted first, so a failed remote delete leaves the local file
		// in place.
		if (svc.attributeExists(modulename, attributename, type))
		{
			svc.deleteAttribute(modulename, attributename, type);
		}
		Files.deleteIfExists(fl.toPath());
	}

	@Override
	public void saveFiles(List<FileData> fileData, String commitMessage,
			boolean pushToRemote) throws GitServiceException, IOException, ReflectiveOperationException,
			NoFilepatternException, GitAPIException {
		throw new NotImplementedException();
	}

	@Override
	public void deleteFile(String filePaths, boolean pushToRemote) throws Exception {
		throw new NotImplementedException();
	}

	@Override
	public void deleteFiles(List<String> filePaths, String commitMessage, boolean pushToRemote) {
		throw new NotImplementedException();
	}

}
