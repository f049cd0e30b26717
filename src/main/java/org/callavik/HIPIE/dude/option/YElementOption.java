package org.callavik.HIPIE.dude.option;

/**
 * Represents an element option just like the XElementOption.
 *
 */
public class YElementOption extends VisualElementOption {
    /**
     * Creates a YElementOption based on the provided ElementOption
     *
     * @param eo    ElementOption to base the YElementOption on
     */
    public YElementOption(ElementOption eo) {
        // Y has no count check of its own, because XElementOption.validate compares X's count
        // against Y.
        super(eo);
    }

    /**
     * Flag as a JSON array element/attribute
     *
     * @return True, since it is a JSON array element
     */
    @Override
    public boolean isJSONArray() {
        return true;
    }
}
