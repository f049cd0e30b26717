package org.lanvira.kel.transform;

import org.lanvira.kel.admin.ImportManager;
import org.lanvira.kel.semantics.Importer;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Reference;

/**
 * Called to make sure all imported definitions are in the semantic scope.
 * Artifact Manager abstracts ways to resolve references and imports of newly
 * encountered definitions.
 *
 */
public class ScanImports extends ExpSearcher
{
    private ArtifactManager artifacts;
    
    public ScanImports(ArtifactManager artifacts)
    {
        this.artifacts = artifacts;
    }
    
    /**
     * Hands the referenced definition to the artifact manager for import,
     * and lets importers import themselves
     */
    @Override
    protected int visit(Reference r)
    {
        // Called for every reference the search reaches, so the same definition can be handed over
        // more than once.
        artifacts.importDefinition(r.getDef());
        // An importer also brings in the definitions it depends on.
        if (r.getDef() instanceof Importer)
        {
            ((Importer)r.getDef()).importSelf(artifacts);
        }
        // Continues the search into the reference's children.
        return super.visit(r);
    }

    /***
     * This should be called once per expression --- it is called for a module to make
     * sure that all imports needed by that module are loaded
     * @param e The full module
     * @param artifacts Abstract method for resolving/looking up identifiers
     */
    public static void scan(Exp e, ArtifactManager artifacts)
    {
        ScanImports scanner = new ScanImports(artifacts);
        scanner.search(e);
    }
    
    /***
     * This should be called once per expression --- it is called for a module to make
     * sure that all imports needed by that module are loaded.  The module name is passed
     * to the import manager while the module is being resolved.
     * @param e The full module
     * @param artifacts Abstract method for resolving/looking up identifiers
     */
    public static void scan(Exp e, ArtifactManager artifacts, String module)
    {
        // The module is marked as resolving for the whole scan, and marked resolved after the scan
        // returns.
        ImportManager.imports.resolving(module);
        scan(e, artifacts);
        ImportManager.imports.resolved();
    }
}
