/*
 * Drives WsHipie.get with request paths and parameter maps, in the same shape WsHipieServlet
 * passes them. The repository is the example one under examples/web, and the HPCC connection
 * "local" points at a server from PlatformForTests. setUp runs once per class: it starts the
 * server, writes a repositories.cfg naming the base folder, one file repository, a temp folder and
 * the connection, then builds the service from that file. get adds reqsource and username to each
 * call and parses the JSON body, so tests read fields by JSON pointer. All tests share the
 * server's folder and its workunits.
 */
package org.callavik.HIPIE.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.PlatformForTests;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The web operations as WsHipieServlet hands them on: the request URI and parameter map to WsHipie.get, over
 * the example repository of examples/web and a platform stand-in on a free port.
 */
public class WsHipieTest
{
	/**
	 * A class rule, because the server and the service are built only once and outlive each single
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static WsHipie ws;
	private static int port;
	private static File platform;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The server writes each submitted workunit under this folder;
		// runLeavesAWorkunitWithTheInput reads one back from here.
		platform = tmp.newFolder("platform");
		// Port 0 asks for a free port; the returned port goes into both serverPort and
		// attributesPort of the connection.
		port = PlatformForTests.start(platform, 0);
		File cfg = tmp.newFile("repositories.cfg");
		// Backslashes are turned into slashes, so Windows paths are written into the settings text
		// the same way as elsewhere.
		Files.writeString(cfg.toPath(), "BASEDIR=" + new File("examples/web").getAbsolutePath().replace("\\", "/")
				+ "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"repository\"}}\nTEMP_DIR="
				+ tmp.newFolder("temp").getAbsolutePath().replace("\\", "/") + "\nHPCC_CONNECTIONS={\"local\":{\"label\":\"local\",\"serverHost\":\"127.0.0.1\",\"serverPort\":"
				+ port + ",\"attributesPort\":" + port + ",\"userName\":\"tester\"}}\n");
		ws = new WsHipie(HIPIEFactory.getInstance().getService(cfg.getAbsolutePath()));
	}

	/**
	 * params alternate name and value; an odd count throws when params[i + 1] is read. Each value
	 * becomes a one-element array, as in a servlet parameter map, and the username tester matches
	 * the connection's userName.
	 */
	private static JsonNode get(String url, String... params) throws Exception
	{
		Map<String, String[]> map = new HashMap<String, String[]>();
		map.put("reqsource", new String[] { "test" });
		map.put("username", new String[] { "tester" });
		for (int i = 0; i < params.length; i += 2)
		{
			map.put(params[i], new String[] { params[i + 1] });
		}
		// Every path gets the /json/ prefix, and the next line asserts that the reply is JSON.
		IWsResponse response = ws.get("/json/" + url, map);
		assertEquals("application/json", response.getMimeType());
		return new ObjectMapper().readTree(response.getResult());
	}

	@Test
	public void aMissingUsernameIsReported() throws Exception
	{
		Map<String, String[]> map = new HashMap<String, String[]>();
		map.put("reqsource", new String[] { "test" });
		// Built without get, so the map lacks username.
		JsonNode result = new ObjectMapper().readTree(ws.get("/json/wscompositions/getcompositions/", map).getResult());
		// The missing parameter comes back as an entry under errors in the body, not as an
		// exception, and no response field is written.
		assertEquals(result.toString(), "Parameter username is required", result.at("/errors/0/errorString").asText());
		assertTrue(result.path("response").isMissingNode());
	}

	@Test
	public void getCompositions() throws Exception
	{
		JsonNode result = get("wscompositions/getcompositions/");
		// Compositions are keyed by name, with their uuid as a field of each entry.
		assertEquals(result.toString(), "greetings", result.at("/response/Greetings/uuid").asText());
		assertEquals("unfinished", result.at("/response/Unfinished/uuid").asText());
	}

	@Test
	public void getComposition() throws Exception
	{
		JsonNode result = get("wscompositions/getcomposition/", "uuid", "greetings");
		assertEquals(result.toString(), "repository.Greetings", result.at("/response/canonicalName").asText());
		// Title is the first input element, the one that the validate and run tests supply or
		// omit.
		assertEquals("Title", result.at("/response/inputElements/0/name").asText());
	}

	@Test
	public void validateReportsTheMissingInput() throws Exception
	{
		JsonNode result = get("wscompositions/validate/", "uuid", "unfinished");
		// unfinished has no Title value, so validation yields exactly one error,
		// REQUIRED_PROPERTY, whose text names the input.
		assertEquals(result.toString(), 1, result.path("errors").size());
		assertEquals("REQUIRED_PROPERTY", result.at("/errors/0/errorCode").asText());
		assertTrue(result.toString(), result.at("/errors/0/errorString").asText().contains("Title"));
	}

	@Test
	public void runLeavesAWorkunitWithTheInput() throws Exception
	{
		// Title is a plain request parameter beside uuid and hpccconnection, and it shows up in
		// the workunit's application values under GLOBAL_TITLE.
		JsonNode result = get("wscompositions/run/", "uuid", "greetings", "hpccconnection", "local", "Title", "runner");
		assertTrue(result.toString(), result.path("errors").isMissingNode());
		assertTrue(result.toString(), result.at("/response/workunitId").asText().startsWith("W"));
		assertTrue(result.toString(), result.at("/response/workunit/applicationValues").toString().contains("{\"application\":\"HIPIE\",\"name\":\"GLOBAL_TITLE\",\"value\":\"runner\"}"));
		// the instance reads the global input's value, not its name
		File wu = new File(platform, "workunits/" + result.at("/response/workunitId").asText() + ".json");
		// The server stores each workunit as a .json file named by its id; its text holds the
		// submitted ECL.
		String ecl = Files.readString(wu.toPath());
		assertTrue(ecl, ecl.contains("DATASET([{tester.GLOBAL_TITLE}]"));
	}

	@Test
	public void runHistoryKeepsTheRunsOfTheInputValue() throws Exception
	{
		get("wscompositions/run/", "uuid", "greetings", "hpccconnection", "local", "Title", "friends");
		get("wscompositions/run/", "uuid", "greetings", "hpccconnection", "local", "Title", "people");
		// The filter value People differs in case from the runs' value people, yet those runs come
		// back while friends is dropped, so the match ignores case.
		JsonNode result = get("wscompositions/runhistory/", "uuid", "greetings", "hpccconnection", "local", "Title", "People");
		assertTrue(result.toString(), result.path("errors").isMissingNode());
		assertTrue(result.toString(), result.path("response").size() > 0);
		for (JsonNode run : result.path("response"))
		{
			assertTrue(run.toString(), run.at("/workunit/applicationValues").toString().contains("\"value\":\"people\""));
		}
		// Runs with other Title values are removed and reported as an INFO note, not as an error.
		assertEquals(result.toString(), "INFO", result.at("/info/0/errorLevel").asText());
		assertTrue(result.toString(), result.at("/info/0/errorString").asText().contains("filtered out"));
		// Runs from other tests, such as runner, may also be present; only the value people must
		// survive the filter.
		assertFalse(result.toString(), result.toString().contains("\"friends\""));
	}

	@Test
	public void getDdlOfAVisualization() throws Exception
	{
		// outputfields gives the layout of the sales output as JSON, field names only.
		String dud = Files.readString(new File("examples/web/SalesChart.dud").toPath());
		JsonNode result = get("wsvisualization/getddl", "dudtext", dud, "outputfields", "{\"sales\":[\"state\",\"amount\"]}");
		// The response holds the DDL as a JSON string, so it is parsed a second time.
		JsonNode ddl = new ObjectMapper().readTree(result.path("response").asText());
		assertEquals(result.toString(), "pie", ddl.at("/0/visualizations/0/type").asText());
		assertEquals("sales", ddl.at("/0/datasources/0/id").asText());
		// The sales datasource is marked as a databomb, since its data comes with the request
		// rather than from a workunit.
		assertTrue(ddl.at("/0/datasources/0/databomb").asBoolean());
	}

	@Test
	public void getConnections() throws Exception
	{
		JsonNode result = get("wshpcc/getconnections/");
		// The connection is read back from the settings, with the port written in setUp.
		assertEquals(result.toString(), port, result.at("/response/local/serverPort").asInt());
		assertEquals("127.0.0.1", result.at("/response/local/serverHost").asText());
	}
}
