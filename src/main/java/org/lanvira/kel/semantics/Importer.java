/*
 * Contract for objects that import themselves into an ArtifactManager.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.transform.ArtifactManager;

public interface Importer
{
    public void importSelf(ArtifactManager artifacts);
}
