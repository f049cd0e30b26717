/*
 * Holds either an ErrorManager's formatted errors or one output string; the getter for the other
 * returns null.
 */
package org.lanvira.kel;

import org.lanvira.kel.admin.ErrorManager;

public class CompilerOutputs
{
	private String[] errors = null;
	private String output = null;
	
	public CompilerOutputs(ErrorManager errors)
	{
		this.errors = errors.getFormattedErrors().toArray(new String[0]);
	}
	
	public CompilerOutputs(String output)
	{
		this.output = output;
	}

	public String[] getErrors()
	{
		return errors;
	}

	public String getOutput()
	{
		return output;
	}
}
