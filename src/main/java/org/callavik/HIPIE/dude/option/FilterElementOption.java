/*
 * Serializes filter parameters as a comma-separated list inside parentheses, passing each value
 * through formatParam. The suboption text is appended just before the closing parenthesis. With
 * nothing to serialize, the result is an empty string.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;

import org.callavik.HIPIE.dude.FieldInstance;

public class FilterElementOption extends VisualElementOption
{

	public FilterElementOption(ElementOption eo)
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
				String txt = sparms.get(i).toString(false);
				txt = this.formatParam(txt, forceQuotes);
				sb.append(txt);
				if (i<sparms.size()-1)
					sb.append(",");
			}
			sb.append(this.suboptionsToString());
			sb.append(")");
		}
		return sb.toString();
	}
}
