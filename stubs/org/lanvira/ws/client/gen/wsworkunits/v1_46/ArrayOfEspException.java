// Stand-in for the data platform's web-service client: message type of the workunit service: the faults of
// one call to the stand-in platform, thrown by the client classes.
package org.lanvira.ws.client.gen.wsworkunits.v1_46;

public class ArrayOfEspException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final EspException[] exception;

	public ArrayOfEspException(EspException[] exception)
	{
		super(joinMessages(exception));
		this.exception = exception;
	}

	public EspException[] getException()
	{
		return exception;
	}

	private static String joinMessages(EspException[] exception)
	{
		StringBuilder sb = new StringBuilder();
		for (EspException e : exception)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(e.getCode()).append(": ").append(e.getMessage());
		}
		return sb.toString();
	}
}
