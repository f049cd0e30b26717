/*
 * Contract for a repository kept in a local directory. It covers pulling the latest files, saving
 * and deleting files locally and optionally remotely, exporting properties for listing and for
 * saving, and linking to a RepositoryManager. Batch saves and deletes take a commit message and a
 * push flag.
 */
package org.callavik.HIPIE.repo;

import java.util.List;
import java.util.Map;

import org.lanvira.error.ErrorBlock;

public interface IRepository
{
	public ErrorBlock getLatest(boolean resetToOrigin) throws Exception;
	public ErrorBlock getLatest(String subdir) throws Exception;
	public RepositoryType getType();
	public Map<java.lang.String,Object> getListProperties();
	public String getLocaldir();
	public RepositoryManager getManager();
	
	public String getName();
	public void setName(String name);
	public void setLocaldir(String dir);
	public Map<java.lang.String,Object>  getSaveProperties();
	public void close() throws Exception;
	public void open() throws Exception;
	//Boolean indicates if repository should save locally and remotely.
	public void saveFile(String filename, String fileData, boolean updateRemote) throws Exception;
	public void setManager(RepositoryManager repositoryManager);
	public void deleteFile(String filename) throws Exception;
	public void deleteFile(String filePath, boolean pushToRemote) throws Exception;
	public void deleteFiles(List<String> filePaths, String commitMessage, boolean pushToRemote) throws Exception;
	public void saveFiles(List<FileData> kelAndJsonData, String defaultString, boolean pushToRemote) throws Exception;
}
