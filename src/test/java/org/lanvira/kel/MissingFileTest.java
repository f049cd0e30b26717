package org.lanvira.kel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ErrorManager;

public class MissingFileTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void missingSourceFileReportsK1400WithItsName()
    {
        String source = new File(dir.getRoot(), "absent.kel").getPath();
        Main.reset();
        assertFalse(Main.compile(source, new File(dir.getRoot(), "absent.ecl").getPath(), EclWriter.Format.NULL, null, "absent", null));
        assertEquals(Arrays.asList("<none>:0,0:error K1400 - file not found '" + source + "'"), ErrorManager.errors.getFormattedErrors());
    }

    @Test
    public void moduleFileInMissingOutputDirectoryReportsK1400WithItsName() throws Exception
    {
        File source = dir.newFile("people.kel");
        Files.write(source.toPath(), "Person := ENTITY(FLAT(UID, STRING name), MODEL(*));\nUSE people.flat(FLAT, Person);\nQUERY: All <= Person;\n".getBytes("UTF-8"));
        File outDir = new File(dir.getRoot(), "absent");
        Main.reset();
        assertFalse(Main.compile(source.getPath(), outDir.getPath(), EclWriter.Format.STANDARD, null, "people", null));
        assertEquals(Arrays.asList("<none>:0,0:error K1400 - file not found '" + new File(outDir, "E_Person.ecl").getPath() + "'"),
                ErrorManager.errors.getFormattedErrors());
    }
}
