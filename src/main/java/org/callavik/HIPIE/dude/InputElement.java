/*
 * Models one declared input of a contract, or the nameless root that holds them, and can print it
 * back as declaration text, validate a contract instance's value for it, and render it as HTML
 * form markup. Inputs form a tree through parentContainer and kids. toString, the validate
 * methods, generateHTML, generateActions and generateDatasource walk down through the children,
 * while getGroup, getDataset and getEnableOptions look upward. validate(ContractInstance, String,
 * ErrorBlock) handles dataset, field and required checks, then merges in validate(String,
 * ContractInstance) for RANGE and the ENUM, INT, REAL and BOOL type rules, with all errors
 * collected in one shared block. generateHTML picks a widget through getHTMLType and fills it from
 * the instance's property or the DEFAULT option. It wires ENABLE dependencies into onChange
 * scripts from getOnChange, and multi-valued properties travel as one string joined by
 * MultiValChar and split again by SplitInputString.
 */
package org.callavik.HIPIE.dude;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.dude.option.ElementOption;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.callavik.HIPIE.utils.Utility;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.Trace;
import org.lanvira.parsing.Parsable;
import org.lanvira.parsing.ParseContext;

public class InputElement extends Element {

    /**
     * Separator between the values of one multi-valued property: "a~|~b" holds a and b.
     * SplitInputString uses it when no other separator is given, and ENUM validation and checkbox
     * rendering rely on that split.
     */
    public static final String MultiValChar = "~|~";

    public InputElement() {
    }

    public InputElement(ParseContext parseContext) {
        super(parseContext);
    }

    public InputElement(String type, String name, ParseContext parseContext) {
        super(type, name, parseContext);
    }

    /**
     * Qualifies the name with the INPUTS origin, so an input named size becomes INPUTS.size.
     */
    public String getFullName() {
        return GetOrigin() + "." + name;
    }

    public static String GetOrigin() {
        return "INPUTS";
    }

    /**
     * Renders params as a parenthesised, comma-separated list: each name is quoted if it carried
     * quotes when parsed, then followed by =assignment when the assignment is non-empty. Params A
     * and B=2 give (A,B=2). With no params the result is the empty string, so toString can append
     * it unconditionally.
     */
    public String ParamsToString() {
        if ((params != null) && (params.size() > 0)) {
            String so_far = "(";
            // i only tells whether a comma must come before the next entry.
            int i = 0;
            for (FieldInstance fi : params) {
                if (i > 0) {
                    so_far += ",";
                }
                so_far += Utility.AddQuotes(fi.getName(), fi.hadQuotes());
                if ((fi.getAssignment() != null) && (!fi.getAssignment().isEmpty())) {
                    so_far += "=" + fi.getAssignment().toString(true);
                }
                i++;
            }
            so_far += ")";
            return (so_far);
        } else {
            return ("");
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (isTransient()) {
            return sb.toString();
        }
        if ((Type == null) && (getName() == null) && (kids != null) && (kids.size() > 0)) {
            sb.append("\nINPUTS\n");
        } else if ("ENUM".equals(Type)) {
            sb.append(Type).append(ParamsToString()).append(" ").append(getName())
                    .append(optionsToString()).append(";\n");
        } else {
            sb.append(Type).append(" ").append(getName()).append(ParamsToString())
                    .append(optionsToString());
            if ((kids == null) || (kids.size() == 0)) {
                sb.append(";");
            }
            sb.append("\n");
        }
        if ((kids != null) && (kids.size() > 0)) {
            for (Element ie : kids) {
                if (ie.isTransient()) {
                    continue;
                }
                // Children are cast to InputElement, so the tree is expected to hold only
                // InputElement children.
                sb.append("\t").append(((InputElement) ie).toString());
            }
            sb.append("END\n");
        }
        return sb.toString();
    }

    /**
     * Sends the declaration text from toString to Trace.T10.
     */
    public void Dump() {
        Trace.T10(toString());
    }

    @Override
    public ErrorBlock validate(ContractInstance ci, String value, ErrorBlock e)
    {
        Composition c = ci.getContainer();
        String ciname = ci.getName();
        // The instance label used in messages becomes contract plus id, e.g. a contract with
        // canonical name X and instance ci1 gives X(ci1).
        if (ci.getContract()!=null) {
            ciname = ci.getContract().getCanonicalName()+"("+ciname+")";
        }

        // try to find a friendly label to use in error messages
        String errLabel = getName();
        // A non-empty LABEL option replaces the raw name in the required-value messages.
        String label = getOptionValue("LABEL", "", "");
        if (!label.isEmpty()) { // this property has a friendly label, use it instead
            errLabel = label;
        }

        for (ElementOption eo : getOptions().values()) {
            e.addAll(eo.validate(ci)); }
        // Check datasets
        if (Type.equals("DATASET")) {
            if (c!=null) {
                ArrayList<String> outs = c.getDatasetOutputs(false, true);
                // A missing dataset is reported as required unless the input carries OPTIONAL.
                if ((value==null)&&(!this.hasOption("OPTIONAL"))) {
                    try {
                        e.add(ci.createError(HipieErrorType.VALIDATE,
                                             HipieErrorCode.REQUIRED_PROPERTY,
                                             "Dataset " + errLabel + " is required."));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else if (!outs.contains(value)) {
                    String errstr = "Specified dataset '"+value+"' expected by Contract Instance "+ciname+
                            " is not available in composition "+c.getCanonicalName();
                    HipieErrorCode errcode = HipieErrorCode.PROPERTY_NOT_FOUND;
                    // Check to see if it's a reference to an output from a prior contract in the same comp that's been disabled
                    if (value != null) {
                        // The value is split into a source instance id and a property name. If
                        // either part comes back null, the value is not a reference at all and
                        // INVALID_PROPERTY_VALUE applies.
                        String refsource = Contract.GetRefSource(value);
                        String refpropname = Contract.GetRefPropertyName(value);

                        if ((refsource != null) && (refpropname != null)) {

                            // Check to see if that ci exists in the composition
                            ContractInstance prior = c.getContractInstance(refsource);

                            try {
                                // pe stays null unless the prior instance exists but lacks the
                                // property; only then is the prior contract's declared element
                                // fetched so a disabled output can be told apart from a
                                // non-output.
                                Element pe = null;
                                if (prior == null) {
                                    // A reference to an instance id that the composition does not
                                    // contain is reported as CONTRACT_NOT_FOUND.
                                    errstr = "Contract Instance with ID '"+refsource+"' not found in composition "+c.getCanonicalName();
                                    errcode = HipieErrorCode.CONTRACT_NOT_FOUND;
                                } else {
                                    if (prior.getProperty(refpropname)==null) {
                                        errstr = "Can't set dataset reference value "+value+" in Contract Instance "
                                                   +ciname+" in composition "+c.getCanonicalName()+
                                                   ". Property  '"+refpropname+"' not found in Contract  Instance "
                                                   +c.getContractInstance(refsource).getContract().getCanonicalName()+"("+refsource+").";
                                        errcode = HipieErrorCode.PROPERTY_NOT_FOUND;
                                        pe = prior.getContract().getElement(refpropname);
                                    }
                                }

                                // If pe is an enabled DATASET output, the PROPERTY_NOT_FOUND
                                // message set just above is kept.
                                if (pe != null) {
                                    // A DATASET OutputElement is reported as disabled only when
                                    // the prior instance has it switched off. Any other kind of
                                    // element is reported as not an output.
                                    if ((pe instanceof OutputElement) && pe.getType().equals("DATASET")) {
                                        if (!prior.isPropertyEnabled(pe.getName())) {
                                            errstr = "Can't set dataset reference value "+value+" in Contract Instance "
                                                    +ciname+" in composition "+c.getCanonicalName()+
                                                    ". Output "+refpropname+" in Contract "+prior.getName()+" is disabled.";
                                            errcode = HipieErrorCode.DISABLED_OUTPUT_USED;
                                        }
                                    }
                                    else {
                                        errstr = "Can't set dataset reference value "+value+" in Contract Instance "
                                                 +ciname+" in composition "+c.getCanonicalName()+
                                                 ". "+refpropname+" in Contract "+prior.getName()+" is not an output.";
                                        errcode = HipieErrorCode.PROPERTY_NOT_FOUND;
                                    }
                                }
                            } catch (Exception exp) {
                                // Any exception while resolving the reference replaces the message
                                // with the exception's own message under UNCAUGHT_EXCEPTION.
                                errcode = HipieErrorCode.UNCAUGHT_EXCEPTION;
                                errstr = exp.getMessage();
                                exp.printStackTrace();
                            }
                        } else {
                            errstr = "Invalid dataset reference "+value+" in Contract Instance "+ciname+" in composition "+c.getCanonicalName();
                            errcode = HipieErrorCode.INVALID_PROPERTY_VALUE;
                        }
                    }
                    // Exactly one error is added for an unavailable dataset, carrying whichever
                    // reason was settled on above.
                    try {
                        e.add(ci.createError(HipieErrorType.VALIDATE,
                                             errcode,
                                             errstr));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        // run through fields as ones dataset is set
        else if (Type.equals("FIELD")) {
            // check to see if we have a dataset up the chain
            Element el = parentContainer;
            // Climbs parentContainer past any groups until a DATASET ancestor or the top is
            // reached. With no DATASET above, or no instance value for it, the FIELD gets no check
            // in this branch.
            while ((el != null)&&(!"DATASET".equals(el.Type))) {
                el = el.parentContainer;
            }
            if (el != null) {
                // TODO: Fix group parents
                String mv = ci.getProperty(el.getName());
                if (mv != null) {
                    try {
                        RecordInstance ri = c.getRecordInstance(mv);
                        // The value is wrapped as an unnamed FieldInstance so the record can be
                        // asked whether it supplies that field.
                        FieldInstance fi = new FieldInstance(null, value);
                        if ((value==null)&&(!this.hasOption("OPTIONAL"))) {
                            e.add(ci.createError(HipieErrorType.VALIDATE,
                                                 HipieErrorCode.REQUIRED_PROPERTY,
                                                 "Required input field " + getName() +
                                                 " for dataset " + el.getName() +
                                                 " in Contract " + this.getContractName() + " is not set in Contract Instance " + ci.getName()));
                        }
                        else if ((ri!=null)&&(!ri.sourceForField(fi))&&(!this.hasOption("OPTIONAL"))) {
                            // This error is raised only when the record was found, does not supply
                            // the field and the input is not OPTIONAL; it is created on this
                            // element, not on the instance.
                            e.add(this.createError(HipieErrorType.VALIDATE,
                                                   HipieErrorCode.PROPERTY_NOT_FOUND,
                                                   "Specified field "+value+" for Contract "+this.getContractName()+" is not available in dataset "+el.getName()+"("+mv+"). " +
                                                       "Available dataset fields: "+ri.getFieldList()));
                        }
                    } catch (Exception ex) {
                        try {
                            e.add(ci.createError(HipieErrorType.VALIDATE,
                                                 HipieErrorCode.UNCAUGHT_EXCEPTION,
                                                 ex.getMessage()));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // Anything set?
            if (((value == null) || value.equals("")) && ci.isPropertyEnabled(getName()) && this.getOption("OPTIONAL") == null && !this.getType().equals("GROUP")) {
                try {
                    e.add(ci.createError(HipieErrorType.VALIDATE,
                                         HipieErrorCode.REQUIRED_PROPERTY,
                                         "Input property " + errLabel + " is required."));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // The type-level checks of validate(String, ContractInstance) run for every type and their
        // errors join the same block.
        e.addAll(validate(value, ci));
        // recurse for datasets (field containment)
        if (this.countChildElements()>0) {
            // Children share e, so the errors of a whole subtree collect in the one block returned
            // to the caller.
            for (Element el : this.getChildElements()) {
                InputElement iec = (InputElement) el;
                iec.validate(ci, ci.getProperty(iec.getName()), e);
            }
        }
        return e;
    }

    @Override
    public ErrorBlock validate(String value, ContractInstance ci) {
        // In case this input is used as a reference
        Parsable errElement = this;
        if (ci!=null) {
            errElement = ci;
        }
        String errLabel = getName();
        String label = getOptionValue("LABEL", "", "");
        if (!label.isEmpty()) { // this property has a friendly label, use it instead
            errLabel = label;
        }
        ErrorBlock e = new ErrorBlock();
        // A value whose reference source equals the composition origin names a global input of the
        // composition. It is looked up among the container's INPUTS, and its DEFAULT, when
        // present, becomes the value for the checks that follow.
        if ((ci!=null)&&(Contract.GetRefSource(value)!=null)&&(Contract.GetRefSource(value).equals(Composition.GetOrigin()))) {
            // This is a global... if we find it in this composition set the value, leaving it to
            // the general processor below to check required, etc.
            try {
                Element ce = ci.getContainer().getElement(Contract.GetRefPropertyName(value), GetOrigin());
                if (ce == null) {
                    e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                 HipieErrorCode.SYSTEM_ERROR,
                                                 "Global variable " + Composition.GetRefPropertyName(value) + " referenced by " + getName() + " does not exist"));
                    // A global that cannot be found stops validation with a single SYSTEM_ERROR.
                    return e;
                } else if (ce.hasOption("DEFAULT")) {
                    // Without a DEFAULT on the global, the reference text itself is what gets
                    // checked below.
                    value = ce.getOptionValue("DEFAULT", "", "");
                }
            } catch (Exception err) {
                // A failure here, such as an instance with no container, yields
                // INVALID_PROPERTY_VALUE and ends validation.
                try {
                    e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                 HipieErrorCode.INVALID_PROPERTY_VALUE,
                                                 "Error retrieving global reference for " + getName()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return e;
            }
        }

        // Only null counts as missing here, so an empty string goes on to the type checks. A
        // missing value for an enabled, non-OPTIONAL, non-GROUP input is the only error reported,
        // because the later checks need a value.
        if ((value == null) && (getOption("OPTIONAL") == null) && !getType().equals("GROUP")
            && getEnabled(ci)) {
            try {
                e.add(errElement.createError(HipieErrorType.VALIDATE,
                                             HipieErrorCode.REQUIRED_PROPERTY,
                                             "Input property " + errLabel + " is required."));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return e;
        }
        // RANGE takes two integer params, low and high, both inclusive: RANGE(1,10) accepts 1 and
        // 10 and rejects 11. A non-integer value or bound raises NumberFormatException and is
        // reported as INVALID_NUMBER.
        ElementOption o = getOption("RANGE");
        if ((o != null) && (value != null)) {
            try {
                int v = Integer.parseInt(value);
                int low = Integer.parseInt(o.getParam(0));
                int high = Integer.parseInt(o.getParam(1));
                if ((v < low) || (v > high)) {
                    try {
                        e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                     HipieErrorCode.INVALID_RANGE,
                                                     "Input value '" + value + "' set for RANGE input " + getName() +
                                                                    " in Contract " + getContractName() +
                                                                    " is out of range. Valid values are between " +
                                                                    o.getParam(0) + " and " + o.getParam(1)));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (NumberFormatException ex) {
                try {
                    e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                 HipieErrorCode.INVALID_NUMBER,
                                                 "Input value '" + value + "' set for RANGE input " + getName() +
                                                                " in Contract " + getContractName() +
                                                                " is not numeric."));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        o = getOption("TYPE");
        if ("ENUM".equals(Type)) {
            // An ENUM value may hold several choices joined by MultiValChar, and each must be
            // among params, compared through FieldInstance equality. With params A and B, the
            // value A~|~C yields one error, for C; a null value splits to an empty list and yields
            // none.
            ArrayList<String> vals = SplitInputString(value);
            for (String val : vals) {
                FieldInstance fi = new FieldInstance(null, val);
                // Make sure we have a value (to allowed values)
                if ((val != null)&&(!this.params.contains(fi))) {
                    // keystr lists the allowed names, each preceded by a space, e.g. " A B".
                    String keystr = "";
                    // Values comprised of parameter keys
                    for (FieldInstance fi2 : this.params) {
                        keystr = keystr + " " + fi2.getName();
                    }
                    try {
                        e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                     HipieErrorCode.INVALID_ENUM,
                                                     "Input value '" + val + "' is not a valid value for " + getName() +
                                                                    " in Contract " + getContractName() +
                                                                    ". Valid Values are:" + keystr));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else if ("INT".equals(Type)) {
            // Integer.parseInt decides validity: 12 passes, while 12.5, an empty string and
            // numbers beyond int range fail.
            if (value != null) {
                try {
                    int i = Integer.parseInt(value);
                } catch (Exception ex) {
                    try {
                        e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                     HipieErrorCode.INVALID_NUMBER,
                                                     "Input value '" + value + "' is not a valid integer value for field " +
                                                                    getName() +
                                                                    " in Contract " + getContractName() + "."));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else if ("REAL".equals(Type)) {
            // Float.parseFloat decides validity, so forms such as 1e3 and NaN pass and an empty
            // string fails.
            if (value != null) {
                try {
                    Float i = Float.parseFloat(value);
                } catch (Exception ex) {
                    try {
                        e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                     HipieErrorCode.INVALID_NUMBER,
                                                     "Input value '" + value + "' is not a valid numeric value for field " +
                                                                    getName() +
                                                                    " in Contract " + getContractName() + "."));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else if ("BOOL".equals(Type)) {
            // A missing BOOL is treated as false. Double quotes are stripped and case is ignored,
            // so "TRUE" with quotes passes and yes fails. The rewritten value is used only for
            // this check.
            if (value == null) {
                value = "false";
            }
            value = value.replaceAll("\"", "");
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                try {
                    e.add(errElement.createError(HipieErrorType.VALIDATE,
                                                 HipieErrorCode.INVALID_BOOLEAN,
                                                 "Input value '" + value + "' is not a valid boolean value for field " +
                                                                getName() +
                                                                " in Contract " + getContractName() + ". Valid Values are: true,false"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return (e);
    }

    /**
     * Returns the parent's name only when the direct parent is a GROUP; groups further up are not
     * searched, and the result is null otherwise.
     */
    public String getGroup() {
        if ((this.getParentContainer() != null) && (this.getParentContainer().getType() != null) &&
            (this.getParentContainer().getType().equals("GROUP"))) {
            return (this.getParentContainer().getName());
        }
        return (null);
    }

    /**
     * Looks only at the direct parent, unlike the ancestor climb in validate, and returns null
     * unless that parent is a DATASET.
     */
    public String getDataset() {
        if ((this.getParentContainer() != null) && (this.getParentContainer().getType() != null) &&
            (this.getParentContainer().getType().equals("DATASET"))) {
            return (this.getParentContainer().getName());
        }
        return (null);
    }

    // check for errors in the structure of the input
    // specifically that mandatory options have parameters and such
    @Override
    public ErrorBlock validate() {
        // Checks the declaration alone, without an instance: every option, then every child
        // through its own validate(), recursively down the tree.
        ErrorBlock eb = new ErrorBlock();
        for (ElementOption eo : getOptions().values()) {
            eb.addAll(eo.validate()); }
        for (Element e : getChildElements()) {
            eb.addAll(e.validate()); }
        return (eb);
    }

    @Override
    public ErrorBlock validate(RecordInstance value) {
        ErrorBlock er = new ErrorBlock();

        if (!this.Type.equals("RECORD")) {
            try {
                er.add(this.createError(HipieErrorType.VALIDATE,
                                        HipieErrorCode.INVALID_PROPERTY_VALUE,
                                        "Property " + getName() + " in Contract " + this.getContractName() +
                                                            " is not a RECORD type of Input."));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (er);
    }

    @Override
    public RecordInstance getRecordInstance(ContractInstance contractInstance, String property) throws Exception {
        // Reads the property as an array. If its first entry is a reference, the instance resolves
        // it to a record; otherwise a record is built from the array's values. A missing property
        // gives null.
        Property s = contractInstance.getArray(property);
        if (s != null) {
            if (Composition.GetRefSource(s.get(0)) != null) {
                return contractInstance.getRecordInstance(s.get(0));
            } else {
                return new RecordInstance(s); }
        } else {
            return null; }
    }

    /**
     * Returns the choices offered by select, radio and checkbox widgets. The starting set keeps
     * insertion order, so choices added here come out in the order they were added.
     */
    public HashSet<FieldInstance> getAllowedValues(Contract c, ContractInstance contractInstance) throws Exception {
        HashSet<FieldInstance> allowedValues = new LinkedHashSet<FieldInstance>();
        if (Type.equals("ENUM")) {
            if ((getParams() != null) && (getParams().size() > 0)) {
                // For an ENUM with params, the params set itself is returned in place of the empty
                // starting set.
                allowedValues = getParams();
            }
        }
        // If the input is a FIELD or sits directly under a DATASET, offer the dataset's fields
        else if (Type.equals("FIELD") || ((getParentContainer() != null) && "DATASET".equals(getParentContainer().getType()))) {
            RecordInstance ri = null;
            InputElement ie = ((InputElement) getParentContainer());

            if ((ie != null) && (contractInstance != null)) {
                ri = contractInstance.getRecordInstance(ie.name);
                if (ri != null) {
                    for (FieldInstance fi : ri) {
                        // Each record field becomes a choice whose name and display assignment are
                        // both the field name.
                        allowedValues.add(new FieldInstance(null, fi.getName(), new Property(fi.getName())));
                    }
                }
            } else {
                // With no parent or no instance, a single placeholder with an empty name and the
                // text No Input Fields Exist is offered. With an instance but no record, the set
                // stays empty.
                allowedValues.add(new FieldInstance(null, "", new Property("No Input Fields Exist")));
            }
        }
        return allowedValues;
    }

    public String getFieldLength() {
        return getOptionValue("FIELDLENGTH", "", "");
    }

    /**
     * Builds the markup for this input as one string inside a div whose id is formline plus the
     * name, the id that getOnChange's showhidefield calls target. The widget comes from
     * getHTMLType, and its value comes from the instance property or, failing that, DEFAULT.
     * DATASET, form groups, KELBASE and ENTITY render their children inside the same div.
     */
    public String generateHTML(Contract c, ContractInstance contractInstance, Boolean includeValidation) throws Exception {

        Boolean disabled = this.hasOption("DISABLED");
        Boolean many = this.hasOption("MANY");
        Boolean enableWhen = this.hasOption("ENABLE");
        String defaultValue = getOptionValue("DEFAULT", "", "");

        String maxlength = getOptionValue("MAXLENGTH", "", "");
        String label = getOptionValue("LABEL", "", "");
        String nullValueDefinedAs = getOptionValue("NULL", "", "");
        String fieldlength = getFieldLength();
        String rows = getOptionValue("ROWS", "", "");
        String fieldtype = getHTMLType();
        String contractInstanceValue = "";
        ArrayList<String> contractInstanceValues = new ArrayList<String>();

        // The stored value is also split on MultiValChar, so a checkbox set can tick each value:
        // A~|~B ticks the boxes for A and B.
        if ((contractInstance != null) && (contractInstance.getProperty(name) != null)) {
            contractInstanceValue = contractInstance.getProperty(name);
            contractInstanceValues = SplitInputString(contractInstanceValue);
        }

        String styleClass = getOptionValue("_HTML_STYLECLASS", "", "");
        String cols = getOptionValue("COLS", "", "");
        String onchangestring = getOnChange(c, contractInstance);
        Boolean enabled = getEnabled(contractInstance);

        String outputstring = "";
        outputstring = "<div id='formline" + escapeAttribute(name) + "' class='propertyformfield" + escapeAttribute(styleClass);

        // An input with its own ENABLE option that is currently off is still rendered, but with
        // the hiddenfield class, so the client script can reveal it later.
        if (enableWhen && !enabled) {
            outputstring += " hiddenfield"; }
        outputstring += "'>";

        String validclass = "valid";
        ErrorBlock eb = new ErrorBlock();
        if ((contractInstance != null) && (includeValidation)) {
            // Errors go into a scratch block; only whether any exist matters, and it picks the
            // valid or invalid class for label and input.
            validate(contractInstance, contractInstance.getProperty(getName()), eb);
            if (eb.getErrors().size() > 0) {
                validclass = "invalid";
            }
        }

        String labeltext =
            "<label class='propertyformlabel propertyformlabel" + escapeAttribute(fieldtype) + " propertyformlabel" + validclass + "'>" +
                            StringEscapeUtils.escapeHtml4(label) + "</label>";

        String inputclasses =
            "class='propertyforminput propertyforminput" + escapeAttribute(fieldtype) + " propertyforminput" + validclass + " " +
                            escapeAttribute(styleClass) + "'";
        // Label text is HTML-escaped, and every attribute value built from names or options goes
        // through escapeAttribute.
        if (fieldtype.equalsIgnoreCase("text")) {
            if (!label.equals("")) {
                outputstring += labeltext;
            }
            outputstring +=
                " <input " + inputclasses + " id=\"" + escapeAttribute(name) + "\" " + "name=\"" + escapeAttribute(name) + "\" type=\"text\" ";
            if (!fieldlength.equals("")) {
                outputstring += " size=\"" + escapeAttribute(fieldlength) + "\""; }
            if (!maxlength.equals("")) {
                outputstring += " maxLength=\"" + escapeAttribute(maxlength) + "\""; }

            // DISABLED makes the text box disabled, so a browser does not submit its value.
            if (disabled) {
                outputstring += " disabled "; }

            if (!onchangestring.equals("")) {
                outputstring += "onChange=\"" + escapeAttribute(onchangestring) + "\""; }

            outputstring += getHTMLValue(contractInstanceValue, defaultValue, fieldtype);
            outputstring += "/>";
        } else if (fieldtype.equalsIgnoreCase("hidden")) {
            outputstring += "<input type='hidden' id='" + escapeAttribute(name) + "'";
            outputstring += getHTMLValue(contractInstanceValue, defaultValue, fieldtype);
            outputstring += "/>";
        } else if (fieldtype.equalsIgnoreCase("textarea")) {
            if (!label.equals("")) {
                outputstring += labeltext;
            }
            outputstring += "<textarea " + inputclasses + " id='" + escapeAttribute(name) + "' " + " name='" + escapeAttribute(name) + "' ";
            if (disabled) {
                outputstring += " readonly style=\"background-color:lightgrey\""; }

            if (!rows.equals("")) {
                outputstring += " rows='" + escapeAttribute(rows) + "' "; }
            if (!cols.equals("")) {
                outputstring += " cols='" + escapeAttribute(cols) + "' "; }
            if (!onchangestring.equals("")) {
                outputstring += " onChange=\"" + escapeAttribute(onchangestring) + "\""; }

            outputstring += ">";
            outputstring += getHTMLValue(contractInstanceValue, defaultValue, fieldtype);
            outputstring += "</textarea>";
        } else if (fieldtype.equalsIgnoreCase("checkbox")) {
            if (!label.equals("")) {
                outputstring += labeltext;
            }
            // A BOOL with no allowed values gets one checkbox whose value is true, so ticking it
            // sends true and leaving it unticked sends nothing.
            HashSet<FieldInstance> checkboxValues = getAllowedValues(c, contractInstance);
            if (checkboxValues.isEmpty() && "BOOL".equalsIgnoreCase(Type)) {
                checkboxValues.add(new FieldInstance(null, "true"));
            }
            // One checkbox per allowed value, all sharing the same name and id. A box is ticked
            // when its name is among the split instance values, or failing that equals DEFAULT.
            for (FieldInstance fi : checkboxValues) {
                outputstring += "<div id='formitem" + escapeAttribute(name) + "' " + inputclasses + ">";
                outputstring +=
                    "<input " + inputclasses + " type='checkbox' name='" + escapeAttribute(name) + "' id='" + escapeAttribute(name) + "' ";

                if (disabled) {
                    outputstring += " disabled "; }
                if (!onchangestring.equals("")) {
                    outputstring += "onclick=\"" + escapeAttribute(onchangestring) + "\""; }

                outputstring += "value=\"" + StringEscapeUtils.escapeHtml4(fi.getName()) + "\"";
                // The match against instance values is case-sensitive (List.contains), while the
                // DEFAULT match ignores case.
                if (contractInstanceValues.contains(fi.getName())) {
                    outputstring += " checked";
                } else if (defaultValue.equalsIgnoreCase(fi.getName())) {
                    outputstring += " checked"; }

                outputstring += ">";
                // Visible text is the choice's assignment when it has one, otherwise its name.
                String assign = fi.getName();
                if (fi.getAssignment() != null) {
                    assign = fi.getAssignment().toString(); }
                outputstring += "<label  class='propertyformlabel propertyformlabelcheckbox' >" +
                                StringEscapeUtils.escapeHtml4(assign) + "</label></div>";
            }
        } else if (fieldtype.equalsIgnoreCase("radio")) {
            if (!label.equals("")) {
                outputstring += labeltext;
            }
            // Radios compare the whole instance value, ignoring case, since a radio set holds one
            // choice. DEFAULT is used when that does not match.
            for (FieldInstance fi : getAllowedValues(c, contractInstance)) {
                outputstring += "<div id='formitem" + escapeAttribute(name) + "' " + inputclasses + ">";
                outputstring +=
                    "<input  " + inputclasses + "id='" + escapeAttribute(name) + "' name='" + escapeAttribute(name) + "' type='radio' ";

                if (disabled) {
                    outputstring += " disabled "; }

                outputstring += "value=\"" + StringEscapeUtils.escapeHtml4(fi.getName()) + "\"";
                if (contractInstanceValue.equalsIgnoreCase(fi.getName())) {
                    outputstring += " checked";
                } else if (defaultValue.equalsIgnoreCase(fi.getName())) {
                    outputstring += " checked"; }

                if (!onchangestring.equals("")) {
                    outputstring += " onclick=\"" + escapeAttribute(onchangestring) + "\""; }

                outputstring += ">";
                String assign = fi.getName();
                if (fi.getAssignment() != null) {
                    assign = fi.getAssignment().toString(); }
                outputstring += "<label  class='propertyformlabel propertyformlabelradio'>" +
                                StringEscapeUtils.escapeHtml4(assign) + "</label></div>";
            }
        } else if (fieldtype.equalsIgnoreCase("select")) {
            // The label is emitted even when it is empty. With a NULL option, a leading --Select--
            // entry carries the NULL option's value.
            outputstring +=
                labeltext + "<select " + inputclasses + " name=\"" + escapeAttribute(name) + "\" " + "id=\"" + escapeAttribute(name) + "\" ";
            if (!fieldlength.equals("")) {
                outputstring += " width=\"" + escapeAttribute(fieldlength) + "\""; }
            if (!rows.equals("") && !rows.equals(1)) {
                outputstring += " size=\"" + escapeAttribute(rows) + "\""; }
            if (disabled) {
                outputstring += " disabled "; }
            if (!onchangestring.equals("")) {
                outputstring += " onChange=\"" + escapeAttribute(onchangestring) + "\""; }
            outputstring += ">";

            if (hasOption("NULL")) {
                outputstring += "<option value=\"" + escapeAttribute(nullValueDefinedAs) + "\"";
                outputstring += ">--Select--</option>";
            }
            outputstring += generateOptions(c, contractInstance);
            outputstring += "</select>";
        } else if (this.Type.equals("DATASET")) {
            if (this.countChildElements() > 0) {
                for (Element e : this.getChildElements()) {
                    InputElement ie = (InputElement) e;
                    outputstring += ie.generateHTML(c, contractInstance, includeValidation);
                }
            }
        } else if (fieldtype.equalsIgnoreCase("group")) {
            // The noframe style class drops the fieldset and legend but keeps the group container
            // div.
            if (!"noframe".equals(styleClass)) {
                outputstring += "<fieldset>" + "<legend>" + StringEscapeUtils.escapeHtml4(label) + "</legend>";
            }
            String groupname = name;
            // Indicate collection of groups
            outputstring += "<div id='fieldgroupcollection" + escapeAttribute(groupname) + "' " +
                            "class='propertyformfieldgroup" + escapeAttribute(styleClass) + "'>";

            if (this.countChildElements() > 0)
            {
                // With MANY, the children are rendered once for each stored group value. The count
                // falls back to 1 when there is no instance or the lookup fails.
                if (many) // allow a group to be a GROUPPLUS that optionally has many repetitions
                {
                    // TODO - do something useful with contractInstance here
                    int repetitions = 1;
                    if (contractInstance != null) {
                        try {
                            repetitions = contractInstance.getGroupValueSize(groupname);
                        } catch (Exception ex) {
                            repetitions = 1;
                        }
                    }
                    for (int i = 1; i <= repetitions; i++) // iterate to the number of stored group values
                    {
                        outputstring =
                            outputstring + generateFieldGroup(groupname, this.getChildElements(), c,
                                                              contractInstance, includeValidation);
                    }
                } else {
                    outputstring =
                        outputstring + generateFieldGroup(groupname, this.getChildElements(), c,
                                                          contractInstance, includeValidation);
                }
            }

            if (this.hasOption("DESCRIPTION")) {
                String desc = StringEscapeUtils.escapeHtml4(this.getOptionValue("DESCRIPTION", "", ""));
                outputstring += "<div id='formdescription" + escapeAttribute(name) + "'>" + desc + "</div>\n";
            }

            outputstring += "</div>\n" + "<div style='clear:both;'></div>\n";

            // MANY also adds an Add link calling propertyform.addFieldGroup with the group name,
            // escaped for JavaScript and then for the attribute.
            if (many) {
                outputstring +=
                    "<a id='add" + escapeAttribute(groupname) + "' class='propertyformlink' " +
                                    "onclick='propertyform.addFieldGroup(\"" +
                                    escapeAttribute(StringEscapeUtils.escapeEcmaScript(groupname)) + "\");'>Add</a>";
            }

            if (!"noframe".equals(styleClass)) {
                outputstring += "</fieldset>"; }
        }

        // KELBASE and ENTITY children are appended after whatever widget was built above. ENTITY
        // gets a select from getHTMLType, so its children follow that select, while KELBASE gets
        // no widget.
        if (Type.equalsIgnoreCase("KELBASE") || Type.equalsIgnoreCase("ENTITY")) {
            if (countChildElements() > 0) {
                for (Element e : this.getChildElements()) {
                    InputElement ie = (InputElement) e;
                    outputstring += ie.generateHTML(c, contractInstance, includeValidation);
                }
            }
        }
        outputstring += "</div>"; // closing propertyformfiled
        return outputstring;
    }

    /**
     * Renders elements as one repetition of a group, wrapped in a fieldgroup div. The repetition
     * count is read again here only to decide whether to offer the remove link.
     */
    public String generateFieldGroup(String groupname, List<Element> elements, Contract c, ContractInstance ci,
                                     Boolean includeValidation) throws Exception {
        int i = 1;
        int groupsize = 1;
        String outputstring = "";
        if (ci != null) {
            try {
                groupsize = ci.getGroupValueSize(groupname);
            } catch (Exception e) {
                groupsize = 1;
            }
        }
        for (Element e : elements) {
            InputElement ie = (InputElement) e;
            String suffix = String.valueOf(i);

            // a fieldgroup is a collection of formitemfields
            if (i == 1) {
                // The opening div is written only for the first element, while suffix is 1, so its
                // id is fieldgroup plus the group name plus 1. Its style class comes from that
                // first element's _HTML_STYLECLASS.
                outputstring +=
                    "<div id='fieldgroup" + escapeAttribute(groupname) + suffix + "' class='propertyformfieldgroup" +
                                    escapeAttribute(ie.getOptionValue("_HTML_STYLECLASS", "", "")) + "'>";
            }

            outputstring = outputstring + ie.generateHTML(c, ci, includeValidation);

            i++;
        }

        // The remove link passes the group name and the current count to
        // propertyform.removeFieldGroup and appears only when MANY is set and more than one value
        // is stored.
        if (this.hasOption("MANY") && (groupsize > 1)) // only offer the remove link when there is more than one group value
        {
            outputstring +=
                " <a class=\"propertyformlink\" " + "onclick='propertyform.removeFieldGroup(\"" +
                                escapeAttribute(StringEscapeUtils.escapeEcmaScript(groupname)) +
                                "\",\"" + String.valueOf(groupsize) + "\");'>" +
                                "<img class='removeformitemlink' " + " src='images/icon_collapse.gif'/></a>";
        }

        outputstring += "</div><div style='clear:both;'></div>";

        return outputstring;
    }

    /**
     * The contract's enablers map this input's name to the inputs whose ENABLE option depends on
     * it. For each such input and each ENABLE param, a showhidefield call on that input's formline
     * div is appended. Checkboxes and radios pass this.checked; other widgets compare this.value
     * with the param's assignment. For example, ENABLE(mode=fast) on speed, controlled by a select
     * mode, gives showhidefield('formlinespeed',this.value=='fast');. With no dependants the
     * result is an empty string.
     */
    protected String getOnChange(Contract c, ContractInstance ci) throws Exception {
        ArrayList<String> thingsToEnable = c.getEnablers().get(getName());

        if ((thingsToEnable != null) && (thingsToEnable.size() != 0)) {
            String controllerElement = getHTMLType();
            String onchangestring = "";

            for (String elname : thingsToEnable) {
                ElementOption eo = new ElementOption(elname);
                eo = c.getElement(elname, GetOrigin()).getOption("ENABLE");
                // will there be more than one? If so I think we have to append onChange
                for (FieldInstance fi : eo.getParams()) {
                    String cmd = "";
                    if (controllerElement.equalsIgnoreCase("checkbox") ||
                        controllerElement.equalsIgnoreCase("radio")) {
                        cmd = "showhidefield('formline" + StringEscapeUtils.escapeEcmaScript(elname) + "',this.checked);";
                    } else {
                        cmd =
                            "showhidefield('formline" + StringEscapeUtils.escapeEcmaScript(elname) + "',this.value=='" +
                                            StringEscapeUtils.escapeEcmaScript(String.valueOf(fi.getAssignment())) + "');";
                    }
                    onchangestring += cmd;
                }
            }
            return onchangestring;
        }

        return "";
    }

    /**
     * An explicit FORMFIELD wins, lowercased. Otherwise the checks run in order: DATASET and
     * KELBASE get no widget, a child of a DATASET gets select, RECORD gets textarea, FIELD,
     * ATTRIBUTE and ENTITY get select, BOOL gets checkbox, ENUM gets select, and anything else,
     * such as INT, REAL or GROUP, gets text. Because of that order, a RECORD directly under a
     * DATASET becomes a select.
     */
    protected String getHTMLType() {
        String fieldtype = getOptionValue("FORMFIELD", "", "").toLowerCase();

        // if fieldformfield option has not been specified, this guess at what the HTML should be
        if (fieldtype.equals("")) {
            if (Type.equals("DATASET") || Type.equals("KELBASE")) {
                fieldtype = "";
            } else if ((this.getParentContainer() != null) && ("DATASET".equals(this.getParentContainer().getType()))) {
                fieldtype = "select";
            } else if (Type.equals("RECORD")) {
                fieldtype = "textarea";
            } else if (Type.equals("FIELD") || Type.equals("ATTRIBUTE") || Type.equals("ENTITY")) {
                fieldtype = "select";
            } else if (Type.equalsIgnoreCase("BOOL")) {
                fieldtype = "checkbox";
            } else if (Type.equalsIgnoreCase("ENUM")) {
                fieldtype = "select";
            }
            else {
                fieldtype = "text";
            }
        }
        return fieldtype;
    }

    protected String getHTMLValue(String value, String defaultValue, String fieldType) {
        // A null field type is handled as a text input, so the result is a value attribute.
        if (fieldType == null) {
            fieldType = "TEXT"; }

        String outputstring = "";

        // The instance value wins, an empty or null value falls back to DEFAULT, and with neither
        // the result is empty. Text such as a<b comes out as a&lt;b.
        if ((value != null) && (!value.equals(""))) {
            outputstring = StringEscapeUtils.escapeHtml4(value);
        } else if (!defaultValue.equals("")) {
            outputstring = StringEscapeUtils.escapeHtml4(defaultValue);
        }

        // A textarea takes the escaped text between its tags; every other type gets an attribute,
        // e.g. x becomes  value="x".
        if (fieldType.equalsIgnoreCase("Textarea")) {
            return outputstring;
        }
        return " value=\"" + outputstring + "\"";
    }

    private static String escapeAttribute(String s) {
        if (s == null) {
            return null;
        }
        // escapeHtml4 leaves single quotes alone, but many attributes built here are wrapped in
        // single quotes, so ' is encoded as &#39; as well. A null input comes back as null, which
        // concatenates as the text "null".
        return StringEscapeUtils.escapeHtml4(s).replace("'", "&#39;");
    }

    /**
     * Collects the ENABLE option of this element and of every InputElement ancestor, nearest
     * first, so an input inside a conditionally enabled group inherits the group's condition.
     */
    private List<ElementOption> getEnableOptions() {
        List<ElementOption> enablers = new ArrayList<ElementOption>();
        ElementOption enable = getOption("ENABLE");
        if (enable != null) {
            enablers.add(enable);
        }
        if (getParentContainer() != null && getParentContainer() instanceof InputElement) {
            List<ElementOption> enablers2 = ((InputElement)getParentContainer()).getEnableOptions();
            enablers.addAll(enablers2);
        }
        return enablers;
    }

    /**
     * An input counts as enabled only if every collected ENABLE param name=value matches the
     * current value of that name, ignoring case; no ENABLE anywhere means enabled. The current
     * value comes from the instance property, or without an instance from this input's own DEFAULT
     * option. With ENABLE(mode=fast), an instance mode of FAST enables the input, while an unset
     * mode disables it.
     */
    protected Boolean getEnabled(ContractInstance ci) {
        Boolean enabled = true;
        List<ElementOption> enablers = getEnableOptions();
        for (ElementOption enable : enablers) {
            if (enable != null) {
                for (FieldInstance fi : enable.getParams()) {
                    String inputName = fi.getName();
                    String inputValue = fi.getAssignment().toString();
                    String civalue = getOptionValue("DEFAULT", null, ",");
                    if (ci != null) {
                        civalue = ci.getProperty(inputName);
                    }
                    if (civalue == null || !civalue.equalsIgnoreCase(inputValue)) { // ignore case
                        enabled = false;
                        // break leaves only the param loop of this option; later options are still
                        // scanned, but nothing sets enabled back to true.
                        break;
                    }
                }
            }
        }
        return enabled;
    }

    // generate actions (on blur etc.) to assist javascript
    public void generateActions(ContractInstance ci, HIPIEOutput o) throws Exception {
        for (ElementOption eo : getOptions().values()) {
            eo.generateActions(ci, o); }

        for (Element e : getChildElements()) {
            ((InputElement)e).generateActions(ci, o); }
    }

    /**
     * Lets every option, then every child recursively, add its data source output to o, in the
     * same order as generateActions.
     */
    public void generateDatasource(ContractInstance ci, HIPIEOutput o) throws Exception {
        for (ElementOption eo : getOptions().values()) {
            eo.generateDatasource(ci, o); }

        for (Element e : getChildElements()) {
            ((InputElement)e).generateDatasource(ci, o); }
    }

    /**
     * Builds option tags for the allowed values. Selection is decided per entry in this order: if
     * the instance has a value for this name, only a case-insensitive match on it counts.
     * Otherwise, with MAPBYNAME, the entry whose assignment matches the fuzzy best match of this
     * input's name. Otherwise the entry equal to DEFAULT, and last the entry named like this input
     * itself.
     */
    public String generateOptions(Contract c, ContractInstance contractInstance) throws Exception {
        HashSet<FieldInstance> allowedValues = getAllowedValues(c, contractInstance);
        String defaultValue = getOptionValue("DEFAULT", "", "");

        // try fuzzy match for fields
        String outputstring = "";
        String bestfield = null;
        String contractInstanceValue = "";
        if ((contractInstance != null) && (contractInstance.getProperty(name) != null)) {
            contractInstanceValue = contractInstance.getProperty(name); }
        // The fuzzy match is computed only for FIELD inputs, so for other types bestfield stays
        // null and the MAPBYNAME branch is skipped.
        if (this.Type.equals("FIELD")) {
            bestfield = Contract.bestMatch(this.getName(), allowedValues);
        }

        for (FieldInstance fi : allowedValues) {
            outputstring =
                outputstring + "<option class=\"visibleoption\" value=\"" +
                                StringEscapeUtils.escapeHtml4(fi.getName()) + "\"";

            // Try to preserve original fuzzy assignment...
            if ((contractInstance != null) && (contractInstance.get(name) != null)) {
                if (contractInstanceValue.equalsIgnoreCase(fi.getName())) {
                    outputstring += " selected";
                }
            } else if ((this.getOption("MAPBYNAME") != null) && (bestfield != null)) {
                if (fi.getAssignment().toString().equalsIgnoreCase(bestfield)) {
                    outputstring += " selected";
                }
            }

            else if (defaultValue.equalsIgnoreCase(fi.getName())) {
                outputstring += " selected";
            } else if (this.getName().equalsIgnoreCase(fi.getName())) {
                outputstring += " selected"; }

            outputstring += ">";
            // Option text is the assignment when non-empty, else the name; the value attribute is
            // always the name.
            if ((fi.getAssignment() != null) && (!fi.getAssignment().toString().equals(""))) {
                outputstring +=
                    StringEscapeUtils.escapeHtml4(fi.getAssignment().toString()) + "</option>";
            } else {
                outputstring += StringEscapeUtils.escapeHtml4(fi.getName()) + "</option>";
            }
        }

        return outputstring;
    }

    /**
     * CSS for the two option classes: generateOptions marks entries visibleoption, and the filter
     * script switches them between visibleoption and invisibleoption.
     */
    public static String GetHtmlStyles() {
        String styles =
            ".visibleoption {visibility:visible;} " + ".invisibleoption{visibility:hidden;display:none;}";
        return styles;
    }

    /**
     * Client script defining filterOptionsStartingWith(objname,start). It shows the options of a
     * select whose value starts with start, hides the rest through the classes from GetHtmlStyles,
     * and clears the selection if the selected option becomes hidden.
     */
    public static String GetJavascript() {
        String js =
            "function filterOptionsStartingWith(objname,start) {\n" + "\tvar selectobject=document.getElementById(objname);\n" +
                            "\t\tfor (var i=0; i<selectobject.length; i++){\n" +
                            "\t\t\tif (selectobject.options[i].value.startsWith(start)) {\n" +
                            "\t\t\t\tselectobject.options[i].className = \"visibleoption\";\n" +
                            "\t\t\t} else { \n" + "\t\t\t\tselectobject.options[i].className = \"invisibleoption\"\n" +
                            "\t\t\t\tif (selectobject.selectedIndex==i) {selectobject.selectedIndex=-1;}\n" +
                            "\t\t\t}\n" + "\t\t}\n" + "\t}\n";
        return js;
    }

    @Override
    public String getJsonType() {
        if ("INT".equals(getType())) {
            return "integer";
        }
        if ("BOOL".equals(getType())) {
            return "boolean";
        }
        if (getType() == null) {
            return "";
        }
        return getType().toLowerCase();
    }

    @Override
    public String getJsonIdName() {
        return "id";
    }

    /**
     * Splits on MultiValChar; a null value gives an empty list.
     */
    public static ArrayList<String> SplitInputString(String val) {
        return SplitInputString(val, null);
    }

    /**
     * Splits val on splitchar, or on MultiValChar when splitchar is null, returning a fresh list;
     * a null val gives an empty list.
     */
    public static ArrayList<String> SplitInputString(String val, String splitchar) {
        ArrayList<String> vals = new ArrayList<String>();
        if (val == null) {
            return (vals);
        }
        String spliton = MultiValChar;
        if (splitchar != null) {
            spliton = splitchar; }
        // The separator is matched as a whole, so "a~|~b" gives [a, b] while a single '~' or '|'
        // inside a value stays part of it. Empty pieces are never returned, and an empty string
        // gives an empty list.
        String[] varr = StringUtils.splitByWholeSeparator(val, spliton);
        for (int i = 0; i < varr.length; i++) {
            vals.add(varr[i]);
        }

        return vals;
    }
}
