/*
 * Stores, lists, removes and matches procurement rules for a repository, each rule being a
 * procured-artifact entry in that repository's procurement configuration. Every operation first
 * reads the entry by repository id. A missing entry means the repository is not procured: add,
 * list and remove report this as InvalidConfigurationException, while matching returns a result
 * with no rules. createRule turns stored entries into rules by resolving their type against
 * RuleTypeRegistry's supported types. Changes are written back with updateProcuredRepository,
 * together with expiring the repository's not-found caches.
 */
package com.telralix.nexus.procurement.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.CRuleProperty;
import com.telralix.nexus.procurement.rules.simple.SimpleProcurementRule;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.repository.Repository;

@Named
@Singleton
public class DefaultRuleRegistry
    extends AbstractLogEnabled
    implements RuleRegistry
{
    private final ProcurementConfiguration procurementConfiguration;

    private final RuleTypeRegistry ruleTypeRegistry;

    @Inject
    public DefaultRuleRegistry( final ProcurementConfiguration procurementConfiguration,
                                final RuleTypeRegistry ruleTypeRegistry )
    {
        this.procurementConfiguration = Preconditions.checkNotNull( procurementConfiguration );
        this.ruleTypeRegistry = Preconditions.checkNotNull( ruleTypeRegistry );
    }

    /**
     * Adds a rule, first dropping an existing entry with the same coordinates and type. It then
     * persists the change and returns the rule built from the stored entry.
     */
    public ProcurementRule addProcurementRule( final Repository repository, final ArtifactCoordinate coord,
                                               final String type, final Map<String, String> properties )
        throws ConfigurationException, IOException
    {
        final CProcuredRepository repo = this.procurementConfiguration.readProcuredRepository( repository.getId() );
        // This check precedes any mutation, so an unsupported type leaves the configuration
        // unchanged. It also runs before the procured check, so it wins for an unprocured
        // repository.
        if ( !ruleTypeRegistry.getSupportedRules().containsKey( type ) )
        {
            throw new InvalidConfigurationException( "RuleType with type='" + type + "' is not supported!" );
        }
        if ( repo != null )
        {
            // this is a procured repository, we add the rule here

            // remove old one with same coordinates and type first
            final String newCoords = coord.toString();
            // Only the first entry matching both coordinates and type is removed, because the loop
            // breaks. Entries on the same coordinates with another type stay, so one coordinate
            // can carry rules of several types.
            for ( final Iterator<CProcuredArtifact> i = repo.getProcuredArtifacts().iterator(); i.hasNext(); )
            {
                final CProcuredArtifact cart = i.next();
                String existingCoords =
                    ArtifactCoordinate.gavToString( cart.getGroupId(), cart.getArtifactId(), cart.getVersion() );
                if ( StringUtils.equals( newCoords, existingCoords ) && StringUtils.equals( type, cart.getType() ) )
                {
                    i.remove();
                    break;
                }
            }

            final CProcuredArtifact art = this.procurementConfiguration.instantiateProcuredArtifact();
            art.setGroupId( coord.getGroupId() );
            art.setArtifactId( coord.getArtifactId() );
            art.setVersion( coord.getVersion() );
            art.setType( type );
            // A null map stores the entry with no rule properties. Otherwise each map key becomes
            // one CRuleProperty.
            if ( properties != null )
            {
                for ( final Map.Entry<String, String> entry : properties.entrySet() )
                {
                    final CRuleProperty prop = new CRuleProperty();
                    prop.setKey( entry.getKey() );
                    prop.setValue( entry.getValue() );
                    art.addRuleProperty( prop );
                }
            }

            // The entry is added in memory, then the not-found caches from "/" down are expired,
            // and only then is the configuration written.
            repo.addProcuredArtifact( art );
            repository.expireNotFoundCaches( new ResourceStoreRequest( "/" ) );
            this.procurementConfiguration.updateProcuredRepository( repo );
            try
            {
                // The rule is built from the stored entry, not the arguments. If its type can no
                // longer be resolved, this is reported as InvalidConfigurationException.
                return createRule( ruleTypeRegistry.getSupportedRules(), art );
            }
            catch ( UnsupportedRuleException e )
            {
                throw new InvalidConfigurationException( "Procurement Rule '" + art.getId()
                    + "' was just added with type '" + art.getType() + "' but could not be found." );
            }
        }
        else
        {
            throw new InvalidConfigurationException( "Repository with ID='" + repository.getId()
                + "' is not procured!" );
        }
    }

    /**
     * Lists a procured repository's rules, optionally only those with the given ids. An entry
     * whose type is no longer supported is logged and skipped rather than failing the listing.
     */
    public Set<ProcurementRule> listProcurementRules( final Repository repository, final Set<String> ids )
        throws ConfigurationException, IOException
    {
        final CProcuredRepository repo = this.procurementConfiguration.readProcuredRepository( repository.getId() );
        if ( repo != null )
        {
            // this is a procured repository, thus load metadata
            final HashSet<ProcurementRule> result = new HashSet<ProcurementRule>( repo.getProcuredArtifacts().size() );
            CProcuredArtifact art = null;

            // read them in and append
            Map<String, RuleType> supportedRules = ruleTypeRegistry.getSupportedRules();
            for ( final Iterator<CProcuredArtifact> i = repo.getProcuredArtifacts().iterator(); i.hasNext(); )
            {
                art = i.next();

                // A null or empty ids set selects every entry. Example: ids {"r2"} over entries
                // r1, r2, r3 yields only r2's rule, and requested ids with no entry are ignored.
                if ( ( ids != null && ids.contains( art.getId() ) ) || ids == null || ids.isEmpty() )
                {
                    try
                    {
                        result.add( createRule( supportedRules, art ) );
                    }
                    catch ( UnsupportedRuleException e )
                    {
                        getLogger().warn( "Is configuration out of sync?", e );
                    }
                }
            }
            return result;
        }
        else
        {
            throw new InvalidConfigurationException( "Repository with ID='" + repository.getId()
                + "' is not procured!" );
        }
    }

    /**
     * Removes rules by id, all or nothing: either every id exists and all are removed and saved,
     * or ConfigurationException is thrown and nothing changes.
     */
    public void removeProcurementRules( final Repository repository, final Set<String> ids )
        throws ConfigurationException, IOException
    {
        // This runs before the read, so a null or empty set returns quietly even for an unprocured
        // repository.
        if ( ids == null || ids.size() <= 0 )
        {
            return;
        }
        final CProcuredRepository repo = this.procurementConfiguration.readProcuredRepository( repository.getId() );
        if ( repo != null )
        {
            // this is a procured repository, thus load metadata
            CProcuredArtifact art = null;

            Set<String> existingIds = new HashSet<String>( repo.getProcuredArtifacts().size() );
            for ( final Iterator<CProcuredArtifact> i = repo.getProcuredArtifacts().iterator(); i.hasNext(); )
            {
                art = i.next();
                existingIds.add( art.getId() );
            }
            // Example: ids {"r1","r9"} against stored r1 and r2 fails here because r9 is absent,
            // so r1 stays.
            if ( !existingIds.containsAll( ids ) )
            {
                // request contains invalid IDs
                throw new ConfigurationException( "Invalid rule ID!" );
            }

            // remove them
            for ( final Iterator<CProcuredArtifact> i = repo.getProcuredArtifacts().iterator(); i.hasNext(); )
            {
                art = i.next();
                if ( ids.contains( art.getId() ) )
                {
                    i.remove();
                }
            }
            // Unlike addProcurementRule, this saves before expiring the caches.
            this.procurementConfiguration.updateProcuredRepository( repo );
            repository.expireNotFoundCaches( new ResourceStoreRequest( "/" ) );
        }
        else
        {
            throw new InvalidConfigurationException( "Repository with ID='" + repository.getId()
                + "' is not procured!" );
        }
    }

    /**
     * Collects the rules whose coordinates cover the request path. Any exception is logged, and
     * the set gathered so far is returned, so the result is never null.
     */
    public ProcurementRuleMultiSet matchRules( final Repository repository, final ResourceStoreRequest request )
    {
        final ProcurementRuleMultiSet result = new ProcurementRuleMultiSet( repository, request );

        try
        {
            final CProcuredRepository repo =
                this.procurementConfiguration.readProcuredRepository( repository.getId() );
            if ( repo != null )
            {
                // this is a procured repository, thus load metadata and do specialized stuff here

                // filter Maven2 metadata
                if ( request.getRequestPath().endsWith( "/maven-metadata.xml" )
                    || request.getRequestPath().endsWith( "/maven-metadata.xml.sha1" )
                    || request.getRequestPath().endsWith( "/maven-metadata.xml.md5" )
                    // filter out index and meta directories
                    || request.getRequestPath().startsWith( "/.meta/" )
                    || request.getRequestPath().startsWith( "/.index/" ) )
                {
                    // Maven metadata files, their .sha1 and .md5 checksums, and anything under
                    // /.meta/ or /.index/ bypass the stored entries. For example,
                    // "/org/foo/maven-metadata.xml.md5" gets only the approved rule.
                    result.addRule( SimpleProcurementRule.APPROVED );

                    return result;
                }

                // read them in and append
                Map<String, RuleType> supportedRules = ruleTypeRegistry.getSupportedRules();
                CProcuredArtifact art = null;
                ProcurementRule res = null;

                for ( final Iterator<CProcuredArtifact> i = repo.getProcuredArtifacts().iterator(); i.hasNext(); )
                {
                    art = i.next();
                    // An entry with an unsupported type throws out of this loop, so later entries
                    // are skipped and only rules added before it are returned.
                    res = createRule( supportedRules, art );

                    if ( matchesRepositoryPath( res.getArtifactCoordinate(), repository, request.getRequestPath() ) )
                    {
                        result.addRule( res );
                    }
                }
            }
        }
        catch ( final Exception e )
        {
            this.getLogger().warn( "Could not get ArtifactResolutionSet!", e );
        }

        return result;
    }

    /**
     * Matches against explicit group, artifact and version strings instead of a path, with the
     * result bound to a request for "/". There is no Maven-repository check here.
     */
    public ProcurementRuleMultiSet matchRules( final Repository repository, final String g, final String a,
                                               final String v )
    {
        final ProcurementRuleMultiSet result =
            new ProcurementRuleMultiSet( repository, new ResourceStoreRequest( "/", false ) );

        try
        {
            final CProcuredRepository repo =
                this.procurementConfiguration.readProcuredRepository( repository.getId() );
            if ( repo != null )
            {
                // Iterates an immutable copy of the entries. Guava's copyOf throws on a null
                // element, which ends in the catch below.
                List<CProcuredArtifact> procuredArtifacts =
                    ImmutableList.copyOf( repo.getProcuredArtifacts() );
                Map<String, RuleType> supportedRules = ruleTypeRegistry.getSupportedRules();
                ProcurementRule res = null;
                for ( CProcuredArtifact art : procuredArtifacts )
                {
                    res = createRule( supportedRules, art );
                    if ( res.getArtifactCoordinate().matches( g, a, v ) )
                    {
                        result.addRule( res );
                    }
                }
            }
        }
        catch ( final Exception e )
        {
            this.getLogger().warn( "Could not get ArtifactResolutionSet!", e );
        }

        return result;
    }

    /**
     * Turns a stored entry into a rule: its properties become a map (the later of two equal keys
     * wins), and its type string is resolved in supportedRuleTypes. ruleTypeRegistry then builds
     * the rule.
     */
    private ProcurementRule createRule( Map<String, RuleType> supportedRuleTypes, CProcuredArtifact art )
        throws UnsupportedRuleException
    {
        HashMap<String, String> properties = new HashMap<String, String>();

        if ( art.getRuleProperties() != null )
        {
            for ( final CRuleProperty property : art.getRuleProperties() )
            {
                properties.put( property.getKey(), property.getValue() );
            }
        }
        RuleType type = supportedRuleTypes.get( art.getType() );
        // Callers treat this differently: add rethrows it as invalid configuration, list logs it
        // and skips the entry, and match stops its loop.
        if ( type == null )
        {
            throw new UnsupportedRuleException( "Invalid rule type: '" + art.getType() + "'" );
        }

        ArtifactCoordinate coord = new ArtifactCoordinate( art.getGroupId(), art.getArtifactId(), art.getVersion() );
        return ruleTypeRegistry.createRule( art.getId(), coord, type, properties );
    }

    /**
     * For Maven repositories, the path is parsed into a GAV when possible and compared by base
     * version, so a timestamped snapshot file matches as its -SNAPSHOT version. A path that yields
     * no GAV is matched as a raw path.
     */
    private boolean matchesRepositoryPath( final ArtifactCoordinate coord, final Repository repository,
                                           final String path )
    {
        if ( repository instanceof MavenRepository )
        {
            final MavenRepository mrepository = (MavenRepository) repository;
            final Gav gav = mrepository.getGavCalculator().pathToGav( path );
            if ( gav != null )
            {
                // we have m2 path with known gav, and coordinate is tested to match that
                return coord.matches( gav.getGroupId(), gav.getArtifactId(), gav.getBaseVersion() );
            }
            else
            {
                // no gav, but we have path, so test that
                return coord.matches( path );
            }
        }
        else
        {
            // non-Maven repositories never match
            return false;
        }
    }
}
