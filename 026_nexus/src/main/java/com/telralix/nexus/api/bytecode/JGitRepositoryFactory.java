package com.telralix.nexus.api.bytecode;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

import static org.apache.commons.lang3.StringUtils.isBlank;

public abstract class JGitRepositoryFactory
{

    /**
     * Returns a JGit Repository object from the given Git directory or, if none is given, from the
     * environment (such as GIT_DIR) or by searching for the Git directory from the current directory.
     *
     * @param gitDirectory path of the Git directory, may be blank
     * @return Repository object of the given directory, of GIT_DIR if set, or of the current directory.
     * @throws IOException when the repository cannot be opened.
     */
    protected Repository getJGitRepository(final String gitDirectory) throws IOException {
        final FileRepositoryBuilder builder = new FileRepositoryBuilder();

        // Blank covers null, empty and whitespace only.
        if (!isBlank(gitDirectory)) {
            builder.setGitDir(new File(gitDirectory));
        } else {
            // readEnvironment picks up GIT_DIR and related variables. findGitDir then searches
            // upward from the working directory.
            builder.readEnvironment().findGitDir();
        }

        // The caller owns the returned Repository and must close it.
        return builder.build();
    }
}
