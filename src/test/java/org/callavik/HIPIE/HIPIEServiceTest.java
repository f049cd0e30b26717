package org.callavik.HIPIE;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * HIPIEService over the test settings (config/test/repositories.cfg, the default repository in
 * src/repositories/HIPIE_Plugins).
 */
public class HIPIEServiceTest
{
    @Test
    public void fileExistsTakesANameWithOrWithoutItsExtension() throws Exception
    {
        HIPIEService hs = new HIPIEService("config/test/repositories.cfg");
        assertTrue(hs.fileExists(hs.getRepositoryManager().getDefaultRepository(), "AddCounter.dud"));
        assertFalse(hs.fileExists(hs.getRepositoryManager().getDefaultRepository(), "AddCounter"));
    }
}
