/*
 * A VALUE option listing the fields a table-like visualization shows, written unquoted. toJSON
 * resolves each parameter and sets it as the "id" of the i-th "fields" entry, then writes the
 * superclass mappings under "source.mappings". Validation requires a LABEL option with the same
 * entry count. For TABLE containers the defaults are all basis fields.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

/**
 * Value Option
 */
public class ValueElementOption extends VisualElementOption {
	
	/**
	 * 
	 * @param eo - parent option from which this option derives
	 */
	public ValueElementOption(ElementOption eo)
	{
		super(eo);
	}

	@Override
	public String formatParam(String val, boolean forceQuotes)
	{
		return val;
	}

	@Override
	public ErrorBlock validate()
	{
		ErrorBlock eb = super.validate();
		// Example: LABEL with 3 entries and VALUE with 2 yields one error; a missing LABEL yields
		// the same error.
		if(getContainer().getOption("LABEL") == null || getContainer().getOption("LABEL").getParamCount() != getParamCount())
			try {
				eb.add(createError( HipieErrorType.VALIDATE, HipieErrorCode.INVALID_LABEL_VALUE, 
						"LABEL & VALUE attributes for " + getContainer().getName() + " must have the same number of entries" ));
			} catch (Exception e) {
				e.printStackTrace();
			}
		return eb;
	}
	
	@Override
	public boolean isJSONArray()
	{
		return true;
	}
	@Override
	public JSONObject toJSON( JSONObject jo, ContractInstance ci,  HIPIEOutput o ) 
	{
		if(jo == null)
			jo = new JSONObject();
		
		JSONArray fields = new JSONArray();
		if(jo.get("fields") != null)
			fields = (JSONArray)jo.get("fields");	
		// Only when the container has no child elements; entry i is shared with the LABEL option's
		// entry i.
		if(getContainer()!=null && getContainer().countChildElements() == 0) {
			for(int i =0; i< getParamCount(); i++) {
				if(fields.size()<=i)
					fields.add(new JSONObject());
				// With no visualization the entries are still padded but left without an id.
				VisualElement ve = getVisualElement();
				if(ve == null)
					continue;
				JSONObject j = (JSONObject)fields.get(i);
				FieldInstance fi = ve.resolveFieldReference( params.get(i), ci);
				JSONObject val = new JSONObject();
				if(ve!=null && ve.isDatabomb()) {
					val = fi.toDatabombJSON(val, ci, o, getJsonAttributeName());
					// Databomb JSON with fewer than two keys is reduced to the value under the
					// attribute name; otherwise the whole object becomes the id.
					if(val.size() < 2) {
						j.put("id", val.get(getJsonAttributeName()) );
					}
					else{
						j.put("id", val );
					}
				}
				else {
					j.put("id", fi.getFieldLabel() );
				}
			}
			if(fields.size()>0)
				jo.put("fields", fields);
		}

		// "source" is attached before the mappings are known, so it appears even when it stays
		// empty.
		JSONObject source = new JSONObject();
		if(jo.get("source") != null)
			source = (JSONObject)jo.get("source");
		else jo.put("source", source);

		JSONObject mappings = new JSONObject();
		if(source.get("mappings") != null)
			mappings = (JSONObject)source.get("mappings");
		// The superclass fills the mappings, which are kept only if non-empty.
		mappings = super.toJSON(mappings, ci, o);
		if(mappings.size()>0)
			source.put("mappings", mappings);
		return jo;
	}  
	
	/**
	 * 
	 * @return false; values are not source mappings
	 */
	@Override
	public boolean isSourceMapping(Contract c)
	{
		return false;
	}
	public ArrayList<FieldInstance> getDefaultParams(ContractInstance ci)
	{
		if(getContainer() == null || !"TABLE".equals(getContainer().getType()))
			return null;
		ArrayList<FieldInstance> p = new ArrayList<FieldInstance>();
		VisualElement ve = getVisualElement();
		if(ve!=null && ve.getBasis() != null) {
			// Unlike the label defaults, the basis FieldInstances themselves are returned.
			p.addAll(ve.getBasisFields(ci) );
			return p;
		}
		return null;
	}
}
