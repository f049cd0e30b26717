/*
 * A value type naming an entity, whose ECL type is built from the entity name. It also reports
 * itself as a set type and gets its scope, set, linking name and imports from the entity's own
 * type. Compatibility succeeds either as a value or as the entity type taken at the reference's
 * flavor.
 */
package org.lanvira.kel.types;

import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;

public class RefType extends ValueType {
    private EntityDeclaration entity;

    public RefType(EntityDeclaration entity) {
        // The entity is read in the constructor, so it must be non-null.
        super(new EclTyp(entity.getName(), true));
        this.entity = entity;
    }

    @Override
    public boolean isValueType() {
        return true;
    }

    @Override
    public boolean isRef() {
        return true;
    }

    @Override
    public boolean isCompatible(BaseType other) {
        // Falls back to the entity type converted to this reference's flavor.
        return super.isCompatible(other) || entity.getType().asNullable(getNullFlavor()).isCompatible(other);
    }

    @Override
    public boolean isSetType() {
        return true;
    }

    @Override
    public Scope getScope(Scope parent) {
        return entity.getType().getScope(parent);
    }

    @Override
    public AbstractSet getSet() {
        return entity.getType().getSet();
    }

    @Override
    public BaseType asSetType() {
        // A set over the entity's set, keeping this reference's flavor.
        return new SetType(getSet(), getNullFlavor());
    }

    @Override
    public String getLinkingName() {
        return entity.getType().getLinkingName();
    }

    @Override
    public EntityDeclaration getRefEntity() {
        return entity;
    }

    /**
     * In the set role a reference is never nullable, whatever its own flavor.
     */
    @Override
    public NullFlavor getNullFlavorAsSet() {
        return NullFlavor.NOTNULLABLE;
    }

    @Override
    public void importSelf(ArtifactManager artifacts) {
        entity.importSelf(artifacts);
    }
}
