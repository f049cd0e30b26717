// Stand-in for GitLab (the host program that keeps HIPIE's git repositories and their permissions; it is not
// rebuilt here): a small local HTTP server on 127.0.0.1 answering the API calls that java-gitlab-api 1.2.8 makes
// for GitlabServiceImpl - POST /api/v3/session (user name and password give the private token), GET /api/v3/user,
// GET /api/v3/projects/{id or path} (visibility and the caller's project and group access levels) and
// GET /api/v3/projects/{id}/repository/branches/{branch} (protected or not) - from a small data file of users,
// projects, branches and access levels, read again on every request:
//   user NAME PASSWORD PRIVATE_TOKEN
//   project PATH ID private|internal|public DEFAULT_BRANCH
//   branch PROJECT_PATH NAME protected|unprotected
//   member PROJECT_PATH USER guest|reporter|developer|master|owner     (access given on the project)
//   group PROJECT_PATH USER guest|reporter|developer|master|owner      (access given through the project's group)
// It does not keep the repositories themselves: scripts/git-server serves them and sends /api/ here.
//   java -cp target/kel-hipie-all.jar standin.gitlab.GitlabStandIn --port 8930 --data /tmp/git/gitlab.data
package standin.gitlab;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GitlabStandIn
{
	/** Access level names in the order of their values 10, 20, 30, 40, 50. */
	public static final List<String> LEVELS = Arrays.asList("guest", "reporter", "developer", "master", "owner");
	/** Visibility names in the order of their values 0, 10, 20. */
	public static final List<String> VISIBILITIES = Arrays.asList("private", "internal", "public");
	private static final int REPORTER = 20;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final File data;

	static class Refusal extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	public GitlabStandIn(File data)
	{
		this.data = data;
	}

	public static void main(String[] args) throws Exception
	{
		int port = 8930;
		File data = new File("gitlab.data");
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--data"))
				data = new File(args[i + 1]);
			else
				throw new IllegalArgumentException("Unknown option " + args[i]);
		}
		GitlabStandIn gitlab = new GitlabStandIn(data);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", gitlab::handle);
		server.start();
		System.out.println("GitLab stand-in on 127.0.0.1:" + port + ", reading " + data.getAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		JsonNode answer;
		try
		{
			List<String> path = new ArrayList<String>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/"))
				if (!segment.isEmpty())
					path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
			ObjectNode request = MAPPER.createObjectNode();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0)
				request.setAll((ObjectNode) MAPPER.readTree(body));
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&"))
				{
					String[] kv = pair.split("=", 2);
					request.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			String token = exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN");
			if (token == null)
				token = request.path("private_token").asText(null);
			if (path.size() < 2 || !path.get(0).equals("api") || !path.get(1).equals("v3"))
				throw new Refusal(404, "404 Not Found");
			answer = dispatch(exchange.getRequestMethod(), path.subList(2, path.size()), request, token);
			if (exchange.getRequestMethod().equals("POST"))
				status = 201;
		}
		catch (Refusal r)
		{
			status = r.status;
			answer = MAPPER.createObjectNode().put("message", r.getMessage());
		}
		catch (Exception e)
		{
			status = 500;
			answer = MAPPER.createObjectNode().put("message", "500 Internal Server Error: " + e);
		}
		byte[] bytes = MAPPER.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private JsonNode dispatch(String method, List<String> path, ObjectNode request, String token) throws Exception
	{
		List<String[]> lines = read();
		if (method.equals("POST") && path.equals(Arrays.asList("session")))
		{
			for (String[] user : lines)
				if (user[0].equals("user") && user[1].equals(request.path("login").asText()) && user[2].equals(request.path("password").asText()))
					return describeUser(user, lines).put("private_token", user[3]);
			throw new Refusal(401, "401 Unauthorized");
		}
		if (!method.equals("GET"))
			throw new Refusal(405, "405 Method Not Allowed");
		String[] user = null;
		for (String[] line : lines)
			if (line[0].equals("user") && line[3].equals(token))
				user = line;
		if (user == null)
			throw new Refusal(401, "401 Unauthorized");
		if (path.equals(Arrays.asList("user")))
			return describeUser(user, lines);
		if (path.size() < 2 || !path.get(0).equals("projects"))
			throw new Refusal(404, "404 Not Found");
		// The project is named by its ID or its path (whose encoded slashes a proxy in front may have decoded).
		int end = path.indexOf("repository") > 1 ? path.indexOf("repository") : path.size();
		String id = String.join("/", path.subList(1, end));
		path = new ArrayList<String>(path.subList(end - 1, path.size()));
		String[] project = null;
		for (String[] line : lines)
			if (line[0].equals("project") && (line[1].equals(id) || line[2].equals(id)))
				project = line;
		int visibility = project == null ? 0 : 10 * VISIBILITIES.indexOf(project[3]);
		int member = project == null ? 0 : level(lines, "member", project[1], user[1]);
		int group = project == null ? 0 : level(lines, "group", project[1], user[1]);
		// A private project is hidden from users who have no access to it at all.
		if (project == null || (visibility == 0 && member == 0 && group == 0))
			throw new Refusal(404, "404 Project Not Found");
		if (path.size() == 1)
			return describeProject(project, visibility, member, group);
		if (path.size() < 4 || !path.get(1).equals("repository") || !path.get(2).equals("branches"))
			throw new Refusal(404, "404 Not Found");
		// Below Reporter, the code of a private project can't be read.
		if (visibility == 0 && Math.max(member, group) < REPORTER)
			throw new Refusal(403, "403 Forbidden");
		for (String[] line : lines)
			if (line[0].equals("branch") && line[1].equals(project[1]) && line[2].equals(String.join("/", path.subList(3, path.size()))))
				return MAPPER.createObjectNode().put("name", line[2]).put("protected", line[3].equals("protected"));
		throw new Refusal(404, "404 Branch Not Found");
	}

	/** The data file's lines as words, leaving out blank lines and comments. */
	private List<String[]> read() throws IOException
	{
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
		{
			String[] words = line.trim().split("\\s+");
			if (!line.trim().startsWith("#") && words.length >= 4)
				lines.add(words);
		}
		return lines;
	}

	/** The access level that a member or group line gives the user on the project, or 0. */
	private static int level(List<String[]> lines, String kind, String projectPath, String userName)
	{
		int level = 0;
		for (String[] line : lines)
			if (line[0].equals(kind) && line[1].equals(projectPath) && line[2].equals(userName))
				level = Math.max(level, 10 * (LEVELS.indexOf(line[3].toLowerCase()) + 1));
		return level;
	}

	private static ObjectNode describeUser(String[] user, List<String[]> lines)
	{
		ObjectNode answer = MAPPER.createObjectNode();
		int id = 1;
		for (int i = 0; lines.get(i) != user; i++)
			if (lines.get(i)[0].equals("user"))
				id++;
		return answer.put("id", id).put("username", user[1]).put("name", user[1]).put("state", "active");
	}

	private static ObjectNode describeProject(String[] project, int visibility, int member, int group)
	{
		ObjectNode answer = MAPPER.createObjectNode();
		String[] namespaceAndName = project[1].split("/", 2);
		answer.put("id", Integer.parseInt(project[2])).put("path", namespaceAndName[namespaceAndName.length - 1]);
		answer.put("name", namespaceAndName[namespaceAndName.length - 1]).put("path_with_namespace", project[1]);
		answer.put("visibility_level", visibility).put("public", visibility == 20);
		if (project.length > 4)
			answer.put("default_branch", project[4]);
		ObjectNode permissions = answer.putObject("permissions");
		if (member > 0)
			permissions.putObject("project_access").put("access_level", member);
		else
			permissions.putNull("project_access");
		if (group > 0)
			permissions.putObject("group_access").put("access_level", group);
		else
			permissions.putNull("group_access");
		return answer;
	}
}
