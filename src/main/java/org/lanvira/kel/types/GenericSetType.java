/*
 * A set type with no specific element set, defined only by its null flavor. Three shared instances
 * cover the flavors, and asNullable builds new ones only when the flavor changes. Compatibility
 * needs the other type to be a set type with a matching set-role flavor.
 */
package org.lanvira.kel.types;

public class GenericSetType extends BaseType {
    protected NullFlavor nullFlavor;
    
    public static final GenericSetType set = new GenericSetType(false);
    public static final GenericSetType nset = new GenericSetType(true);
    public static final GenericSetType eset = new GenericSetType(NullFlavor.EITHER);
    
    public GenericSetType(boolean nullable) {
        nullFlavor = nullable?NullFlavor.NULLABLE:NullFlavor.NOTNULLABLE;
    }
    
    public GenericSetType(NullFlavor flavor) {
        this.nullFlavor = flavor;
    }
    
    @Override
    public boolean isSetType() {
        return true;
    }
    
    @Override
    public BaseType asSetType() {
        return this;
    }

    @Override
    public boolean isNullable() {
        // EITHER counts as nullable here.
        return nullFlavor != NullFlavor.NOTNULLABLE;
    }
    
    @Override
    public NullFlavor getNullFlavor() {
        return nullFlavor;
    }
    
    @Override
    public String getName() {
        return "SET";
    }
    
    @Override
    public boolean isCompatible(BaseType other) {
        // Uses the other side's set-role flavor: a RefType reports NOTNULLABLE as a set, so nset
        // is not compatible with it while set and eset are.
        return other.isSetType() && areCompatibleNullFlavors(nullFlavor, other.getNullFlavorAsSet());
    }

    @Override
    public boolean hasNullableCast(BaseType other) {
        // Only a NULLABLE generic set accepts a nullable cast, and only from a set type that is
        // not nullable; EITHER does not qualify.
        return other.isSetType() && nullFlavor == NullFlavor.NULLABLE && !other.isNullable();
    }
    
    @Override
    public BaseType asNullable(NullFlavor flavor) {
        return nullFlavor == flavor ? this : new GenericSetType(flavor);
    }
}
