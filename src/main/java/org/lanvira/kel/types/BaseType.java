/*
 * Root of the type hierarchy. It answers false or null to nearly every role query and reports the
 * EITHER null flavor, where EITHER matches both NULLABLE and NOTNULLABLE. isDirectSet and
 * isDirectValue are derived from isSetType, isRef, isValueType and isDualRole, so subclasses
 * change them by overriding those predicates. The static flavor helpers are used by subclasses to
 * compare and merge flavors.
 */
package org.lanvira.kel.types;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;

public class BaseType {
    public enum NullFlavor {
        NOTNULLABLE, NULLABLE, EITHER
    }

    /**
     * A plain BaseType instance: flavor EITHER, name ANY, compatible with any type.
     */
    public static BaseType any = new BaseType();

    // Most types are either a value type or a set type.
    public boolean isValueType() {
        return false;
    }

    public boolean isSetType() {
        return false;
    }

    public boolean isDirectSet() {
        return isSetType() && !isRef();
    }

    public boolean isDirectValue() {
        return isValueType() && !isDualRole();
    }

    public boolean isDualRole() {
        return false;
    }

    public boolean isValueSet(EclTyp elementType) {
        return false;
    }

    public boolean isValueSet() {
        return false;
    }

    public boolean isMetadataContext() {
        return false;
    }

    // Placeholder types get their 'type' from context during unification.
    public boolean isPlaceholder() {
        return false;
    }

    // Error types arise only if unification failed to assign any better type.
    public boolean isError() {
        return false;
    }

    // Ref types point to data objects.
    public boolean isRef() {
        return false;
    }

    public boolean isUnk() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    public boolean isRow() {
        return false;
    }

    public boolean isNullable() {
        return false;
    }

    public boolean isFixedSized() {
        return false;
    }

    public boolean isUnnamedInEcl() {
        return false;
    }

    public BaseType asUnnamedInEcl() {
        return this;
    }

    public NullFlavor getNullFlavor() {
        return NullFlavor.EITHER;
    }

    public NullFlavor getNullFlavorAsSet() {
        return getNullFlavor();
    }

    public String getName() {
        return "ANY";
    }

    public String getMsgName() {
        return getName();
    }

    public EclTyp getEclType() {
        return EclTyp.unk;
    }

    /**
     * The context argument is ignored here and the single-argument form is used.
     */
    public EclTyp getEclType(EclCont m) {
        return getEclType();
    }

    public String getLinkingName() {
        return null;
    }

    public EntityDeclaration getRefEntity() {
        return null;
    }

    /**
     * The base class returns the error type rather than null.
     */
    public BaseType asSetType() {
        return ErrorType.error;
    }

    public BaseType asValueType() {
        return ErrorType.error;
    }

    public void importSelf(ArtifactManager artifacts) {
    }

    /**
     * Only a type equal to this one casts implicitly.
     */
    public boolean hasImplicitCast(BaseType from) {
        if (from.equals(this)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasNullableCast(BaseType from) {
        return false;
    }

    /**
     * Returns null when the flavor differs, so for a plain BaseType only asNullable(EITHER) yields
     * a type; callers must handle null.
     */
    public BaseType asNullable(NullFlavor flavor) {
        return getNullFlavor() == flavor ? this : null;
    }

    /**
     * EITHER matches anything; otherwise flavors must be equal. E.g. (NULLABLE, EITHER) is true,
     * (NULLABLE, NOTNULLABLE) is false.
     */
    public boolean areCompatibleNullFlavors(NullFlavor flavor1, NullFlavor flavor2) {
        if (flavor1 != NullFlavor.EITHER && flavor2 != NullFlavor.EITHER) {
            return flavor1 == flavor2;
        } else {
            return true;
        }

    }

    /**
     * NULLABLE wins over NOTNULLABLE, which wins over EITHER; e.g. (EITHER, NOTNULLABLE) gives
     * NOTNULLABLE, and EITHER results only when both are EITHER.
     */
    public static NullFlavor mergeNullFlavors(NullFlavor flavor1, NullFlavor flavor2) {
        if (flavor1 == NullFlavor.NULLABLE || flavor2 == NullFlavor.NULLABLE) {
            return NullFlavor.NULLABLE;
        } else if (flavor1 == NullFlavor.NOTNULLABLE || flavor2 == NullFlavor.NOTNULLABLE) {
            return NullFlavor.NOTNULLABLE;
        } else {
            return NullFlavor.EITHER;
        }
    }

    public Scope getScope(Scope parent) {
        return null;
    }

    public AbstractSet getSet() {
        return null;
    }

    public boolean isCompatible(BaseType other) {
        return true;
    }

    /**
     * Prefixes N for nullable and E for either, nothing for not-nullable; BaseType.any logs as
     * EANY.
     */
    public String getLogName() {
        switch (getNullFlavor()) {
        case NULLABLE:
            return "N" + getName();
        case EITHER:
            return "E" + getName();
        }
        return getName();
    }
}
