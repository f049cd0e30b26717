// Stand-in for the data platform's web-service client: one platform (its address and credentials), handing out
// the client of each of its services. They call the local stand-in platform (org.lanvira.ws.standin).
package org.lanvira.ws.client.platform;

import org.lanvira.ws.client.HPCCWsClient;
import org.lanvira.ws.client.HPCCWsDFUClient;
import org.lanvira.ws.client.HPCCWsTopologyClient;
import org.lanvira.ws.client.HPCCWsWorkUnitsClient;
import org.lanvira.ws.client.utils.Connection;

public class Platform
{
	private final String protocol;
	private final String host;
	private final String user;
	private final String pwd;
	private final Connection connection;

	private Platform(String protocol, String host, Integer port, String user, String pwd)
	{
		this.protocol = protocol;
		this.host = host;
		this.user = user;
		this.pwd = pwd;
		this.connection = connect(String.valueOf(port));
	}

	public static Platform get(String protocol, String host, Integer port, String user, String pwd)
	{
		return new Platform(protocol, host, port, user, pwd);
	}

	/** A connection to another port of the same host, with the same credentials. */
	public Connection connect(String port)
	{
		Connection c = new Connection(protocol, host, port);
		c.setCredentials(user, pwd);
		return c;
	}

	public HPCCWsClient getHPCCWSClient()
	{
		return new HPCCWsClient(this, getWsTopologyClient());
	}

	public HPCCWsDFUClient getWsDfuClient()
	{
		return new HPCCWsDFUClient(connection);
	}

	public HPCCWsWorkUnitsClient getWsWorkunitsClient()
	{
		return new HPCCWsWorkUnitsClient(connection);
	}

	public HPCCWsTopologyClient getWsTopologyClient()
	{
		return new HPCCWsTopologyClient(connection);
	}
}
