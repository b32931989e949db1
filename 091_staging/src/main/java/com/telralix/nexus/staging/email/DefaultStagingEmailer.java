/*
 * Builds and sends HTML notification mails for three staging events: staging finished, promotion
 * finished and repository dropped. Each public method takes the profile's role ids,
 * comma-separated address list and notify-creator flag for its event and passes them to
 * sendArtifactListEmail. That method gathers recipients from users holding any listed role, from
 * the repository creator (found through a "userId" condition) and from the explicit addresses. It
 * then writes a body with the description, the repository's properties, the artifact list and the
 * acting user, escaping each inserted text. Recipients go into a list, not a set, so an address
 * found two ways is added twice; when the list is empty, nothing is sent.
 */
package com.telralix.nexus.staging.email;

import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.task.processor.StagingArtifactItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.micromailer.Address;
import org.sonatype.micromailer.MailRequest;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.email.NexusEmailer;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.utils.RepositoryStringUtils;
import org.sonatype.nexus.rest.RepositoryURLBuilder;
import org.sonatype.security.SecuritySystem;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.security.usermanagement.UserSearchCriteria;

@Component( role = StagingEmailer.class )
public class DefaultStagingEmailer
    extends AbstractLogEnabled
    implements StagingEmailer
{
    /**
     * Supplies the default mail request and delivers the finished mail.
     */
    @Requirement
    private NexusEmailer nexusEmailer;

    /**
     * Resolves users both by role (for recipients) and by id (for the creator and the acting
     * user).
     */
    @Requirement
    private SecuritySystem securitySystem;

    /**
     * Produces the content URL that artifact links are built from. An empty result switches the
     * body to plain artifact names.
     */
    @Requirement
    private RepositoryURLBuilder repositoryURLBuilder;

    /**
     * Used only by sendStagingComplete, to resolve the staging repository itself as the link
     * target.
     */
    @Requirement
    private RepositoryRegistry repositoryRegistry;

    @Override
    public void sendStagingComplete( final CProfile profile, final String description,
                                     final List<StagingArtifactItem> artifacts,
                                     final CStageRepository stagingRepository, final ClientInfo clientInfo )
    {
        try
        {
            // The target is the staging repository itself, so the ids match later and the body
            // omits the "to the ... repository" phrase. If the repository is unknown, the catch
            // below logs a warning and no mail is sent.
            final Repository target = repositoryRegistry.getRepository( stagingRepository.getId() );

            // Copies the profile's roles into a fresh set, which is handed to the user search
            // criteria.
            final Set<String> roles = new HashSet<String>( profile.getFinishNotifyRoles() );

            sendArtifactListEmail( "Nexus: Staging Completed.", "staged", description, roles,
                getEmailSet( profile.getFinishNotifyEmails() ), artifacts, profile.isFinishNotifyCreator(),
                stagingRepository, target, clientInfo );

        }
        catch ( NoSuchRepositoryException e )
        {
            getLogger().warn( "Cannot send out mail about completition of a staging, configuration out of sync!", e );
        }
    }

    @Override
    public void sendPromotionComplete( final CProfile profile, final String description,
                                       final List<StagingArtifactItem> artifacts,
                                       final CStageRepository stagingRepository, final Repository target, final ClientInfo clientInfo )
    {
        final Set<String> roles = new HashSet<String>( profile.getPromotionNotifyRoles() );

        // The target is the repository promoted into. Its id differs from the staging
        // repository's, so the body names the target and links it when a base URL exists.
        sendArtifactListEmail( "Nexus: Promotion Completed.", "promoted", description, roles,
            getEmailSet( profile.getPromotionNotifyEmails() ), artifacts, profile.isPromotionNotifyCreator(),
            stagingRepository, target, clientInfo );
    }

    @Override
    public void sendDropped( CProfile profile, String description, CStageRepository stagedRepository, ClientInfo clientInfo )
    {
        final Set<String> roles = new HashSet<String>( profile.getDropNotifyRoles() );

        // Here the "action" is a whole sentence and the artifacts are null, so the Details section
        // shows only that sentence. The null target is never read on that path.
        sendArtifactListEmail( "Nexus: Staging Repository Dropped.", "The " + stagedRepository.getName()
            + " staging repository has been dropped.", description, roles,
            getEmailSet( profile.getDropNotifyEmails() ), null, profile.isDropNotifyCreator(), stagedRepository, null, clientInfo );
    }

    // ==
    // Utility methods

    protected Set<String> getEmailSet( String emails )
    {
        // Null or empty input gives an empty set. Entries are trimmed and duplicates collapse, so
        // "one, two ,one" yields {"one", "two"}.
        Set<String> emailSet = new HashSet<String>();

        if ( StringUtils.isNotEmpty( emails ) )
        {
            String[] emailArray = emails.split( "," );

            for ( String email : emailArray )
            {
                emailSet.add( email.trim() );
            }
        }

        return emailSet;
    }

    protected void sendArtifactListEmail( String subject, String action, String description, Set<String> roleIds,
                                          Set<String> emails, List<StagingArtifactItem> artifacts,
                                          boolean notifyCreator, CStageRepository stagingRepository,
                                          Repository targetRepository, ClientInfo clientInfo )
    {
        List<Address> recipients = new ArrayList<Address>();

        UserSearchCriteria criteria = new UserSearchCriteria();

        criteria.setOneOfRoleIds( roleIds );

        // With no role ids, the user search is skipped entirely.
        if ( criteria.getOneOfRoleIds().size() > 0 )
        {
            getLogger().debug( "Role ID's to notify (" + criteria.getOneOfRoleIds().toString() + ")" );

            Set<User> users = securitySystem.searchUsers( criteria );

            getLogger().debug( "Number of users to notify " + users.size() );

            if ( users.size() > 0 )
            {
                for ( User user : users )
                {
                    // Users found by role but without an email address are skipped silently.
                    if ( StringUtils.isNotEmpty( user.getEmailAddress() ) )
                    {
                        getLogger().debug( "Adding Address " + user.getEmailAddress() );

                        recipients.add( new Address( user.getEmailAddress(), getPersonalName( user ) ) );
                    }
                }
            }
        }

        if ( notifyCreator )
        {
            getLogger().debug( "Adding repository creator" );

            // The creator comes from the staging repository's conditions. If no user can be
            // resolved, or the user has no address, only a debug line is written.
            User creatorUser = getCreatorUser( stagingRepository );

            if ( creatorUser != null && StringUtils.isNotEmpty( creatorUser.getEmailAddress() ) )
            {
                recipients.add( new Address( creatorUser.getEmailAddress(), getPersonalName( creatorUser ) ) );
            }
            else
            {
                getLogger().debug( "Unable to resolve creator for repository: '" + stagingRepository.getId() + "'" );
            }
        }

        for ( String email : emails )
        {
            getLogger().debug( "Adding Address " + email );

            // Explicit addresses carry no personal name.
            recipients.add( new Address( email ) );
        }

        // No mail is built or sent when no recipient was found.
        if ( recipients.size() > 0 )
        {
            StringBuilder body = new StringBuilder();

            if ( StringUtils.isNotEmpty( description ) )
            {
                body.append( "<b>Description:</b><br><br>" );

                body.append( escapeHtml( description ) );

                body.append( "<br><br>" );
            }

            // This break is appended whether or not a description was written.
            body.append( "<br><br>" );

            if ( stagingRepository != null )
            {
                // Each deployer condition becomes a list item. A null value shows only the quoted
                // type, while a type "userId" with value "x" gives <li>"userId" = "x"</li>.
                if ( !stagingRepository.getConditions().isEmpty() )
                {
                    body.append( "<b>Deployer properties:</b><br><ul>" );

                    for ( CCondition cond : stagingRepository.getConditions() )
                    {
                        body.append( "<li>\"" ).append( escapeHtml( cond.getType() ) ).append( "\"" );
                        if ( cond.getValue() != null )
                        {
                            body.append( " = \"" ).append( escapeHtml( cond.getValue() ) ).append( "\"" );
                        }
                        body.append( "</li>" );
                    }

                    body.append( "</ul><br>" );
                }

                // User conditions are rendered the same way under their own heading.
                if ( !stagingRepository.getUserConditions().isEmpty() )
                {
                    body.append( "<b>Custom properties:</b><br><ul>" );
                    for ( CCondition cond : stagingRepository.getUserConditions() )
                    {
                        body.append( "<li>\"" ).append( escapeHtml( cond.getType() ) ).append( "\"" );
                        if ( cond.getValue() != null )
                        {
                            body.append( " = \"" ).append( escapeHtml( cond.getValue() ) ).append( "\"" );
                        }
                        body.append( "</li>" );
                    }
                    body.append( "</ul><br>" );
                }
            }

            body.append( "<b>Details:</b><br><br>" );

            // A null artifact list means no listing: the action text stands alone, as sendDropped
            // relies on.
            if ( artifacts == null )
            {
                body.append( escapeHtml( action ) );
            }
            else
            {
                body.append( "The following artifacts have been " ).append( escapeHtml( action ) );

                // When artifacts are given, targetRepository must be non-null, since it is used
                // here and below.
                final String targetRepositoryBaseUrl = repositoryURLBuilder.getRepositoryContentUrl( targetRepository );

                final String targerRepositoryHumanizedName =
                    escapeHtml( RepositoryStringUtils.getHumanizedNameString( targetRepository ) );

                // The target is named only when it is a different repository from the staging one.
                if ( !StringUtils.equals( targetRepository.getId(), stagingRepository.getId() ) )
                {
                    if ( StringUtils.isEmpty( targetRepositoryBaseUrl ) )
                    {
                        body.append( " to the " ).append( targerRepositoryHumanizedName ).append( " repository" );
                    }
                    else
                    {
                        body.append( " to the " ).append(
                            "<a href=\"" + escapeHtml( targetRepositoryBaseUrl ) + "\">" ).append( targerRepositoryHumanizedName ).append( "</a>" ).append(
                            " repository" );
                    }
                }

                body.append( "<br><br>" );

                // Without a base URL, this hint is shown once before the plain list of names.
                if ( StringUtils.isEmpty( targetRepositoryBaseUrl ) )
                {
                    body.append( "<i>(Set the Base URL parameter in Nexus Server Administration to retrieve links to these artifacts in future emails)</i>" );
                    body.append( "<br><br>" );
                }
                
                // With a base URL, each artifact is linked as base URL plus path, shows its path
                // as link text and adds its SHA1 when known. Without one, only its name is listed
                // and no hash is shown.
                for ( StagingArtifactItem artifact : artifacts )
                {
                    if ( StringUtils.isEmpty( targetRepositoryBaseUrl ) )
                    {
                        body.append( escapeHtml( artifact.getName() ) + "<br>" );
                    }
                    else
                    {
                        body.append( "<a href=\"" + escapeHtml( targetRepositoryBaseUrl + artifact.getPath() ) + "\">" ).append(
                            escapeHtml( artifact.getPath() ) + "</a>" );

                        if ( artifact.getSha1Hash() != null )
                        {
                            body.append( "<br>(SHA1: " ).append( escapeHtml( artifact.getSha1Hash() ) ).append( ")<br>" );
                        }
                    }
                }
            }

            // A null clientInfo leaves out the "Action performed by" line altogether.
            if ( clientInfo != null )
            {
                String userPersonalName;
                String userEmail;

                // An id that is null or unknown to the security system is shown as "Anonymous
                // (n/a)".
                final User user = getUserById( clientInfo.getUserid() );

                if ( user != null )
                {
                    userPersonalName = getPersonalName( user );
                    userEmail = user.getEmailAddress();
                }
                else
                {
                    userPersonalName = "Anonymous";
                    userEmail = "n/a";
                }

                body.append( "<br>Action performed by " ).append(
                    String.format( "%s (%s)", escapeHtml( userPersonalName ), escapeHtml( userEmail ) ) ).append( "<br>" );
            }

            MailRequest request = nexusEmailer.getDefaultMailRequest( subject, body.toString() );

            // Marks the mail as HTML so the markup built above is rendered.
            request.setMailTypeId( "html" );

            request.getToAddresses().addAll( recipients );

            nexusEmailer.sendMail( request );
        }
    }

    /**
     * The first "userId" condition decides the creator. Without one, the result is null.
     */
    private User getCreatorUser( final CStageRepository repo )
    {
        for ( final CCondition condition : repo.getConditions() )
        {
            if ( "userId".equals( condition.getType() ) )
            {
                return getUserById( condition.getValue() );
            }
        }
        return null;
    }

    /**
     * Both a null id and an unknown user give null instead of an exception, so callers only need a
     * null check.
     */
    private User getUserById( final String userId )
    {
        if ( userId == null )
        {
            return null;
        }

        try
        {
            return securitySystem.getUser( userId );
        }
        catch ( UserNotFoundException e )
        {
            return null;
        }
    }

    /**
     * Only nulls are tested, so an empty name still counts as present. First "First" and last
     * "Last" give "First, Last", and with both null the user id is used.
     */
    private String getPersonalName( final User user )
    {
        final String fn = user.getFirstName();

        final String ln = user.getLastName();

        if ( fn != null && ln != null )
        {
            return fn + ", " + ln;
        }
        else if ( fn != null )
        {
            return fn;
        }
        else if ( ln != null )
        {
            return ln;
        }
        else
        {
            return user.getUserId();
        }
    }

    /**
     * Escapes &, <, >, " and ' so the text can sit in element content or in quoted attribute
     * values. For example, "a<b" gives "a&lt;b". Each character is mapped once, so "&lt;" in the
     * input becomes "&amp;lt;". Null in gives null out.
     */
    private static String escapeHtml( final String text )
    {
        if ( text == null )
        {
            return null;
        }

        final StringBuilder sb = new StringBuilder( text.length() );
        for ( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );
            switch ( c )
            {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

}
