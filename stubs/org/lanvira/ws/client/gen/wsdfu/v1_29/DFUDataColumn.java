// Stand-in for the data platform's web-service client: message type of the file (DFU) service: one column
// (field) of a logical file.
package org.lanvira.ws.client.gen.wsdfu.v1_29;

public class DFUDataColumn
{
	private String columnLabel;
	private String columnType;

	public String getColumnLabel() { return columnLabel; }
	public void setColumnLabel(String columnLabel) { this.columnLabel = columnLabel; }
	public String getColumnType() { return columnType; }
	public void setColumnType(String columnType) { this.columnType = columnType; }
}
