/*
 * Handles the ENABLE option, whose parameters name elements of the container's contract. validate
 * reports each parameter that names no such element. toJSON writes the container's enabled state
 * as the string "true" or "false". When the first parameter's reference source equals the
 * composition origin, that string is replaced by an ECL fragment spliced into a quoted string.
 */
package org.callavik.HIPIE.dude.option;

import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;

public class EnableElementOption extends NonquotedElementOption {
	public EnableElementOption(ElementOption eo) {
		super(eo);
	}
	
	/**
	 * Any exception, such as one from a missing container or contract, is turned into an
	 * UNCAUGHT_EXCEPTION error for that parameter, and the loop moves on to the next one.
	 */
	public ErrorBlock validate()
	{
		ErrorBlock eb = new ErrorBlock();
		for (int j=0;j<getParamCount();j++)
		{
			FieldInstance fi = getParams().get(j);
			try
			{
				Element checke = this.getContainer().getContract().getElement(fi.getName(),fi.getOrigin());		
				if (checke==null)
				{
	  				eb.add(createError(HipieErrorType.VALIDATE,HipieErrorCode.INVALID_ENABLE,"Enable field " + this.getParamFieldLabel(j) + " used by element " + this.getContainer().getName() + " 's option " +this.toString()+  " does not exist"));
				}
			}
			catch (Exception e)
			{
				try {
					eb.add(createError(HipieErrorType.SYSTEM,HipieErrorCode.UNCAUGHT_EXCEPTION,
							"Error validating option:"+e.getMessage()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		return eb;
	}
	/**
	 * The contract instance is ignored; the check is the same as validate().
	 */
	public ErrorBlock validate(ContractInstance ci)
	{
		return validate();
	}

	@Override
	public JSONObject toJSON(JSONObject parent,ContractInstance ci, HIPIEOutput o) {
		if (this.getContainer()!=null && this.getContainer() instanceof VisualElement)
		{
			VisualElement ve = VisualElement.CastVisualElement(this.getContainer());
			boolean isEnabled = ve.isEnabled(ci);
			String val=String.valueOf(isEnabled);
			String field=this.getParamFieldLabel(0);
			
			String refsource = ci.getRefSource(field);
			if (refsource!=null && refsource.equals(Composition.GetOrigin()))
			{
				try {
					val="' + "+ ci.getECLProperty(field,true,o)+" + '";
				} catch (Exception e) {
					Trace.Error("Error generating json for enable property:"+e.getMessage());
					e.printStackTrace();
				}
			}
			
			parent.put(this.getJsonAttributeName(),val);
			return parent;
		}
		return parent;
	}
	
}
