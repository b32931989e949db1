/*
 * Checks each artifact walked in a staging repository against the repository index, so that it
 * does not already exist elsewhere. The walker filter chooses which items count. It drops
 * checksum, signature and metadata files, paths without a valid GAV, classified artifacts, POMs
 * whose packaging is not pom, and jars whose sibling POM has pom packaging. Each kept file is
 * searched first by exact group, artifact and version, and then by the SHA-1 of its content. A hit
 * in a repository other than the walked one records a failure and stops; otherwise a success is
 * recorded.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.rule.RuleResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.maven.index.ArtifactInfo;
import org.apache.maven.index.IteratorSearchResponse;
import org.apache.maven.index.SearchType;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.index.IndexerManager;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;
import org.sonatype.nexus.util.DigesterUtils;

/**
 * The component hint is the same string as UniqStagingRuleConst.TYPE_ID, the id that
 * UniqStagingRuleType reports.
 */
@Component( role = StagingRuleEvaluator.class, hint = "uniq-staging" )
public class UniqStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
    /**
     * The filter treats a null result from pathToGav as an illegal GAV and skips that file.
     */
    @Requirement( hint = "maven2" )
    private GavCalculator gavCalculator;

    @Requirement
    private IndexerManager indexerManager;

    /**
     * One filter instance serves every evaluation; it has no fields, so it keeps no state between
     * walks.
     */
    private UniqWalkerFilter uniqWalkerFilter = new UniqWalkerFilter();

    @Override
    protected WalkerFilter getWalkerFilter()
    {
        return uniqWalkerFilter;
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor( Repository repository, RuleResult ruleEvaluationResult )
    {
        // A new processor per call gives each evaluation its own empty set of reported GAVs.
        return new UniqStagingRuleWalkerProcessor( repository, ruleEvaluationResult );
    }

    private class UniqStagingRuleWalkerProcessor
        extends AbstractStagingRuleWalkerProcessor
    {
        /**
         * GAV strings this processor has already reported, so a second file with the same
         * group:artifact:version adds no second failure message.
         */
        private Set<String> existingGavs = new HashSet<String>();

        public UniqStagingRuleWalkerProcessor( Repository repository, RuleResult ruleResult )
        {
            super( repository, ruleResult );
        }

        @Override
        protected void processFileItem( WalkerContext ctx, StorageFileItem item )
            throws Exception
        {
            Gav gav = gavCalculator.pathToGav( item.getPath() );

            // Exact match on group, artifact and version only, so coordinates already deployed
            // elsewhere are found whatever the file content is.
            IteratorSearchResponse gavResp =
                indexerManager.searchArtifactIterator( gav.getGroupId(), gav.getArtifactId(), gav.getVersion(), null,
                                                       null, null, 0, 10, 10, false, SearchType.EXACT, null );

            try
            {
                // Only the first hit from another repository matters. It records at most one
                // failure per GAV and returns before the SHA-1 check and the success message.
                for ( ArtifactInfo artifactInfo : gavResp )
                {
                    // A hit in the repository being walked is not a duplicate; only another
                    // repository holding the same coordinates breaks uniqueness.
                    if ( ctx.getRepository().getId().equals( artifactInfo.repository ) )
                    {
                        continue;
                    }

                    String gavValue = gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion();

                    if ( !existingGavs.contains( gavValue ) )
                    {
                        getRuleResult().addFailure(
                            "Artifact is not unique: '" + gavValue + "' exists in repository '"
                                + artifactInfo.repository + "' " );

                        existingGavs.add( gavValue );
                    }

                    // Returns even when the GAV was already reported, so a repeated GAV adds
                    // neither a second failure nor a success.
                    return;
                }
            }
            finally
            {
                // Closed in finally so the index iterator is also released on the early return.
                gavResp.close();
            }

            // Second check, on identical bytes under any coordinates: a jar copied from another
            // repository and given new coordinates still fails here.
            IteratorSearchResponse sha1Resp =
                indexerManager.searchArtifactSha1ChecksumIterator( DigesterUtils.getSha1Digest( item.getInputStream() ),
                                                                   null, null, null, null, null );

            try
            {
                for ( ArtifactInfo artifactInfo : sha1Resp )
                {
                    // Snapshot versions are skipped, so matching the bytes of a snapshot build
                    // does not count as a duplicate.
                    if ( artifactInfo.version.endsWith( "-SNAPSHOT" ) || artifactInfo == null )
                    {
                        continue;
                    }

                    if ( ctx.getRepository().getId().equals( artifactInfo.repository ) )
                    {
                        continue;
                    }

                    getRuleResult().addFailure(
                        "Artifact is not unique: '" + artifactInfo.groupId + ":" + artifactInfo.artifactId + ":"
                            + artifactInfo.version + "' in repository '" + artifactInfo.repository + "' is same as '"
                            + item.getPath() + "'" );

                    return;
                }
            }
            finally
            {
                sha1Resp.close();
            }

            // Reached only when neither search found a hit outside the walked repository.
            getRuleResult().addSuccess(
                "Succeeded to validate the uniquess of '" + item.getPath() + "' on repository '"
                    + getRepository().getId() + "'." );
        }
    }

    /**
     * Decides which walked items reach the processor and which collections are descended into.
     */
    private class UniqWalkerFilter
        implements WalkerFilter
    {
        public boolean shouldProcess( WalkerContext ctx, StorageItem item )
        {
            // ignore checksum and signature files
            if ( item.getPath().endsWith( ".sha1" ) || item.getPath().endsWith( ".md5" )
                || item.getPath().endsWith( ".asc" ) )
            {
                return false;
            }

            // ignore maven metadata files as well
            if ( item.getPath().contains( "maven-metadata" ) )
            {
                return false;
            }

            // Directories and other non-file items skip these checks and fall through to true.
            if ( item instanceof StorageFileItem )
            {
                Gav gav = gavCalculator.pathToGav( item.getPath() );

                if ( gav == null )
                {
                    getLogger().debug( "Uniq staging rule ignored file with illegal GAV: " + item.getPath() );
                    return false;
                }

                // ignore classified artifacts
                if ( !StringUtils.isEmpty( gav.getClassifier() ) )
                {
                    getLogger().debug( "Uniq staging rule ignored classifiers: " + item.getPath() );

                    return false;
                }

                // a POM is only processed when its packaging is "pom"
                if ( item.getPath().endsWith( ".pom" ) )
                {
                    // A POM with any other packaging is skipped because the artifact it describes
                    // is checked instead; a POM that cannot be read or parsed is skipped with a
                    // warning.
                    try
                    {
                        return isPomPackaging( (StorageFileItem) item );
                    }
                    catch ( Exception e )
                    {
                        getLogger().warn( "Uniq staging rule could not parse POM " + item.getPath(), e );
                        return false;
                    }
                }

                // The sibling POM is found by swapping the four-character .jar suffix, e.g.
                // /g/a/1.0/a-1.0.jar becomes /g/a/1.0/a-1.0.pom. A jar is skipped when that POM
                // has pom packaging, since the POM itself is checked then.
                if ( item.getPath().endsWith( ".jar" ) )
                {
                    // find the pom path
                    ResourceStoreRequest pomRequest =
                        new ResourceStoreRequest( item.getPath().substring( 0, item.getPath().length() - 4 ) + ".pom" );

                    try
                    {
                        StorageItem pomItem = ctx.getRepository().retrieveItem( pomRequest );

                        // skip the jar when its pom has "pom" packaging
                        return !isPomPackaging( (StorageFileItem) pomItem );

                    }
                    catch ( Exception e )
                    {
                        getLogger().debug( "Could not get pom item.", e );

                        // Any failure, whether the POM is missing, is not a file item or cannot be
                        // parsed, lets the jar through so it is still checked.
                        return true;
                    }
                }
            }

            // process directories and all other files
            return true;
        }

        /**
         * Only the start of the path is tested, so /.hidden/a is not walked while /a/.hidden is.
         */
        public boolean shouldProcessRecursively( WalkerContext ctx, StorageCollectionItem item )
        {
            // ignore hidden paths
            if ( item.getPath().startsWith( "/." ) )
            {
                return false;
            }

            return true;
        }

        /**
         * Parses the whole POM and answers whether its packaging is exactly the string pom. Read
         * and parse errors propagate, and both callers catch them and choose their own fallback.
         */
        private boolean isPomPackaging( StorageFileItem pom )
            throws IOException,
                XmlPullParserException
        {
            InputStream is = pom.getInputStream();
            try
            {
                MavenXpp3Reader reader = new MavenXpp3Reader();

                Model model = reader.read( is );

                if ( !"pom".equals( model.getPackaging() ) )
                {
                    return false;
                }

                return true;
            }
            finally
            {
                is.close();
            }
        }
    }
}
