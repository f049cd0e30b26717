/*
 * A LABEL option for a table-like visualization whose entries are quoted constants. toJSON writes
 * each entry into the matching "fields" entry as properties.label, and also as a "label" array.
 * Validation requires a VALUE option on the same container. getDefaultParams supplies one label
 * per basis field name for TABLE containers.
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
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;

public class TableLabelElementOption extends VisualElementOption
{	
	public TableLabelElementOption(ElementOption eo)
	{
		super(eo);
	}	
	  /** Performs syntactical (code error) checking with respect to this expression's parent contract
	   * @return ErrorBlock eb that contains relevant ValidateError objects
	   */
	@Override
	public ErrorBlock validate( )
	{
		ErrorBlock eb = super.validate();
		// Only the presence of VALUE is checked here; ValueElementOption compares the entry
		// counts.
		if(!getContainer().hasOption("VALUE") )
				try {
					eb.add(createError( HipieErrorType.VALIDATE, HipieErrorCode.INVALID_LABEL_VALUE, 
							"LABEL & VALUE attributes for " + getContainer().getName() + " must have the same number of entries"));
				} catch (Exception e) {
					e.printStackTrace();
				}
		return eb;
	}
	public String formatParam(String val, boolean forceQuotes)
	{
		// Always quotes, whatever forceQuotes says.
		return Utility.AddQuotes(val, true);
	}
	/**
	 * 
	 * @return whether or not elements are constants or code 
	 */
	@Override	
	public boolean isConstant(Contract c)
	{
		return true;
	}
	public boolean isJSONArray()
	{
		return true;
	}
	public JSONObject toJSON( JSONObject jo, ContractInstance ci,  HIPIEOutput o ) 
	{
		if(jo == null)
			jo = new JSONObject();
		
		JSONArray fields = new JSONArray();
		// Reuses a "fields" array already in jo, so label i lands on the same object as entry i
		// written by the VALUE option; labels are added only when the container has no child
		// elements.
		if(jo.get("fields") != null)
			fields = (JSONArray)jo.get("fields");	
		if(getContainer()!=null && getContainer().countChildElements() == 0) {
			for(int i =0; i< getParamCount(); i++) {
				if(fields.size()<=i)
					fields.add(new JSONObject());
				JSONObject j = (JSONObject)fields.get(i);
				if(j.get("properties") == null)
					j.put("properties", new JSONObject());
				JSONObject props = (JSONObject) j.get("properties");
				props.put("label", getParam(i) );
			}
			if(fields.size()>0)
				jo.put("fields", fields);
		}
		JSONArray labels = new JSONArray();
		for(int i =0; i< getParamCount(); i++) {
			labels.add(getParam(i));
		}
		if(labels.size()>0)
			jo.put("label", labels);
		return jo;
	}
	public ArrayList<FieldInstance> getDefaultParams(ContractInstance ci)
	{
		if(getContainer() == null || !"TABLE".equals(getContainer().getType()))
			return null;
		ArrayList<FieldInstance> p = new ArrayList<FieldInstance>();
		VisualElement ve = getVisualElement();
		if(ve!=null && ve.getBasis() != null) {
			for(FieldInstance fi : ve.getBasisFields(ci))
				p.add(new FieldInstance( null, fi.getName()));
			return p;
		}
		return null;
	}
}
