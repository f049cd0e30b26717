/*
 * Handles web-service requests for compositions, HPCC connections and visualization DDL by routing
 * each request URL to one private handler backed by an HIPIEService. get first builds the
 * IWsResponse through WsResponseFactory, so the URL must name a format such as /json or the
 * factory throws before any checks run. It then checks the URL, the parameter map and the required
 * parameters, and picks a handler by matching the URL against the path constants. Each handler
 * reads parameters from the response's stored request map, sets its result object on the response
 * and records errors there; an exception thrown from a handler is turned into an error by get. The
 * validate, run and history handlers share getCompositionInputParams, validateInputParams and
 * setInputParams, which treat every request parameter outside the reserved names as a composition
 * input.
 */
package org.callavik.HIPIE.ws;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionElement;
import org.callavik.HIPIE.CompositionInstance;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.Property;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.HttpUtility;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ApplicationValue;

public class WsHipie
{
	/**
	 * Service that every handler delegates to; it is only assigned by the constructor.
	 */
	HIPIEService hs = null;
	
	/**
	 * Path fragments that get looks for with contains() in the lowercased request URL, so each
	 * must stay lowercase or it can never match.
	 */
	public static String GET_COMPOSITIONS_URL = "wscompositions/getcompositions/";
	public static String GET_COMPOSITION_URL = "wscompositions/getcomposition/";
	public static String GET_COMPOSITION_VALIDATE_URL = "wscompositions/validate/";
	public static String GET_COMPOSITION_HISTORY_URL = "wscompositions/runhistory/";
	public static String GET_COMPOSITION_RUN_URL = "wscompositions/run/";
	public static String GET_DATABOMB_DDL_URL = "wsvisualization/getddl";
	public static String GET_CONNECTIONS = "wshpcc/getconnections/";
	
	/**
	 * Request parameter names read with HttpUtility.getParameter; uuid, hpccconnection, version
	 * and the required ones are excluded from composition inputs, while the others here are not.
	 */
	public static String COMPOSITION_ID = "uuid";
	public static String HPCC_CONNECTION_NAME = "hpccconnection";
	public static String REQUEST_SOURCE = "reqsource";
	public static String USERNAME = "username";
	public static String DUDTEXT = "dudtext";
	public static String OUTPUTFIELDS = "outputfields";
	public static String REPOSITORY = "repository";
	public static String VERSION = "version";
	
	/**
	 * Keys every request must carry; get reports one REQUIRED_PROPERTY error per missing key, and
	 * getCompositionInputParams skips them.
	 */
	static ArrayList<String> requiredParams = new ArrayList<String>()
	{
		private static final long serialVersionUID = 1L;
	{
		add(REQUEST_SOURCE);
		add(USERNAME);
      }};
	
	public WsHipie(HIPIEService hs)
	{
		this.hs = hs;
	}
	
	/**
	 * Validation errors are collected first and stop dispatch, so a map holding username but not
	 * reqsource gets one error and no handler runs. Only the presence of a key is checked, so an
	 * empty value passes here.
	 */
	public IWsResponse get(String url, Map<String,String[]> params)  throws Exception
	{
		IWsResponse response = null;
		
		response = WsResponseFactory.getInstance().getResponse(url,params);
		
		if (url == null)
		{
			response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Url is required");
		}
		if (params == null)
		{
			response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter map is required");
		}
		
		for(String req : requiredParams)
		{
			if (params != null)
			{
				if (!params.containsKey(req))
				{
					response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + req + " is required");
				}
			}
		}
		
		// Returning here keeps the handlers from running with a null url or params.
		if (response.getErrors().getErrors().size() > 0)
		{
			return response;
		}
		
		try
		{
			// Only the first matching fragment is dispatched; a URL that matches none gets
			// INVALID_RESOURCE.
			if (url.toLowerCase().contains(GET_COMPOSITIONS_URL))
			{
				response = getCompositions(response);
			}
			else if (url.toLowerCase().contains(GET_DATABOMB_DDL_URL))
			{
				response = getDatabombDDL(response);
			}
			else if (url.toLowerCase().contains(GET_COMPOSITION_URL))
			{
				response = getComposition(response);
			}
			else if (url.toLowerCase().contains(GET_CONNECTIONS))
			{
				response = getConnections(response);
			}
			else if (url.toLowerCase().contains(GET_COMPOSITION_VALIDATE_URL))
			{
				response = validateComposition(response);
			}
			else if (url.toLowerCase().contains(GET_COMPOSITION_RUN_URL))
			{
				response = runComposition(response);
			}
			else if (url.toLowerCase().contains(GET_COMPOSITION_HISTORY_URL))
			{
				response = getCompositionHistory(response);
			}
			else
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_RESOURCE, "Invalid URL " + url);
			}
		}
		catch (Exception e)
		{
			// Handlers wrap their failures in an Exception with a descriptive message, and that
			// message becomes the SYSTEM error text.
			response.addError(HipieErrorType.SYSTEM, HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage());
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Returns the service's composition map for the user; any failure is rethrown with a message
	 * that drops the original cause.
	 */
	private IWsResponse getCompositions(IWsResponse response) throws Exception
	{
		String userid = "";
		
		try
		{
			userid = HttpUtility.getParameter(response.getRequestParams(), USERNAME);
			
			HashMap<String, CompositionElement> comps = hs.getCompositions(userid);
			
			response.setWsResponseObj(comps);
			return response;
		}
		catch (Exception e)
		{
			throw new Exception("Error retrieving compositions for user " + userid);
		}
	}
	
	/**
	 * Builds DDL from a visualization definition. Both outputfields and dudtext are required.
	 * dudtext is used as is when it contains VISUALIZE; otherwise it must be Base64 and is decoded
	 * first. The output-field JSON is parsed before the service is called, and errors the service
	 * reports take the place of the DDL.
	 */
	private IWsResponse getDatabombDDL(IWsResponse response) throws Exception
	{
		String userid = "";
		String dudetext = "";
		String outputfields = "";
		HashMap<String, RecordInstance> outputs = new HashMap<String,RecordInstance>();
		// Receives errors from hs.getDatabomb; the catch block reports these in preference to the
		// exception message.
		ErrorBlock eb = new ErrorBlock();
		
		try
		{
			userid = HttpUtility.getParameter(response.getRequestParams(), USERNAME);
			outputfields = HttpUtility.getParameter(response.getRequestParams(), OUTPUTFIELDS);
			if (outputfields.isEmpty())
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + OUTPUTFIELDS + " is required.");
				return response;
			}
			dudetext = HttpUtility.getParameter(response.getRequestParams(), DUDTEXT);
			if (dudetext.isEmpty())
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + DUDTEXT + " is required.");
				return response;
			}
			if (!dudetext.contains("VISUALIZE"))
			{
				if (!Base64.isArrayByteBase64(dudetext.getBytes()))
				{
					response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + DUDTEXT + " is not base64 encoded or a valid VISUALIZATION definition.");
					return response;
				}
				
				// Decoded bytes become a String with the platform default charset.
				dudetext = new String(Base64.decodeBase64(dudetext.getBytes()));
			}
			
			try
			{
				outputs = Utility.getDatabombOutputFields(null,outputfields, dudetext, null, '\0', '\0', '\0',null);
			}
			catch (Exception e)
			{
				// The parse exception's message is appended right after the expected-format
				// example so the caller sees both.
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_PROPERTY_VALUE, "Parameter " + OUTPUTFIELDS + " is not a valid outputfield json block. Expecting field definitions in the format of "
						+ "{\"datasetname\":[\"fieldname1\",\"fieldname2\"]}"
						+ e.getMessage());
				return response;
			}
			
			String ddl = hs.getDatabomb(userid, dudetext, outputs, eb);
			
			// When the service reports any error, no response object is set, so the serialized
			// result carries errors but no response.
			if (eb.size() > 0)
			{
				response.addErrors(eb);
			}
			else
			{
				response.setWsResponseObj(ddl);
			}
			
		}
		catch (Exception e)
		{
			if (eb.size() > 0)
			{
				response.addErrors(eb);
			}
			else
			{
				e.printStackTrace();
				response.addError(new HError(HError.ErrorLevel.ERROR, HipieErrorType.SYSTEM, HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
			}
		}
		
		return response;
	}

	/**
	 * Returns the composition for a required uuid; if the service returns null, no response key
	 * appears in the result.
	 */
	private IWsResponse getComposition(IWsResponse response) throws Exception
	{
		String userid = "";
		String id = "";
		
		try
		{
			userid = HttpUtility.getParameter(response.getRequestParams(), USERNAME);
			id = HttpUtility.getParameter(response.getRequestParams(), COMPOSITION_ID);
			if (id.isEmpty())
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + COMPOSITION_ID + " is required.");
				return response;
			}
			
			Composition cmp = hs.getComposition(userid, id);
			
			response.setWsResponseObj(cmp);
			return response;
		}
		catch (Exception e)
		{
			throw new Exception("Error retrieving compositions for user " + userid + ":" + e.getMessage());
		}
	}
	
	/**
	 * Returns every configured HPCC connection; the username only appears in the failure message.
	 */
	private IWsResponse getConnections(IWsResponse response) throws Exception
	{
		String userid = "";
		
		try
		{
			userid = HttpUtility.getParameter(response.getRequestParams(), USERNAME);
			HashMap<String,HPCCConnection> conns = hs.getHpccManager().getConnections();
			response.setWsResponseObj(conns);
			return response;
		}
		catch (Exception e)
		{
			throw new Exception("Error retrieving hpcc Connections for user " + userid + ":" + e.getMessage());
		}
	}
	
	/**
	 * Not-found, permission and input-name errors accumulate before one check, so a caller can see
	 * several at once. cmp.validate() runs only when all of these pass, and its errors are
	 * returned together with the composition.
	 */
	private IWsResponse validateComposition(IWsResponse response) throws Exception
	{
		String userid = "";
		String id = "";
		String cmpname = "";
		try
		{
			userid = HttpUtility.getParameter(response.getRequestParams(), USERNAME);
			id = HttpUtility.getParameter(response.getRequestParams(), COMPOSITION_ID);
			if (id.isEmpty())
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + COMPOSITION_ID + " is required.");
				return response;
			}
			
			Composition cmp = hs.getComposition(userid, id);
			// Starts as the bare id so the permission message still names the requested
			// composition when it was not found.
			cmpname = id;
			if (cmp == null)
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.COMPOSITION_NOT_FOUND, "Composition with ID " + id + " not found.");
			}
			else
			{
				cmpname = cmp.getCanonicalName() + "(" + cmp.getId() + ")";
			}
			
			if (hs.getPermissionsManager().userCanRun(userid, cmp) == false)
			{
				response.addError(HipieErrorType.SECURITY, HipieErrorCode.PERMISSION_DENIED, "User " + userid + " does not have permission to validate composition " + cmpname);
			}

			// These errors go straight into the error block rather than through addError.
			response.getErrors().addAll(validateInputParams(cmp, response.getRequestParams()));
			if (response.getErrors().getErrors().size() > 0)
			{
				return response;
			}
			
			response.getErrors().addAll(cmp.validate());
			
			response.setWsResponseObj(cmp);
			return response;
		}
		catch (Exception e)
		{
			throw new Exception("Error validating composition + " + cmpname + " for user " + userid + ":" + e.getMessage());
		}
	}
	
	/**
	 * Runs a composition on a named HPCC connection. Missing uuid, unknown composition, missing or
	 * unconfigured connection, denied permission and unknown inputs all accumulate before a single
	 * early return. Input values then become element defaults, and the resulting instance is
	 * returned with its compile and run errors.
	 */
	private IWsResponse runComposition(IWsResponse response) throws Exception
	{
		String userid = "";
		String id = "";
		String conn = "";
		
		try
		{
			userid = HttpUtility.getParameter(response.getRequestParams(), USERNAME);
			id = HttpUtility.getParameter(response.getRequestParams(), COMPOSITION_ID);
			if (id.isEmpty())
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + COMPOSITION_ID + " is required.");
			}
			id = HttpUtility.getParameter(response.getRequestParams(), COMPOSITION_ID);
			
			Composition cmp = hs.getComposition(userid, id);
			String cmpname = "";
			if (cmp == null)
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.COMPOSITION_NOT_FOUND, "Composition with ID " + id + " not found.");
			}
			else
			{
				 cmpname = cmp.getCanonicalName()		+ "(" + cmp.getId() + ")";
			}
			
			conn = HttpUtility.getParameter(response.getRequestParams(), HPCC_CONNECTION_NAME);
			if (conn.isEmpty())
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + HPCC_CONNECTION_NAME + " is required.");
			}
			
			// Looked up even when the name is empty; a null result adds CONNECTION_NOT_FOUND.
			HPCCConnection hc = hs.getHpccManager().getConnection(conn);
			
			if (hc == null)
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.CONNECTION_NOT_FOUND, "HPCC Connection " + conn + " not configured.");
			}
			
			if (hs.getPermissionsManager().userCanRun(userid, cmp) == false)
			{
				response.addError(HipieErrorType.SECURITY, HipieErrorCode.PERMISSION_DENIED, "User " + userid + " does not have permission to run composition " + cmpname);
			}

			response.getErrors().addAll(validateInputParams(cmp, response.getRequestParams()));
			if (response.getErrors().getErrors().size() > 0)
			{
				return response;
			}
			
			// Safe to dereference elements here because validateInputParams has already confirmed
			// that each input names an InputElement.
			cmp = setInputParams(cmp, response.getRequestParams());

			CompositionInstance ci = hs.runComposition(cmp, hc, userid);
			
			response.setWsResponseObj(ci);
			
			// Compile and run errors are added after the instance is set, so the result carries
			// both.
			response.getErrors().addAll(ci.getCompileErrors());
			response.getErrors().addAll(ci.getRunErrors());
			
			return response;
		}
		catch (Exception e)
		{
			throw new Exception("Error running composition " + id + " for user " + userid + ":" + e.getMessage());
		}
	}
	
	/**
	 * Returns past run instances of a composition, optionally narrowed to one connection label and
	 * to runs whose workunit application values match the given input parameters.
	 */
	private IWsResponse getCompositionHistory(IWsResponse response) throws Exception
	{
		String userid = "";
		String id = "";
		String conn = "";
		
		try
		{
			userid = HttpUtility.getParameter(response.getRequestParams(), USERNAME);
			id = HttpUtility.getParameter(response.getRequestParams(), COMPOSITION_ID);
			if (id.isEmpty())
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY, "Parameter " + COMPOSITION_ID + " is required.");
			}
			
			Composition cmp = hs.getComposition(userid, id);
			String cmpname = "";
			if (cmp == null)
			{
				response.addError(HipieErrorType.VALIDATE, HipieErrorCode.COMPOSITION_NOT_FOUND, "Composition with ID " + id + " not found.");
				// Returns at once, unlike the other handlers, because everything below
				// dereferences cmp.
				return response;
			}
			else
			{
				 cmpname = cmp.getCanonicalName()		+ "(" + cmp.getId() + ")";
			}
			
			conn = HttpUtility.getParameter(response.getRequestParams(), HPCC_CONNECTION_NAME);
			
			if (hs.getPermissionsManager().userCanRun(userid, cmp) == false)
			{
				response.addError(HipieErrorType.SECURITY, HipieErrorCode.PERMISSION_DENIED, "User " + userid + " does not have permission to run composition " + cmpname);
			}

			response.getErrors().addAll(validateInputParams(cmp, response.getRequestParams()));
			if (response.getErrors().getErrors().size() > 0)
			{
				return response;
			}
			
			// Writes the request's input values into the composition as defaults before its
			// instances are refreshed.
			cmp = setInputParams(cmp, response.getRequestParams());
			
			if (conn.isEmpty())
			{
				cmp.refreshCompositionInstances(true);
			}
			else
			{
				cmp.refreshCompositionInstances(conn,true);
			}
			
			TreeMap<String, CompositionInstance>  cis = cmp.getCompositionInstances();

			//filter instances by conn name if specified
			if (conn.isEmpty() == false)
			{
				TreeMap<String, CompositionInstance> filtered = new TreeMap<String, CompositionInstance>();
				
				for(Map.Entry<String, CompositionInstance> ci : cis.entrySet())
				{
					if (ci.getValue().getHPCCConnection().label.equalsIgnoreCase(conn))
					{
						filtered.put(ci.getKey(), ci.getValue());
					}
				}
				
				cis = filtered;
			}
			
			Map<String, String[]> compInputs = getCompositionInputParams(response.getRequestParams());
			HashSet<String> filteredout = new HashSet<String>();
			
			// An instance is kept only if every input finds an application value named GLOBAL_
			// plus the upper-cased key, or exactly the key, whose value equals the first request
			// value ignoring case. For example, region=East matches GLOBAL_REGION=east. Instances
			// with no workunit or no application values are dropped.
			if (compInputs.size() > 0)
			{
				TreeMap<String, CompositionInstance> filtered = new TreeMap<String, CompositionInstance>();
				
				for(Map.Entry<String, CompositionInstance> compositionInstance : cis.entrySet())
				{
					CompositionInstance ci = compositionInstance.getValue(); 
					
					if (ci.getWorkunit() == null || ci.getWorkunit().getApplicationValues() == null )
					{
						filteredout.add(ci.getWorkunitId());
						continue;
					}
					
					boolean allMatch = true;
					for(Map.Entry<String, String[]> input  : compInputs.entrySet())
					{
						boolean matched = false;
						for(int i = 0; i< ci.getWorkunit().getApplicationValues().length; i++)
						{
							ApplicationValue ap = ci.getWorkunit().getApplicationValues()[i];
							
							if ( (ap.getName().equals("GLOBAL_" + input.getKey().toUpperCase()) 
									|| ap.getName().equals(input.getKey()))
									&& ap.getValue().toLowerCase().equals(input.getValue()[0].toLowerCase()))
							{
								matched = true;
							}
						}
						if (!matched)
						{
							allMatch = false;
						}
					}
					if (allMatch)
					{
						filtered.put(compositionInstance.getKey(), compositionInstance.getValue());
					}
					// Every instance not kept is recorded by workunit id for the info message
					// below.
					if (!filtered.containsKey(compositionInstance.getKey()))
					{
						filteredout.add(ci.getWorkunitId());
					}
				}
				cis = filtered;
			}
			
			if (filteredout.size() > 0)
			{
				response.addInfo("The following workunits for this composition were filtered out because they did not contain the specified input parameter values:" + StringUtils.join(filteredout, ","));
			}
			
			// Instances are returned in the TreeMap's key order.
			response.setWsResponseObj(cis.values());
			return response;
		}
		catch (Exception e)
		{
			throw new Exception("Error retrieving run history for composition " + id + " for user " + userid + ":" + e.getMessage());
		}
	}
	
	/**
	 * Copies the request map minus the reserved names, so {username, reqsource, uuid, region}
	 * gives {region}; the value arrays are the same objects as in the request.
	 */
	private Map<String, String[]> getCompositionInputParams(Map<String, String[]> params)
	{
		Map<String, String[]> result = new HashMap<String,String[]>();
		
		for(String val : params.keySet())
		{
			if (requiredParams.contains(val))
			{
				continue;
			}
			
			if (HPCC_CONNECTION_NAME.equals(val))
			{
				continue;
			}

			if (COMPOSITION_ID.equals(val))
			{
				continue;
			}
			
			if (VERSION.equals(val))
			{
				continue;
			}
			
			result.put(val, params.get(val) );
		}
		
		return result;
	}
	
	/**
	 * Every input key must resolve to an InputElement of the composition, or INPUT_NOT_FOUND is
	 * added. An exception from getElement counts as missing. A null composition yields an empty
	 * block because callers report that case themselves.
	 */
	private ErrorBlock validateInputParams(Composition cmp, Map<String,String[]> params) throws Exception
	{
		ErrorBlock eb = new ErrorBlock();
		
		if (cmp == null)
		{
			return eb;
		}
		
		params = getCompositionInputParams(params);
				
		for(String val : params.keySet())
		{
			Element e = null;
			
			try
			{
				e = cmp.getElement(val);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			
			if (e == null || !(e instanceof InputElement))
			{
				eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.VALIDATE, HipieErrorCode.INPUT_NOT_FOUND, "Composition " + cmp.getName() + " does not contain input parameter " + val));
			}
		}
		
		return eb;
	}
	
	/**
	 * Stores the first value of each input as the element's DEFAULT option and skips inputs with
	 * empty arrays. Callers must run validateInputParams first, since an unknown key would make e
	 * null.
	 */
	private Composition setInputParams(Composition cmp, Map<String,String[]> params) throws Exception
	{
		Map<String, String[]> pm = getCompositionInputParams(params);
		
		for ( Map.Entry<String, String[]> item : pm.entrySet())
		{
			Element e = cmp.getElement(item.getKey());
			Property prop = new Property();
			
			if (item.getValue().length == 0)
			{
				continue;
			}
			
			prop.add(item.getValue()[0]);
			e.addOption("DEFAULT", prop);
		}
		
		return cmp;
	}

}
