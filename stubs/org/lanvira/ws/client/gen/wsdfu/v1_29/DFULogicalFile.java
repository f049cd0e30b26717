// Stand-in for the data platform's web-service client: message type of the file (DFU) service: a logical file,
// or (with no name) a scope below the scope that was listed.
package org.lanvira.ws.client.gen.wsdfu.v1_29;

/**
 * Unlike the file message it imitates, this one has no size, part count or description, and of the
 * record counts it keeps only intRecordCount.
 */
public class DFULogicalFile
{
	private String name;
	private String directory;
	private String clusterName;
	private String nodeGroup;
	private String owner;
	private String modified;
	private Long intRecordCount;
	private Boolean isSuperfile = false;
	private Boolean isCompressed = false;
	private Boolean fromRoxieCluster = false;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDirectory() { return directory; }
	public void setDirectory(String directory) { this.directory = directory; }
	public String getClusterName() { return clusterName; }
	public void setClusterName(String clusterName) { this.clusterName = clusterName; }
	public String getNodeGroup() { return nodeGroup; }
	public void setNodeGroup(String nodeGroup) { this.nodeGroup = nodeGroup; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
	public String getModified() { return modified; }
	public void setModified(String modified) { this.modified = modified; }
	public Long getIntRecordCount() { return intRecordCount; }
	public void setIntRecordCount(Long intRecordCount) { this.intRecordCount = intRecordCount; }
	public Boolean getIsSuperfile() { return isSuperfile; }
	public void setIsSuperfile(Boolean isSuperfile) { this.isSuperfile = isSuperfile; }
	public Boolean getIsCompressed() { return isCompressed; }
	public void setIsCompressed(Boolean isCompressed) { this.isCompressed = isCompressed; }
	public Boolean getFromRoxieCluster() { return fromRoxieCluster; }
	public void setFromRoxieCluster(Boolean fromRoxieCluster) { this.fromRoxieCluster = fromRoxieCluster; }
}
