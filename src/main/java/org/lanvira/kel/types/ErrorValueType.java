/*
 * A ValueType counterpart of the error type, with ECL type unk. Its name, cast check,
 * compatibility, set-type flag, scope and set all come from ErrorType.error, so both error types
 * give the same answers there, including isSetType returning true. asNullable returns the same
 * instance for any flavor.
 */
package org.lanvira.kel.types;

import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.symbols.Scope;

public class ErrorValueType extends ValueType {

    /**
     * Shared instance; the field is not final.
     */
    public static ErrorValueType error = new ErrorValueType();

    public ErrorValueType() {
        super(EclTyp.unk);
    }

    @Override
    public String getName() {
        return ErrorType.error.getName();
    }

    @Override
    public boolean hasImplicitCast(BaseType t) {
        return ErrorType.error.hasImplicitCast(t);
    }

    @Override
    public boolean isCompatible(BaseType other) {
        return ErrorType.error.isCompatible(other);
    }

    @Override
    public boolean isSetType() {
        return ErrorType.error.isSetType();
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public Scope getScope(Scope parent) {
        return ErrorType.error.getScope(parent);
    }

    @Override
    public AbstractSet getSet() {
        return ErrorType.error.getSet();
    }

    @Override
    public BaseType asNullable(NullFlavor flavor) {
        return this;
    }
}
