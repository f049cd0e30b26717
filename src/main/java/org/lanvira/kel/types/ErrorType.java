/*
 * The singleton type given when unification assigns nothing better. It reports itself as both a
 * value and a set type, accepts an implicit cast from any type and is compatible with all. Name
 * lookups go through a scope over ErrorTable, and its set is ErrorSet.
 */
package org.lanvira.kel.types;

import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.ErrorSet;
import org.lanvira.kel.symbols.ErrorTable;
import org.lanvira.kel.symbols.Scope;

public class ErrorType extends BaseType {
    public static final ErrorType error = new ErrorType();

    @Override
    public boolean isValueType() {
        return true;
    }

    @Override
    public boolean isSetType() {
        return true;
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public String getName() {
        return "<error>";
    }

    @Override
    public boolean hasImplicitCast(BaseType t) {
        return true;
    }

    @Override
    public boolean isCompatible(BaseType other) {
        return true;
    }

    @Override
    public Scope getScope(Scope parent) {
        // A new scope is built on each call, chained to the given parent.
        return new Scope(ErrorTable.table, parent);
    }

    @Override
    public AbstractSet getSet() {
        return ErrorSet.set;
    }

    @Override
    public BaseType asNullable(NullFlavor flavor) {
        // Any flavor yields the same instance; its flavor stays the inherited EITHER.
        return this;
    }
}
