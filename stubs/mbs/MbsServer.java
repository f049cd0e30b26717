/*
 * STAND-IN for MBS, the outside user/role/permission sign-in service that
 * com.callavik.web.security.mbs.MBSUserGroupService calls. MBS is not rebuilt: this small local
 * server answers the four methods the service calls (AdminGetUserAll, GetGroupRoles, GetRoleUsers,
 * GetRolePermissions) with XML in the element names the MBS converters read, from a data file of
 * users, roles and permissions (see mbs-data.txt). It listens on 127.0.0.1 only.
 *
 * java -cp target/kel-hipie-all.jar mbs.MbsServer <port> <data file>
 */
package mbs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MbsServer {

	/** login id to its fields: first name, last name, email, roles (comma-separated) */
	private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	/** role code to its fields: group code, name, description, permission codes (comma-separated) */
	private final Map<String, String[]> roles = new LinkedHashMap<String, String[]>();
	/** login id to its name/value pairs */
	private final Map<String, List<String[]>> nvps = new HashMap<String, List<String[]>>();
	private String serviceLogin;
	private String servicePassword;
	private HttpServer server;

	/**
	 * Reads the data file: lines "service|login|password", "user|login|first|last|email|ROLE,ROLE",
	 * "role|CODE|groupcode|name|description|PERM,PERM", "nvp|login|name|value"; # starts a comment.
	 */
	public MbsServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("service")) {
				serviceLogin = f[1];
				servicePassword = f[2];
			} else if (f[0].equals("user")) {
				users.put(f[1].toLowerCase(), new String[] { f[2], f[3], f[4], f[5] });
			} else if (f[0].equals("role")) {
				roles.put(f[1], new String[] { f[2], f[3], f[4], f[5] });
			} else if (f[0].equals("nvp")) {
				nvps.computeIfAbsent(f[1].toLowerCase(), k -> new ArrayList<String[]>()).add(new String[] { f[2], f[3] });
			}
		}
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		int status = 200;
		String body;
		if (!String.valueOf(serviceLogin).equals(q.get("ServiceLogin")) || !String.valueOf(servicePassword).equals(q.get("ServicePassword"))) {
			status = 401;
			body = "<Error><Code>401</Code><Message>Invalid service login</Message></Error>";
		} else if (method.equals("AdminGetUserAll")) {
			body = user(q.get("LoginId"));
		} else if (method.equals("GetGroupRoles")) {
			body = groupRoles(q.get("GroupId"));
		} else if (method.equals("GetRoleUsers")) {
			body = roleUsers(q.get("RoleCode"));
		} else if (method.equals("GetRolePermissions")) {
			body = rolePermissions(q.get("RoleCode"));
		} else {
			status = 404;
			body = "<Error><Code>404</Code><Message>No method " + esc(method) + "</Message></Error>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String user(String login) {
		String[] u = login == null ? null : users.get(login.toLowerCase());
		if (u == null)
			return "<GetUserAllResult><Code>404</Code><Message>No user " + esc(login) + "</Message></GetUserAllResult>";
		StringBuilder sb = new StringBuilder("<GetUserAllResult><user_data>");
		sb.append(el("login_id", login)).append(el("first_name", u[0])).append(el("last_name", u[1]))
				.append(el("email_address", u[2])).append(el("enabled", "Y")).append("</user_data><roles>");
		List<String> groupCodes = new ArrayList<String>();
		List<String> perms = new ArrayList<String>();
		for (String code : u[3].split(",")) {
			String[] r = roles.get(code);
			if (r == null)
				continue;
			sb.append("<Role>").append(el("role_code", code)).append(el("role_name", r[1]))
					.append(el("role_description", r[2])).append("</Role>");
			if (!groupCodes.contains(r[0]))
				groupCodes.add(r[0]);
			for (String p : r[3].split(","))
				if (!p.isEmpty() && !perms.contains(p))
					perms.add(p);
		}
		sb.append("</roles><groups>");
		for (String g : groupCodes)
			sb.append("<Group>").append(el("group_name", g)).append(el("group_code", g)).append("</Group>");
		sb.append("</groups><permissions>");
		for (String p : perms)
			sb.append("<Permission>").append(el("permission_code", p)).append(el("permission_name", p)).append("</Permission>");
		sb.append("</permissions><nvps>");
		int id = 1;
		for (String[] nvp : nvps.getOrDefault(login.toLowerCase(), new ArrayList<String[]>()))
			sb.append("<NVP>").append(el("user_nvp_id", String.valueOf(id++))).append(el("nvp_name", nvp[0]))
					.append(el("nvp_value", nvp[1])).append("</NVP>");
		return sb.append("</nvps></GetUserAllResult>").toString();
	}

	private String groupRoles(String groupCode) {
		StringBuilder sb = new StringBuilder("<MBSWSResultGetGroupRoles><RoleData>");
		for (Map.Entry<String, String[]> r : roles.entrySet())
			if (r.getValue()[0].equalsIgnoreCase(groupCode))
				sb.append("<GroupRoleResult>").append(el("Code", r.getKey())).append(el("Name", r.getValue()[1]))
						.append(el("Description", r.getValue()[2])).append("</GroupRoleResult>");
		return sb.append("</RoleData></MBSWSResultGetGroupRoles>").toString();
	}

	private String roleUsers(String roleCode) {
		StringBuilder sb = new StringBuilder("<MBSWSResultGetRoleUsers>");
		String[] r = roles.get(roleCode);
		if (r == null)
			return sb.append("</MBSWSResultGetRoleUsers>").toString();
		sb.append(el("Code", roleCode)).append(el("Name", r[1])).append(el("Description", r[2])).append(el("GroupCode", r[0]))
				.append("<RoleUserData>");
		for (Map.Entry<String, String[]> u : users.entrySet())
			if (("," + u.getValue()[3] + ",").contains("," + roleCode + ","))
				sb.append("<UserDataLoginId>").append(el("LoginId", u.getKey())).append(el("FirstName", u.getValue()[0]))
						.append(el("LastName", u.getValue()[1])).append(el("EmailAddress", u.getValue()[2])).append("</UserDataLoginId>");
		return sb.append("</RoleUserData></MBSWSResultGetRoleUsers>").toString();
	}

	private String rolePermissions(String roleCode) {
		StringBuilder sb = new StringBuilder("<MBSWSResultGetRolePermission>");
		String[] r = roles.get(roleCode);
		if (r != null)
			for (String p : r[3].split(","))
				if (!p.isEmpty())
					sb.append("<RolePermissionResult>").append(el("Code", p)).append(el("Name", p)).append("</RolePermissionResult>");
		return sb.append("</MBSWSResultGetRolePermission>").toString();
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		int port = new MbsServer(args[1]).start(Integer.parseInt(args[0]));
		System.out.println("MBS stand-in listening on 127.0.0.1:" + port);
	}
}
