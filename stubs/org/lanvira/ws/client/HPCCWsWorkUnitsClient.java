// Stand-in for the data platform's web-service client: the workunit service - submit ECL to compile or run,
// watch a run, read and query workunits and their results - of the local stand-in platform
// (org.lanvira.ws.standin).
package org.lanvira.ws.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLWorkunit;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUInfoResponse;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUQuery;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUQueryResponse;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUResult;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.WUResultResponse;
import org.lanvira.ws.client.platform.WorkunitInfo;
import org.lanvira.ws.client.utils.Connection;

public class HPCCWsWorkUnitsClient
{
	/** States after which a workunit no longer changes by itself. */
	private static final List<String> FINISHED = Arrays.asList("compiled", "completed", "failed", "aborted");

	private final Connection connection;

	public HPCCWsWorkUnitsClient(Connection connection)
	{
		this.connection = connection;
	}

	public WorkunitInfo compileWUFromECL(WorkunitInfo wu) throws Exception
	{
		return new WorkunitInfo(submit(wu, "compile"));
	}

	/** Submits the ECL to run and watches it, every sleepMillis, until it finishes or maxMonitorMillis pass. */
	public String createAndRunWUFromECLAndGetWUID(WorkunitInfo wu) throws Exception
	{
		String wuid = submit(wu, "run").getWuid();
		waitForFinish(wuid, wu.getMaxMonitorMillis(), wu.getSleepMillis());
		return wuid;
	}

	public WorkunitInfo getWUInfo(String wuid) throws Exception
	{
		return new WorkunitInfo(info(wuid));
	}

	/** One workunit, with only the parts asked for; the stand-in keeps no graphs, source files, timers or workflows. */
	public WUInfoResponse getWUInfo(String wuid, boolean includeExceptions, boolean includeGraphs, boolean includeSourceFiles,
			boolean includeResults, boolean includeResultViewNames, boolean includeApplicationValues, boolean includeTimers,
			boolean includeWorkflows, boolean includeDebugValues, boolean includeNamedValues) throws Exception
	{
		ECLWorkunit wu = info(wuid);
		if (!includeExceptions)
			wu.setExceptions(null);
		if (!includeResults)
			wu.setResults(null);
		if (!includeApplicationValues)
			wu.setApplicationValues(null);
		if (!includeNamedValues)
			wu.setNamedValues(null);
		WUInfoResponse response = new WUInfoResponse();
		response.setWorkunit(wu);
		return response;
	}

	public ArrayList<WorkunitInfo> getWorkunits(WUQuery query) throws Exception
	{
		WUQueryResponse response = workUnitUQuery(query.getWuid(), query.getJobname(), query.getCluster(), query.getOwner(), query.getState(),
				null, null, query.getApplicationName(), query.getApplicationKey(), query.getApplicationData(), null, null, null, null, null);
		ArrayList<WorkunitInfo> found = new ArrayList<WorkunitInfo>();
		for (ECLWorkunit wu : response.getWorkunits())
			found.add(new WorkunitInfo(wu));
		return found;
	}

	/** A named result of a workunit; with waitForCompletion a running workunit is first watched until it finishes. */
	public WUResultResponse getWorkunitResult(WUResult request, boolean waitForCompletion) throws Exception
	{
		if (waitForCompletion)
			waitForFinish(request.getWuid(), Long.MAX_VALUE, 1000);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Wuid", request.getWuid());
		params.put("ResultName", request.getResultName());
		WUResultResponse response = new WUResultResponse();
		response.setResult(connection.get("WsWorkunits/WUResult.json", params).get("result").asText());
		return response;
	}

	/**
	 * The workunits matching every value given (null: any). A job name may hold * and ? and matches the start of
	 * the name, in any letter case; dates are yyyy-MM-dd; most recent first, at most pageSize from pageStartFrom.
	 */
	public WUQueryResponse workUnitUQuery(String wuid, String jobname, String cluster, String owner, String state,
			String startDate, String endDate, String applicationName, String applicationKey, String applicationData,
			String ecl, Boolean descending, Integer lastNDays, Integer pageSize, Integer pageStartFrom) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Wuid", wuid);
		params.put("Jobname", jobname);
		params.put("Cluster", cluster);
		params.put("Owner", owner);
		params.put("State", state);
		params.put("StartDate", startDate);
		params.put("EndDate", endDate);
		params.put("ApplicationName", applicationName);
		params.put("ApplicationKey", applicationKey);
		params.put("ApplicationData", applicationData);
		params.put("ECL", ecl);
		params.put("Descending", descending == null ? null : String.valueOf(descending));
		params.put("LastNDays", lastNDays == null ? null : String.valueOf(lastNDays));
		params.put("PageSize", pageSize == null ? null : String.valueOf(pageSize));
		params.put("PageStartFrom", pageStartFrom == null ? null : String.valueOf(pageStartFrom));
		WUQueryResponse response = new WUQueryResponse();
		response.setWorkunits(Connection.MAPPER.treeToValue(connection.get("WsWorkunits/WUQuery.json", params).get("workunits"), ECLWorkunit[].class));
		return response;
	}

	private ECLWorkunit submit(WorkunitInfo wu, String action) throws Exception
	{
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("action", action);
		body.put("ecl", wu.getECL());
		body.put("jobname", wu.getJobname());
		body.put("owner", wu.getOwner());
		body.put("cluster", wu.getCluster());
		body.put("resultLimit", wu.getResultCount());
		body.put("applicationValues", wu.getApplicationValues());
		body.put("namedValues", wu.getNamedValues());
		body.put("debugValues", wu.getDebugValues());
		JsonNode answer = connection.post("WsWorkunits/WUSubmit.json", body);
		return Connection.MAPPER.treeToValue(answer.get("workunit"), ECLWorkunit.class);
	}

	private ECLWorkunit info(String wuid) throws Exception
	{
		JsonNode answer = connection.get("WsWorkunits/WUInfo.json", java.util.Collections.singletonMap("Wuid", wuid));
		return Connection.MAPPER.treeToValue(answer.get("workunit"), ECLWorkunit.class);
	}

	private void waitForFinish(String wuid, long maxMonitorMillis, long sleepMillis) throws Exception
	{
		long end = System.currentTimeMillis() + maxMonitorMillis;
		if (end < 0)
			end = Long.MAX_VALUE;
		while (!FINISHED.contains(info(wuid).getState()) && System.currentTimeMillis() < end)
			Thread.sleep(Math.max(sleepMillis, 10));
	}
}
