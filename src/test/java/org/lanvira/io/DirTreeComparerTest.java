/*
 * Checks DirTreeComparer.checkDirectoriesMatch on relative paths, where two trees with a
 * same-named file match only when the file contents agree.
 */
package org.lanvira.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirTreeComparerTest
{
    /**
     * The root sits under target, a relative folder, so getPath on the subfolders gives relative
     * paths.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    @Test
    public void relativePathsToTreesThatDifferDoNotMatch() throws Exception
    {
        File left = tmp.newFolder("left");
        File right = tmp.newFolder("right");
        Files.writeString(new File(left, "a.txt").toPath(), "one");
        Files.writeString(new File(right, "a.txt").toPath(), "two");
        // relative to the working folder
        String relLeft = left.getPath(), relRight = right.getPath();

        // Same name with different content does not match; after the rewrite it does, so contents
        // are compared, not only names.
        assertFalse(DirTreeComparer.checkDirectoriesMatch(relLeft, relRight));
        Files.writeString(new File(right, "a.txt").toPath(), "one");
        assertTrue(DirTreeComparer.checkDirectoriesMatch(relLeft, relRight));
    }
}
