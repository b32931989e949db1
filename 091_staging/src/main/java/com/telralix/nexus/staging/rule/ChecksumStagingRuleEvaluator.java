package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.rule.RuleResult;

import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.MUtils;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;
import org.sonatype.nexus.util.DigesterUtils;

@Component( role = StagingRuleEvaluator.class, hint = "checksum-staging" )
public class ChecksumStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{

    /**
     * Maven 2 layout calculator. The filter uses it to skip paths that do not map to an artifact
     * coordinate.
     */
    @Requirement( hint = "maven2" )
    private GavCalculator gavCalculator;

    /**
     * The filter is an inner class, so it reads gavCalculator from the instance that constructed
     * it.
     */
    private static NonChecksumWalkerFilter nonChecksumWalkerFilter;

    public ChecksumStagingRuleEvaluator()
    {
        super();
        nonChecksumWalkerFilter = new NonChecksumWalkerFilter();
    }

    /**
     * return the walker filter implemented the checksum staging rule.
     */
    protected WalkerFilter getWalkerFilter()
    {
        return nonChecksumWalkerFilter;
    }

    /**
     * return the walker processor which validates the files.
     */
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor( Repository repository, RuleResult ruleEvaluationResult )
    {
        return new ChecksumStagingRuleWalkerProcessor( repository, ruleEvaluationResult );
    }
            
    /**
     * For checksum check. We should execute the check for each artifacts. The format will be artifact.jar, artifact.jar.sha1, artifact.jar.md5
     */
    private class ChecksumStagingRuleWalkerProcessor
        extends AbstractStagingRuleWalkerProcessor
    {
        public ChecksumStagingRuleWalkerProcessor( Repository repository, RuleResult ruleResult )
        {
            super( repository, ruleResult );
        }

        /**
         * Checks the .sha1 sibling, then the .md5 sibling, independently. Each adds a failure if
         * missing or mismatching and a success if it matches, so one file yields two entries.
         */
        @Override
        protected void processFileItem( WalkerContext context, StorageFileItem item )
            throws Exception
        {

            // Try to verify the existence and correctness of the SHA1 checksum
            // of the artifact
            try
            {
                ResourceStoreRequest sha1Request = new ResourceStoreRequest( item.getPath() + ".sha1" );

                // ItemNotFoundException from this call is reported as "Missing", not "Incorrect".
                // Any other exception propagates out of processFileItem.
                StorageItem sha1Item = getRepository().retrieveItem( sha1Request );

                // The comparison with the stored text uses String.equals, so it is exact and
                // case-sensitive. Surrounding whitespace or different letter case counts as a
                // mismatch.
                String expectedSha1 = DigesterUtils.getSha1Digest( item.getInputStream() );

                // Assumes the retrieved checksum item is a file item.
                String actualSha1 = loadChecksumFrom( (StorageFileItem) sha1Item );

                if ( !expectedSha1.equals( actualSha1 ) )
                {
                    getRuleResult().addFailure( "Incorrect SHA1: '" + item.getPath() + ".sha1'." );
                }
                else
                {
                    getRuleResult().addSuccess(
                        "Succeeded to validate the SHA1 value of '" + item.getPath() + "' on repository '"
                            + getRepository().getId() + "'." );
                }
            }
            catch ( ItemNotFoundException e )
            {
                getRuleResult().addFailure( "Missing SHA1: '" + item.getPath() + ".sha1'." );
            }

            // Try to verify the existence and correctness of the MD5 checksum
            // of
            // the artifact
            try
            {
                ResourceStoreRequest md5Request = new ResourceStoreRequest( item.getPath() + ".md5" );

                StorageItem md5Item = getRepository().retrieveItem( md5Request );

                String expectedMd5 = DigesterUtils.getMd5Digest( item.getInputStream() );

                String actualMd5 = loadChecksumFrom( (StorageFileItem) md5Item );

                if ( !expectedMd5.equals( actualMd5 ) )
                {
                    getRuleResult().addFailure( "Incorrect MD5: '" + item.getPath() + ".md5'." );
                }
                else
                {
                    getRuleResult().addSuccess(
                        "Succeeded to validate the MD5 value of '" + item.getPath() + "' on repository '"
                            + getRepository().getId() + "'." );
                }
            }
            catch ( ItemNotFoundException e )
            {
                getRuleResult().addFailure( "Missing MD5: '" + item.getPath() + ".md5.'" );
            }
        }

    
    }
    
    /**
     * Fetches the checksum value from the checksum file item.
     * 
     * @param fItem the checksum file item.
     * @return the checksum value.
     * @throws IOException
     */
    protected String loadChecksumFrom( StorageFileItem fItem )
        throws IOException
    {
        return MUtils.readDigestFromFileItem( fItem );
    }

    /**
     * Accepts only artifact files that are not .sha1/.md5/.asc files.
     */
    private class NonChecksumWalkerFilter
        implements WalkerFilter
    {
        /**
         * Excludes, in order: non-files, .sha1/.md5/.asc sidecars, and paths the Maven 2
         * calculator cannot parse. pathToGav runs last, so it only sees candidate files.
         */
        public boolean shouldProcess( WalkerContext context, StorageItem item )
        {
            if ( !( item instanceof StorageFileItem ) )
            {
                // we are interested in files only
                return false;
            }
            else if ( item.getPath().endsWith( ".sha1" ) || item.getPath().endsWith( ".md5" )
                || item.getPath().endsWith( ".asc" ) )
            {
                return false;
            }
            // ignore all items that are not artifact's main or a recognizable artifact
            // eg. ignore alternative poms, extensionless files, etc
            else if ( gavCalculator.pathToGav( item.getPath() ) == null )
            {
                return false;
            }

            return true;
        }

        /**
         * Directories whose path starts with "/." (e.g. "/.cache") are not descended into.
         */
        public boolean shouldProcessRecursively( WalkerContext context, StorageCollectionItem coll )
        {
            if ( coll.getPath().startsWith( "/." ) )
            {
                return false;
            }
            return true;
        }
    }

}
