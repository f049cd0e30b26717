package org.lanvira.kel.transform.calculus;

import java.util.Set;

import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.transform.ExpListener;

/**
 * Swaps base entity references for their annotated versions, limited to the entities named in the
 * usage set when one is given.
 */
public class ResolveAnnotatedEntityRefs extends ExpListener {
    private ArtifactManager artifacts;
    private Set<EntityDeclaration> usage;

    public ResolveAnnotatedEntityRefs(ArtifactManager artifacts, int nestinglevel) {
        // With no manager supplied, a fresh one is built for this nesting level, so the annotated
        // lookups start out empty.
        this.artifacts = (artifacts != null) ? artifacts : new ArtifactManager(nestinglevel, null);
    }

    public ArtifactManager getArtifactManager() {
        return artifacts;
    }

    public Set<EntityDeclaration> getUsage() {
        return usage;
    }

    public void setUsage(Set<EntityDeclaration> usage) {
        this.usage = usage;
    }

    // Tests if the supplied type needs to be instantiated from the referenced entity declaration
    private boolean needsAnnotation(EntityDeclaration entity){
        // A null usage set means no filtering, so every entity that has an annotated version gets
        // it; otherwise only entities in the set do.
        return ((usage == null) || usage.contains(entity));        
    }
    // Tests if the supplied type needs to be instantiated from the referenced entity declaration
    private boolean needsAnnotation(AbstractSet s){
        return needsAnnotation(s.getEntity());
    }

    // Looks up the supplied entity reference to see if it needs to be treated as an
    // annotated entity. The usage set is consulted to see if the entity is used within
    // a context that requires the annotated entity definition instead of the base entity
    // definition. If so, an annotated entity reference is returned.
    // If none, the original reference is returned.
    public Exp getAnnotatedEntityRange(Exp e) {
        AbstractSet s = e.getSetFromType();
        if ((s != null) && s.isEntity()) {
            EntityDeclaration entity = s.getEntity();
            Exp ae = artifacts.getAnnotatedEntity(entity);
            // Both conditions must hold: the manager must hold an annotated version and the entity
            // must pass the usage test. Otherwise the input expression comes back unchanged.
            if (ae != null) {
                if (needsAnnotation(entity)){
                    return ae;
                }
            }
            return e;
        }
        return e;
    }

    // Looks up the supplied entity set reference to see if it needs to be treated as an
    // annotated entity. The usage set is consulted to see if the entity is used within
    // a context that requires the annotated entity definition instead of the base entity
    // definition. If so, an annotated entity type is returned.
    // If none, the original type reference is returned.
    public AbstractSet getAnnotatedEntitySet(AbstractSet s) {
        AbstractSet annotated = artifacts.getAnnotatedEntitySet(s);
        if (annotated == null) {
            return s;
        }
        return (needsAnnotation(s)) ? annotated : s;
    }

    // Looks up the supplied annotated entity set reference to see if it is an annotated
    // version of the entity. If so, the base entity reference is returned; otherwise null.
    public AbstractSet getBaseEntitySet(AbstractSet s) {
        return artifacts.getBaseEntitySet(s);
    }

    // Tests whether the supplied entity set reference is for an annotated version of the entity
    public boolean isAnnotatedSet(AbstractSet s) {
        return getBaseEntitySet(s) != null;
    }

    // Remaps a field reference from the base version of the field to its annotated version,
    // looking the field up by name in the annotated set
    public Field remapField(Field f) {
        // When there is no annotated set, or the usage test fails, this is the field's own owner,
        // so the lookup by name happens in the base set.
        AbstractSet s = getAnnotatedEntitySet(f.getOwner());
        
        return s.get(f.getName());
    }

    // Tests if the supplied range represents the instantiation of an entire entity
    private boolean isExposedWholeEntity(Exp e) {
        return artifacts.isExposedWholeEntity(e);
    }

    // Resolves the logic fields of an entity that is exposed as a whole
    public void resolveWholeEntityResult(Exp e, Scope globalScope) {
        // Only ranges that expose a whole entity have their logic fields resolved; other ranges
        // are left as they are.
        if (isExposedWholeEntity(e)) {
            EntityDeclaration entity = e.getSetFromType().getEntity();

            // Resolve entity logic against the global scope
            entity.resolveLogicFields(globalScope);
        }
    }
}
