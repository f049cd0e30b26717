package org.callavik.HIPIE.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * HTTP helpers: request parameters, basic authentication, and plain requests to the platform's
 * services and to git servers.
 */
public class HttpUtility {

	/**
	 * The first value of a request parameter, or "" when the request has none.
	 */
	public static String getParameter(Map<String, String[]> params, String name) {
		if (params == null)
			return "";
		String[] values = params.get(name);
		if (values == null || values.length == 0 || values[0] == null)
			return "";
		return values[0];
	}

	/**
	 * The credentials of basic authentication: base64 of "user:pwd".
	 */
	public static String GetAuthString(String user, String pwd) {
		String s = (user == null ? "" : user) + ":" + (pwd == null ? "" : pwd);
		return new String(Base64.encodeBase64(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Throws when the url can't be reached or answers with an error status.
	 */
	public static void TestConnection(String url, String user, String pwd, Boolean allowInvalidCerts) throws Exception {
		HttpURLConnection conn = open(url, user, pwd, allowInvalidCerts);
		try {
			int status = conn.getResponseCode();
			if (status >= 400)
				throw new Exception("Could not connect to " + url + ": " + status + " " + conn.getResponseMessage());
		} catch (java.io.IOException e) {
			throw new Exception("Could not connect to " + url + ": " + e.getMessage(), e);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Sends a GET (or, with postData, a POST of it) and returns the body of the answer.
	 */
	public static String processRequest(String url, String postData, String user, String pwd, Boolean allowInvalidCerts) throws Exception {
		HttpURLConnection conn = open(url, user, pwd, allowInvalidCerts);
		try {
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(postData.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
			if (status >= 400)
				throw new Exception("Request to " + url + " failed: " + status + " " + conn.getResponseMessage() + " " + body);
			return body;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The scheme, host and port of a repository url: https://host:8443/group/project.git gives
	 * https://host:8443.
	 */
	public static String determineHostUrl(String repoUrl) throws MalformedURLException {
		URL url = new URL(repoUrl);
		return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
	}

	/**
	 * The project path of a repository url: https://host/group/project.git gives group/project.
	 */
	public static String determineProjectPath(String repoUrl) throws MalformedURLException {
		String path = new URL(repoUrl).getPath();
		while (path.startsWith("/"))
			path = path.substring(1);
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		if (path.endsWith(".git"))
			path = path.substring(0, path.length() - 4);
		return path;
	}

	private static HttpURLConnection open(String url, String user, String pwd, Boolean allowInvalidCerts) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		if (user != null && !user.isEmpty())
			conn.setRequestProperty("Authorization", "Basic " + GetAuthString(user, pwd));
		if (conn instanceof HttpsURLConnection && allowInvalidCerts != null && allowInvalidCerts) {
			// The connection's settings say to accept a certificate that can't be verified.
			TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] certs, String authType) { }
				public void checkServerTrusted(X509Certificate[] certs, String authType) { }
			} };
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAll, new java.security.SecureRandom());
			((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
		}
		return conn;
	}
}
