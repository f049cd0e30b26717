package org.callavik.HIPIE;

import java.io.File;
import java.util.HashMap;

/*
 This class takes a configuration file and spawns an HIPIE service from that information.
 */
public class HIPIEFactory {

    /**
     * Process-wide instance, created when the class loads.
     */
    private static HIPIEFactory rfactor;
    private HashMap<String, HIPIEService> services;

    static {
        rfactor = new HIPIEFactory();
    }

    public static HIPIEFactory getInstance() {
        return rfactor;
    }

    /**
     * Creates or returns the cached service for the given config file.
     *
     * @throws Exception
     */
    public HIPIEService getService(File cfgfile) throws Exception {
        if (cfgfile == null) {
            String fname = null;
            return getService(fname);
        } else {
            return getService(cfgfile.getAbsolutePath());
        }
    }

 
    

    public HIPIEService getService() throws Exception {
        String fname = null;
        return getService(fname);
    }

    public HIPIEService getService(String cfgfile) throws Exception {
        return getService(cfgfile, false);
    }

    public HIPIEService getService(String cfgfile, boolean refresh) throws Exception {
        if (services == null) {
            services = new HashMap<String, HIPIEService>();
        }
        // If a file path was given, it must exist.
        if (cfgfile != null) {
            // A path that does not exist throws before any cache lookup.
            if (!new File(cfgfile).exists()) {
                throw new Exception("Unable to find the config file " + new File(cfgfile).getAbsolutePath());
            }
        }
        // If a standard file path wasn't provided, or if refresh was provided, or if the services list doesn't
        //   contain a service with this name, create a new service and populate the cache.
        if (cfgfile == null || refresh || !services.containsKey(cfgfile)) {
            try {
                if (refresh && services.containsKey(cfgfile)) {
                    services.get(cfgfile).destroy();
                    services.remove(cfgfile);
                }
                HIPIEService svc = new HIPIEService(cfgfile);
                services.put(cfgfile, svc);
            } catch (Exception e) {
                // If creation fails after a refresh, the old service is already gone and nothing
                // is cached for that path.
                throw new Exception(e.getMessage() + ". Unable to create HIPIE Service.", e);
            }
        }
        return services.get(cfgfile);
    }
}
