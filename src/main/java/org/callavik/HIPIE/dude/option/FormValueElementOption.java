/*
 * Sets the id of each entry in the JSON fields array to the field label of the parameter at the
 * same index, and only for containers with no child elements. The option never counts as a source
 * mapping.
 */
package org.callavik.HIPIE.dude.option;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.VisualElement;

public class FormValueElementOption extends ValueElementOption
{

	public FormValueElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public JSONObject toJSON(JSONObject jo, ContractInstance ci, HIPIEOutput o)
	{
		if(jo==null)jo=new JSONObject();
		JSONArray fields=new JSONArray();
		if(jo.get("fields")!=null)fields=(JSONArray)jo.get("fields");
		if(this.getContainer()!=null&&this.getContainer().countChildElements()==0)
		{
			for(int i=0;i<this.getParamCount();i++)
			{
				// Existing entries are reused rather than replaced, so ids merge with properties
				// written at the same index by other options.
				if(fields.size()<=i)fields.add(new JSONObject());
				JSONObject j=(JSONObject)fields.get(i);
				j.put("id", getParams().get(i).getFieldLabel());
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

	/**
	 * Resolves each parameter against the owning visual element into a RecordInstance, keeping
	 * parameter order. Without a visual element, the record is empty.
	 */
	protected RecordInstance getSelectParams(ContractInstance ci)
	{
		VisualElement parent = getVisualElement();
		RecordInstance ri = new RecordInstance();
		if (parent==null) return ri;
		for (int j=0; j<this.getParamCount(); j++)
		{
			FieldInstance fi = parent.resolveFieldReference(this.getParams().get(j), ci);
			ri.add(fi);
		}
		return ri;
	}



}
