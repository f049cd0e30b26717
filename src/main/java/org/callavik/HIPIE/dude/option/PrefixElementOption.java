/*
 * Serializes prefix values as a comma-separated list inside parentheses. Values that start with
 * InputElement's origin are left unquoted, and every other value is quoted with Utility.AddQuotes.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;

import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.utils.Utility;

public class PrefixElementOption extends ElementOption
{

	public PrefixElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public String paramsToString(boolean forceQuotes)
	{
		StringBuilder sb = new StringBuilder();
		ArrayList<FieldInstance> sparms = this.getParamsToSerialize();
		if (sparms!=null && sparms.size()>0)
		{
			sb.append("(");
			for (int i=0; i<sparms.size(); i++)
			{
				String val = sparms.get(i).toString();
				// values not starting with the input origin are quoted
				if(!val.startsWith(InputElement.GetOrigin()))val=Utility.AddQuotes(val);
				sb.append(val);
				if (i<sparms.size()-1)
					sb.append(",");
			}
			sb.append(")");
		}
		return sb.toString();
	}
}
