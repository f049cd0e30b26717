/*
 * Serializes NULL option values as a comma-separated list inside parentheses. Values are quoted
 * only when the container's type is FIELD or a text type according to Utility.IsTextType.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;

import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.utils.Utility;

public class NullElementOption extends ElementOption
{

	public NullElementOption(ElementOption eo)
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
				String txt = sparms.get(i).toString();
				// For such containers, an empty value is first replaced by a pair of double quotes
				// so that an empty null is still written out. For other containers, the value is
				// appended unchanged.
				if (txt==null || txt.equals("")) {
					if (getContainer() != null && getContainer().getType() != null)
					if (getContainer().getType().equals("FIELD") || Utility.IsTextType(getContainer().getType()))
						txt = "\"\"";
				}
				if (getContainer() != null && getContainer().getType() != null)
					if (getContainer().getType().equals("FIELD") || Utility.IsTextType(getContainer().getType()))
						sb.append(Utility.AddQuotes(txt,true));
					else
						sb.append(txt);
				else
					sb.append(txt);
				if (i<sparms.size()-1)
					sb.append(",");
			}
			sb.append(")");
		}
		return sb.toString();
	}

}
