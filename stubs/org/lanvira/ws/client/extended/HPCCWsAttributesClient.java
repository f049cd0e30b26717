// Stand-in for the data platform's web-service client: the attribute service - modules of named texts (ecl,
// kel, dud, cmp) to find, read, create, update and delete - of the local stand-in platform (org.lanvira.ws.standin).
// A null type means ecl, except in findItems, where it means any type.
package org.lanvira.ws.client.extended;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lanvira.ws.client.gen.extended.wsattributes.v1_21.ECLAttribute;
import org.lanvira.ws.client.utils.Connection;

public class HPCCWsAttributesClient
{
	private final Connection connection;

	public HPCCWsAttributesClient(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * The attributes matching every value given (null: any): module, attribute name and type exactly (any letter
	 * case), last changed by modifiedBy, text containing pattern, changed at or after changedSince (yyyy-MM-dd...).
	 */
	public ECLAttribute[] findItems(String moduleName, String attributeName, String type, String modifiedBy, String pattern,
			String changedSince) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("ModuleName", moduleName);
		params.put("AttributeName", attributeName);
		params.put("Type", type);
		params.put("ModifiedBy", modifiedBy);
		params.put("Pattern", pattern);
		params.put("ChangedSince", changedSince);
		return Connection.MAPPER.treeToValue(connection.get("WsAttributes/FindAttributes.json", params).get("attributes"), ECLAttribute[].class);
	}

	public String getAttributeText(String moduleName, String attributeName, String type) throws Exception
	{
		return Connection.MAPPER.treeToValue(connection.get("WsAttributes/GetAttribute.json", key(moduleName, attributeName, type))
				.get("attribute"), ECLAttribute.class).getText();
	}

	public boolean attributeExists(String moduleName, String attributeName, String type) throws Exception
	{
		return findItems(moduleName, attributeName, type == null ? "ecl" : type, null, null, null).length > 0;
	}

	/** Fails if the attribute exists; with checkin the comment is kept in the platform's check-in log. */
	public ECLAttribute createAttribute(String moduleName, String attributeName, String type, String text, boolean checkin, String comment)
			throws Exception
	{
		return save(moduleName, attributeName, type, text, checkin, comment, true);
	}

	/** Fails if the attribute does not exist; with checkin the comment is kept in the platform's check-in log. */
	public ECLAttribute updateAttribute(String moduleName, String attributeName, String type, String text, boolean checkin, String comment)
			throws Exception
	{
		return save(moduleName, attributeName, type, text, checkin, comment, false);
	}

	/** Fails if the attribute does not exist. */
	public void deleteAttribute(String moduleName, String attributeName, String type) throws Exception
	{
		connection.post("WsAttributes/DeleteAttribute.json", key(moduleName, attributeName, type));
	}

	private ECLAttribute save(String moduleName, String attributeName, String type, String text, boolean checkin, String comment, boolean create)
			throws Exception
	{
		Map<String, Object> body = new LinkedHashMap<String, Object>(key(moduleName, attributeName, type));
		body.put("Text", text);
		body.put("Checkin", checkin);
		body.put("Comment", comment);
		body.put("Create", create);
		return Connection.MAPPER.treeToValue(connection.post("WsAttributes/SaveAttribute.json", body).get("attribute"), ECLAttribute.class);
	}

	private static Map<String, String> key(String moduleName, String attributeName, String type)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("ModuleName", moduleName);
		params.put("AttributeName", attributeName);
		params.put("Type", type == null ? "ecl" : type);
		return params;
	}
}
