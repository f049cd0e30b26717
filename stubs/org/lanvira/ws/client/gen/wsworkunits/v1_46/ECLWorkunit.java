// Stand-in for the data platform's web-service client: message type of the workunit service: a workunit as
// the stand-in platform (org.lanvira.ws.standin) sends it.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

/**
 * Unlike the workunit message it imitates, this one has no graphs, source files, timers, workflows
 * or debug values, so getWUInfo's flags for those change nothing here.
 */
public class ECLWorkunit
{
	private String wuid;
	private String owner;
	private String cluster;
	private String jobname;
	private String state;
	private Integer stateID;
	private String totalThorTime;
	private Integer errorCount;
	private Integer warningCount;
	private Integer infoCount;
	private Integer resultCount;
	private ApplicationValue[] applicationValues;
	private NamedValue[] namedValues;
	private ECLResult[] results;
	private ECLException[] exceptions;

	public String getWuid() { return wuid; }
	public void setWuid(String wuid) { this.wuid = wuid; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
	public String getCluster() { return cluster; }
	public void setCluster(String cluster) { this.cluster = cluster; }
	public String getJobname() { return jobname; }
	public void setJobname(String jobname) { this.jobname = jobname; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public Integer getStateID() { return stateID; }
	public void setStateID(Integer stateID) { this.stateID = stateID; }
	public String getTotalThorTime() { return totalThorTime; }
	public void setTotalThorTime(String totalThorTime) { this.totalThorTime = totalThorTime; }
	public Integer getErrorCount() { return errorCount; }
	public void setErrorCount(Integer errorCount) { this.errorCount = errorCount; }
	public Integer getWarningCount() { return warningCount; }
	public void setWarningCount(Integer warningCount) { this.warningCount = warningCount; }
	public Integer getInfoCount() { return infoCount; }
	public void setInfoCount(Integer infoCount) { this.infoCount = infoCount; }
	public Integer getResultCount() { return resultCount; }
	public void setResultCount(Integer resultCount) { this.resultCount = resultCount; }
	public ApplicationValue[] getApplicationValues() { return applicationValues; }
	public void setApplicationValues(ApplicationValue[] applicationValues) { this.applicationValues = applicationValues; }
	public NamedValue[] getNamedValues() { return namedValues; }
	public void setNamedValues(NamedValue[] namedValues) { this.namedValues = namedValues; }
	public ECLResult[] getResults() { return results; }
	public void setResults(ECLResult[] results) { this.results = results; }
	public ECLException[] getExceptions() { return exceptions; }
	public void setExceptions(ECLException[] exceptions) { this.exceptions = exceptions; }
}
