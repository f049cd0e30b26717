/*
 * Holds one web-service call: the request URL and parameters, a result object, and two ErrorBlocks
 * that keep errors and informational messages apart. getResultObject assembles only the parts that
 * are present for format subclasses to serialize. Errors added through addError and addErrors get
 * the request string as additional info when they carry none.
 */
package org.callavik.HIPIE.ws;

import java.util.HashMap;
import java.util.Map;

import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.lanvira.error.HError;

public class WsResponseBase implements IWsResponse
{
	String requestUrl;
	Map<String,String[]> requestParams;
	String mimetype;
	Object responseObj;
	ErrorBlock errors = new ErrorBlock();
	ErrorBlock info = new ErrorBlock();
	
	WsResponseBase(String url, Map<String,String[]> pms)
	{
		requestUrl = url;
		requestParams = pms;
	}
	
	@Override
	public String getRequestUrl()
	{
		if (requestUrl == null)
		{
			return "";
		}
		
		return requestUrl;
	}
	
	@Override
	public void setRequestUrl(String requestUrl)
	{
		this.requestUrl = requestUrl;
	}
	
	@Override
	public Map<String, String[]> getRequestParams()
	{
		return requestParams;
	}

	@Override
	public void setRequestParams(Map<String, String[]> requestParams)
	{
		this.requestParams = requestParams;
	}

	@Override
	public String getMimeType()
	{
		return mimetype;
	}

	@Override
	public void setWsResponseObj(Object obj)
	{
		responseObj = obj;
	}

	@Override
	public ErrorBlock getErrors()
	{
		return errors;
	}
	
	/**
	 * Keys appear only when there is content, so a call with no errors and no info produces just
	 * response.
	 */
	protected HashMap<String, Object> getResultObject()
	{
		HashMap<String, Object> hm = new HashMap<String, Object>();
		
		if (responseObj != null)
		{
			hm.put("response", responseObj);
		}
		if (errors != null && errors.size() > 0)
		{
			hm.put("errors", getErrors());	
		}
		if (info != null && info.size() > 0)
		{
			hm.put("info", getInfo());	
		}
		
		return hm;
	}

	/**
	 * The base class returns null; format subclasses such as WsResponseJson produce the text.
	 */
	@Override
	public String getResult(boolean prettyprint) throws Exception
	{
		return null;
	}

	@Override
	public String getResult() throws Exception
	{
		return getResult(false);
	}
	
	@Override
	public void addError(HError err)
	{
		if (err.getAdditionalInfo() == null || err.getAdditionalInfo().isEmpty())
		{
			err.setAdditionalInfo(getRequestString());
		}
		
		errors.add(err);
	}
	
	@Override
	public void addInfo(String errText)
	{
		HError herr = new HError(HError.ErrorLevel.INFO, HipieErrorType.UNKNOWN, HipieErrorCode.INFO, errText);
		herr.setAdditionalInfo(getRequestString());
		info.add(herr);
	}
	
	/**
	 * INFO-level entries go to the info block and all other levels to errors, so a mixed block
	 * from a service is split here.
	 */
	@Override
	public void addErrors(ErrorBlock errs)
	{
		for(HError err : errs)
		{
			if (err.getAdditionalInfo() == null || err.getAdditionalInfo().isEmpty())
			{
				err.setAdditionalInfo(getRequestString());
			}
			
			if (err.getErrorLevel().equals(HError.ErrorLevel.INFO))
			{
				info.add(err);
			}
			else
			{
				errors.add(err);
			}
		}
	}

	@Override
	public ErrorBlock getInfo()
	{
		return info;
	}
	
	@Override
	public void addError(HipieErrorType errType, HipieErrorCode errCode, String errText)
	{
		HError herr = new HError(HError.ErrorLevel.ERROR, errType, errCode, errText);
		addError(herr);
	}
	
	/**
	 * Rebuilds the request as the URL, then ? and key=value pairs joined by &, one pair per array
	 * value in the map's iteration order; for example a/json with username [bob] and id [1, 2]
	 * gives a/json?username=bob&id=1&id=2 when iterated in that order.
	 */
	@Override
	public String getRequestString()
	{
		StringBuilder sb = new StringBuilder(getRequestUrl());
		
		if (requestParams != null)
		{
			sb.append("?");
			int paramnum = 1;
			
			for(Map.Entry<String, String[]> item : requestParams.entrySet())
			{
				if (item.getValue() == null)
				{
					continue;
				}
				
				for(int i=0; i < item.getValue().length; i++)
				{
					sb.append(item.getKey())
					.append("=")
					.append(item.getValue()[i]);
					
					if (i < item.getValue().length - 1)
					{
						sb.append("&");
					}
				}
				
				// The separator between keys is based on each entry's position among all map
				// entries.
				if (paramnum < requestParams.size())
				{
					sb.append("&");
				}
				
				paramnum++;
			}
		}
		
		return sb.toString();
	}
}
