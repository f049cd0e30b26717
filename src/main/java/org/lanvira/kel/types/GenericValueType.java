/*
 * A value type defined only by its null flavor, with three shared instances. Compatibility holds
 * between GenericValueType instances whose flavors agree. asNullable returns this for the same
 * flavor and a new instance otherwise.
 */
package org.lanvira.kel.types;

public class GenericValueType extends BaseType {
    private NullFlavor nullFlavor;

    // Builtin native types
    public static GenericValueType value = new GenericValueType(NullFlavor.NOTNULLABLE);
    public static GenericValueType nvalue = new GenericValueType(NullFlavor.NULLABLE);
    public static GenericValueType evalue = new GenericValueType(NullFlavor.EITHER);


    public GenericValueType(NullFlavor nullFlavor) {
        this.nullFlavor = nullFlavor;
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
    public BaseType asNullable(NullFlavor flavor) {
        return flavor != nullFlavor ? new GenericValueType(flavor) : this;
    }

    @Override
    public boolean isCompatible(BaseType other) {
        // Neither this class nor BaseType overrides equals, so the fallback is identity. Hence
        // value matches evalue but not nvalue, and no other type class matches.
        if (other instanceof GenericValueType) {
            if (areCompatibleNullFlavors(nullFlavor, other.getNullFlavor())) {
                return true;
            }
        }
        return equals(other);
    }

    @Override
    public String getName() {
        return "VALUE";
    }
}
