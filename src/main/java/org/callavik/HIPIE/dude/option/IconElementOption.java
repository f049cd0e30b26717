/*
 * Validates the ICON option of a visualization and reports graph_Vertex as its JSON chart type.
 */
package org.callavik.HIPIE.dude.option;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

public class IconElementOption extends VizEnumElementOption
{

	public IconElementOption(ElementOption eo)
	{
		super(eo);
	}
	
	/**
	 * Adds to the base checks a DUPLICATE_OPTION error when more than one ICON option is present.
	 * It adds another for each FLAG option whose first parameter names the same data field as this
	 * icon's first parameter.
	 */
	@Override
	public ErrorBlock validate()
	{
		VisualElement ve = getVisualElement();
		ErrorBlock eb = super.validate();
		if (count()>1)
		{
			try
			{
				eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_OPTION, "Only one ICON option is allowed for a visualization"));
			}
			catch (Exception e)
			{
				e.printStackTrace(); // error creation problem - this should really never happen
			}
		}
		
		if (ve!=null && ve.hasOption("FLAG"))
		{
			ElementOption flg=ve.getOption("FLAG");
			for (int i=0; i<flg.count(); i++)
			{
				ElementOption fg=flg.get(i);
				if (this.getParamCount()>0 && fg.getParamCount()>0 && fg.getParam(0).equals(this.getParam(0)))
				{
					try
					{
						eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_OPTION, 
								"The data field "+this.getParam(0)+" cannot be used for both a FLAG and ICON for the same visualization"));
					}
					catch (Exception e)
					{
						e.printStackTrace(); // error creation problem - this should really never happen
					}
				}
			}
		}
		return(eb);
	}

	/**
	 * Uses no instance data, so it runs exactly the checks of validate().
	 */
	@Override
	public ErrorBlock validate(ContractInstance ci)
	{
		return validate();
	}
	@Override
	public String getJsonCharttype()
	{
		return "graph_Vertex";
	}

}
