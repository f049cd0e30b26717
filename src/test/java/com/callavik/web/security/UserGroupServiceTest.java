/*
 * Tests UserGroupFactory and the two user/group services it builds from JSON settings: a stub
 * service defined wholly by its settings, and the MBS service talking over HTTP to an MbsServer
 * loaded from a data file. That server is started once for the class with start(0), and the
 * returned port goes into every MBS setting, so it must be running before any MBS service is
 * built; it is stopped after the last test. Other tests check that building the MBS service leaves
 * the JVM's default certificate and host-name checks on, and that a refused login fails
 * construction.
 */
package com.callavik.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.callavik.web.security.mbs.MBSUserGroupService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import mbs.MbsServer;
import net.minidev.json.JSONObject;

public class UserGroupServiceTest {

	/**
	 * Static because JUnit runs the BeforeClass and AfterClass methods as static methods.
	 */
	private static MbsServer mbs;
	private static int port;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startMbs() throws Exception {
		mbs = new MbsServer("stubs/mbs/mbs-data.txt");
		// The port the server reports for start(0) is kept, since mbsSettings builds the service
		// URL from it.
		port = mbs.start(0);
	}

	@AfterClass
	public static void stopMbs() {
		mbs.stop();
	}

	/**
	 * Settings for the MBS service aimed at the server started above; only the password differs,
	 * so tests can get an accepted or a refused login.
	 */
	private static JSONObject mbsSettings(String password) {
		JSONObject json = new JSONObject();
		json.put("UserGroupAdminRole", "DSPDEV_ADMIN");
		json.put("UserGroupSvcUsername", "svc_dspdev@mbs");
		json.put("UserGroupSvcPassword", password);
		json.put("UserGroupSvcUrl", "http://127.0.0.1:" + port + "/mbs/");
		json.put("UserGroupSvcDomain", "DSPDEV");
		return json;
	}

	/**
	 * Criteria with only the group name set.
	 */
	private static SearchCriteria byGroup(String group) {
		SearchCriteria sc = new SearchCriteria();
		sc.groupName = group;
		return sc;
	}

	@Test
	public void stubServiceFromItsSettings() throws Exception {
		JSONObject json = new JSONObject();
		json.put("UserGroupAdminRole", "ADMIN");
		// Roles map to '|'-separated permissions: ADMIN has VIEW and EDIT, DEV has VIEW. Users map
		// to roles in the next setting, so bob is in DEV and VIS.
		json.put("UserGroupStubRolePermissions", "ADMIN:VIEW|EDIT,DEV:VIEW");
		json.put("UserGroupStubUserRoles", "Ann:ADMIN,bob:DEV|VIS");
		json.put("UserNVPRelationship", "bob:Repo~one|Repo~two");
		IUserGroupService svc = UserGroupFactory.GetService(json);
		assertTrue(svc instanceof StubUserGroupService);

		// Lookup ignores case and the stored name is lower case, so ANN finds the user set up as
		// Ann; her ADMIN role gives her two permissions and makes her a global admin.
		User ann = svc.getUser("ANN");
		assertEquals("ann", ann.getUserName());
		assertTrue(ann.getIsGlobalAdmin());
		assertEquals(2, ann.getPermissions().size());
		User bob = svc.getUser("bob");
		assertFalse(bob.getIsGlobalAdmin());
		// The two Repo~value entries are grouped under the one name Repo, giving two values.
		assertEquals(2, bob.getNvps().get("Repo").size());

		// Only Ann holds ADMIN; bob's roles DEV and VIS give two groups.
		assertEquals(1, svc.searchUsers(byGroup("ADMIN")).size());
		SearchCriteria byUser = new SearchCriteria();
		byUser.userName = "bob";
		assertEquals(2, svc.searchGroups(byUser).size());
		SearchCriteria byApp = new SearchCriteria();
		byApp.applicationName = "any";
		// An application criterion matches both stub users.
		assertEquals(2, svc.searchUsers(byApp).size());
		// ADMIN, DEV and VIS make three groups; VIS counts though no permissions were set for it,
		// while the permission map holds only ADMIN and DEV.
		assertEquals(3, svc.getAllGroups().size());
		assertEquals(2, ((StubUserGroupService) svc).getPermissions().size());
		assertTrue(svc.getNameValuePairIDs().contains("Repo"));
	}

	@Test
	public void mbsServiceAgainstTheStandIn() throws Exception {
		IUserGroupService svc = UserGroupFactory.GetService(mbsSettings("svc-secret"));
		assertTrue(svc instanceof MBSUserGroupService);

		// User names are looked up with the @risk suffix added, as the stored name and the error
		// for an unknown user both show.
		User sam = svc.getUser("sampleuser");
		assertEquals("sampleuser@risk", sam.getUserName());
		assertTrue(sam.getIsGlobalAdmin());
		// These counts come from the server's data file.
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

		// An unknown user is reported as an exception, not as a null result.
		try {
			svc.getUser("nobody");
			fail("an unknown user is reported");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("No user nobody@risk"));
		}
	}

	@Test
	public void mbsServiceLeavesTheCertificateAndHostChecksOn() throws Exception {
		// Built first, so the checks below see the JVM-wide HTTPS defaults as its construction
		// left them.
		new MBSUserGroupService(mbsSettings("svc-secret"));

		File store = tmp.newFolder().toPath().resolve("self.p12").toFile();
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		// Makes a self-signed RSA key pair in a PKCS12 store with the JDK's keytool; exit code 0
		// means it was written.
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "self", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// An HTTPS server on a free port, answering 200 with no body, using the self-signed key.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
		server.start();
		try {
			// A connection with the default trust settings must fail the handshake; reaching fail
			// means certificate checking was switched off.
			new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openStream().close();
			fail("a self-signed certificate is refused");
		} catch (SSLHandshakeException e) {
		} finally {
			server.stop(0);
		}
		// The default host-name verifier must still reject a name that does not match.
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null));
	}

	@Test
	public void mbsServiceRefusesAWrongPassword() {
		// The constructor already contacts the server, so a refused password surfaces as an
		// exception whose message says it cannot connect.
		try {
			new MBSUserGroupService(mbsSettings("wrong"));
			fail("a wrong password is refused");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("Cannot Connect to MBS"));
		}
	}
}
