// Stand-in for the data platform's web-service client: message type of the workunit service: the text of
// one named result of a workunit.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class WUResultResponse
{
	private String result;

	public String getResult() { return result; }
	public void setResult(String result) { this.result = result; }
}
