package org.lanvira.kel;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.lanvira.kel.admin.AbortException;
import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.admin.SourceLocation;

/**
 * Manages the IDE cache directory. A ".__nosave__" marker next to a cached attribute path makes a
 * later compile of that attribute be skipped.
 */
public class IdeIntegration
{
	private static final String NOSAVE_SUFFIX = ".__nosave__";
	private static final String KEL_SUFFIX = ".kel";
	private static final String BWR_ATTR_NAME = "BWR_%s_Submit";
	
	/**
	 * Returns true only in IDE mode, during a plain compile, when the attribute's nosave marker
	 * exists.
	 */
	public static boolean skip(String sourceAttr)
	{
		if (!CompilerProperties.props.IDE_INTEGRATION_MODE)
			// not in IDE mode - proceed
			return false;
		if (!CompilerProperties.props.CALCULATE_IMPORTS && !CompilerProperties.props.SUBMIT)
		{
			// in IDE and compiling code - skip if IDE has asked for no save
			String cacheName = getCacheFileName(sourceAttr);
			File f = new File(cacheName + NOSAVE_SUFFIX);
			return f.exists();
		}
		else
			// in IDE and determining imports, or generating IDE attribute - proceed
			return false;
	}
	
	/**
	 * In IDE import-finding mode, creates an empty nosave marker for every import. Later compiles
	 * of those imports are then skipped. Any failure is reported as fatal error 1001.
	 */
	public static void imports(Set<String> imports)
		throws AbortException
	{
		 // set up caches for each of the imports
		 try
		 {
			 if (CompilerProperties.props.IDE_INTEGRATION_MODE && CompilerProperties.props.CALCULATE_IMPORTS)
			 {
				 ensureCache();
				 for (String attr : imports)
				 {
					 String cacheName = getCacheFileName(attr);
					 File f = new File(cacheName + NOSAVE_SUFFIX);
					 ensureDirectoryExists(FilenameUtils.getFullPathNoEndSeparator(cacheName));
					 f.createNewFile();
				 }
			 }
		 }
		 catch (Exception e)
		 {
			 ErrorManager.errors.reportFatal(Errors.GENERAL_ERROR, (SourceLocation)null, e.getMessage());
		 }
	}
	
	public static void execute(String sourceFN, String sourceAttr)
	{
		try
		{
			if (CompilerProperties.props.IDE_INTEGRATION_MODE)
			{
				String cacheName = getCacheFileName(sourceAttr);
				File src = new File(sourceFN);
				File dest = new File(cacheName + ".kel");
				File nosave = new File(cacheName + NOSAVE_SUFFIX);
				// Import-finding mode copies the source into the cache as the attribute path plus
				// ".kel".
				if (CompilerProperties.props.CALCULATE_IMPORTS)
				{
					// in determining imports mode - save to cache
					ensureCache();
					ensureDirectoryExists(dest.getParentFile().getAbsolutePath());
					FileUtils.copyFile(src, dest);
				}
				else
				if (!CompilerProperties.props.SUBMIT)
				{
					// in compiling mode - if IDE asks for no save then delete nosave marker file, otherwise clear cache
					if (nosave.exists())
						nosave.delete();
					else
					{
						// With no marker present, the whole cache directory is deleted, not only
						// this attribute's entry.
						File cache = new File(CompilerProperties.props.IDE_INTEGRATION_CACHE);
						FileUtils.deleteDirectory(cache);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The fatal report is caught here, so execute never propagates an exception.
			try
			{
				ErrorManager.errors.reportFatal(Errors.GENERAL_ERROR, (SourceLocation)null, e.getMessage());
			}
			catch (AbortException a)
			{
				// error already reported
			}
		}
	}
	
	private static String getCacheFileName(String sourceAttr)
	{
		String sourceName;
		// A name without a dot gets the module name prefixed. Module "my.mod" and attribute
		// "Person" give cache/my/mod/Person. Names with a dot are used as they are, and every dot
		// becomes a path separator.
		if (!sourceAttr.contains("."))
			sourceName = CompilerProperties.props.MODULE_NAME + "." + FilenameUtils.getBaseName(sourceAttr);
		else
			sourceName = sourceAttr;
		sourceName = sourceName.replace('.', File.separatorChar);
		return FilenameUtils.concat(CompilerProperties.props.IDE_INTEGRATION_CACHE, sourceName);
	}
	
	public static String getBwrAttrName(String sourceFN)
	{
		// The attribute name has no extension left to strip; every non-alphanumeric character
		// becomes an underscore, e.g. "my-file" or "my.file" (from my.file.kel) gives "BWR_my_file_Submit".
		return String.format(BWR_ATTR_NAME, fileNameToModuleName(sourceFN));
	}
	
	private static String fileNameToModuleName(String fn)
	{
	   return fn.replaceAll("[^a-zA-Z0-9]", "_");
	}
	
	public static void ensureCache()
	{
		ensureDirectoryExists(CompilerProperties.props.IDE_INTEGRATION_CACHE);
	}
	
	private static void ensureDirectoryExists(String name)
	{
		// A null or empty name is ignored, so no cache directory is created when none was
		// configured.
		if ((name != null) && !name.isEmpty())
		{
			File d = new File(name);
			d.mkdirs();
		}
	}
}
