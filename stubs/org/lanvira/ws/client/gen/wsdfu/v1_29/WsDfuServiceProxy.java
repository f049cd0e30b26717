// Stand-in for the data platform's web-service client: the file (DFU) service's direct calls, made to the
// stand-in platform (org.lanvira.ws.standin).
package org.lanvira.ws.client.gen.wsdfu.v1_29;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lanvira.ws.client.utils.Connection;

public class WsDfuServiceProxy
{
	private final Connection connection;

	public WsDfuServiceProxy(Connection connection)
	{
		this.connection = connection;
	}

	public DFUQueryResponse DFUQuery(DFUQueryRequest request) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("LogicalName", request.getLogicalName());
		params.put("NodeGroup", request.getNodeGroup());
		DFUQueryResponse response = new DFUQueryResponse();
		response.setDFULogicalFiles(Connection.MAPPER.treeToValue(connection.get("WsDfu/DFUQuery.json", params).get("files"), DFULogicalFile[].class));
		return response;
	}
}
