/*
 * A singleton context type that is not a set type but answers yes to isValueSet and
 * isMetadataContext. It counts as nullable and is compatible with any nullable type, yet allows no
 * casts into it. Messages show it as NULLABLE, and asNullable returns the same instance for any
 * flavor.
 */
package org.lanvira.kel.types;

public class MetadataContext extends BaseType {

    public static MetadataContext context = new MetadataContext();

    @Override
    public boolean isSetType() {
        return false;
    }

    @Override
    public boolean isValueSet() {
        return true;
    }

    @Override
    public boolean isMetadataContext() {
        return true;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public String getName() {
        return "MetadataContext";
    }

    @Override
    public String getMsgName() {
        return "NULLABLE";
    }

    @Override
    public boolean hasImplicitCast(BaseType from) {
        return false;
    }

    @Override
    public boolean hasNullableCast(BaseType from) {
        return false;
    }

    @Override
    public BaseType asNullable(NullFlavor flavor) {
        return this;
    }

    @Override
    public boolean isCompatible(BaseType other) {
        // E.g. GenericValueType.nvalue and evalue are compatible, while value is not.
        return other.isNullable();
    }

    @Override
    public String getLogName() {
        return "MetadataContext";
    }
}
