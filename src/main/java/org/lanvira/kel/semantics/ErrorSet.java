/*
 * Set used in place of a set that could not be found: it claims to contain every name and returns
 * the same error-typed field for each. Its scope is built on the error symbol table.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.symbols.ErrorTable;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.types.ErrorValueType;

public class ErrorSet extends AbstractSet
{
    public static Field errorField = new Field("<error>", ErrorValueType.error, null);
    public static ErrorSet set = new ErrorSet();
    public static SetRef setRef = SetRef.updateRef(set);

    /**
     * Static initializers run in textual order, so set already exists when this block assigns it
     * as errorField's owner.
     */
    static
    {
        errorField.setOwner(set);
    }


    public ErrorSet()
    {
        super(null, true);
    }


    @Override
    public String getName()
    {
        return "<error>";
    }


    @Override
    public String getQualifiedName()
    {
        return getName();
    }


    @Override
    public boolean contains(String name)
    {
        return true;
    }


    @Override
    public Field get(String name)
    {
        return errorField;
    }


    @Override
    public Scope getScope(Scope parent)
    {
        return new Scope(ErrorTable.table, parent);
    }

}
