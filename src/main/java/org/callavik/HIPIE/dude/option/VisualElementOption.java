package org.callavik.HIPIE.dude.option;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.dude.Element;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.dude.RecordInstance;
import org.callavik.HIPIE.dude.VisualElement;
import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

/**
 * The base class for visual element options/properties.
 *
 */
public class VisualElementOption extends NonquotedElementOption {
    /**
     * Create a new instance based on the supplied ElementOption
     *
     * @param eo    The option to base this instance on
     */
    public VisualElementOption(ElementOption eo) {
        super(eo);
    }

    /**
     * Perform  context-insensitive validation of this option instance
     *
     * @return an ErrorBlock containing any validation errors. Empty if no errors encountered
     */
    @Override
    public ErrorBlock validate() {
        // check field references in output field list
        ErrorBlock eb = new ErrorBlock();
        // Options not held by a visual element have nothing to check against, so an empty block is
        // returned.
        VisualElement ve = getVisualElement();

        if (ve == null) {
            return eb;
        }

        try {
            // Without a basis there is no output record to resolve against, so parameters go
            // unchecked. Passing a null instance means only databomb visualizations get the deeper
            // input-field check.
            if (ve.getBasis() != null) {
                for (int j = 0; j < this.getParamCount(); j++) {
                    FieldInstance fi = getParams().get(j);
                    eb.addAll(checkOutputField(fi, null));
                }
            }
        } catch (Exception e) {
            // Any exception during checking becomes a SYSTEM error, so the caller still gets a
            // block. The inner catch guards building that error.
            try {
                eb.add(createError(HipieErrorType.SYSTEM, HipieErrorCode.UNCAUGHT_EXCEPTION, e.getMessage()));
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return eb;
    }

    /**
     * Perform context sensitive checks of an output field reference, if the field
     * is not an output field (i.e., it's a numeric constant, string, or field reference,
     * the method will return an empty ErrorBlock.
     *
     * @param fi    The field to check for appropriateness as an output field reference
     * @param ci    The instance to check for the validity of the field reference
     * @return        Any validation errors encountered
     */
    public ErrorBlock checkOutputField(FieldInstance fi, ContractInstance ci) {
        ErrorBlock eb = new ErrorBlock();
        VisualElement ve = getVisualElement();

        // if sent attribute is not a qualifier but a constant or some other
        // expression. ignore the parameter
        RecordInstance basisQualifier = ve.getBasisQualifier();
        String fl = fi.toString();

        // Without an instance, dynamic fields cannot be resolved. A field missing from the basis
        // output is then reported only for databomb visualizations.
        boolean canCheckDynamicFields = ci != null;

        // Numeric names, quoted constants and input field references are not output fields, and
        // leave the block empty.
        if (isOutputField(fi)) {
            // is field an output field of the basis?
            FieldInstance fi2 = ve.resolveFieldReference(fi, ci);

            // The field is resolved through the instance before the basis lookup, so an input
            // reference is checked as the field it is set to.
            if (!ve.getBasis().sourceForField(fi2, ci) && (ve.isDatabomb() || canCheckDynamicFields)) {
                // field not defined in output, and it can be checked further
                // see if it could be an input field
                Element e = null;
                try {
                    // A failed lookup is only logged and leaves e null, which yields the "not an
                    // output field or an input field" error below.
                    e = ve.getContract().getElement(fi.getName(), InputElement.GetOrigin());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                if (ci != null || ve.isDatabomb()) {

                    // if it wasn't recognized as an input field, it's not either a field or
                    // an input field
                    if (e == null) {
                        try {
                            eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD,
                                    "The element " + fl
                                    + " in option " + this.toString()
                                    + " is not an output field or an input field reference."));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        if (!"FIELD".equals(e.getType())) {
                            try {
                                eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD,
                                        "The input element " + fl
                                        + " in option " + this.toString()
                                        + " is not a FIELD input."));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            FieldInstance actualfield = ve.resolveFieldReference(fi, ci);
                            if (!ve.getBasis().sourceForField(actualfield, ci)) {
                                try {
                                    eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD,
                                            "The field "
                                            + fl
                                            + " in option "
                                            + this.toString()
                                            + " is not numeric, a quoted constant, a field reference, and does not exist in output "
                                            + ve.getBasis().getName()));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                // is the field in the qualifier list?
                if (basisQualifier != null) {
                    // test arguments provided to cover qualifier + children in qualifier
                    RecordInstance ri2 = new RecordInstance();
                    // Qualifier fields are resolved through the instance so they compare by actual
                    // field name. Child records are added as they are.
                    for (FieldInstance rfi : basisQualifier) {
                        // copy fields in original record instance

                        ri2.add(ve.resolveFieldReference(rfi, ci));
                    }
                    for (RecordInstance richild : basisQualifier.getChildren()) {
                        ri2.AddChild(richild);
                    }

                    // When a qualifier list exists, a field found in the basis must also appear in
                    // it. With no qualifier, any output field is accepted.
                    if (!ri2.sourceForField(fi2)) {
                        try {
                            eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_QUALIFIER_FIELD,
                                    "The field "
                                    + fl
                                    + " in option "
                                    + this.toString() + ") isn't a field included "
                                    + "in visualization "
                                    + ve.getName()
                                    + "'s list of fields to use"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return eb;
    }

    /**
     * Performed context-sensitive product validation, will evaluate parameter values
     * provided to see if they're sensitive to the visualization context in use
     *
     * @param ci    The instance to use as a context for validation
     * @return        An ErrorBlock containing validation errors encountered. Will return empty if none encountered
     */
    @Override
    public ErrorBlock validate(ContractInstance ci) {

        ErrorBlock eb = new ErrorBlock();
        VisualElement ve = getVisualElement();

        if (ve == null) {
            return eb;
        }

        RecordInstance outputrs = null;
        // If building the output record throws, outputrs stays null and every per-parameter check
        // below is skipped, so the block stays empty.
        if (ve.getBasis() != null) {
            try {
                outputrs = ve.getBasis().createRecordInstance(ve.getBasis(), ci);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int j = 0; j < this.getParamCount(); j++) {
            FieldInstance fi = getParams().get(j);

            if (outputrs != null) {
                eb.addAll(checkOutputField(fi, ci));

                // An input field reference needs a value in the instance. Its own name is looked
                // up first, then its source field's name.
                if (ve.isFieldReference(fi)) {
                    String value;
                    value = ci.getProperty(fi.getName());
                    if ((value == null) && (fi.getSourceFieldInstance() != null)) {
                        value = ci.getProperty(fi.getSourceFieldInstance().getName());
                    }
                    if (value == null) {
                        try {
                            eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY,
                                    this.toString() + "references input field " + fi.getName() + ", which is not set"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A value naming no field of the basis output is retried through the source
                    // field's property. It is reported only if that also fails.
                    if (!outputrs.sourceForField(new FieldInstance(null, value)) && (fi.getSourceFieldInstance() != null)) {
                        value = ci.getProperty(fi.getSourceFieldInstance().getName());
                        if (!outputrs.sourceForField(new FieldInstance(null, value))) {
                            try {
                                eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.REQUIRED_PROPERTY,
                                        this.toString() + "references input field " + fi.getName()
                                        + ", which is set to nonexistant dataset field " + value));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return eb;
    }

    /**
     * Determines whether a field is an output field, i.e. not numeric, not quoted and
     * not an input field reference
     *
     * @param fi        The FieldDefinition to check whether it represents an output field or not.
     * @return            TRUE if the field is an output field, FALSE otherwise
     */
    protected Boolean isOutputField(FieldInstance fi) {
        VisualElement ve = getVisualElement();
        // StringUtils.isNumeric accepts digits only, so "-3", "1.5" and "" count as field names
        // here. With no visual element, the input-reference test is skipped.
        return (!StringUtils.isNumeric(fi.getName())
                && !fi.getQuoted()
                && ((ve == null) || !ve.isFieldReference(fi)));
    }

    /**
     * Returns this instance's container as a VisualElement instances
     *
     * @return    The contaning VisualElement instance
     */
    protected VisualElement getVisualElement() {
        // Callers treat a null result as not being inside a visualization.
        return VisualElement.CastVisualElement(getContainer());
    }

    /**
     * Checks whether any of this option's parameters resolve to an output field of the
     * basis that is disabled in the given instance.
     *
     * @param ci         The instance that contains field reference values
     * @return            True if the Option references any disabled output field
     */
    @Override
    public boolean usesDisabledOutputFields(ContractInstance ci) {
        // for a visual element option, if it references a disabled output field, then
        // we need to disable the option.
        VisualElement ve = getVisualElement();
        if ((ve != null) && (ve.getBasis() != null)) {
            // Options that are constant for the contract never become disabled.
            if (!isConstant(ve.getContract())) {
                RecordInstance ri = ve.getBasis().getDisabledFields(ci);
                // When no field is disabled, parameters need not be resolved at all.
                if (ri.size() == 0) {
                    return false;
                } else {
                    for (FieldInstance fi : params) {
                        // Resolving first means an input reference set to a disabled field also
                        // disables the option.
                        FieldInstance fi2 = ve.resolveFieldReference(fi, ci);
                        if (ri.sourceForField(fi2)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }
}
