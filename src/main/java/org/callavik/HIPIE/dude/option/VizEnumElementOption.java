package org.callavik.HIPIE.dude.option;

import java.util.DuplicateFormatFlagsException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.dude.resource.ResourceElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

/**
 * Represents an Enum-type element option within a visualization, capable of providing value
 * mappings between input values and values represented within a visualization.
 *
 */
public class VizEnumElementOption extends VisualElementOption {
    /**
     * Defines how an "ICON" type enum option is represented in JSON
     */
    public static final String ICON_CHARTTYPE = "graph_Vertex";
    /**
     * Defines how a "TEXTBOX" type enum option is represented in JSON
     */
    public static final String TEXTBOX_CHARTTYPE = "TextBox";
    /**
     * Defines how a "FLAG" type enum option is represented in JSON
     */
    public static final String FLAG_CHARTTYPE = "common_Icon";
    /**
     * Defines how am "enum" (undescribed) type enum option is represented in JSON by default
     */
    public static final String DEFAULT_CHARTTYPE = "common_Icon";

    /**
     * Defaults to an ENUM input named RESOURCES.
     */
    public InputElement enumoption = new InputElement(getParseContext());

    /**
     * Constructs a new instance of Viz/Enum option based on the provide ElementOption instance
     *
     * @param eo    The instance to be transformed into a Viz/Enum option instance
     */
    public VizEnumElementOption(ElementOption eo) {
        super(eo);
        enumoption.setType("ENUM");
        enumoption.setName("RESOURCES");
        // The source option's InputElement reference is taken over, so both options share the same
        // enum object rather than a copy.
        if (eo instanceof VizEnumElementOption) {
            this.enumoption = ((VizEnumElementOption) eo).getEnum();
        }
    }

    public InputElement getEnum() {
        return this.enumoption;
    }

    public void setEnum(InputElement ie) {
        this.enumoption = ie;
    }

    /**
     * Perform context-insensitive validation of this option instance
     *
     * @return <E>ErrorBlock</E> containing errors detected with the product definition
     */
    @Override
    public ErrorBlock validate() {
        VisualElement ve = getVisualElement();
        ErrorBlock eb = new ErrorBlock();

        // With no parameters the resource checks below are skipped as well.
        if (this.getParamCount() == 0) {
            try {
                eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_RESOURCE,
                        "No Flag parameters exist. expecting FLAG(outputfieldname,ENUM(\"fieldvalue\"=RESOURCE,\"fieldvalue2\"=RESOURCE)"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return eb;
        }

        // unless the first parameter names a resource, check it as an output field
        FieldInstance rfi = getParams().get(0);
        // A first parameter naming a resource element is a static icon. Anything else must be an
        // output field, checked without instance context.
        try {
            Element re = ve.getContract().getElement(rfi.getName());
            if ((re == null) || !(re instanceof ResourceElement)) {
                eb.addAll(checkOutputField(rfi, null));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // make sure resources are defined properly
        if ((this.enumoption != null) && (this.enumoption.getParams().size() > 0)) {
            Contract c = this.getContainer().getContract();
            for (FieldInstance fi : this.enumoption.getParams()) {
                // Entries without an assignment are skipped. Each assignment must name an existing
                // RESOURCE element of type IMAGE. The else-if chain reports only the first failing
                // rule per entry.
                if (fi.getAssignment() != null) {
                    try {
                        Element el = c.getElement(fi.getAssignment().toString());
                        if (el == null) {

                            eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_RESOURCE,
                                    "RESOURCE " + fi.getAssignment().toString() + " does not exist"));

                        } else if (!(el instanceof ResourceElement)) {
                            eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_RESOURCE,
                                    "The Element named " + fi.getAssignment().toString() + " is not a RESOURCE element"));

                        } else if (!"IMAGE".equals(el.getType())) {

                            eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_RESOURCE,
                                    "RESOURCE elements for an icon must be of type IMAGE"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return eb;
    }

    /**
     * Validates the instance based on the provided ContractInstance
     *
     * @param ci        The ContractInstance to use for validation
     * @return            ErrorBlock containing errors detected, empty if none encountered
     */
    @Override
    public ErrorBlock validate(ContractInstance ci) {
        // Starts from the context-free result, so every error validate() finds is included here
        // too.
        ErrorBlock eb = validate();
        VisualElement ve = getVisualElement();

        if ((this.getParamCount() > 0) && (ve != null)) {
            FieldInstance fi = getParams().get(0);
            try {
                Element re = ve.getContract().getElement(fi.getName(), ResourceElement.GetOrigin());
                if (re == null) {
                    // Resolved through the instance first, so the output-field check sees the
                    // field the property is set to.
                    fi = ve.resolveFieldReference(fi, ci);
                    // it's a value attribute, but note a resource element.
                    // it must be a value reference.
                    eb.addAll(checkOutputField(fi, ci));
                }
            } catch (DuplicateFormatFlagsException e1) {
                try {
                    eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.DUPLICATE_OPTION,
                            "VALUE(" + fi.getName() + ") does not reference an existing property."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return eb;
    }

    /**
     * Formats the element option's parameters, including handling within selected list values
     *
     * @param val    The parameter string to be formatted
     * @param forceQuotes true for option required to have cuoted string parameters
     * @return result   The string containing the properly formatted string parameter
     */
    @Override
    public String formatParam(String val, boolean forceQuotes) {
        // Appends a comma, the enum's type and its parameter text after val. An enum with no
        // parameters leaves val unchanged.
        String result = val;
        if ((this.enumoption != null) && (this.enumoption.getParams().size() > 0)) {
            result += "," + this.enumoption.getType() + this.enumoption.ParamsToString();
        }
        return result;
    }

    /**
     * Transforms the enum-type element option parameters into JSON field value mappings
     *
     * @param jo        The JSON object to add to, or null to create a new one
     * @param ci        The instance to use as a context for the JSON transformation
     * @param o         The output used when transforming resource elements
     * @return      JSONObject which contains the value mappings of the fields
     */
    @Override
    public JSONObject toJSON(JSONObject jo, ContractInstance ci, HIPIEOutput o) {
        if (jo == null) {
            jo = new JSONObject();
        }
        VisualElement parent = getVisualElement();
        for (int i = 0; i < this.count(); i++) {
            // Every entry must be a VizEnumElementOption, or the cast throws ClassCastException.
            VizEnumElementOption se = (VizEnumElementOption) this.get(i);

            // if this is first field, we need to build up the field collection
            JSONArray fields = new JSONArray();
            // A "fields" array already in jo is appended to, so several options can share one
            // list.
            if (jo.get("fields") != null) {
                fields = (JSONArray) jo.get("fields");
            } else {
                jo.put("fields", fields);
            }
            JSONObject field = new JSONObject();
            boolean newfield = true;

            // get input id field
            String inid = se.getParam(0);
            FieldInstance idfld = parent.resolveFieldReference(new FieldInstance(null, inid), ci);

            Element e = parent.getContract().getElement(idfld.getName(), ResourceElement.GetOrigin());

            // A resource as the first parameter sets a single "icon" and returns at once, skipping
            // any remaining entries.
            if ((e != null) && (e instanceof ResourceElement)) {

                // a resource element gives a single static icon
                ResourceElement re = (ResourceElement) e;
                JSONObject icon;

                try {
                    icon = new JSONObject();
                    icon = re.toJSON(icon, ci, o);
                    jo.put("icon", icon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return jo;
            }

            inid = idfld.getName();
            // An empty resolved id also stops processing, so later entries are skipped too.
            if ((inid == null) || (inid.isEmpty())) {
                return jo;
            }

            // reuse an existing field entry with the same id
            for (int j = 0; j < fields.size(); j++) {
                JSONObject fld = (JSONObject) fields.get(j);
                // An entry with the same id is reused rather than duplicated. Its "valuemappings"
                // are replaced below, not merged.
                if (fld.containsKey("id")) {
                    String id = (String) fld.get("id");
                    if ((id != null) && (this.getParamCount() > 0) && id.equals(inid)) {
                        field = fld;
                        newfield = false;
                        break;
                    }
                }
            }

            if (newfield) {
                // build up the field definition
                field.put("id", inid);
                fields.add(field);
            }

            JSONObject values = new JSONObject();

            for (FieldInstance fi : se.getEnum().getParams()) {
                JSONObject value = new JSONObject();

                // The chart type is set before the resource adds its own properties to the same
                // object.
                value.put("charttype", getJsonCharttype());

                try {
                    // Assignments that do not name a resource are dropped. A null assignment
                    // throws here and is only logged.
                    e = parent.getContract().getElement(fi.getAssignment().toString());
                    if (e instanceof ResourceElement) {
                        ResourceElement re = (ResourceElement) e;
                        values.put(fi.getName(), re.toJSON(value, ci, o));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            // A field with no resource mapping gets no "valuemappings" key.
            if (values.size() > 0) {
                field.put("valuemappings", values);
            }

        }
        return jo;
    }

    /**
     * Returns the specific JSON Chart Type to be used when formatting the values according
     * to the chart option type
     *
     * @return the chart type for this option's name, DEFAULT_CHARTTYPE if not recognized
     */
    public String getJsonCharttype() {
        // FLAG and any unrecognized name map to the same chart type.
        if ("ICON".equals(getName())) {
            return ICON_CHARTTYPE;
        } else if ("TEXTBOX".equals(getName())) {
            return TEXTBOX_CHARTTYPE;
        } else if ("FLAG".equals(getName())) {
            return FLAG_CHARTTYPE;
        } else {
            return DEFAULT_CHARTTYPE;
        }
    }

}
