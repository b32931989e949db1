/*
 * Verifies that staged artifacts carry a valid PGP signature. The filter selects file items that
 * resolve to Maven2 coordinates and are not metadata, checksums, signatures or site descriptors.
 * For each selected item, a processor asks the injected PGPKeyManager to validate the signature
 * and turns the result into one success or one or more failures on the RuleResult. The key manager
 * and configuration are passed into each new processor, while the filter reaches the GAV
 * calculator through the enclosing evaluator instance.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.pgp.PGPKeyManager;
import com.telralix.nexus.pgp.PGPValidationFailure;
import com.telralix.nexus.pgp.PGPValidationResult;
import com.telralix.nexus.pgp.persist.PGPConfiguration;
import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.rule.RuleResult;

import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

@Component(role = StagingRuleEvaluator.class, hint = SignatureStagingRuleConst.TYPE_ID)
public class SignatureStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
    @Requirement
    private PGPKeyManager pgpKeyManager;

    /**
     * The maven2 calculator decides in the filter whether a path names an artifact at all.
     */
    @Requirement(hint = "maven2")
    private GavCalculator gavCalculator;

    @Requirement
    private PGPConfiguration pgpConfiguration;

    /**
     * Static, so every instance shares one filter, and each constructor call replaces it with a
     * new one.
     */
    private static SignatureRuleWalkerFilter signatureRuleWalkerFilter;

    public SignatureStagingRuleEvaluator()
    {
        signatureRuleWalkerFilter = new SignatureRuleWalkerFilter();
    }

    @Override
    protected WalkerFilter getWalkerFilter() {
        return signatureRuleWalkerFilter;
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository, final RuleResult ruleEvaluationResult) {
        // A new processor is created on each call and receives the injected key manager and
        // configuration explicitly.
        return new SignatureRuleWalkerProcessor( pgpKeyManager, repository, ruleEvaluationResult, pgpConfiguration );
    }

    private class SignatureRuleWalkerProcessor
        extends AbstractStagingRuleWalkerProcessor
    {
        private PGPKeyManager pgpKeyManager;

        private PGPConfiguration pgpConfiguration;

        public SignatureRuleWalkerProcessor( final PGPKeyManager pgpKeyManager,
                                             final Repository repository,
                                             final RuleResult ruleEvaluationResult,
                                             final PGPConfiguration pgpConfiguration )
        {
            super( repository, ruleEvaluationResult );
            this.pgpKeyManager = pgpKeyManager;
            this.pgpConfiguration = pgpConfiguration;
        }

        public void processFileItem( final WalkerContext ctx, final StorageFileItem item )
            throws Exception
        {
            // Failure messages name the signature as this same path plus ".asc".
            final ResourceStoreRequest artifactRequest = new ResourceStoreRequest( item.getPath(), true );
            final PGPValidationResult result = pgpKeyManager.validateSignature( getRepository(), artifactRequest, false );


            // Every cause maps to one outcome, except NO_PUBLIC_KEY. That cause adds one failure
            // per configured key server, or a single failure when no key server is configured.
            if ( result.isSignatureValid() )
            {
                getRuleResult().addSuccess(
                                                    "Succeeded to validate the pgp signature of '" + item.getPath()
                                                        + "' on repository '" + getRepository().getId() + "'." );
            }
            else if ( PGPValidationFailure.INVALID_SIGNATURE.equals( result.getCause() ) )
            {
                // For example, an item at /org/x/1.0/x-1.0.jar produces a message that names
                // /org/x/1.0/x-1.0.jar.asc.
                getRuleResult().addFailure( "Invalid Signature: '" + item.getPath() + ".asc' is not a valid signature for '"
                    + item.getName() + "'." );
            }
            else if ( PGPValidationFailure.MISSING_SIGNATURE.equals( result.getCause() ) )
            {
                getRuleResult().addFailure( "Missing Signature: '" + item.getPath() + ".asc' does not exist for '"
                    + item.getName() + "'." );
            }
            else if ( PGPValidationFailure.NO_PUBLIC_KEY.equals( result.getCause() ) )
            {
                // In this branch the result message is inserted into the failure text as the key
                // id.
                final List<String> servers = pgpConfiguration.getKeyServerUrls();
                if ( servers.isEmpty() )
                {
                    getRuleResult().addFailure( "No public key: "
                        + "Key with id: (" + result.getMessage() + ") was not able to be located."
                        + " Upload your public key and try the operation again." );
                }
                // With two configured servers, two separate failures are added for the same item.
                // Each one wraps its server URL, as configured, in an HTML anchor.
                for ( final String server : servers )
                {
                    getRuleResult().addFailure( "No public key: "
                        + "Key with id: (" + result.getMessage() + ") was not able to be located on "
                        + "<a href=\"" + server + "\">" + server
                        + "</a>. Upload your public key and try the operation again." );
                }
            }
            else
            {
                // Every other cause, including a null cause, ends here, because equals on a
                // PGPValidationFailure constant is false for null.
                getRuleResult().addFailure( "Failed to validate the pgp signature of '" + item.getPath() + "', check the logs." );
            }
        }
    }

    /**
     * Selects the artifact files whose signatures are validated.
     */
    private class SignatureRuleWalkerFilter
        implements WalkerFilter
    {
        public boolean shouldProcess( final WalkerContext ctx, final StorageItem item )
        {
            // Collections and other non-file items are never validated, only walked through.
            if ( !( item instanceof StorageFileItem ) )
            {
                return false;
            }
            // endsWith matches maven-metadata.xml at any depth.
            if ( item.getPath().endsWith( "maven-metadata.xml" ) )
            {
                return false;
            }
            if ( item.getPath().endsWith( ".sha1" ) || item.getPath().endsWith( ".md5" )
                || item.getPath().endsWith( ".asc" ) )
            {
                return false;
            }
            // Skip site descriptors
            if ( item.getPath().matches( ".*site.*\\.xml" ) )
            {
                return false;
            }
            // Paths the maven2 calculator cannot turn into coordinates are skipped.
            if ( gavCalculator.pathToGav( item.getPath() ) == null )
                return false;

            return true;
        }

        public boolean shouldProcessRecursively( final WalkerContext ctx, final StorageCollectionItem coll )
        {
            // Skips only hidden folders directly under the root, such as "/.index".
            if ( coll.getPath().startsWith( "/." ) )
            {
                return false;
            }
            return true;
        }
    }

}
