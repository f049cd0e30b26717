package org.lanvira.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;

public class FileFinder extends SimpleFileVisitor<Path>
{

    /**
     * True if any file or directory name under basedir matches. Walk failures are recorded, not
     * thrown.
     */
    public static boolean Exists(String basedir, String regex) throws IOException
    {
        Path startingDir = Paths.get(basedir);
        FileFinder finder = new FileFinder(regex);
        Files.walkFileTree(startingDir, finder);
        return finder.getMatches() > 0;
    }

    private final PathMatcher matcher;
    private int numMatches = 0;
    private List<File> matches = new ArrayList<File>();
    private ErrorBlock eb = new ErrorBlock();

    public FileFinder(String pattern)
    {
        // Regex syntax, matched against the whole final name only, not the full path.
        matcher = FileSystems.getDefault().getPathMatcher("regex:" + pattern);
    }

    public void find(Path file)
    {
        // getFileName is null for a root path, which is never counted.
        Path name = file.getFileName();
        if (name != null && matcher.matches(name))
        {
            // numMatches always equals matches.size().
            numMatches++;
            matches.add(file.toFile());
        }
    }

    // Invoke the pattern matching
    // method on each file.
    @Override
    public FileVisitResult visitFile(Path file,
            BasicFileAttributes attrs)
    {
        find(file);
        return FileVisitResult.CONTINUE;
    }

    // Invoke the pattern matching
    // method on each directory.
    @Override
    public FileVisitResult preVisitDirectory(Path dir,
            BasicFileAttributes attrs)
    {
    	// skip any .git directories
        if (".git".equals(dir.getFileName().toString())) {
            return FileVisitResult.SKIP_SUBTREE;
        }
    	// Directory names are matched too, not only files.
    	find(dir);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc)
    {
        // Failures are collected so one unreadable entry does not abort the walk.
        eb.add(new HError(HError.ErrorLevel.ERROR, IOErrorType.SYSTEM, IOErrorCode.UNCAUGHT_EXCEPTION, "Error checking file " + file.toFile().getAbsolutePath() + ":" + exc.getMessage()));
        return FileVisitResult.CONTINUE;
    }

    public ErrorBlock getErrors()
    {
        return eb;
    }

    public int getMatches()
    {
        return numMatches;
    }

    public List<File> getMatchingFiles()
    {
        return matches;
    }
}
