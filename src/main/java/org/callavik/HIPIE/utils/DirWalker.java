/*
 * Recursively walks a directory tree from a base directory and hands each file whose extension
 * matches the pattern to a callback. While walking, it keeps the callback's current repository
 * name in step with the folder path: it appends each folder name after a dot on entry and restores
 * the previous name on exit, so take receives the dotted path of the file's folder.
 */
package org.callavik.HIPIE.utils;

import java.io.File;

import org.lanvira.error.ErrorBlock;

public class DirWalker {
  public interface Callback
  {
    boolean has(String name);
    ErrorBlock take(String name, File file,String dir);
    void setCurrentRepositoryDir(String name);
    String getCurrentRepositoryDir();
    String getCurrentRepo();
  }
  /**
   * Extension to match, without the dot, compared case-insensitively.
   */
  String Pattern;
  String baseDir=".";
//--------------------------------------------------------------------------------------------------
  DirWalker(String pat)
  {
    Pattern=pat;
  }
//--------------------------------------------------------------------------------------------------
  public DirWalker(String base, String pat)
  {
    Pattern=pat;
    baseDir=base;
  }
//--------------------------------------------------------------------------------------------------
  public void scan(Callback me)
  {
    File folder = new File(baseDir);
    scanFileDirectory(folder, me);
  }
//--------------------------------------------------------------------------------------------------
  protected void scanFileDirectory(File folder, Callback him)
  {
    String oldName=him.getCurrentRepositoryDir();
    String newName=folder.getName();
    if (him.getCurrentRepositoryDir()!="")
    {
      newName=him.getCurrentRepositoryDir()+"."+newName;
    }
    him.setCurrentRepositoryDir(newName);
    // listFiles returns null for a non-directory or an unreadable folder; the name is restored
    // before returning so the parent's name stays intact.
    if (folder.listFiles() == null)
    {
      him.setCurrentRepositoryDir(oldName);
      return;
    }
    for (File fileEntry : folder.listFiles()) {
      if (fileEntry.isDirectory()) {
        scanFileDirectory(fileEntry,him);
      } else {
        String fn=fileEntry.getName();
        // Splits at the last dot: "a.b.ecl" gives name "a.b" and extension "ecl", while ".hidden"
        // (dot at index 0) and "readme" get an empty extension.
        int i=fn.lastIndexOf('.');
        String extension,nme;
        if (i>0)
        {
            extension = fn.substring(i+1);
            nme = fn.substring(0, i);
        }
        else
        {
            extension = "";
            nme = fn;
        }
        
        // A file whose base name the callback already has is skipped, so among same-named files
        // the first one visited is taken.
        if (extension.equalsIgnoreCase(Pattern) && !him.has(nme))
        {
          ErrorBlock eb=him.take(nme, fileEntry, him.getCurrentRepositoryDir());
          if (eb.getErrors().size() > 0)
          {
              Trace.Error( eb.toECLErrorString());                
          }
        }
      }
    }
    him.setCurrentRepositoryDir(oldName);
  }
}
