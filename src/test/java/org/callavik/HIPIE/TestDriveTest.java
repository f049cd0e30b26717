/*
 * Checks TestDrive's entry points, and an Instance's write and read round trip, by sending every
 * Trace message into the in-memory buffer text and searching it. Trace's streams and level are
 * static, so setUp saves them before redirecting and tearDown puts them back, keeping later tests'
 * output off this buffer. tearDown also deletes the testinstance.ins that Instances leaves in the
 * working folder.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.callavik.HIPIE.utils.Trace;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TestDrive's entry points as written, from the project folder: TestBrowser reads
 * config/test/repositories.cfg and src/repositories/HIPIE_Plugins; Instances writes
 * testinstance.ins to the working folder and reads it back.
 */
public class TestDriveTest
{
    /**
     * The Trace streams and level in force before the test, restored by tearDown.
     */
    private PrintStream info;
    private PrintStream error;
    private int level;
    private ByteArrayOutputStream text = new ByteArrayOutputStream();

    @Before
    public void setUp()
    {
        info = Trace.infoout;
        error = Trace.errorout;
        level = Trace.level;
        // Autoflush is on, so text already holds every message when the test reads it. Errors
        // share the same stream, so both kinds land in one buffer.
        Trace.infoout = new PrintStream(text, true);
        Trace.errorout = Trace.infoout;
    }

    @After
    public void tearDown()
    {
        Trace.infoout = info;
        Trace.errorout = error;
        Trace.level = level;
        new File("testinstance.ins").delete();
    }

    @Test
    public void browserFindsAddCounter() throws Exception
    {
        ContractBrowser cb = TestDrive.TestBrowser(new String[0]);
        assertNotNull(cb.getContract("AddCounter", null, null));
    }

    @Test
    public void instancesReadBackWhatTheyWrite() throws Exception
    {
        // The level is raised before the run, and tearDown resets it to the saved value.
        Trace.setLevel(Trace.TraceLevel.TRACE);
        TestDrive.Instances(new String[0]);
        String out = text.toString();
        // Only the output after the copy marker is checked, so the match must come from the
        // instance read back, not from the first write. If the marker is missing, indexOf gives -1
        // and substring throws.
        String copy = out.substring(out.indexOf("Producing copy of instance"));
        assertTrue(out, copy.contains("Age_First_David=46"));
    }

    @Test
    public void anInstanceValueKeepsItsEqualsSign() throws Exception
    {
        Instance i = new Instance();
        // The value itself holds an '=', so the read back must split each line at the first '='
        // only.
        i.set("Filter", "Where", "age=65");
        HIPIEOutputString o = new HIPIEOutputString();
        i.write(o, 1);
        Instance j = new Instance();
        j.read(new HIPIEInputString(o.toString()), 1);
        assertEquals("age=65", j.get("Filter", "Where"));
    }
}
