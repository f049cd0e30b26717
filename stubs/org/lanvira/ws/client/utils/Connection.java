// Stand-in for the data platform's web-service client: the connection (address and credentials) that every
// client class of org.lanvira.ws.client uses to call the local stand-in platform (org.lanvira.ws.standin).
package org.lanvira.ws.client.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.lanvira.ws.client.gen.wsworkunits.v1_46.ArrayOfEspException;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.EspException;

public class Connection
{
	public static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final String baseUrl;
	private String encodedCredentials = null;
	private final HttpClient client = HttpClient.newHttpClient();

	public Connection(String protocol, String host, String port)
	{
		this.baseUrl = protocol + "://" + host + ":" + port + "/";
	}

	public void setEncodedCredentials(String encodedCredentials)
	{
		this.encodedCredentials = encodedCredentials;
	}

	public void setCredentials(String user, String pwd)
	{
		if (user != null)
			this.encodedCredentials = Base64.getEncoder().encodeToString((user + ":" + (pwd == null ? "" : pwd)).getBytes(StandardCharsets.UTF_8));
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	/** GET service/method.json with the non-null parameters; the answer's "exceptions" are thrown. */
	public JsonNode get(String path, Map<String, String> params) throws Exception
	{
		StringBuilder url = new StringBuilder(baseUrl).append(path);
		char sep = '?';
		for (Map.Entry<String, String> p : params.entrySet())
		{
			if (p.getValue() == null)
				continue;
			url.append(sep).append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
			sep = '&';
		}
		return send(HttpRequest.newBuilder(URI.create(url.toString())).GET());
	}

	/** POST a JSON body to service/method.json; the answer's "exceptions" are thrown. */
	public JsonNode post(String path, Object body) throws Exception
	{
		String json = MAPPER.writeValueAsString(body);
		return send(HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)));
	}

	private JsonNode send(HttpRequest.Builder builder) throws Exception
	{
		if (encodedCredentials != null)
			builder.header("Authorization", "Basic " + encodedCredentials);
		HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (response.statusCode() >= 400)
			throw new Exception("HTTP " + response.statusCode() + " from " + response.uri() + ": " + response.body());
		JsonNode answer = MAPPER.readTree(response.body());
		JsonNode exceptions = answer.get("exceptions");
		if (exceptions != null && exceptions.size() > 0)
			throw new ArrayOfEspException(MAPPER.treeToValue(exceptions, EspException[].class));
		return answer;
	}
}
