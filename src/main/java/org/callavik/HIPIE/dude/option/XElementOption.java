package org.callavik.HIPIE.dude.option;

import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.lanvira.error.ErrorBlock;

/**
 * Represents an element option whose parameters are outputfields in a visualization
 *
 */
public class XElementOption extends VisualElementOption {
    /**
     * Creates an XElementOption based on the provided ElementOption
     *
     * @param eo    ElementOption to base the XElementOption on
     */
    public XElementOption(ElementOption eo) {
        super(eo);
    }

    /**
     * Context-insensitive validation of the element option
     *
     * @return An ErrorBlock with an ErrorInstance for all validation errors. Empty if no errors encountered.
     */
    @Override
    public ErrorBlock validate() {
        ErrorBlock eb = super.validate();

        // The counts must match, e.g. X(a,b) with Y(c) is an error. A missing Y option is
        // also an error.
        if (!this.getContainer().hasOption("Y") || this.getParamCount() != this.getContainer().getOption("Y").getParamCount()) {
            try {
                eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_X_Y_Z,
                        "X & Y attributes for " + this.getName() + " must have same number of entries"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Z is optional and is checked only when present.
        if (this.getContainer().hasOption("Z") && (this.getParamCount() != this.getContainer().getOption("Z").getParamCount())) {
            try {
                eb.add(createError(HipieErrorType.VALIDATE, HipieErrorCode.INVALID_X_Y_Z,
                        "X, Y & Z attributes for " + this.getName() + " must have same number of entries"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return eb;
    }

    /**
     * Return whether this element option is multivalued
     *
     * @return TRUE, since X element options are multivalued
     */
    @Override
    public boolean isJSONArray() {
        return true;
    }
}
