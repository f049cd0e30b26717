package com.callavik.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.callavik.web.security.mbs.MBSUserGroupService;

import mbs.MbsServer;
import net.minidev.json.JSONObject;

public class UserGroupServiceTest {

	private static MbsServer mbs;
	private static int port;

	@BeforeClass
	public static void startMbs() throws Exception {
		mbs = new MbsServer("stubs/mbs/mbs-data.txt");
		port = mbs.start(0);
	}

	@AfterClass
	public static void stopMbs() {
		mbs.stop();
	}

	private static JSONObject mbsSettings(String password) {
		JSONObject json = new JSONObject();
		json.put("UserGroupAdminRole", "DSPDEV_ADMIN");
		json.put("UserGroupSvcUsername", "svc_dspdev@mbs");
		json.put("UserGroupSvcPassword", password);
		json.put("UserGroupSvcUrl", "http://127.0.0.1:" + port + "/mbs/");
		json.put("UserGroupSvcDomain", "DSPDEV");
		return json;
	}

	private static SearchCriteria byGroup(String group) {
		SearchCriteria sc = new SearchCriteria();
		sc.groupName = group;
		return sc;
	}

	@Test
	public void stubServiceFromItsSettings() throws Exception {
		JSONObject json = new JSONObject();
		json.put("UserGroupAdminRole", "ADMIN");
		json.put("UserGroupStubRolePermissions", "ADMIN:VIEW|EDIT,DEV:VIEW");
		json.put("UserGroupStubUserRoles", "Ann:ADMIN,bob:DEV|VIS");
		json.put("UserNVPRelationship", "bob:Repo~one|Repo~two");
		IUserGroupService svc = UserGroupFactory.GetService(json);
		assertTrue(svc instanceof StubUserGroupService);

		User ann = svc.getUser("ANN");
		assertEquals("ann", ann.getUserName());
		assertTrue(ann.getIsGlobalAdmin());
		assertEquals(2, ann.getPermissions().size());
		User bob = svc.getUser("bob");
		assertFalse(bob.getIsGlobalAdmin());
		assertEquals(2, bob.getNvps().get("Repo").size());

		assertEquals(1, svc.searchUsers(byGroup("ADMIN")).size());
		SearchCriteria byUser = new SearchCriteria();
		byUser.userName = "bob";
		assertEquals(2, svc.searchGroups(byUser).size());
		SearchCriteria byApp = new SearchCriteria();
		byApp.applicationName = "any";
		assertEquals(2, svc.searchUsers(byApp).size());
		assertEquals(3, svc.getAllGroups().size());
		assertEquals(2, ((StubUserGroupService) svc).getPermissions().size());
		assertTrue(svc.getNameValuePairIDs().contains("Repo"));
	}

	@Test
	public void mbsServiceAgainstTheStandIn() throws Exception {
		IUserGroupService svc = UserGroupFactory.GetService(mbsSettings("svc-secret"));
		assertTrue(svc instanceof MBSUserGroupService);

		User sam = svc.getUser("sampleuser");
		assertEquals("sampleuser@risk", sam.getUserName());
		assertTrue(sam.getIsGlobalAdmin());
		assertEquals(3, sam.getPermissions().size());
		assertEquals(2, sam.getNvps().get("PluginRepository").size());
		assertEquals(1, sam.getApplications().size());

		assertEquals(3, svc.getAllGroups().size());
		assertEquals(3, svc.getAllUsers().size());
		Group dev = svc.getGroup("DSPDEV_DEVELOPER");
		assertEquals("Developer", dev.getName());
		assertEquals(1, dev.getUsers().size());
		Collection<User> viewers = svc.searchUsers(byGroup("DSPDEV_VIS_CONSUMER"));
		assertEquals(2, viewers.size());
		HashMap<String, ArrayList<Permission>> perms = ((MBSUserGroupService) svc).getPermissions();
		assertEquals(new Permission("DSPDEV_VIEW_OUTPUT", "DSPDEV_VIEW_OUTPUT", null), perms.get("DSPDEV_VIS_CONSUMER").get(0));

		try {
			svc.getUser("nobody");
			fail("an unknown user is reported");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("No user nobody@risk"));
		}
	}

	@Test
	public void mbsServiceRefusesAWrongPassword() {
		try {
			new MBSUserGroupService(mbsSettings("wrong"));
			fail("a wrong password is refused");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("Cannot Connect to MBS"));
		}
	}
}
