package org.callavik.HIPIE.dude.option;

/**
 * Represents an element option just like the XElementOption and YElementOption.
 *
 */
public class ZElementOption extends VisualElementOption {

    /**
    * Creates a ZElementOption based on the provided ElementOption
    *
    * @param eo    ElementOption to base the ZElementOption on
    */
    public ZElementOption(ElementOption eo) {
        // Z adds no validation of its own, because XElementOption.validate compares X's count
        // against Z when present.
        super(eo);
    }

    /**
     * Returns whether this element option is multivalued
     *
     * @return TRUE, since Z element options are multivalued
     */
    @Override
    public boolean isJSONArray() {
        return true;
    }
}
