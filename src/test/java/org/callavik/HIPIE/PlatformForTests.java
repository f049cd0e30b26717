package org.callavik.HIPIE;

import java.io.File;
import java.net.ServerSocket;

import org.lanvira.ws.standin.PlatformStandIn;

/**
 * The platform stand-in, started in the test's JVM on a free 127.0.0.1 port.
 */
public class PlatformForTests
{
    /** Starts it over dir, a run completing after runMillis; returns its port. */
    public static int start(File dir, int runMillis) throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        PlatformStandIn.main(new String[] { "--port", String.valueOf(port), "--dir", dir.getPath(), "--run-millis",
                String.valueOf(runMillis) });
        return port;
    }
}
