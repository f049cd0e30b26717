// Stand-in for the data platform's web-service client: the general client, giving the platform's clusters and
// the attribute service on a port. It calls the local stand-in platform (org.lanvira.ws.standin).
package org.lanvira.ws.client;

import org.lanvira.ws.client.extended.HPCCWsAttributesClient;
import org.lanvira.ws.client.platform.Platform;

public class HPCCWsClient
{
	private final Platform platform;
	private final HPCCWsTopologyClient topology;

	public HPCCWsClient(Platform platform, HPCCWsTopologyClient topology)
	{
		this.platform = platform;
		this.topology = topology;
	}

	public String[] getAvailableClusterGroups() throws Exception
	{
		return topology.getClusterGroups();
	}

	public String[] getAvailableClusterNames(String clusterGroupName) throws Exception
	{
		return topology.getClusterNames(clusterGroupName);
	}

	public HPCCWsAttributesClient getWsAttributesClient(String port)
	{
		return new HPCCWsAttributesClient(platform.connect(port));
	}
}
