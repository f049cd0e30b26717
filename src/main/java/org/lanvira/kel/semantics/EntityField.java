/*
 * Represents a field declared inside an entity, and keeps that entity so owner lookups return it
 * directly without going through the owning set.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.types.BaseType;

public class EntityField extends Field
{
    private EntityDeclaration ownerEntity;


    public EntityField(EntityDeclaration owner_entity,
                       String pname,
                       BaseType ptype,
                       boolean anon,
                       SourceLocation source)
    {
        super(pname, ptype, anon, source);
        ownerEntity = owner_entity;
    }


    @Override
    public EntityDeclaration getOwningEntity()
    {
        return ownerEntity;
    }


    @Override
    protected void resolveEntityRef(Scope symbols)
    {
        // When the inherited entity reference already equals the owning entity, resolution through
        // the symbol scope is skipped; any other entity is resolved by the superclass.
        if (!ownerEntity.equals(entity))
            super.resolveEntityRef(symbols);
    }

}
