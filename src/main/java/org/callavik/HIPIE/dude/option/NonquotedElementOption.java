/*
 * Leaves every parameter exactly as written when serializing, ignoring forceQuotes.
 */
package org.callavik.HIPIE.dude.option;

public class NonquotedElementOption extends ElementOption
{

	public NonquotedElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public String formatParam(String val, boolean forceQuotes)
	{
		return val;
	}

}
