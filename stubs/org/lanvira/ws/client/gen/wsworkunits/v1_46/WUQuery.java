// Stand-in for the data platform's web-service client: message type of the workunit service: a workunit
// query; each value set narrows it.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

/**
 * Unlike the query request it imitates, this one holds only eight filters; dates, ECL text,
 * sorting and paging cannot be set on it, and getWorkunits sends them as null.
 */
public class WUQuery
{
	private String wuid;
	private String jobname;
	private String cluster;
	private String owner;
	private String state;
	private String applicationName;
	private String applicationKey;
	private String applicationData;

	public String getWuid() { return wuid; }
	public void setWuid(String wuid) { this.wuid = wuid; }
	public String getJobname() { return jobname; }
	public void setJobname(String jobname) { this.jobname = jobname; }
	public String getCluster() { return cluster; }
	public void setCluster(String cluster) { this.cluster = cluster; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getApplicationName() { return applicationName; }
	public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
	public String getApplicationKey() { return applicationKey; }
	public void setApplicationKey(String applicationKey) { this.applicationKey = applicationKey; }
	public String getApplicationData() { return applicationData; }
	public void setApplicationData(String applicationData) { this.applicationData = applicationData; }
}
