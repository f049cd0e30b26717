// Stand-in for the data platform's web-service client: message type of the workunit service: a named value
// (a stored input or a debug value) given to a workunit.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class NamedValue
{
	private String name;
	private String value;

	public NamedValue() {}
	public NamedValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
