/*
 * A SELECTS option on a visualization, recording which other visualizations, and optionally which
 * of their fields, are updated when a user event fires on it. Each target is held as a
 * DriveFieldInstance naming a driven visualization, an optional driven field and a driver field.
 * toString writes the contained options back as SELECTS(...) text, and validateDrives checks the
 * targets against the container's contract. toJSON builds, per event type, an object with
 * "updates" and "mappings", and getSelectParams expands a "*" parameter into the parent's basis
 * fields so mappings can be guessed.
 */
package org.callavik.HIPIE.dude.option;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.DriveFieldInstance;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

public class SelectElementOption extends VisualElementOption
{
	/**
	 * Events a selection can be bound to; getEvent returns the constant's own name, which is the
	 * text written into SELECTS output and the key used under "events" in JSON.
	 */
	public enum EventType {
		click,
		dblclick,
		mousedown,
		mouseup,
		mouseenter,
		mouseleave,
		mousemove,
		mouseover,
		mouseout,
		nullEvent,
		featureselected,
		featureunselected;
		
		private String eventType;
	    private EventType () {eventType = this.name();}
	    public String getEvent() {
	      return eventType;
	    }
	}
	boolean merge = false;
	/**
	 * The event that toString leaves out of the SELECTS text and that toJSON also publishes as
	 * "onSelect".
	 */
	EventType DEFAULT_EVENT = EventType.click;
	EventType event = DEFAULT_EVENT;
	ArrayList<DriveFieldInstance> drives = new ArrayList<DriveFieldInstance>();
	
	/**
	 * Builds a SELECTS option whose single parameter is paramName, then wraps every driven field
	 * as a DriveFieldInstance.
	 */
	public SelectElementOption(EventType event, String paramName, ArrayList<FieldInstance> drivenviz)
	{
		super(new ElementOption("SELECTS", new FieldInstance(null, paramName)));
		setDrives(drivenviz);
		setEventType(event);
	}
	public SelectElementOption(ElementOption eo)
	{
		super(eo);
		// Only a SelectElementOption source carries drives, event and merge; any other source
		// keeps the defaults (click, no drives).
		if(eo instanceof SelectElementOption) {
			// The drive list object is shared with the source, not copied, so a later setDrives on
			// either option changes both.
			drives = ((SelectElementOption)eo).getDrives();
			event = ((SelectElementOption)eo).getEventType();
			merge = ((SelectElementOption)eo).merge;
		}
	}
	public ArrayList<DriveFieldInstance> getDrives()
	{
		return drives;
	}
	/**
	 * Filters by comparing the name with each drive's driver field as a string; a null name
	 * returns the live list itself, and drives without a driver field never match a non-null name.
	 */
	public ArrayList<DriveFieldInstance> getDrives(String driverfield)
	{
		if(driverfield == null)
			return drives;
		ArrayList<DriveFieldInstance> drv = new ArrayList<DriveFieldInstance>();
		for(DriveFieldInstance d : drives) {
			if(d.getDriverField() != null && driverfield.equals(d.getDriverField().toString()))
				drv.add(d);
		}
		return drv;
	}
	/**
	 * Replaces the contents in place (clear, then add) so every holder of the list sees the
	 * change; plain FieldInstances are wrapped in new DriveFieldInstance objects.
	 */
	public void setDrives(ArrayList<FieldInstance> drive) {
		drives.clear();
		for(FieldInstance fi : drive)
		{
			if(fi instanceof DriveFieldInstance) {
				drives.add((DriveFieldInstance) fi);// add all arrayname viz drivers
			}
			else {
				drives.add(new DriveFieldInstance(fi));// add all arrayname viz drivers
			}
			
		}
	}
	public EventType getEventType()
	{
		return event;
	}
	public void setEventType(EventType selectAction) {
		event = selectAction;		
	}
	/**
	 * Example: one option with event dblclick and param a driving two drives with canonical names
	 * v1 and v2 gives SELECTS("dblclick",a->v1,v2); with the default click event the quoted event
	 * is left out.
	 */
	public String toString()
	{
		String so_far="";
		for(int i =0; i < count(); i++) {
			SelectElementOption se = (SelectElementOption) get(i);
			so_far+=("SELECTS"+"(");
			if(se.getEventType() != DEFAULT_EVENT)
				so_far+="\""+se.getEventType().getEvent()+"\",";
			for (int pcnt = 0; pcnt< se.getParamCount(); pcnt++) {
				so_far+=se.getParam(pcnt)+"->";
				int j = 0;
				for (DriveFieldInstance fi : se.getDrives(se.getParam(pcnt))) {									
					so_far+=fi.getCanonicalName();
					// j is compared with the size of the filtered list for this param.
					// MERGE is written only after a drive that gets no trailing comma.
					if(j<se.getDrives(se.getParam(pcnt)).size()-1)
						so_far+=",";
					else if(fi.isMerge())
						so_far+=","+"MERGE";
					j++;
				}
				if(pcnt<se.getParamCount()-1)
					so_far+=",";// end each param
			}
			so_far+=")";
			if(i<count()-1)
				so_far+=",";// end each SELECT() statement
		}
		return so_far;
	}

	@Override
	public ErrorBlock validate() {
		ErrorBlock eb = new ErrorBlock();
		// A lone "*" parameter skips the base checks, because it stands for the parent's whole
		// field set rather than a named field; the drive checks still run.
		if(!(getParamCount() == 1 && getParam(0).equals("*")))
			eb.addAll(super.validate());
		eb.addAll(validateDrives(null));
		return eb;
	}
	@Override
	public ErrorBlock validate( ContractInstance ci )
	{
		// Runs the contract-free checks first, then adds the checks that need the instance.
		ErrorBlock eb =  validate();
		if(!(getParamCount() == 1 && getParam(0).equals("*")))
			eb.addAll(super.validate(ci));
		eb.addAll(validateDrives(ci));

		return eb;
	}
	/**
	 * A missing driven visualization is an error. When a driven field is named, the element must
	 * be a visualization, and the field must be one of its references or in its basis fields. With
	 * an instance, the resolved field must also be in the basis fields. Returns no errors when
	 * there is no contract.
	 */
	public ErrorBlock validateDrives( ContractInstance ci )
	{
		ErrorBlock eb = new ErrorBlock();
		if(drives == null || getContainer().getContract() == null)
			return eb;
		Contract c = getContainer().getContract();
		for(DriveFieldInstance fi : drives)
		{			
			Element e = c.getElement(fi.getDrivenVizName(), VisualElement.GetOrigin());
			if(e == null)
			{
				try {
					eb.add(createError( HipieErrorType.VALIDATE, HipieErrorCode.INVALID_PROPERTY_VALUE,
						"Visualization " + getContainer().getName() + " contains a SELECT option referencing nonexistant visualization " + fi.getDrivenVizName()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			else if(fi.getDrivenField() != null)
			{
				VisualElement ve = VisualElement.CastVisualElement(e);
				if(ve == null) {
					try {
						eb.add(createError( HipieErrorType.VALIDATE, HipieErrorCode.INVALID_PROPERTY_VALUE,
							"Visualization " + getContainer().getName() + " contains a SELECT option referencing element " + fi.getDrivenVizName() + ", which is not a visualization"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// A driven element that is not a visualization is skipped; later
					// drives are still checked.
					continue;
				}
				// With no basis the record stays empty, so only isFieldReference can pass the
				// first field check.
				RecordInstance ri = new RecordInstance();
				if(ve.getBasis() != null)
					ri = ve.getBasisFields(ci);
				
				if(!ve.isFieldReference(fi.getDrivenField()) && !ri.containsField(fi.getDrivenField())) {
					try {
						eb.add(createError( HipieErrorType.VALIDATE, HipieErrorCode.INVALID_PROPERTY_VALUE, 
							"Visualization " + ve.getName() + " does not contain field " + fi.getDrivenField().getFieldLabel()));
					} catch (Exception e1) {
						e1.printStackTrace();
					}// continue to next drives element
					continue;
				}
					
				// Without an instance, references cannot be resolved, so the resolved-field check
				// is skipped.
				if(ci == null)
					continue;
				FieldInstance fi2 = ve.resolveFieldReference(fi.getDrivenField(), ci);
				if(!ri.containsField(fi2))
					try {
						eb.add(createError( HipieErrorType.VALIDATE, HipieErrorCode.INVALID_PROPERTY_VALUE, 
							"Visualization " + ve.getName() + " does not contain field " + fi2.getFieldLabel() ));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			}
		}

		return eb;
	}
	
	public JSONObject toJSON(JSONObject jo, ContractInstance ci, HIPIEOutput o) 
	{
		if(jo == null)
			jo = new JSONObject();
		// Without a visualization container nothing is added, not even "events".
		VisualElement parent = getVisualElement();
		if(parent == null)
			return jo;		
		JSONObject events = new JSONObject();
		for(int i =0; i < count(); i++)
		{
			SelectElementOption se = (SelectElementOption)get(i);
			JSONObject os = new JSONObject();
			JSONArray juarr = new JSONArray();
			// Each drive becomes one update entry. ci must be non-null here. A drive whose
			// visualization is missing from the contract is left out, and "datasource" comes from
			// this option's container's basis, not from the driven visualization.
			for(DriveFieldInstance drivefi : se.getDrives())
			{
				JSONObject ju = new JSONObject();
				ju.put("instance", ci.getInstanceID());
				ju.put("visualization", drivefi.getDrivenVizName());
				ju.put("merge", drivefi.isMerge());
				try {
					Element e = ci.getContract().getElement(drivefi.getDrivenVizName(), VisualElement.GetOrigin());
					if(e == null)
						continue;
					
					VisualElement ve = VisualElement.CastVisualElement(getContainer());
					if(ve!= null && ve.getBasis()!=null) {
						ju.put("datasource", ve.getBasis().getDatasourceName(ci));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				juarr.add(ju);
			}
			os.put("updates", juarr);
			// The mappings object is attached before it is filled; it is the same object, so later
			// puts still show up in os.
			JSONObject ma = new JSONObject();
			os.put("mappings", ma);
			
			// THe next section of code attempts to make some sort of autodefaults for SELECTS maps...
			RecordInstance ri = se.getSelectParams(ci);//gets the source params, 
			// Index of the current source param, used to pair the j-th source param with the j-th
			// FILTER param when no name matches.
			int j=0;
			//this loop iterates through all the params defined for this parent viz
			for(FieldInstance fi :ri)
			{
				ArrayList<String> mapped_to = new ArrayList<String>();//keeps track of everything that is mapped for this field
				//now, go through each drivingfieldinstance entry (driven_viz, .field, driver_field pairs)
				for(DriveFieldInstance fidrive : se.getDrives()) 
				{
					try {
						Element e = ci.getContract().getElement(fidrive.getDrivenVizName(), VisualElement.GetOrigin());
						if(e == null)
							continue;

						// With an explicit driven field, the driver and driven fields are both
						// resolved against the driven visualization and mapped driver name to
						// driven name; this does not depend on fi, so the same key is rewritten
						// for every source param.
						VisualElement ve = VisualElement.CastVisualElement(ci.getContract().getElement(fidrive.getDrivenVizName() ));
						//if the driven field is explicitly defined, map the driver field to it
						if(ve!=null && fidrive.getDrivenField() != null ) 
						{
							FieldInstance drivenresolved = ve.resolveFieldReference(fidrive.getDrivenField(), ci);
							FieldInstance driverresolved = ve.resolveFieldReference(fidrive.getDriverField(), ci);
							if(driverresolved!=null)
								ma.put(driverresolved.getName(), drivenresolved.getName());
						}
						//otherwise, if the driven viz has a FILTER option
						else if(ve!=null && ve.hasOption("FILTER"))
						{//attempt to map to the first fields that are found in the Filter
							// FILTER fallback: an exact name match maps the source field to
							// itself, and only the first match counts.
							boolean drive_full_mapped = false;
							ArrayList<FieldInstance> fis = ve.getOption("FILTER").getParams();
							for(FieldInstance fi2 : fis) {
								FieldInstance fi3 = parent.resolveFieldReference(fi2, ci);// resolve potential field derefs to actual fields
								if(!drive_full_mapped && fi3.getName().equals(fi.getName())) {// check for exact name match
									drive_full_mapped = true;
									if(!mapped_to.contains(fi3.getName())) {
										mapped_to.add(fi.getName());
										ma.put(fi.getName(), fi.getName());
									}
								}
							}

							
							// Example: source params [a, b] and FILTER [x, y]; for b (j=1) with no
							// exact match, targ is y, and y maps to b unless some source param is
							// labelled y or y is already mapped.
							if(!drive_full_mapped && j<fis.size()) {
								FieldInstance fi3 = parent.resolveFieldReference(fis.get(j), ci);// resolve potential field derefs to actual fields
								String targ = fi3.getName();
								boolean will_map_full=false;
								// If any source param carries the target's label, that filter
								// field will get its own exact mapping, so the positional guess is
								// dropped.
								for(FieldInstance a : ri) {
									FieldInstance af = parent.resolveFieldReference(a, ci);
									if(af.getFieldLabel().equals(targ))
										will_map_full=true;
								}
								//if it is found elsewhere in the map, skip
								if(!will_map_full && !mapped_to.contains(targ)) 
								{
									ma.put(targ, fi.getName());
									mapped_to.add(targ);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				j++;
			}
			// Every option is stored under its event name, and a later option with the same event
			// replaces the earlier one; click options are also written as "onSelect".
			if(se.getEventType().equals(DEFAULT_EVENT))
				jo.put("onSelect", os);
			events.put(se.getEventType().getEvent(), os);
		}
		jo.put("events", events);
		return jo;
	}
	/**
	 * A "*" param expands to the form VALUE option's select params for a FORM with VALUE,
	 * otherwise to the basis qualifier, otherwise to the basis record. The last two replace ri,
	 * dropping fields added by earlier params. Any other param is resolved and added.
	 */
	protected RecordInstance getSelectParams(ContractInstance ci)
	{
		VisualElement parent = getVisualElement();
		RecordInstance ri = new RecordInstance();
		if(parent == null)
			return ri;
		for(int j=0; j< getParamCount(); j++){
			FieldInstance fi = parent.resolveFieldReference(getParams().get(j), ci);		
			if(fi.getFieldLabel().equals("*")) {
				if(parent.getType().equals("FORM") && parent.hasOption("VALUE")) {

					ri.addAll(((FormValueElementOption)parent.getOption("VALUE")).getSelectParams(ci));
				}
				else if(parent.getBasisQualifier() != null) {
					ri = parent.getBasisQualifier();
				}
				else if(parent.getBasis()!= null)
					ri = parent.getBasis().getRecordInstance(ci, null);
			}
			else
				ri.add(fi);
		}
		return ri;
	}
}
