package org.lanvira.io;

import java.io.File;
import java.io.IOException;

public class FileUtils
{
	
	/**
	 * FileSystem is case sensitive if two file names differing only in case are not considered equal.
	 */
	private static final boolean FS_CASE_SENSITIVE = !newFile("file.txt").equals(newFile("File.txt"));
	
	/**
	 * Checks if an absolute path is a subpath to a directory.
	 * 
	 * @param directoryPath
	 *            Path to a directory
	 * @param filePath
	 *            Path to a file contained in the above directory
	 * @return true if filePath is a subPath of directory path
	 * @throws IOException
	 */
	public static boolean isSubpath(String directoryPath, String filePath) throws IOException
	{
		// Relative file paths are always rejected.
		if (!newFile(filePath).isAbsolute())
		{
			return false;
		}

		String parentPath = newFile(directoryPath).getCanonicalPath();
		String childPath = newFile(filePath).getCanonicalPath();
		
		if(!FileUtils.isFilesystemCaseSensitive()){
			parentPath = parentPath.toLowerCase();
			childPath = childPath.toLowerCase();
		}
		
		// The prefix test alone would accept "/ab" under "/a"; the separator check enforces a
		// directory boundary.
		if (childPath.startsWith(parentPath))
		{
			int parentLength = parentPath.length();

			char separator = File.separator.charAt(0);
			boolean lastParentCharSeparator = (parentPath.charAt(parentLength - 1) == separator);

			int diffChildParentLength = childPath.length() - parentLength;

			// A parent ending in a separator, such as a root, accepts any longer child.
			if (lastParentCharSeparator)
			{
				if (diffChildParentLength > 0)
					return true;
			}
			else if (diffChildParentLength > 1 && (childPath.charAt(parentLength) == separator))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the canonical path. An absolute path must lie strictly inside parentDir; a relative
	 * one may resolve to parentDir itself.
	 */
	public static String validateAndDetermineFilePath(String parentDir, String path) throws IOException, IncorrectSubpathException
	{
		if (newFile(path).isAbsolute())
		{
			if (!isSubpath(parentDir, path))
			{
				throw new IncorrectSubpathException(String.format("Incorrect Absolute Path: %s; is not a subpath of the parent dir: %s", path, parentDir));
			}
			return newFile(path).getCanonicalPath();
		}
		else
		{
			String basePath = newFile(parentDir, ".").getCanonicalPath();
			String resolvedPath = newFile(parentDir, path).getCanonicalPath();
			if (!resolvedPath.equals(basePath) && !isSubpath(basePath, resolvedPath))
			{
				throw new IncorrectSubpathException(String.format("Incorrect Relative Path: %s; is not a subpath of the parent dir: %s", path, parentDir));
			}
			path = resolvedPath;
			return path;
		}
	}
	
	public static File newFile(final String filePath){
		return new File(filePath);
	}
	
	public static File newFile(final String parent, final String child){
		return new File(parent, child);
	}
	
	/**
	 * Fixed once at class load by comparing File objects whose names differ only in case.
	 */
	public static boolean isFilesystemCaseSensitive(){
		return FS_CASE_SENSITIVE;
	}
}
