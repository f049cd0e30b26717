/*
 * Base for options whose parameters are constants: every value is quoted with
 * Utility.AddQuotes(val,true) whatever forceQuotes says.
 */
package org.callavik.HIPIE.dude.option;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.utils.Utility;

public class QuotedElementOption extends ElementOption
{
	public QuotedElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public String formatParam(String val, boolean forceQuotes)
	{
		return Utility.AddQuotes(val,true);
	}

	@Override
	public boolean isConstant(Contract c)
	{
		return true;
	}

}
