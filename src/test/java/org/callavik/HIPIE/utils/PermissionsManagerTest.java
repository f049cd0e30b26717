/*
 * Checks that PermissionsManager builds its user-group service from the AUTH setting and decides
 * permissions by group membership. PropertyManager.LoadFromFile is called statically before each
 * manager is constructed, and the manager is expected to pick up the AUTH value at construction.
 * The first test uses stub role and user lists held in the setting itself. The second gives a
 * service URL for an MbsServer started on a free port.
 */
package org.callavik.HIPIE.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import org.callavik.HIPIE.dude.Permission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.callavik.web.security.StubUserGroupService;

import mbs.MbsServer;

public class PermissionsManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void groupsAndGlobalAdminComeFromTheAuthSetting() throws Exception
    {
        // AUTH is one JSON object: the admin role, role-to-permission pairs and user-to-role
        // pairs, each list joined by commas with colons inside each pair.
        File cfg = tmp.newFile("repositories.cfg");
        Files.write(cfg.toPath(), ("AUTH={\"UserGroupAdminRole\":\"ADMIN\","
                + "\"UserGroupStubRolePermissions\":\"ADMIN:EDIT,ANALYST:VIEW\","
                + "\"UserGroupStubUserRoles\":\"boss:ADMIN,ann:ANALYST,bob:OTHER\"}\n").getBytes());
        PropertyManager.LoadFromFile(cfg.getPath());
        PermissionsManager pm = new PermissionsManager();
        // With only stub lists and no service URL in AUTH, the manager is expected to choose the
        // stub service.
        assertTrue(pm.getAuthManager() instanceof StubUserGroupService);

        Permission analysts = new Permission(Permission.PermissionType.VIEW, Permission.PermissionLevel.CUSTOM);
        analysts.setGroups(new HashSet<String>());
        analysts.getGroups().add("ANALYST");
        // ann has ANALYST, which is one of the permission's groups, so she passes; bob's role
        // OTHER is not listed, so he is refused.
        assertTrue(pm.hasPermission("ann", "someone", analysts, false));
        assertFalse(pm.hasPermission("bob", "someone", analysts, false));
        // the admin group passes every permission
        Permission priv = new Permission(Permission.PermissionType.EDIT, Permission.PermissionLevel.PRIVATE);
        // This PRIVATE EDIT permission names no groups; boss passes through ADMIN, the role set as
        // UserGroupAdminRole, while ann is not an admin and is refused.
        assertTrue(pm.hasPermission("boss", "someone", priv, false));
        assertFalse(pm.hasPermission("ann", "someone", priv, false));
    }

    @Test
    public void aUserTheSignInServiceDoesNotKnowIsRefused() throws Exception
    {
        // start(0) lets the server take a free port and returns it, so parallel runs do not clash.
        MbsServer mbs = new MbsServer("stubs/mbs/mbs-data.txt");
        int port = mbs.start(0);
        try
        {
            File cfg = tmp.newFile("repositories.cfg");
            // The service URL carries the port just chosen, so the manager talks to this server.
            Files.write(cfg.toPath(), ("AUTH={\"UserGroupAdminRole\":\"DSPDEV_ADMIN\",\"UserGroupSvcUsername\":\"svc_dspdev@mbs\","
                    + "\"UserGroupSvcPassword\":\"svc-secret\",\"UserGroupSvcDomain\":\"DSPDEV\","
                    + "\"UserGroupSvcUrl\":\"http://127.0.0.1:" + port + "/mbs/\"}\n").getBytes());
            PropertyManager.LoadFromFile(cfg.getPath());
            PermissionsManager pm = new PermissionsManager();

            Permission viewers = new Permission(Permission.PermissionType.VIEW, Permission.PermissionLevel.CUSTOM);
            viewers.setGroups(new HashSet<String>());
            viewers.getGroups().add("DSPDEV_VIS_CONSUMER");
            // The sign-in service does not know this user, and the check returns false rather than
            // throwing.
            assertFalse(pm.hasPermission("nobody", "someone", viewers, false));
        }
        finally
        {
            // Stopped in finally so a failed assertion does not leave the server holding its port.
            mbs.stop();
        }
    }
}
