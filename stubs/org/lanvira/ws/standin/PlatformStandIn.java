// Stand-in for the data platform that HIPIE talks to (a cluster that runs ECL; it can't be had here): one small
// local process serving, over HTTP and JSON on 127.0.0.1, what the client classes in org.lanvira.ws.client call -
// workunits (ECL, job name, owner, cluster, application and named values; a run moves to completed after
// --run-millis), logical files (JSON descriptions in DIR/files), cluster groups (--clusters), attributes (texts
// in DIR/attributes/MODULE/NAME.TYPE, to find, read, save and delete) - and the plain check WsWorkunits/WUInfo.json?Wuid=NOWORKUNIT, answered
// with fault 20052 (no such workunit). It does not compile or execute ECL.
//   java -cp target/kel-hipie-all.jar org.lanvira.ws.standin.PlatformStandIn --port 8010 --port 8145 --dir /tmp/platform
package org.lanvira.ws.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlatformStandIn
{
	/** The fault code of a request for a workunit that does not exist. */
	public static final int NO_SUCH_WORKUNIT = 20052;
	/** The fault code of every other refused request. */
	public static final int REFUSED = -1;
	/** Workunit states; a state's ID is its place in this list. */
	public static final List<String> STATES = Arrays.asList("unknown", "compiled", "running", "completed", "failed", "aborted");

	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_$]+(\\.[A-Za-z0-9_$]+)*");
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final File workunits;
	private final File files;
	private final File attributes;
	private final List<String> clusters;
	private final long runMillis;

	static class Fault extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	public PlatformStandIn(File dir, List<String> clusters, long runMillis)
	{
		this.workunits = new File(dir, "workunits");
		this.files = new File(dir, "files");
		this.attributes = new File(dir, "attributes");
		this.clusters = clusters;
		this.runMillis = runMillis;
		workunits.mkdirs();
		files.mkdirs();
		attributes.mkdirs();
	}

	public static void main(String[] args) throws Exception
	{
		List<Integer> ports = new ArrayList<Integer>();
		File dir = new File("platform");
		List<String> clusters = Arrays.asList("thor", "hthor", "roxie");
		long runMillis = 1000;
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("--port"))
				ports.add(Integer.valueOf(args[i + 1]));
			else if (args[i].equals("--dir"))
				dir = new File(args[i + 1]);
			else if (args[i].equals("--clusters"))
				clusters = Arrays.asList(args[i + 1].split(","));
			else if (args[i].equals("--run-millis"))
				runMillis = Long.parseLong(args[i + 1]);
			else
				throw new IllegalArgumentException("Unknown option " + args[i]);
		}
		if (ports.isEmpty())
			ports.add(8010);
		PlatformStandIn platform = new PlatformStandIn(dir, clusters, runMillis);
		for (int port : ports)
		{
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", platform::handle);
			server.start();
			System.out.println("Platform stand-in on 127.0.0.1:" + port + ", keeping " + dir.getAbsolutePath());
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		byte[] answer;
		int status = 200;
		try
		{
			ObjectNode request = MAPPER.createObjectNode();
			if (exchange.getRequestMethod().equals("POST"))
				request.setAll((ObjectNode) MAPPER.readTree(exchange.getRequestBody()));
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&"))
				{
					String[] kv = pair.split("=", 2);
					request.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			String user = null;
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Basic "))
				user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
			JsonNode result;
			try
			{
				result = dispatch(path, request, user);
			}
			catch (Fault f)
			{
				ObjectNode fault = MAPPER.createObjectNode();
				fault.putArray("exceptions").addObject().put("code", f.code).put("message", f.getMessage());
				result = fault;
			}
			answer = result == null ? null : MAPPER.writeValueAsBytes(result);
			if (answer == null)
			{
				status = 404;
				answer = ("No service " + path).getBytes(StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			status = 500;
			answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	/** The answer to one request, or null for an unknown path. */
	private synchronized JsonNode dispatch(String path, ObjectNode request, String user) throws Exception
	{
		ObjectNode answer = MAPPER.createObjectNode();
		switch (path)
		{
		case "":
			return answer.put("platform", "stand-in");
		case "WsWorkunits/WUSubmit.json":
			return answer.set("workunit", submit(request, user));
		case "WsWorkunits/WUInfo.json":
			return answer.set("workunit", describe(workunit(text(request, "Wuid"))));
		case "WsWorkunits/WUAbort.json":
			ObjectNode wu = workunit(text(request, "Wuid"));
			if (wu.get("state").asText().equals("running"))
				save(wu.put("state", "aborted"));
			return answer.set("workunit", describe(wu));
		case "WsWorkunits/WUQuery.json":
			return answer.set("workunits", query(request));
		case "WsWorkunits/WUResult.json":
			for (JsonNode result : workunit(text(request, "Wuid")).withArray("results"))
				if (result.path("name").asText().equalsIgnoreCase(text(request, "ResultName")))
					return answer.put("result", result.path("value").asText());
			throw new Fault(REFUSED, "Workunit " + text(request, "Wuid") + " has no result named " + text(request, "ResultName"));
		case "WsTopology/ClusterGroups.json":
			answer.putArray("groups").addAll(texts(clusters));
			return answer;
		case "WsTopology/ClusterNames.json":
			if (!clusters.contains(text(request, "Group")))
				throw new Fault(REFUSED, "No cluster group " + text(request, "Group"));
			// Each group here holds exactly one cluster, named as the group itself, while a real
			// platform lists the clusters configured for the group, whose names can differ.
			answer.putArray("clusters").add(text(request, "Group"));
			return answer;
		case "WsDfu/DFUQuery.json":
			return answer.set("files", request.has("Scope") ? listScope(request.get("Scope").asText()) : findFiles(request));
		case "WsDfu/DFUFileFields.json":
			return answer.set("columns", fileFields(request));
		case "WsAttributes/FindAttributes.json":
			return answer.set("attributes", findAttributes(request));
		case "WsAttributes/GetAttribute.json":
			return answer.set("attribute", getAttribute(request));
		case "WsAttributes/SaveAttribute.json":
			return answer.set("attribute", saveAttribute(request, user));
		case "WsAttributes/DeleteAttribute.json":
			return answer.set("attribute", deleteAttribute(request));
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- workunits

	private ObjectNode submit(ObjectNode request, String user) throws Exception
	{
		ObjectNode wu = MAPPER.createObjectNode();
		wu.put("wuid", newWuid());
		wu.put("owner", text(request, "owner") != null ? text(request, "owner") : user);
		wu.put("cluster", text(request, "cluster") != null ? text(request, "cluster") : clusters.get(0));
		wu.put("jobname", text(request, "jobname"));
		wu.put("ecl", text(request, "ecl"));
		wu.put("submitted", System.currentTimeMillis());
		for (String values : new String[] { "applicationValues", "namedValues", "debugValues" })
			wu.set(values, request.hasNonNull(values) ? request.get(values) : MAPPER.createArrayNode());
		// The results array stays empty because no ECL is executed, so WUResult.json refuses every
		// workunit submitted here unless its JSON file under DIR/workunits is edited by hand. On
		// the real platform, a completed run holds the outputs its ECL wrote.
		wu.putArray("results");
		ArrayNode exceptions = wu.putArray("exceptions");
		if (text(request, "ecl") == null || text(request, "ecl").isBlank())
		{
			exceptions.addObject().put("severity", "Error").put("message", "No ECL was given").put("lineNo", 0).put("column", 0);
			wu.put("state", "failed");
		}
		else
			wu.put("state", "compile".equals(text(request, "action")) ? "compiled" : "running");
		save(wu);
		return describe(wu);
	}

	private String newWuid()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String stamp = "W" + format.format(new Date());
		int sequence = 1;
		while (new File(workunits, String.format("%s-%03d.json", stamp, sequence)).exists())
			sequence++;
		return String.format("%s-%03d", stamp, sequence);
	}

	private ObjectNode workunit(String wuid) throws Exception
	{
		File file = wuid == null || !wuid.matches("[A-Za-z0-9_-]+") ? null : new File(workunits, wuid + ".json");
		if (file == null || !file.exists())
			throw new Fault(NO_SUCH_WORKUNIT, "Workunit " + wuid + " does not exist");
		ObjectNode wu = (ObjectNode) MAPPER.readTree(file);
		// A run completes once its time has passed.
		if (wu.get("state").asText().equals("running") && System.currentTimeMillis() >= wu.get("submitted").asLong() + runMillis)
			save(wu.put("state", "completed").put("completed", wu.get("submitted").asLong() + runMillis));
		return wu;
	}

	private void save(ObjectNode wu) throws IOException
	{
		MAPPER.writeValue(new File(workunits, wu.get("wuid").asText() + ".json"), wu);
	}

	/** The workunit as the client reads it: its kept values, its state's ID and its counts. */
	private ObjectNode describe(ObjectNode wu)
	{
		ObjectNode out = MAPPER.createObjectNode();
		for (String key : new String[] { "wuid", "owner", "cluster", "jobname", "state", "applicationValues", "namedValues", "results", "exceptions" })
			out.set(key, wu.get(key));
		out.put("stateID", STATES.indexOf(wu.get("state").asText()));
		if (wu.has("completed"))
			out.put("totalThorTime", String.format("%.3f", (wu.get("completed").asLong() - wu.get("submitted").asLong()) / 1000.0));
		int[] counts = new int[3];
		for (JsonNode e : wu.withArray("exceptions"))
		{
			String severity = e.path("severity").asText();
			counts[severity.equalsIgnoreCase("Error") ? 0 : severity.equalsIgnoreCase("Warning") ? 1 : 2]++;
		}
		out.put("errorCount", counts[0]).put("warningCount", counts[1]).put("infoCount", counts[2]);
		out.put("resultCount", wu.withArray("results").size());
		return out;
	}

	private ArrayNode query(ObjectNode request) throws Exception
	{
		String[] names = workunits.list((d, n) -> n.endsWith(".json"));
		Arrays.sort(names, "false".equals(text(request, "Descending")) ? Comparator.naturalOrder() : Comparator.reverseOrder());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		Pattern jobname = glob(text(request, "Jobname"), true);
		int skip = text(request, "PageStartFrom") == null ? 0 : Integer.parseInt(text(request, "PageStartFrom"));
		int pageSize = text(request, "PageSize") == null ? Integer.MAX_VALUE : Integer.parseInt(text(request, "PageSize"));
		ArrayNode found = MAPPER.createArrayNode();
		for (String name : names)
		{
			ObjectNode wu = workunit(name.substring(0, name.length() - 5));
			String submitted = day.format(new Date(wu.get("submitted").asLong()));
			if (!matches(request, "Wuid", wu.get("wuid")) || !matches(request, "Cluster", wu.get("cluster"))
					|| !matches(request, "Owner", wu.get("owner")) || !matches(request, "State", wu.get("state"))
					|| (jobname != null && !jobname.matcher(wu.path("jobname").asText()).matches())
					|| (text(request, "StartDate") != null && submitted.compareTo(text(request, "StartDate")) < 0)
					|| (text(request, "EndDate") != null && submitted.compareTo(text(request, "EndDate")) > 0)
					|| (text(request, "LastNDays") != null
							&& wu.get("submitted").asLong() < System.currentTimeMillis() - Long.parseLong(text(request, "LastNDays")) * 86400000L)
					|| (text(request, "ECL") != null && !wu.path("ecl").asText().contains(text(request, "ECL"))))
				continue;
			boolean hasValue = text(request, "ApplicationName") == null && text(request, "ApplicationKey") == null
					&& text(request, "ApplicationData") == null;
			for (JsonNode value : wu.withArray("applicationValues"))
				hasValue |= matches(request, "ApplicationName", value.get("application")) && matches(request, "ApplicationKey", value.get("name"))
						&& matches(request, "ApplicationData", value.get("value"));
			if (hasValue && skip-- <= 0 && found.size() < pageSize)
				found.add(describe(wu));
		}
		return found;
	}

	// ---------------------------------------------------------------- logical files

	/** Every logical file's description in DIR/files: name, cluster, owner, modified, recordCount, superfile,
	 *  compressed, columns [{name, type}], or header (the first line of a delimited text file). */
	private List<JsonNode> allFiles() throws IOException
	{
		List<JsonNode> all = new ArrayList<JsonNode>();
		for (File f : files.listFiles((d, n) -> n.endsWith(".json")))
			all.add(MAPPER.readTree(f));
		return all;
	}

	private ObjectNode describeFile(JsonNode f)
	{
		String cluster = f.path("cluster").asText();
		return MAPPER.createObjectNode().put("name", f.path("name").asText()).put("clusterName", cluster).put("nodeGroup", cluster)
				.put("owner", f.path("owner").asText()).put("modified", f.path("modified").asText())
				.put("intRecordCount", f.path("recordCount").asLong()).put("isSuperfile", f.path("superfile").asBoolean())
				.put("isCompressed", f.path("compressed").asBoolean()).put("fromRoxieCluster", cluster.toLowerCase().contains("roxie"));
	}

	private ArrayNode listScope(String scope) throws IOException
	{
		String prefix = scope.replaceFirst("^~", "").toLowerCase();
		prefix = prefix.isEmpty() ? "" : prefix + "::";
		ArrayNode found = MAPPER.createArrayNode();
		Set<String> scopes = new LinkedHashSet<String>();
		for (JsonNode f : allFiles())
		{
			String name = f.path("name").asText().replaceFirst("^~", "");
			if (!name.toLowerCase().startsWith(prefix))
				continue;
			String rest = name.substring(prefix.length());
			if (rest.contains("::"))
				scopes.add(rest.substring(0, rest.indexOf("::")));
			else
				found.add(describeFile(f));
		}
		for (String sub : scopes)
			found.addObject().put("name", "").put("directory", sub);
		return found;
	}

	private ArrayNode findFiles(ObjectNode request) throws IOException
	{
		Pattern name = glob(text(request, "LogicalName") == null ? null : text(request, "LogicalName").replaceFirst("^~", ""), false);
		ArrayNode found = MAPPER.createArrayNode();
		for (JsonNode f : allFiles())
			if ((name == null || name.matcher(f.path("name").asText().replaceFirst("^~", "")).matches())
					&& matches(request, "NodeGroup", f.get("cluster")))
				found.add(describeFile(f));
		return found;
	}

	private ArrayNode fileFields(ObjectNode request) throws Exception
	{
		ArrayNode columns = MAPPER.createArrayNode();
		for (JsonNode f : allFiles())
			if (f.path("name").asText().replaceFirst("^~", "").equalsIgnoreCase(text(request, "Name").replaceFirst("^~", ""))
					&& matches(request, "Cluster", f.get("cluster")))
			{
				for (JsonNode c : f.path("columns"))
					columns.addObject().put("columnLabel", c.path("name").asText()).put("columnType", c.path("type").asText());
				if (!f.has("columns") && f.has("header"))
				{
					String separator = text(request, "Separator") == null ? "," : text(request, "Separator");
					for (String label : f.get("header").asText().split(Pattern.quote(separator)))
						columns.addObject().put("columnLabel", label.trim()).put("columnType", "STRING");
				}
				return columns;
			}
		throw new Fault(REFUSED, "Logical file " + text(request, "Name") + " does not exist");
	}

	// ---------------------------------------------------------------- attributes

	private File attributeFile(ObjectNode request) throws Fault
	{
		String module = text(request, "ModuleName"), name = text(request, "AttributeName"), type = text(request, "Type");
		if (module == null || name == null || type == null || !NAME.matcher(module).matches() || !NAME.matcher(name).matches()
				|| !type.matches("[A-Za-z0-9]+"))
			throw new Fault(REFUSED, "Invalid attribute " + module + "." + name + " of type " + type);
		return existing(existing(attributes, module), name + "." + type.toLowerCase());
	}

	/** The file of that name in any letter case, as attributes are found; else the name as given. */
	private static File existing(File parent, String name)
	{
		File[] found = parent.listFiles((d, n) -> n.equalsIgnoreCase(name));
		return found != null && found.length > 0 ? found[0] : new File(parent, name);
	}

	private ObjectNode describeAttribute(File file)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String fileName = file.getName();
		return MAPPER.createObjectNode().put("moduleName", file.getParentFile().getName())
				.put("name", fileName.substring(0, fileName.lastIndexOf('.'))).put("type", fileName.substring(fileName.lastIndexOf('.') + 1))
				.put("modifiedDate", format.format(new Date(file.lastModified())));
	}

	/** Filters: ModuleName, AttributeName, Type (any letter case), Pattern (in the text), ChangedSince, ChangedBefore (yyyy-MM-dd...). */
	private ArrayNode findAttributes(ObjectNode request) throws IOException
	{
		ArrayNode found = MAPPER.createArrayNode();
		File[] modules = attributes.listFiles(File::isDirectory);
		Arrays.sort(modules);
		for (File module : modules)
		{
			File[] texts = module.listFiles((d, n) -> n.contains("."));
			Arrays.sort(texts);
			for (File file : texts)
			{
				ObjectNode attribute = describeAttribute(file);
				String modified = attribute.get("modifiedDate").asText();
				if (matches(request, "ModuleName", attribute.get("moduleName")) && matches(request, "AttributeName", attribute.get("name"))
						&& matches(request, "Type", attribute.get("type"))
						&& (text(request, "ChangedSince") == null || modified.compareTo(text(request, "ChangedSince")) >= 0)
						&& (text(request, "ChangedBefore") == null || modified.compareTo(text(request, "ChangedBefore")) < 0)
						&& (text(request, "Pattern") == null || Files.readString(file.toPath()).toLowerCase().contains(text(request, "Pattern").toLowerCase())))
					found.add(attribute);
			}
		}
		return found;
	}

	private ObjectNode getAttribute(ObjectNode request) throws Exception
	{
		File file = attributeFile(request);
		if (!file.exists())
			throw new Fault(REFUSED, "Attribute " + text(request, "ModuleName") + "." + text(request, "AttributeName") + " does not exist");
		return describeAttribute(file).put("text", Files.readString(file.toPath()));
	}

	/** Create (refused if it exists) or update (refused if it doesn't); a check-in's comment goes to DIR/attributes/checkins.log. */
	private ObjectNode saveAttribute(ObjectNode request, String user) throws Exception
	{
		File file = attributeFile(request);
		boolean create = request.path("Create").asBoolean();
		if (create == file.exists())
			throw new Fault(REFUSED, "Attribute " + text(request, "ModuleName") + "." + text(request, "AttributeName")
					+ (create ? " already exists" : " does not exist"));
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), request.path("Text").asText());
		if (request.path("Checkin").asBoolean())
			Files.writeString(new File(attributes, "checkins.log").toPath(), new Date() + "\t" + user + "\t" + file.getParentFile().getName() + "/"
					+ file.getName() + "\t" + request.path("Comment").asText() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return describeAttribute(file).put("text", request.path("Text").asText());
	}

	/** Removes an attribute (refused if it doesn't exist); the answer describes it as it was. */
	private ObjectNode deleteAttribute(ObjectNode request) throws Exception
	{
		ObjectNode attribute = getAttribute(request);
		Files.delete(attributeFile(request).toPath());
		return attribute;
	}

	// ---------------------------------------------------------------- request values

	/** A request value, null when missing or empty. */
	private static String text(JsonNode request, String key)
	{
		JsonNode value = request.get(key);
		return value == null || value.isNull() || value.asText().isEmpty() ? null : value.asText();
	}

	/** True when the request has no such value or it equals the given one in any letter case. */
	private static boolean matches(JsonNode request, String key, JsonNode value)
	{
		return text(request, key) == null || (value != null && text(request, key).equalsIgnoreCase(value.asText()));
	}

	/** A pattern where * and ? stand for any text and any one letter, in any letter case; null for no pattern. */
	private static Pattern glob(String pattern, boolean prefix)
	{
		if (pattern == null)
			return null;
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[*?])|(?<=[*?])"))
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		return Pattern.compile(regex + (prefix ? ".*" : ""), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	private static List<JsonNode> texts(List<String> values)
	{
		List<JsonNode> nodes = new ArrayList<JsonNode>();
		for (String v : values)
			nodes.add(MAPPER.getNodeFactory().textNode(v));
		return nodes;
	}
}
