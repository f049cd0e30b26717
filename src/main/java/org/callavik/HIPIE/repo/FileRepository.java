/*
 * Treats a local directory as an IRepository: files are written and deleted directly on disk
 * beneath that directory. All settings live in one property map. init checks that the map has a
 * localdir entry and that the path exists on disk, then rewrites the entry to its absolute form.
 * Every incoming file name passes through resolveFile before saveFile or deleteFile touch the
 * disk. resolveFile anchors the name under the directory and refuses any path whose canonical form
 * leaves it.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.naming.ConfigurationException;

import org.apache.commons.lang.NotImplementedException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.callavik.HIPIE.repo.git.exceptions.GitServiceException;
import org.callavik.HIPIE.utils.HPCCUtility;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;

/**
 * Represents a Composition Repository based on the file system
 *
 */
public class FileRepository implements IRepository {

  public static final String LOCALDIR = "localdir";
  public static final String TYPE = "type";

  private String name;

  private RepositoryManager rm;

  /**
   * When the repository is built from a map, this field is that same map, not a copy, so
   * setLocaldir also writes into the caller's map.
   */
  HashMap<String, Object> properties = new HashMap<String, Object>();

  RepositoryType type = null;

  public FileRepository(String localdir) throws Exception {
    properties.put(LOCALDIR, localdir);
    init();
  }

  public FileRepository(HashMap<String, Object> props) throws Exception {
    properties = props;
    init();
  }

  /**
   * Both constructors call this, so a repository never exists without a localdir entry that points
   * at an existing path. A relative entry such as repo is replaced by its absolute form, resolved
   * against the working directory.
   */
  private void init() throws Exception {
    // check that all required properties are present
    if (!properties.containsKey(LOCALDIR)) {
      throw new ConfigurationException("Missing required property '" + LOCALDIR + "'");
    }
    this.type = RepositoryType.FILE;
    // check that the local directory exists
    File localdirfile = new File(getLocaldir());
    if (!localdirfile.exists()) {
      throw new Exception("Cannot create file repo: directory " + getLocaldir()
          + " does not exist");
    }
    // need to get the absolute path representation
	  setLocaldir(localdirfile.getAbsolutePath());
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Turns each %20 into a space, so My%20Repo is read as My Repo. init ensures the key is present.
   */
  @Override
  public String getLocaldir() {
    String ldir = (String) properties.get(LOCALDIR);
    ldir = ldir.replace("%20", " ");
    return ldir;
  }
  
  @Override
public void setLocaldir(String dir){
	  properties.put(LOCALDIR,dir);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("File Repository\n");
    sb.append("Dir=").append(getLocaldir());
    return sb.toString();
  }

  @Override
  public ErrorBlock getLatest(boolean resetToOrigin) throws Exception {
    return null;
  }

  @Override
public ErrorBlock getLatest(String subdir) throws Exception {
	return null;
}

@Override
  public RepositoryType getType()
  {
    return type;
  }
  public void setType(RepositoryType type)
  {
    this.type = type;
  }

  /**
   * Returns a shallow clone: adding or removing keys in the result leaves this repository
   * unchanged, but the stored values are shared.
   */
  @Override
  public HashMap<String, Object> getListProperties() {
    HashMap<String, Object> exportProps = new HashMap<String, Object>();
    exportProps = (HashMap<String, Object>) properties.clone();
    return exportProps;
  }

  @Override
  public HashMap<String, Object> getSaveProperties() {
    HashMap<String, Object> exportProps = new HashMap<String, Object>();
    exportProps = (HashMap<String, Object>) properties.clone();
    return exportProps;
  }

  @Override
  public void close() throws Exception {
  }

  @Override
  public void open() throws Exception {
  }

  /**
   * Any failure is rethrown with the file name and repository name in the message. The timing
   * trace is written only when the save succeeds.
   */
  @Override
  public void saveFile(String filename, String fileContent,
			boolean updateRemote) throws Exception {
	    long begintime = System.currentTimeMillis();
	    File fl = resolveFile(filename);

	    try {
	        // create parent directories if they don't exist
	        Path parentDir = fl.toPath().getParent();
	        if(!Files.exists(parentDir)){
	        	Files.createDirectories(parentDir);
	        }

	        // write the new content to file
	        Files.write(fl.toPath(), fileContent.getBytes(StandardCharsets.UTF_8));
	        // if the file is a model file, then we should modify the file to reference the local files.
	        if (fl.getAbsolutePath().toLowerCase().endsWith(".mod")){
	 	  	  // The extension test lowercases the path, so NAME.MOD also gets this step. The step
	 	  	  // receives the repository directory and the text just written.
	 	  	  HPCCUtility.ExplodeModFile(this.getLocaldir(), fileContent);
	        }
	    } catch (Exception e) {
	        throw new Exception("Error saving file " + filename + " to repository " + getName() + ":" + e.getMessage(), e);
	    }
	    
	    Trace.Trace("FileRepository.save() timing:"+String.valueOf(System.currentTimeMillis()-begintime));
	  }

  /**
   * A name that already starts with the directory, compared without regard to case, is used as
   * given; any other name is joined under the directory. With localdir /repo, a/b.txt becomes
   * /repo/a/b.txt. By contrast, ../x resolves canonically to /x, which lies outside /repo, so an
   * IOException is thrown.
   */
  private File resolveFile(String filename) throws IOException {
    File fl = new File(filename);
    // only add path if it does not already have the absolute path
    if (!filename.toLowerCase().startsWith(this.getLocaldir().toLowerCase())) {
      fl = new File(this.getLocaldir(), filename);
    }
    // The canonical forms resolve .. segments and symbolic links on both sides before the
    // containment check.
    Path base = new File(this.getLocaldir()).getCanonicalFile().toPath();
    Path target = fl.getCanonicalFile().toPath();
    if (!target.startsWith(base)) {
      throw new IOException("File " + filename + " is outside the repository directory " + getLocaldir());
    }
    return fl;
  }
  @Override
  public RepositoryManager getManager()
  {
    return rm;
  }
  @Override
  public void setManager(RepositoryManager repositoryManager)
  {
    this.rm = repositoryManager;  
  }

	/**
	 * A null name is ignored. File.delete signals failure only through its return value, which
	 * this method does not check, so a missing file raises nothing.
	 */
	@Override
	public void deleteFile(String filename) throws Exception {
		try {
			if(filename != null){
				resolveFile(filename).delete();
			}
		} catch (Exception e) {
			throw new Exception("Error deleting file " + filename + " from repository " + getName() + ":" + e.getMessage(), e);
		}		
	}

  @Override
  public void saveFiles(List<FileData> fileData, String commitMessage, boolean pushToRemote)
      throws GitServiceException, IOException, ReflectiveOperationException, NoFilepatternException, GitAPIException
  {
    throw new NotImplementedException();
  }

  @Override
  public void deleteFile(String filePaths, boolean pushToRemote) throws Exception
  {
    throw new NotImplementedException();
  }

  @Override
  public void deleteFiles(List<String> filePaths, String commitMessage, boolean pushToRemote)
  {
    throw new NotImplementedException();
  }
  
}
