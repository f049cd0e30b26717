// Stand-in for the data platform's web-service client: message type of the workunit service: a value a
// program (application) keeps on a workunit under a name.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class ApplicationValue
{
	private String application;
	private String name;
	private String value;

	public ApplicationValue() {}
	public ApplicationValue(String application, String name, String value)
	{
		this.application = application;
		this.name = name;
		this.value = value;
	}

	public String getApplication() { return application; }
	public void setApplication(String application) { this.application = application; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
