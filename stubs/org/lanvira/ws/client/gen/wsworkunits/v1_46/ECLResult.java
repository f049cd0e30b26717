// Stand-in for the data platform's web-service client: message type of the workunit service: one named
// result of a workunit.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class ECLResult
{
	private String name;
	private String value;
	private String fileName;
	private Integer total;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public Integer getTotal() { return total; }
	public void setTotal(Integer total) { this.total = total; }
}
