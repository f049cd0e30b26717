// Stand-in for the data platform's web-service client: a workunit as a program sees it - what to submit (ECL,
// job name, cluster, values, how long to watch it run) and what the local stand-in platform
// (org.lanvira.ws.standin) reports of it (state, counts, results, messages). Two are equal when their wuids are.
package org.lanvira.ws.client.platform;

import java.util.Objects;

import org.lanvira.ws.client.gen.wsworkunits.v1_46.ApplicationValue;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLException;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLResult;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLWorkunit;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.NamedValue;

public class WorkunitInfo
{
	private String wuid;
	private String jobname;
	private String owner;
	private String cluster;
	private String ecl;
	private String state;
	private Integer stateID;
	private String totalThorTime;
	private Integer errorCount;
	private Integer warningCount;
	private Integer infoCount;
	private Integer resultCount;
	private long maxMonitorMillis;
	private long sleepMillis;
	private NamedValue[] debugValues;
	private NamedValue[] namedValues;
	private ApplicationValue[] applicationValues;
	private ECLResult[] results;
	private ECLException[] exceptions;

	public WorkunitInfo()
	{
	}

	public WorkunitInfo(ECLWorkunit wu)
	{
		wuid = wu.getWuid();
		jobname = wu.getJobname();
		owner = wu.getOwner();
		cluster = wu.getCluster();
		state = wu.getState();
		stateID = wu.getStateID();
		totalThorTime = wu.getTotalThorTime();
		errorCount = wu.getErrorCount();
		warningCount = wu.getWarningCount();
		infoCount = wu.getInfoCount();
		resultCount = wu.getResultCount();
		namedValues = wu.getNamedValues();
		applicationValues = wu.getApplicationValues();
		results = wu.getResults();
		exceptions = wu.getExceptions();
	}

	public String getWuid() { return wuid; }
	public String getJobname() { return jobname; }
	public void setJobname(String jobname) { this.jobname = jobname; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
	public String getCluster() { return cluster; }
	public void setCluster(String cluster) { this.cluster = cluster; }
	public String getECL() { return ecl; }
	public void setECL(String ecl) { this.ecl = ecl; }
	public String getState() { return state; }
	public Integer getStateID() { return stateID; }
	public String getTotalThorTime() { return totalThorTime; }
	public Integer getErrorCount() { return errorCount; }
	public Integer getWarningCount() { return warningCount; }
	public Integer getInfoCount() { return infoCount; }
	/** Before a run, how many result rows to keep; after, how many results the workunit has. */
	public Integer getResultCount() { return resultCount; }
	public void setResultCount(Integer resultCount) { this.resultCount = resultCount; }
	/** How long a run is watched before its wuid is handed back unfinished. */
	public long getMaxMonitorMillis() { return maxMonitorMillis; }
	public void setMaxMonitorMillis(long maxMonitorMillis) { this.maxMonitorMillis = maxMonitorMillis; }
	/** The pause between two looks at a running workunit. */
	public long getSleepMillis() { return sleepMillis; }
	public void setSleepMillis(long sleepMillis) { this.sleepMillis = sleepMillis; }
	public NamedValue[] getDebugValues() { return debugValues; }
	public void setDebugValues(NamedValue[] debugValues) { this.debugValues = debugValues; }
	public NamedValue[] getNamedValues() { return namedValues; }
	public void setNamedValues(NamedValue[] namedValues) { this.namedValues = namedValues; }
	public ApplicationValue[] getApplicationValues() { return applicationValues; }
	public void setApplicationValues(ApplicationValue[] applicationValues) { this.applicationValues = applicationValues; }
	public ECLResult[] getResults() { return results; }
	/** The workunit's errors, warnings and information messages. */
	public ECLException[] getExceptions() { return exceptions; }

	@Override
	public boolean equals(Object other)
	{
		return other instanceof WorkunitInfo && Objects.equals(wuid, ((WorkunitInfo) other).wuid);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(wuid);
	}
}
