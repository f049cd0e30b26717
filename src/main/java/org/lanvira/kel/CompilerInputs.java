/*
 * Holds an argument array and an input string, returned exactly as passed in.
 */
package org.lanvira.kel;

public class CompilerInputs
{
	private String[] args;
	private String input;
	
	public CompilerInputs(final String[] args, final String input)
	{
		this.args = args;
		this.input = input;
	}

	public String[] getArgs()
	{
		return args;
	}

	public String getInput()
	{
		return input;
	}
}
