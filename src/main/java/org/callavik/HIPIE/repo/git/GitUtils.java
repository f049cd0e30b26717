/*
 * Returns a new JGit FileRepositoryBuilder on every call, so no builder state is shared.
 */
package org.callavik.HIPIE.repo.git;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitUtils
{
    public static FileRepositoryBuilder newFileRepoBuilder()
    {
        return new FileRepositoryBuilder();
    }
}
