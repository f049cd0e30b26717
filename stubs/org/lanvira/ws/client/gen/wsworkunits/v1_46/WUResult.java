// Stand-in for the data platform's web-service client: message type of the workunit service: a request for
// one named result of a workunit.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class WUResult
{
	private String wuid;
	private String resultName;
	private Boolean suppressXmlSchema;

	public String getWuid() { return wuid; }
	public void setWuid(String wuid) { this.wuid = wuid; }
	public String getResultName() { return resultName; }
	public void setResultName(String resultName) { this.resultName = resultName; }
	public Boolean getSuppressXmlSchema() { return suppressXmlSchema; }
	public void setSuppressXmlSchema(Boolean suppressXmlSchema) { this.suppressXmlSchema = suppressXmlSchema; }
}
