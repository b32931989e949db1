package com.telralix.nexus.index.m2.internal;

import com.telralix.index.api.Indexer;
import com.telralix.nexus.index.base.ResourcePath;
import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;
import com.telralix.nexus.index.m2.M2ReindexService;
import com.telralix.nexus.index.m2.M2ReindexServiceException;
import com.telralix.nexus.index.m2.internal.scanner.Listener;
import com.telralix.nexus.index.m2.internal.scanner.SerialScanner;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.repository.LocalStatus;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.local.fs.DefaultFSLocalRepositoryStorage;

/**
 * Singleton service that rebuilds a Maven repository's index by clearing it and then feeding it
 * every file found under the repository's local directory.
 */
@Named
@Singleton
public class DefaultM2ReindexService extends AbstractLoggingComponent
    implements M2ReindexService
{
    @Inject
    private M2IndexService m_m2IndexService;

    
    /**
     * The index service is left to field injection.
     */
    public DefaultM2ReindexService()
    {
        super();
    }

    @Inject
    public DefaultM2ReindexService(
        M2IndexService m2IndexService)
    {
        super();
        assert m2IndexService != null : "M2 Index Service must be specified (cannot be null)";
        m_m2IndexService = m2IndexService;
    }

    /**
     * Out-of-service repositories and repositories without an indexer return silently. Any failure
     * while clearing or scanning is wrapped in M2ReindexServiceException, which names the
     * repository id.
     */
    @Override
    public void reindex(
        final MavenRepository repository)
        throws M2ReindexServiceException
    {
        // skip out of service repos
        if (!LocalStatus.IN_SERVICE.equals( repository.getLocalStatus() ))
        {
            return;
        }

        // skip repos we cannot index
        String repositoryId = repository.getId();
        // XXX: include check for ContentClass?
        Indexer indexer = indexer(repositoryId);
        if (indexer == null)
        {
            return;
        }

        // The index is cleared before the scan, so a failure partway through leaves it holding
        // only the files indexed up to that point.
        try
        {
            // get the local basedir
            final File repositoryRoot = getRepositoryLocalStorageAsFile(repository);
            if (repositoryRoot == null)
            {
                return;
            }

            // clear the index
            indexer.clear();

            // create a listener responsible for adding the files to the index
            Listener listener = new Listener() {

                @Override
                public void onFile(File file)
                {
                    // A failure on one file is reported and that file is skipped, so the scan goes
                    // on with the remaining files.
                    try
                    {
                        // Gives the path relative to the repository root. For example, root
                        // /data/repo and file /data/repo/org/a/1.0/a.jar give "org/a/1.0/a.jar".
                        String relative = repositoryRoot.toURI().relativize(file.toURI()).toASCIIString();

                        // skip hidden files
                        // meta files under '.meta' are an exception
                        if (relative.startsWith(".") && !("/" + relative).startsWith("/.meta/"))
                        {
                            // For example, ".index/x" is skipped but ".meta/org/a.n3" is indexed.
                            // Only the ".meta" directory itself is exempt, so other hidden names
                            // that start with ".meta", such as ".metadata", are skipped.
                            return;
                        }

                        // index files
                        m_m2IndexService.indexMetadata(repository, false, ResourcePath.path(relative));
                    }
                    catch (M2IndexServiceException e)
                    {
                        // XXX: should probably log here rather than print the stack trace, then proceed with others
                        e.printStackTrace();
                    }
                }

            };

            // scan and index the local directory
            new SerialScanner().scan(repositoryRoot, listener);
        }
        catch (Exception e)
        {
            throw new M2ReindexServiceException(String.format("Cannot reindex [%s] repository", repositoryId), e);
        }
    }

    /**
     * Incremental reindexing here is the same as a full one: it clears the index and rescans.
     */
    @Override
    public void incrementalReindex(
        final MavenRepository repository)
        throws M2ReindexServiceException
    {
        reindex(repository);
    }

    //
    // Privates
    //

    private Indexer indexer(
        String repositoryId)
    {
        // A missing indexer is only logged at debug level, and the caller treats it as nothing to
        // index.
        Indexer indexer = m_m2IndexService.indexer(repositoryId);
        if (indexer == null)
        {
            // log the fact if indexer is not available
            getLogger().debug(String.format("Reindexing of [%s] skipped as there is no corresponding indexer available.", repositoryId));
        }

        return indexer;
    }

    // XXX: big question here -- is this even a valid thing to do, get local storage as a file?
    // should we add this functionality to Repository (iface)
    // that would allow us to use functionality on a higher level (like can(...) methods)
    // and *the caller* of the method would know what to do with it
    //
    /**
     * XXX: until we find a generic solution, this is a bit of a hack -- we should somewhow remove this
     * Go and fetch the repository's local directory. Returns null if it cannot be determined.
     */
    protected File getRepositoryLocalStorageAsFile(
        Repository repository)
    {
        // A base directory is returned only for file-system storage that has a local URL. Other
        // storage types and failed lookups return null.
        if (repository.getLocalUrl() != null)
        {
            // only file system backed storage has a base directory
            if (repository.getLocalStorage() instanceof DefaultFSLocalRepositoryStorage)
            {
                try
                {
                    return ((DefaultFSLocalRepositoryStorage) repository.getLocalStorage()).getBaseDir( repository,
                        new ResourceStoreRequest( "/" ) );
                }
                catch (LocalStorageException e)
                {
                    getLogger().warn(
                        String.format(
                            "Cannot determine \"%s\" (ID=%s) repository's basedir:", repository.getName(),
                            repository.getId()), e);
                }
            }
        }
        return null;
    }
}
