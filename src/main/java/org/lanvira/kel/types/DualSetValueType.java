/*
 * A type that plays both roles: a set through its SetType superclass and a value through the
 * ValueType it holds. Compatibility and each cast check succeed when either role accepts, with the
 * set role asked first. asNullable keeps the two roles on one flavor, while asSetType and
 * asValueType project to a single role.
 */
package org.lanvira.kel.types;

import org.lanvira.kel.semantics.AbstractSet;

public class DualSetValueType extends SetType {
    private ValueType valueType;

    public DualSetValueType(AbstractSet def, boolean nullable, ValueType valueType) {
        super(def, nullable);
        this.valueType = valueType;
    }

    public DualSetValueType(AbstractSet def, NullFlavor flavor, ValueType valueType) {
        super(def, flavor);
        this.valueType = valueType;
    }

    public ValueType getValueType() {
        return valueType;
    }

    @Override
    public boolean isCompatible(BaseType other) {
        if (super.isCompatible(other)) {
            return true;
        }
        if (valueType.isCompatible(other)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasImplicitCast(BaseType from) {
        if (super.hasImplicitCast(from)) {
            return true;
        } else if (valueType.hasImplicitCast(from)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasNullableCast(BaseType other) {
        if (super.hasNullableCast(other)) {
            return true;
        } else if (valueType.hasNullableCast(other)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public BaseType asNullable(NullFlavor flavor) {
        // When the flavor changes, the value role is converted to the same flavor so both roles
        // stay in step; its result is cast to ValueType.
        return nullFlavor == flavor ? this : new DualSetValueType(getSet(), flavor, (ValueType) valueType.asNullable(flavor));
    }

    @Override
    public BaseType asSetType() {
        // Drops the value role, keeping the set and flavor.
        return new SetType(getSet(), getNullFlavor());
    }

    @Override
    public BaseType asValueType() {
        return getValueType();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public boolean isValueType() {
        return true;
    }

    /**
     * Counts as a direct set, while BaseType.isDirectValue returns false because isDualRole is
     * true.
     */
    @Override
    public boolean isDirectSet() {
        return true;
    }

    @Override
    public boolean isDualRole() {
        return true;
    }

    @Override
    public NullFlavor getNullFlavorAsSet() {
        return getNullFlavor();
    }

    @Override
    public String getLogName() {
        // Logs both roles joined by a bar.
        return super.getLogName() + "|" + valueType.getLogName();
    }
}
