package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

public interface GitApi {

    int DEFAULT_TIMEOUT_IN_SECONDS = 300;

    String DEFAULT_COMMITTER_EMAIL = "";

    /**
     * Clones a git repository if it does not exist yet. Otherwise, performs a pull. Returns the SHA of the resolved
     * HEAD.
     *
     * @param targetLocation Where to clone to
     * @param remoteUrl The URL of the repository
     * @return The SHA of HEAD after clone or pull
     */
    String cloneOrPullRepository(File targetLocation, String remoteUrl) throws GitException;

    /**
     * As {@link #cloneOrPullRepository(File, String)} but considering the branch for cloning purposes.
     */
    String cloneOrPullRepository(File targetLocation, String remoteUrl, String branch) throws GitException;

    /**
     * Creates a local branch with a given name from the existing local HEAD.
     *
     * @param targetLocation Location of an existing git repository.
     * @param branchName Name of the new branch.
     * @return SHA of the commit on HEAD.
     */
    String branch(File targetLocation, String branchName) throws GitException;

    /**
     * Commits staged files from the existing local {@code targetLocation} repo.
     *
     * @param targetLocation Location of an existing git repository
     * @param commitMessage Commit message
     * @param committerName Name of the committer
     * @param committerEmail E-Mail address of the committer
     * @return Created commit hash.
     */
    String commit(File targetLocation, String commitMessage, String committerName, String committerEmail)
      throws GitException;

    /**
     * Pushes local changes on the existing local {@code targetLocation} repo.
     *
     * @param targetLocation an existing git repository.
     * @return The result of the operation.
     * @throws GitException if an error occurs during the operation.
     */
    String push(File targetLocation) throws GitException;

    /**
     * Retrieves the HEAD commits for all branches from the given remote {@code repositoryUrl} repo.
     *
     * @param repositoryUrl URL of the repository to query
     * @return Map with keys as branch namespaces and values as SHAs of the corresponding heads.
     */
    Map<String, String> getHeadCommitsForAllBranches(final String repositoryUrl) throws GitException;

    /**
     * Obtains the hash of the latest common ancestor commit between two given commits.
     *
     * @param targetLocation Location of an existing git repository
     * @param aCommit Hash of commit A
     * @param otherCommit Hash of commit B
     *
     * @return Hash of latest common ancestor commit between A and B
     */
    String getCommonAncestorCommit(File targetLocation, String aCommit, String otherCommit) throws GitException;

    /**
     * Reads at most one entry, so the cost does not grow with directory size. The stream is closed
     * even when the check throws. A path that is not a directory raises an IOException rather than
     * returning false.
     */
    default boolean isDirEmpty(final Path path) throws IOException {
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
            return !directoryStream.iterator().hasNext();
        }
    }

    /**
     * A null, missing or non-directory target all fail the same way with an
     * IllegalArgumentException. The message shows the absolute path, or null when no target was
     * given.
     */
    default void validateTarget(final File targetLocation) {
        final boolean isValid = Optional.ofNullable(targetLocation)
                                    .filter(File::exists)
                                    .filter(File::isDirectory)
                                    .isPresent();
        Validate.isTrue(isValid, "Target must already exist and be a directory: %s", Optional.ofNullable(targetLocation).map(File::getAbsolutePath).orElse(null));
    }

    /**
     * Accepts exactly 40 hex digits in either case, for example a full SHA-1. Because callers use
     * matches(), abbreviated hashes and surrounding whitespace are rejected.
     */
    Pattern COMMIT_HASH_PATTERN = Pattern.compile("([0-9a-f]){40}", Pattern.CASE_INSENSITIVE);

    /**
     * The context text becomes the IllegalArgumentException message. A null hash fails inside
     * Pattern.matcher with a NullPointerException instead.
     */
    default void enforceCommitHash(final String commitHash, final String context) {
        Validate.isTrue(COMMIT_HASH_PATTERN.matcher(commitHash).matches(), context);
    }
}
