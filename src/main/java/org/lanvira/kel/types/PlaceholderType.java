/*
 * A value type whose concrete subtype is filled in later by updateType during unification. It
 * starts with ECL type unk, and its null flavor is held in its own field rather than in the
 * subtype. The updated flag records that a type has been assigned, including the case of an error
 * type.
 */
package org.lanvira.kel.types;

import org.lanvira.kel.ecl.EclTyp;

public class PlaceholderType extends ValueType {
    BaseType.NullFlavor flavor;

    boolean updated = false;

    public PlaceholderType(NullFlavor flavor) {
        super(EclTyp.unk);
        this.flavor = flavor;
    }

    @Override
    public boolean isPlaceholder() {
        return true;
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String getLogName() {
        // Log names show the flavor, with no prefix for NOTNULLABLE.
        switch(flavor) {
        case NULLABLE:
            return "<nplaceholder>";
        case EITHER:
            return "<eplaceholder>";
        }
        return "<placeholder>";
    }

    @Override
    public boolean hasImplicitCast(BaseType t) {
        // Only another placeholder casts implicitly into this one.
        return t instanceof PlaceholderType;
    }

    @Override
    public boolean isNullable() {
        // Unlike the generic types, EITHER is not counted as nullable.
        return flavor == NullFlavor.NULLABLE;
    }

    @Override
    public NullFlavor getNullFlavor() {
        return flavor;
    }

    @Override
    public BaseType asNullable(NullFlavor flavor) {
        // A different flavor yields a fresh placeholder whose updated flag starts false.
        return this.flavor == flavor ? this : new PlaceholderType(flavor);
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * Error types mark the placeholder updated without touching subtype. Value and dual types copy
     * the value subtype, nullable only when flavor is NULLABLE, so EITHER gives a non-nullable
     * subtype. Any other type returns false and changes nothing.
     */
    public boolean updateType(BaseType t) {
        if (t.isError()) {
            updated = true;
            return true;
        }
        if (t instanceof ValueType) {
            updated = true;
            subtype = ((ValueType)t).subtype.asNullable(flavor==NullFlavor.NULLABLE);
            return true;
        } else if (t instanceof DualSetValueType) {
            updated = true;
            subtype = ((DualSetValueType)t).getValueType().subtype.asNullable(flavor==NullFlavor.NULLABLE);
            return true;
        } 
        return false;
    }
}
