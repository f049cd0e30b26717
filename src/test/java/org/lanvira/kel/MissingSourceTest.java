package org.lanvira.kel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ErrorManager;

public class MissingSourceTest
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
}
