// Stand-in for the data platform's web-service client: message type of the workunit service: the workunits
// a query found, most recent first.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class WUQueryResponse
{
	private ECLWorkunit[] workunits;

	public ECLWorkunit[] getWorkunits() { return workunits; }
	public void setWorkunits(ECLWorkunit[] workunits) { this.workunits = workunits; }
}
