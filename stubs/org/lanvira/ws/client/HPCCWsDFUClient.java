// Stand-in for the data platform's web-service client: the file (DFU) service - logical files by scope, and
// a file's columns - of the local stand-in platform (org.lanvira.ws.standin).
package org.lanvira.ws.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lanvira.ws.client.gen.wsdfu.v1_29.DFUDataColumn;
import org.lanvira.ws.client.gen.wsdfu.v1_29.DFULogicalFile;
import org.lanvira.ws.client.gen.wsdfu.v1_29.WsDfuServiceProxy;
import org.lanvira.ws.client.utils.Connection;

public class HPCCWsDFUClient
{
	private final Connection connection;

	public HPCCWsDFUClient(Connection connection)
	{
		this.connection = connection;
	}

	/** The columns of a logical file; a file kept as delimited text has its header split at fieldSeparator. */
	public ArrayList<DFUDataColumn> getDatasetFields(String logicalName, String clusterName, String fieldSeparator) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Name", logicalName);
		params.put("Cluster", clusterName);
		params.put("Separator", fieldSeparator);
		DFUDataColumn[] columns = Connection.MAPPER.treeToValue(connection.get("WsDfu/DFUFileFields.json", params).get("columns"), DFUDataColumn[].class);
		return new ArrayList<DFUDataColumn>(Arrays.asList(columns));
	}

	/** The files directly in a scope, and its sub-scopes as entries with a directory and no name. */
	public DFULogicalFile[] getFiles(String scope) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Scope", scope == null ? "" : scope);
		return Connection.MAPPER.treeToValue(connection.get("WsDfu/DFUQuery.json", params).get("files"), DFULogicalFile[].class);
	}

	public WsDfuServiceProxy getSoapProxy()
	{
		return new WsDfuServiceProxy(connection);
	}
}
