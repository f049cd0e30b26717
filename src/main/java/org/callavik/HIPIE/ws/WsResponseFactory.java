/*
 * Picks the response format from the URL as a singleton: only a URL containing /json, ignoring
 * case, yields a WsResponseJson, and any other URL, including null, throws.
 */
package org.callavik.HIPIE.ws;

import java.util.Map;

public class WsResponseFactory
{
	private static WsResponseFactory rfactor = new WsResponseFactory();
	
	public static WsResponseFactory getInstance()
	{
		return rfactor;
	}
	
	public IWsResponse getResponse(String url, Map<String,String[]> params) throws Exception
	{
		if (url != null && url.toLowerCase().contains("/json") )
		{
			return new WsResponseJson(url,params);
		}
		else
		{
			throw new Exception("No format defined in url " + url + ", looking for /json, /xml, etc");
		}
	}
}
