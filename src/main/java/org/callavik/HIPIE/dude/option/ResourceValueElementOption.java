/*
 * Handles a resource value that is either a quoted constant or a reference to a field of the
 * container. formatParam leaves references unquoted, and validate(ci) requires the referenced
 * instance property to be set. toJSON writes each resolved field name as an id in the fields
 * array. The option never counts as a source mapping.
 */
package org.callavik.HIPIE.dude.option;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;

public class ResourceValueElementOption extends QuotedElementOption
{

	public ResourceValueElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
	
	@Override
	public JSONObject toJSON(JSONObject jo, ContractInstance ci, HIPIEOutput o)
	{
		if(jo==null)jo=new JSONObject();
		JSONArray fields=new JSONArray();
		if(jo.get("fields")!=null)fields=(JSONArray)jo.get("fields");
		// Only containers without child elements get ids. Entries are created by index and
		// existing ones reused, so ids merge with data that other options already put in jo.
		if(this.getContainer()!=null&&this.getContainer().countChildElements()==0)
		{
			for(int i=0;i<this.getParamCount();i++)
			{
				if(fields.size()<=i)fields.add(new JSONObject());
				JSONObject j=(JSONObject)fields.get(i);
				FieldInstance fi=this.getContainer().resolveFieldReference(this.getParams().get(i), ci);
				j.put("id", fi.getName());
			}
			if(fields.size()>0)jo.put("fields",fields);
		}
		return jo;
	}
	
	@Override
	public boolean isSourceMapping(Contract c)
	{
		return false;
	}

	@Override
	public ErrorBlock validate(ContractInstance ci)
	{
		ErrorBlock eb = super.validate(ci);
		// Only the first parameter is checked. If it is a field reference, the instance property
		// of that name must be non-null and non-empty, otherwise a REQUIRED_PROPERTY error is
		// added.
		if (this.getParamCount()==0) return eb;
		FieldInstance fi = this.getParams().get(0);
		if (getContainer()!=null && getContainer().isFieldReference(fi))
		{
			try
			{
				String prop = ci.getProperty(fi.getName());
				if (prop==null || prop.isEmpty())
				{
					eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY,
											"Resource value for "+getContainer().getName()+" references property "+fi.getName()+", which is empty"));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return eb;
	}

	@Override
	public String formatParam(String val, boolean forceQuotes)
	{
		// A value that the container recognizes as a field reference is returned unquoted;
		// anything else is quoted.
		if (this.getContainer() != null && getContainer().isFieldReference(val))
			return val;
		return Utility.AddQuotes(val,true);
	}
}
