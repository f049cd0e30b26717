// Stand-in for the data platform's web-service client: message type of the workunit service: the answer to
// a request for one workunit.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class WUInfoResponse
{
	private ECLWorkunit workunit;

	public ECLWorkunit getWorkunit() { return workunit; }
	public void setWorkunit(ECLWorkunit workunit) { this.workunit = workunit; }
}
