/*
 * Checks FileFinder.Exists, which takes a regular expression and looks for a matching file or
 * folder name anywhere below a base folder, leaving out anything inside .git.
 */
package org.lanvira.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileFinderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsNamesBelowTheBaseButNotInGit() throws Exception
    {
        File base = tmp.getRoot();
        new File(base, "plugins/sub").mkdirs();
        Files.writeString(new File(base, "plugins/sub/Count.dud").toPath(), "NAME Count;");
        new File(base, ".git").mkdirs();
        Files.writeString(new File(base, ".git/Hidden.cmp").toPath(), "");

        // The dot is escaped because the name is a regex; the file sits two levels below the base.
        assertTrue(FileFinder.Exists(base.getPath(), "Count\\.dud"));
        // Folder names count as well as file names.
        assertTrue(FileFinder.Exists(base.getPath(), "sub"));
        // Hidden.cmp exists only inside .git, which the search skips.
        assertFalse(FileFinder.Exists(base.getPath(), "Hidden\\.cmp"));
    }
}
