// Stand-in for the data platform's web-service client: message type of the workunit service: an error,
// warning or information message of a workunit.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class ECLException
{
	private String severity;
	private String message;
	private Integer lineNo;
	private Integer column;
	private String fileName;

	public String getSeverity() { return severity; }
	public void setSeverity(String severity) { this.severity = severity; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public Integer getLineNo() { return lineNo; }
	public void setLineNo(Integer lineNo) { this.lineNo = lineNo; }
	public Integer getColumn() { return column; }
	public void setColumn(Integer column) { this.column = column; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
}
