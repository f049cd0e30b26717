/*
 * Pairs a repository-relative path with optional file text and compares pairs by value on both
 * fields. It also converts between lists of such pairs and plain path lists.
 */
package org.callavik.HIPIE.repo;

import java.util.ArrayList;
import java.util.List;

public class FileData
{
  private String relativePath;
  private String fileContent;

  public FileData(String relativePath, String fileContent)
  {
    this.relativePath = relativePath;
    this.fileContent = fileContent;
  }


  public String getRelativePath()
  {
    return relativePath;
  }

  public String getFileContent()
  {
    return fileContent;
  }
  
  /**
   * Combines both fields with the usual 31 multiplier and counts null as 0, so equal objects
   * always get equal hashes.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((fileContent == null) ? 0 : fileContent.hashCode());
    result = prime * result + ((relativePath == null) ? 0 : relativePath.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FileData other = (FileData) obj;
    if (fileContent == null)
    {
      if (other.fileContent != null)
        return false;
    }
    else if (!fileContent.equals(other.fileContent))
      return false;
    if (relativePath == null)
    {
      if (other.relativePath != null)
        return false;
    }
    else if (!relativePath.equals(other.relativePath))
      return false;
    return true;
  }

  /**
   * Each path becomes an entry with null content, in the same order; a repeated path gives
   * repeated, equal entries.
   */
  public static List<FileData> toFileData(List<String> filePaths)
  {
    List<FileData> files = new ArrayList<>(filePaths.size());
    for (String filePath : filePaths)
    {
      files.add(new FileData(filePath, null));
    }
    return files;
  }

  /**
   * Keeps only the paths, in list order, and drops any file content, so this does not undo
   * toFileData for entries that carried content.
   */
  public static List<String> toFilePaths(List<FileData> files)
  {
    List<String> filePaths = new ArrayList<>(files.size());
    for (FileData fileData : files)
    {
      filePaths.add(fileData.getRelativePath());
    }
    return filePaths;
  }

}
