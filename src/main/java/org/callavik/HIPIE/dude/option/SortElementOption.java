/*
 * Marks the visualization sort option as serialized as a JSON array.
 */
package org.callavik.HIPIE.dude.option;

public class SortElementOption extends VisualElementOption
{
	public SortElementOption(ElementOption eo)
	{
		super(eo);
	}
	@Override
	public boolean isJSONArray()
	{
		return true;
	}
}
