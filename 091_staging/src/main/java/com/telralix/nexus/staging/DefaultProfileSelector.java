/*
 * Chooses the staging profile for a deploy request and, for a chosen profile, an existing
 * automatic staging repository that can be reused. getProfile maps the request's repository type
 * to a content class and finds the targets that cover the path. It keeps enabled profiles whose
 * mode is equivalent to the request's, then removes those whose target, repository type or
 * condition values differ. In permissive traversal it also removes profiles the user lacks the
 * stage permission for, and it returns the survivor that comes first in the configured profile
 * order. getStagingRepository lazily builds the set of profile names exempt from IP matching, then
 * scans the profile's implicitly created repositories for one whose conditions fit and which is
 * still registered.
 */
package com.telralix.nexus.staging;

import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.staging.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.security.StagingPrivilegeDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Configuration;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.nexus.proxy.access.NexusItemAuthorizer;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.registry.RepositoryTypeRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.target.Target;
import org.sonatype.nexus.proxy.target.TargetRegistry;
import org.sonatype.nexus.util.SystemPropertiesHelper;

/**
 * A profile selector that selects a profile matching the request. Matching is incorporating repository path
 * (tree), mapped to targets, the repository type and a list of condition equalities. If more than one profile
 * matches, the first one in the configured profile order is returned.
 */
@Component( role = ProfileSelector.class )
public class DefaultProfileSelector
    extends AbstractLogEnabled
    implements ProfileSelector
{
    public static final String PERMISSIVE_STAGING_PROFILE = "permissive";
    public static final String STRICT_STAGING_PROFILE = "strict";
    /**
     * Names the system property read at construction. Only the value "permissive" changes
     * behaviour; the default "strict" and any other value skip the authorization filter in
     * getProfile.
     */
    public static final String NEXUS_STAGING_PROFILE_TRAVERSAL = "nexus.staging.profile.traversal";

    @Requirement
    private StagingConfiguration stagingConfiguration;

    @Requirement
    private RepositoryTypeRegistry repositoryTypeRegistry;

    @Requirement
    private RepositoryRegistry repositoryRegistry;

    @Requirement
    private TargetRegistry targetRegistry;

    /**
     * Comma-separated profile names whose implicitly created repositories are reused without
     * comparing the "ip" condition. The string is parsed only on first use, in
     * prepareNoIpProfileNameLookup.
     */
    @Configuration( value = "${nexus.no-ip-staging-profiles}" )
    private String noIpStagingProfilesConfiguration;

    @Requirement
    private NexusItemAuthorizer itemAuthorizer;

    private final String stagingProfileTraversal =
        SystemPropertiesHelper.getString( NEXUS_STAGING_PROFILE_TRAVERSAL, STRICT_STAGING_PROFILE );

    /**
     * Stays null until prepareNoIpProfileNameLookup fills it, or until the package-private
     * constructor presets it.
     */
    private Set<String> noIpStagingProfiles;

    public DefaultProfileSelector()
    {
        super();
    }

    /**
     * Wires collaborators directly. A non-null set passed here is used as is, because the lazy
     * lookup only builds the set while the field is null. A null set falls back to the
     * configuration string, which is not set here and so yields an empty set. itemAuthorizer is
     * not assigned by this constructor.
     */
    DefaultProfileSelector( HashSet<String> noIpStagingProfiles, RepositoryRegistry repositoryRegistry,
                           RepositoryTypeRegistry repositoryTypeRegistry,
                           StagingConfiguration stagingConfiguration, TargetRegistry targetRegistry )
    {

        this.noIpStagingProfiles = noIpStagingProfiles;
        this.repositoryRegistry = repositoryRegistry;
        this.repositoryTypeRegistry = repositoryTypeRegistry;
        this.stagingConfiguration = stagingConfiguration;
        this.targetRegistry = targetRegistry;
    }

    // ==

    public CProfile getProfile( DeployRequest request )
        throws ProfileSelectionException, StagingConfigurationException, IOException
    {
        // A null content class means the repository type is unknown, which ends in the exception
        // at the bottom of the method.
        final ContentClass requestContentClass =
            repositoryTypeRegistry.getRepositoryContentClass( Repository.class, request.getRepositoryType() );

        if ( requestContentClass != null )
        {
            // Targets are matched on content class plus path. A deploy whose path hits no target
            // cannot select any profile.
            final Set<Target> targets =
                targetRegistry.getTargetsForContentClassPath( requestContentClass, request.getPath() );

            // see if we can find something
            if ( targets.size() > 0 )
            {
                // prepare set of targets IDs we are sure we matched
                final HashSet<String> targetIds = new HashSet<String>( targets.size() );
                for ( Target t : targets )
                {
                    targetIds.add( t.getId() );
                }

                // Profiles are keyed by ID, so if two profiles share an ID the later one replaces
                // the earlier. The map's iteration order does not matter, because the winner is
                // chosen from listProfileOrder.
                final List<CProfile> profilesList = new ArrayList<CProfile>( stagingConfiguration.listProfiles() );
                final Map<String, CProfile> profilesMap = new HashMap<String, CProfile>( profilesList.size() );

                for ( CProfile profile : profilesList )
                {
                    // Profiles with auto-staging disabled never match. Mode matching uses
                    // AcceptMode equivalence, so an UPLOAD request matches profiles in UPLOAD or
                    // BOTH mode but not DEPLOY.
                    if ( !profile.isAutoStagingDisabled() && AcceptMode.isEquivalent(
                        request.getAcceptMode(), profile.getMode() ) )
                    {
                        profilesMap.put( profile.getId(), profile );
                    }
                }

                boolean matches;

                // Removing through the values iterator deletes the entry from profilesMap itself.
                for ( Iterator<CProfile> i = profilesMap.values().iterator(); i.hasNext(); )
                {
                    CProfile profile = i.next();

                    // A profile survives only if its target ID is among the hit targets and its
                    // repository type is equal to the request's. Each condition is then ANDed in,
                    // so one mismatch is enough to drop it.
                    matches =
                        targetIds.contains( profile.getRepositoryTargetId() )
                                        && request.getRepositoryType().equals( profile.getRepositoryType() );

                    for ( CCondition profileCondition : profile.getConditions() )
                    {
                        // A property the request lacks comes back as null.
                        final String requestConditionValue =
                            request.getMatchedProperties().get( profileCondition.getType() );

                        // StringUtils.equals is null-safe and exact. A condition with value
                        // "deployer" keeps the profile only when the request property is
                        // "deployer" as well; unlike compareConditions, an empty condition value
                        // does not mean "any value".
                        matches =
                            matches
                                            && StringUtils.equals( profileCondition.getValue(), requestConditionValue );
                    }

                    if ( !matches )
                    {
                        i.remove();
                    }
                }

                // in permissive mode, filter out all profiles the current user has no rights to stage into
                if ( PERMISSIVE_STAGING_PROFILE.equals( stagingProfileTraversal ) )
                {
                    for ( Iterator<CProfile> i = profilesMap.values().iterator(); i.hasNext(); )
                    {
                        CProfile profile = i.next();
                        // The permission is built from the profile ID and the "stage" action, so
                        // removal depends on rights to that particular profile.
                        final String permString =
                            StagingPrivilegeDescriptor.buildPermission( profile.getId(), "stage" );
                        if ( !itemAuthorizer.authorizePermission( permString ) )
                        {
                            i.remove();
                        }
                    }
                }

                // check do we have anything left
                if ( profilesMap.size() > 0 )
                {
                    // Order decides between several survivors. With order [a, b] and survivors {b,
                    // a}, profile a is returned.
                    final List<String> profileOrder = stagingConfiguration.listProfileOrder();
                    for ( String profileId : profileOrder )
                    {
                        if ( profilesMap.containsKey( profileId ) )
                        {
                            final CProfile profile = profilesMap.get( profileId );

                            if ( getLogger().isDebugEnabled() )
                            {
                                getLogger().debug(
                                    "Selected profile ID='" + profile.getId() + "' for staging deployment request." );
                            }

                            return profile;
                        }
                    }

                    // Profiles that matched but appear nowhere in the order point to inconsistent
                    // configuration, not to a missing match, hence the different exception type.
                    throw new StagingConfigurationException(
                        "Matched a set of profiles and none of them found in profile order?" );
                }

                // Distinct messages separate the three failure cases: nothing survived filtering,
                // the path hit no target, or the repository type is unknown.
                throw new ProfileMatchNotFoundException( "Cannot find a matching staging profile!" );
            }

            throw new ProfileMatchNotFoundException( "Deployment did not hit any target, cannot select profile!" );
        }

        throw new ProfileMatchNotFoundException( "Unknown repository type!" );
    }

    public CStageRepository getStagingRepository( DeployRequest request, CProfile profile )
    {
        // This must run before the loop, because the contains check below would fail on a null
        // set.
        prepareNoIpProfileNameLookup();

        final List<CStageRepository> stagingRepositories = profile.getStagingRepositories();
        for ( CStageRepository repo : stagingRepositories )
        {
            // IF
            // - not explicitly created
            // - matches conditions
            // ==> use it
            if ( !repo.isExplicitlyCreated() )
            {
                // The exemption is looked up by profile name, not by profile ID. For exempt
                // profiles the "ip" condition is ignored entirely.
                boolean ipMatches = noIpStagingProfiles.contains( profile.getName() )
                    || compareConditions( getConditionValue( repo, "ip" ),
                                                          request.getMatchedProperties().get( "ip" ) );

                // All three conditions must hold. A repository condition that is missing or empty
                // accepts any request value, including a missing one.
                if ( ipMatches
                         && compareConditions( getConditionValue( repo, "userId" ),
                                                       request.getMatchedProperties().get( "userId" ) )
                         && compareConditions( getConditionValue( repo, "userAgent" ),
                                                       request.getMatchedProperties().get( "userAgent" ) ) )
                {
                    // The registry lookup only serves as an existence check. Any Throwable is
                    // taken to mean the repository is gone, and the scan moves on to the next
                    // candidate.
                    try
                    {
                        // test if it exists
                        repositoryRegistry.getRepository( repo.getId() );

                        // yepp
                        return repo;
                    }
                    catch ( Throwable t )
                    {
                        // nope, try the next one
                    }
                }
            }
        }

        // Null means no implicitly created repository of this profile fits the request.
        return null;
    }

    private void prepareNoIpProfileNameLookup()
    {
        if ( noIpStagingProfiles == null )
        {
            // Names are split on commas without trimming, so "a, b" yields "a" and " b". Repeated
            // names collapse in the set.
            noIpStagingProfiles =
                StringUtils.isEmpty( noIpStagingProfilesConfiguration ) ? ImmutableSet.<String> of()
                                : ImmutableSet.copyOf( noIpStagingProfilesConfiguration.split( "," ) );
        }
    }

    /**
     * Compares a condition value from the profile, against request value. If profile's value is empty, returns true.
     * 
     * @param conditionValue The condition value from the profile
     * @param requestValue The request value coming in
     * @return true if profile's condition value is empty, or equal to the request value.
     */
    protected boolean compareConditions( String conditionValue, String requestValue )
    {
        // Both null and "" count as empty, so a missing condition accepts any request value.
        if ( StringUtils.isEmpty( conditionValue ) )
        {
            return true;
        }
        else
        {
            // A null request value never equals a non-empty condition value.
            return conditionValue.equals( requestValue );
        }
    }

    /**
     * Search condition value for CONDITION type requested.
     * 
     * @param repository
     * @param type
     * @return condition value, or {@code null} if not found.
     */
    protected String getConditionValue( CStageRepository repository, String type )
    {
        // The first condition of the requested type wins; later duplicates of that type are
        // ignored.
        CCondition cond = null;

        for ( CCondition c : repository.getConditions() )
        {
            if ( c.getType().equals( type ) )
            {
                cond = c;

                break;
            }
        }

        if ( cond != null )
        {
            return cond.getValue();
        }
        else
        {
            return null;
        }
    }
}
