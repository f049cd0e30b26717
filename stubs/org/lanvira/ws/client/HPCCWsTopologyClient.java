// Stand-in for the data platform's web-service client: the topology service (cluster groups and their
// clusters) of the local stand-in platform (org.lanvira.ws.standin).
package org.lanvira.ws.client;

import java.util.Collections;

import org.lanvira.ws.client.utils.Connection;

public class HPCCWsTopologyClient
{
	private final Connection connection;

	public HPCCWsTopologyClient(Connection connection)
	{
		this.connection = connection;
	}

	public String[] getClusterGroups() throws Exception
	{
		return Connection.MAPPER.treeToValue(connection.get("WsTopology/ClusterGroups.json", Collections.emptyMap()).get("groups"), String[].class);
	}

	public String[] getClusterNames(String clusterGroupName) throws Exception
	{
		return Connection.MAPPER.treeToValue(connection.get("WsTopology/ClusterNames.json", Collections.singletonMap("Group", clusterGroupName)).get("clusters"), String[].class);
	}
}
