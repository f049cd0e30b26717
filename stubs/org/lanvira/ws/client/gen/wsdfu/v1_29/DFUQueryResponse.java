// Stand-in for the data platform's web-service client: message type of the file (DFU) service: the logical
// files a query found.
package org.lanvira.ws.client.gen.wsdfu.v1_29;

public class DFUQueryResponse
{
	private DFULogicalFile[] DFULogicalFiles;

	public DFULogicalFile[] getDFULogicalFiles() { return DFULogicalFiles; }
	public void setDFULogicalFiles(DFULogicalFile[] DFULogicalFiles) { this.DFULogicalFiles = DFULogicalFiles; }
}
