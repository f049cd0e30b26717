/*
 * Serializes the base class's result map to JSON with two Jackson mappers, one compact and one
 * with indented output, and reports application/json as the MIME type.
 */
package org.callavik.HIPIE.ws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

public class WsResponseJson extends WsResponseBase
{
	ObjectMapper om = JsonMapper.GetMapper();
	ObjectMapper omprettyprint = JsonMapper.GetMapper();
	
	WsResponseJson(String url, Map<String, String[]> pms)
	{
		super(url, pms);
		omprettyprint.enable(SerializationFeature.INDENT_OUTPUT);
	}

	@Override
	public String getMimeType()
	{
		return "application/json";
	}

	@Override
	public String getResult(boolean prettyprint) throws Exception
	{
		if (prettyprint)
		{
			omprettyprint.enable(SerializationFeature.INDENT_OUTPUT);
			return omprettyprint.writeValueAsString(getResultObject());
		}
		
		return om.writeValueAsString(getResultObject());
	}
}
