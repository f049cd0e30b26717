package org.lanvira.kel.admin;

import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclValue;
import org.lanvira.kel.semantics.EntityDeclaration;

/**
 * Manages appending PERSIST calls to results.  This is a front-end to ensure persists are accessed with a standard
 * naming convention.
 */
public class PersistManager {
    
    /**
     * Appends a PERSIST call on the base entity name to the passed EclDef
     * @param entity
     * @param def
     */
    public static void persistEntity(EntityDeclaration entity, EclDef def) {
        // Null arguments are ignored, so callers can pass an optional entity or definition without
        // checking it first.
        if (entity != null && def != null) {
            appendPersistForBaseEntity(entity, def);
        }
    }

    /**
     * Appends a PERSIST call on the entity name to the passed EclDef
     * @param entity
     * @param def
     */
    public static void persistAnnotated(EntityDeclaration entity, EclDef def) {
        // Null arguments are ignored, as in persistEntity.
        if (entity != null && def != null) {
            appendPersistForAnnotatedEntity(entity, def);
        }
    }
    
    /**
     * Appends a PERSIST call on the entity name to the passed EclDef
     * @param entity
     * @param lookup
     */
    public static void persistUIDLookup(EntityDeclaration entity, EclDef lookup) {
        // This PERSIST is added whatever PERSIST_LEVEL is, unlike the base and annotated results.
        // For namespace "ns" and persist name "Person" the file is
        // ~temp::KEL::ns::Person::UidLookup.
        if (entity != null && lookup != null) {

            //~temp::KEL::<namespace>::<entityName>::UidLookup
            EclExp persist = new EclCall("PERSIST", 
                    new EclValue(String.format("~temp::KEL::%s::%s::UidLookup", CompilerProperties.props.GEN_FILE_NAMESPACE, entity.getPersistName())), 
                    new EclExp(String.format("EXPIRE(%d)", CompilerProperties.props.PERSIST_EXPIRE)));
            // Replaces any service already set on the lookup definition.
            lookup.setService(persist);
        }
    }
    
    /**
     * The base entity result is persisted only when PERSIST_LEVEL is 1 or more. Any existing
     * service on the definition is replaced.
     */
    private static void appendPersistForBaseEntity(EntityDeclaration entity, EclDef results) {
        if (CompilerProperties.props.PERSIST_LEVEL >= 1) {
            //~temp::KEL::<namespace>::<entityName>::Result
            EclExp persist = new EclCall("PERSIST", 
                    new EclValue(String.format("~temp::KEL::%s::%s::Result", CompilerProperties.props.GEN_FILE_NAMESPACE, entity.getPersistName())), 
                    new EclExp(String.format("EXPIRE(%d)", CompilerProperties.props.PERSIST_EXPIRE)));
            results.setService(persist);
        }    
    }

    /**
     * The annotated result needs PERSIST_LEVEL 2 or more, so level 1 persists base results only.
     * It uses the same naming scheme with an "::Annotated" suffix.
     */
    private static void appendPersistForAnnotatedEntity(EntityDeclaration entity, EclDef results) {
        if (CompilerProperties.props.PERSIST_LEVEL >= 2) {
            //~temp::KEL::<namespace>::<entityName>::Annotated
            EclExp persist = new EclCall("PERSIST", 
                    new EclValue(String.format("~temp::KEL::%s::%s::Annotated", CompilerProperties.props.GEN_FILE_NAMESPACE, entity.getPersistName())), 
                    new EclExp(String.format("EXPIRE(%d)", CompilerProperties.props.PERSIST_EXPIRE)));
            results.setService(persist);
        }    
    }
}
