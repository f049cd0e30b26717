/*
 * Walks one directory tree and checks that every directory and file has a counterpart at the same
 * relative path in another tree, with byte-identical file contents; verifyDirectoriesMatch runs
 * the walk in both directions, so entries present on only one side are caught. Any mismatch ends
 * the walk by throwing MismatchedDirException, which checkDirectoriesMatch turns into false. Paths
 * are lowercased when the filesystem ignores case, so string comparisons line up. Directories to
 * skip are given as relative paths and are normalised against the working directory before
 * comparison.
 */
package org.lanvira.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * DirTreeComparer 
 *
 * Checks that every directory and file exists in the other directory and that file contents are identical
 */
public class DirTreeComparer extends SimpleFileVisitor<Path> {
	private String currentDir;
	private String otherDir;
	private Set<String> dirsToSkip = new HashSet<>();
	private static String dummyDir;
	
	static{
		try {
			dummyDir = new File(".").getCanonicalPath();
			dummyDir += File.separator;
			
			if(!FileUtils.isFilesystemCaseSensitive()){
				dummyDir = dummyDir.toLowerCase();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static boolean checkDirectoriesMatch(String dir1, String dir2, String ...dirsToSkip) throws IOException{
		try {
			verifyDirectoriesMatch(dir1, dir2, dirsToSkip);
			return true;
		} catch (MismatchedDirException e) {
			// Only a mismatch yields false; any other IOException still propagates to the caller.
			return false;
		}
	}
	
	public static void verifyDirectoriesMatch(String dir1, String dir2, String ...dirsToSkip) throws IOException{		
		Files.walkFileTree(Paths.get(new File(dir1).getCanonicalPath()), new DirTreeComparer(dir1, dir2, dirsToSkip));
		Files.walkFileTree(Paths.get(new File(dir2).getCanonicalPath()), new DirTreeComparer(dir2, dir1, dirsToSkip));
	}

	/**
	 * Skip entries are stored in the same canonical, possibly lowercased, relative form that
	 * preVisitDirectory computes, so a plain set lookup matches them.
	 */
	public DirTreeComparer(String dir1, String dir2, String[] dirsToSkip) throws IOException {
		currentDir = new File(dir1).getCanonicalPath();
		otherDir = new File(dir2).getCanonicalPath();
		if(!FileUtils.isFilesystemCaseSensitive()){
			currentDir = currentDir.toLowerCase();
			otherDir = otherDir.toLowerCase();
		}
		
		if(dirsToSkip != null && dirsToSkip.length > 0){
			for(String dirToSkip : dirsToSkip){
				this.dirsToSkip.add(getCanonicalRelativePath(dirToSkip));
			}
		}
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		String filePath = dir.toString();
		if(!FileUtils.isFilesystemCaseSensitive()){
			filePath = filePath.toLowerCase();
		}
		
		// Stripping the root prefix leaves a leading separator, which substring(1) drops; for the
		// root itself the remainder is blank, so the root is never skipped.
		String relativePath = StringUtils.removeStart(filePath, currentDir);
		if(StringUtils.isNotBlank(relativePath)){
			relativePath = relativePath.trim().substring(1);
			if(!FileUtils.isFilesystemCaseSensitive()){
				relativePath = relativePath.toLowerCase();
			}
			
			if(dirsToSkip.contains(relativePath)){
				return FileVisitResult.SKIP_SUBTREE;
			}
		}
		
		// The root prefix is swapped for the other root, e.g. /x/a/sub becomes /y/a/sub.
		File otherFile = new File(filePath.replace(currentDir, otherDir));
		if (!otherFile.exists()) {
			throw new MismatchedDirException("The following directory didn't match: " + filePath);
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		String filePath = file.toString();
		if(!FileUtils.isFilesystemCaseSensitive()){
			filePath = filePath.toLowerCase();
		}
		
		// Get corresponding filename in other directory
		File otherFile = new File(filePath.replace(currentDir, otherDir));
		// A missing counterpart and differing bytes both fall through to the same exception below.
		if (otherFile.exists()) {
			byte[] fileContent = org.apache.commons.io.FileUtils.readFileToByteArray(file.toFile());
			byte[] otherFileContent = org.apache.commons.io.FileUtils.readFileToByteArray(otherFile);
			if(Arrays.equals(fileContent, otherFileContent)){
				return FileVisitResult.CONTINUE;	
			}
		}
		
		throw new MismatchedDirException("The following file didn't match: " + filePath);
	}
	
	private static String getCanonicalRelativePath(String path) throws IOException {
		String fullPath = new File(dummyDir + path).getCanonicalPath();
		if(!FileUtils.isFilesystemCaseSensitive()){
			fullPath = fullPath.toLowerCase();
		}
		return StringUtils.removeStart(fullPath, dummyDir);
	}
}
