/*
 * A singleton type that reports itself as a set type that is never nullable and is compatible with
 * every other type, yet accepts no implicit or nullable cast into it. asNullable returns the same
 * instance for any flavor, and messages show it as ANY.
 */
package org.lanvira.kel.types;

public class AnyContext extends BaseType {

    public static AnyContext context = new AnyContext();

    @Override
    public boolean isSetType() {
        return true;
    }

    @Override
    public boolean isValueSet() {
        return false;
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public String getName() {
        return "AnyContext";
    }

    @Override
    public String getMsgName() {
        return "ANY";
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

    /**
     * Compatibility is unconditional even though hasImplicitCast always refuses.
     */
    @Override
    public boolean isCompatible(BaseType other) {
        return true;
    }

    @Override
    public String getLogName() {
        return "AnyContext";
    }
}
