package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;

/**
 * A field of a derived set that carries a field of another set over unchanged, under the same
 * name (possibly with another null flavour or a substituted child set type).
 */
public class DerivedField extends Field
{
    private Field source;

    public DerivedField(Field source, BaseType type, AbstractSet owner, SourceLocation location)
    {
        super(source.getName(), type, location);
        this.source = source;
        if (owner != null)
            setOwner(owner);
    }

    /**
     * Without follow, the field this one was made from; with follow, the field at the end of the
     * chain of sources.
     */
    @Override
    public Field getSourceField(boolean follow, boolean nullCastsOK)
    {
        if (!follow)
            return source;
        Field root = source.getSourceField(true, nullCastsOK);
        return root != null ? root : source;
    }

    /**
     * True when the source is the same-named field of base, so a plain copy of the row carries it;
     * unless nullCastsOk, the null flavour must be unchanged too.
     */
    @Override
    public boolean isDirectDerivation(Exp base, boolean nullCastsOk, boolean nameChangeOk)
    {
        AbstractSet baseSet = base.getSetFromType();
        if (baseSet == null)
            return false;
        Field baseField = baseSet.get(getName());
        if (baseField == null || !(baseField == source || baseField.equals(source)))
            return false;
        return nullCastsOk || getType().isNullable() == source.getType().isNullable();
    }

    @Override
    public Field getEntityField()
    {
        return source.getEntityField();
    }

    @Override
    public void log(int indent)
    {
        super.log(indent);
        if (debugLevel > 1)
            source.log(indent + 1);
    }
}
