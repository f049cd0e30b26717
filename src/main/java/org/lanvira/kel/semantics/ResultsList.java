package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.symbols.Symbol;
import org.lanvira.kel.symbols.Table;
import org.lanvira.kel.transform.ArtifactManager;

/**
 * Keeps track of Results during the various phases of chk/plan/gen.
 *
 */
public class ResultsList {
    /**
     * Results are kept in insertion order. names holds "namespace.name" keys to reject duplicates.
     */
    private List<UserResult> results = new ArrayList<UserResult>();
    private HashSet<String> names = new HashSet<String>();

    public ResultsList() {
    }

    /**
     * Every phase runs over all results before the next phase starts, because they share one
     * ArtifactManager. All checks finish before scanning, and all planning before entity indexes
     * are added.
     */
    public void Process(Table globalScope) {
        Scope currentScope = new Scope(globalScope, null);
        ArtifactManager artifacts = new ArtifactManager(0, null);
        // First do a complete pass of all the queries, checking only
        for (UserResult result : results) {
            result.setArtifactManager(artifacts);
            result.check(currentScope);
        }
        for (UserResult result : results) {
            result.scan();
        }
        artifacts.logAnnotations();
        // Second do a complete pass of all the queries, this time planning
        for (UserResult result : results) {
            result.plan();
        }
        artifacts.addEntityIndexes();  // After planning, before indexing
        for (UserResult result : results) {
            result.index();
        }
        // Resolve all the root entities
        List<EntityDeclaration> used = new ArrayList<EntityDeclaration>();
        List<EntityDeclaration> unused = new ArrayList<EntityDeclaration>();
        for (Symbol s : globalScope) {
            if (s.getBinding() instanceof EntityDeclaration) {
                EntityDeclaration entity = (EntityDeclaration)s.getBinding();
                if (!entity.isResolved()) {
                    // Entity not resolved by any query - mark it unused.
                    entity.setUnused(true);
                    unused.add(entity);
                } else
                    used.add(entity);
            }
        }
        // The error-check flag stays set only while entities are resolved.
        ArtifactManager.setInErrorCheck(true);
        // Resolve used entities first.
        for (EntityDeclaration entity : used) {
            entity.resolveLogicFields(currentScope);
            entity.resolveConstants(currentScope);
        }
        // Resolve unused entities last.
        for (EntityDeclaration entity : unused) {
            // Unused entities were never resolved by a query, so they get a full resolve here.
            entity.resolve(currentScope);
            entity.resolveLogicFields(currentScope);
            entity.resolveConstants(currentScope);
        }
        ArtifactManager.setInErrorCheck(false);
        // Generate all module logic queries first, to ensure Indexes are complete.
        artifacts.generate(); // -- GEN
        for (UserResult result : results) {
            result.generate();  // -- GEN
        }
        // Final pass to plan and generate the delivery queries.
        for (UserResult result : results) {
            result.plandelivery();
            result.generatedelivery();  // -- GEN
        }
    }

    public void writeBWR(String attr) {
        EclWriter.writer.beginModule(attr, EclWriter.ModuleType.ACTION); // -- GEN
        for (UserResult result : results) {
            if (result instanceof Submittable) {
                ((Submittable)result).submit();
            }
        }
        EclWriter.writer.endModule(); // -- GEN
    }

    public void add(UserResult r) {
        if (r != null) {
            String namespace = r.getNamespace();
            String name = r.getName();
            String qualifiedName = namespace + "." + name;
            // On a duplicate, the first result stays and error 3059 is reported for the later one.
            if (!names.contains(qualifiedName)) {
                names.add(qualifiedName);
                results.add(r);
            } else {
                ErrorManager.errors.report(Errors.RESULT_ALREADY_DECLARED, r.getSource(), r.getNamespace(), r.getName());
            }
        }
    }

    public void addAll(ResultsList other) {
        for (UserResult e : other.results) {
            add(e);
        }
    }
}
