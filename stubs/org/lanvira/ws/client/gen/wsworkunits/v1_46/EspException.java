// Stand-in for the data platform's web-service client: message type of the workunit service, one fault the
// stand-in platform (org.lanvira.ws.standin) answers with.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class EspException
{
	private Integer code;
	private String message;

	public Integer getCode() { return code; }
	public void setCode(Integer code) { this.code = code; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
