/*
 * Protects target repositories whose write policy is ALLOW_WRITE_ONCE against redeployment: a
 * staged file fails when the target's local storage already holds the same path. The target is
 * read from the walker context under the key "targetRepository". The filter skips checksums,
 * signatures, metadata and generated content, descends only for a write-once target, and passes a
 * file only when the target already holds it. The processor then repeats the existence check and
 * records a failure if the file is present or a success if it is not.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.rule.RuleResult;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.uid.IsMavenArtifactSignatureAttribute;
import org.sonatype.nexus.proxy.maven.uid.IsMavenChecksumAttribute;
import org.sonatype.nexus.proxy.maven.uid.IsMavenRepositoryMetadataAttribute;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

@Component( role = StagingRuleEvaluator.class, hint = RepositoryWritePolicyRuleEvaluator.TYPE )
public class RepositoryWritePolicyRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
    public static final String TYPE = "RepositoryWritePolicy";

    /**
     * Has no fields of its own and is reused for every walk of this evaluator.
     */
    private RepositoryDeploymentPolicy filter = new RepositoryDeploymentPolicy();

    @Override
    protected WalkerFilter getWalkerFilter()
    {
        return filter;
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor( final Repository repository,
                                                                     final RuleResult ruleEvaluationResult )
    {
        return new RepositoryDeploymentPolicyRuleWalkerProcessor( repository, ruleEvaluationResult );
    }

    // / INNER CLASSES
    private class RepositoryDeploymentPolicyRuleWalkerProcessor
        extends AbstractStagingRuleWalkerProcessor
    {

        public RepositoryDeploymentPolicyRuleWalkerProcessor( final Repository repository,
                                                              final RuleResult ruleResult )
        {
            super( repository, ruleResult );
        }

        /**
         * Reads the target without a null check. The filter passes file items only when the target
         * is non-null.
         */
        protected void processFileItem( final WalkerContext ctx, final StorageFileItem item )
            throws Exception
        {

            final ResourceStoreRequest request = new ResourceStoreRequest( item.getPath() );
            final Repository repo = (Repository) ctx.getContext().get( "targetRepository" );

            // The path is looked up in the target repository, not in the staged repository given
            // to the constructor. The staged repository appears only in the success message.
            final boolean exists = repo.getLocalStorage().containsItem( repo, request );
            if ( exists )
            {
                getRuleResult().addFailure(
                                        "Artifact updating: Repository ='" + repo.getId() + ":" + repo.getName()
                                            + "' does not allow updating artifact='" + item.getPath() + "'" );
            }
            else
            {
                getRuleResult().addSuccess(
                                        "Succeeded to validate the write policy of '" + item.getPath()
                                            + "' on repository '" + getRepository().getId() + "'." );
            }
        }
    }

    private class RepositoryDeploymentPolicy
        implements WalkerFilter
    {

        public boolean shouldProcess( final WalkerContext ctx, final StorageItem item )
        {
            // Skip checksums, signatures and metadata
            if ( item.getRepositoryItemUid().getBooleanAttributeValue( IsMavenChecksumAttribute.class )
                || item.getRepositoryItemUid().getBooleanAttributeValue( IsMavenArtifactSignatureAttribute.class )
                || item.getRepositoryItemUid().getBooleanAttributeValue( IsMavenRepositoryMetadataAttribute.class ) )
                return false;

            // Skip content-generated items
            if ( item instanceof StorageFileItem
                && ( (StorageFileItem) item ).isContentGenerated() )
            {
                return false;
            }

            // A missing target, or any policy other than ALLOW_WRITE_ONCE, excludes the item in
            // the else branch below.
            final Repository repo = (Repository) ctx.getContext().get( "targetRepository" );

            if ( repo != null && RepositoryWritePolicy.ALLOW_WRITE_ONCE.equals( repo.getWritePolicy() ) )
            {
                if ( item instanceof StorageFileItem )
                {
                    final ResourceStoreRequest request = new ResourceStoreRequest( item.getPath() );

                    try
                    {
                        // Only files the target already holds pass, so only redeployments of an
                        // existing path reach processFileItem.
                        return repo.getLocalStorage().containsItem( repo, request );
                    }
                    catch ( final LocalStorageException e )
                    {
                        // A storage error is logged at debug level and treated as "not present",
                        // so the file is skipped instead of ending the walk.
                        getLogger().debug( "FileItem doesn't exists: " + item.getPath(), e );
                        return false;
                    }
                }
                else
                {
                    // Non-file items pass whenever the target is write-once.
                    return true;
                }
            }
            else
            {
                return false;
            }
        }

        public boolean shouldProcessRecursively( final WalkerContext ctx, final StorageCollectionItem item )
        {
            // Prunes only a top-level hidden folder: "/.index" is skipped, but "/org/.cache" is
            // still descended into.
            if ( item.getPath().startsWith( "/." ) )
            {
                return false;
            }

            final Repository repo = (Repository) ctx.getContext().get( "targetRepository" );
            // For any other target shouldProcess rejects every item, so the walk also stops
            // descending here.
            if ( repo != null && RepositoryWritePolicy.ALLOW_WRITE_ONCE.equals( repo.getWritePolicy() ) )
            {
                return true;
            }
            return false;
        }
    }

}
