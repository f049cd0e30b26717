// Stand-in for the data platform's web-service client: message type of the file (DFU) service: a file query
// by logical name and node group (cluster); a null value does not narrow it.
package org.lanvira.ws.client.gen.wsdfu.v1_29;

public class DFUQueryRequest
{
	private String logicalName;
	private String nodeGroup;

	public String getLogicalName() { return logicalName; }
	public void setLogicalName(String logicalName) { this.logicalName = logicalName; }
	public String getNodeGroup() { return nodeGroup; }
	public void setNodeGroup(String nodeGroup) { this.nodeGroup = nodeGroup; }
}
