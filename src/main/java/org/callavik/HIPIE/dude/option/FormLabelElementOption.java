/*
 * Writes each parameter as the label of the entry at the same index in the JSON fields array,
 * inside that entry's properties object. Labels are only written when the container has no child
 * elements.
 */
package org.callavik.HIPIE.dude.option;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;

public class FormLabelElementOption extends TableLabelElementOption
{
	
	public FormLabelElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public JSONObject toJSON(JSONObject jo, ContractInstance ci, HIPIEOutput o)
	{
		if(jo==null)jo=new JSONObject();
		JSONArray fields=new JSONArray();
		if(jo.get("fields")!=null)fields=(JSONArray)jo.get("fields");
		// Reuses an existing fields array and adds entries only as needed, so labels merge by
		// index with entries already placed in jo.
		if(this.getContainer()!=null&&this.getContainer().countChildElements()==0)
		{
			for(int i=0;i<this.getParamCount();i++)
			{
				if(fields.size()<=i)fields.add(new JSONObject());
				JSONObject j=(JSONObject)fields.get(i);
				if(j.get("properties")==null)j.put("properties", new JSONObject());
				JSONObject props=(JSONObject)j.get("properties");
				props.put("label", this.getParam(i));
			}
			if(fields.size()>0)jo.put("fields",fields);
		}
		return jo;
	}

}
