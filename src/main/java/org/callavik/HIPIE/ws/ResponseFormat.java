package org.callavik.HIPIE.ws;

/**  
 * Identifies the type of response to send
 *
 */
public enum ResponseFormat
{
	/**
	 * JSON is the only response format defined.
	 */
	JSON
}
