/*
 * Runs self-service sign-up on top of the security system: signUpAccount checks that the caller is
 * the anonymous user, creates the account disabled with the configured default roles, rejects an
 * existing user ID, then hands the new user to the activation manager, which mails a code that
 * activateAccount later redeems. Whether sign-up is open is stored as one role on the anonymous
 * user. The enable and disable methods add or remove that role and write the whole role set back,
 * and isAccountSignUpEnabled reads it from the security system. Default roles live in the account
 * configuration and are read again at each sign-up.
 */
package com.telralix.nexus.account;

import com.telralix.nexus.account.persist.AccountConfiguration;

import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.restlet.data.Request;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.security.SecuritySystem;
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.RoleIdentifier;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.security.usermanagement.UserStatus;

/**
 * The Class DefaultUserSignupManager.
 */
@Component(role = UserSignupManager.class)
public class DefaultUserSignupManager
    extends AbstractLogEnabled
    implements UserSignupManager
{
    /** Security system. */
    @Requirement
    private SecuritySystem securitySystem;

    /** Activation manager. */
    @Requirement
    private AccountActivationManager accountActivationManager;

    /** Configuration. */
    @Requirement
    private AccountConfiguration accountConfiguration;

    /** The default source. */
    protected static final String DEFAULT_SOURCE = "default";

    /** The account sign up role. */
    private static final RoleIdentifier ACCOUNT_SIGN_UP_ROLE = new RoleIdentifier( DEFAULT_SOURCE,
        "ui-user-account-sign-up" );

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.UserSignupManager#signUpAccount(org.sonatype.security.usermanagement.User,
     * java.lang.String, org.restlet.data.Request)
     */
    public User signUpAccount( User user, String password, Request request )
        throws InvalidConfigurationException,
            NoSuchUserManagerException,
            AccessDeniedException
    {
        // abort if not anonymous
        checkPermission( securitySystem.getAnonymousUsername() );

        // set as disabled
        user.setStatus( UserStatus.disabled );

        // Set default roles
        for ( String role : accountConfiguration.getDefaultRoles() )
        {
            // Each configured name is taken to come from the default source, so a default role
            // "repo-reader" becomes the identifier (default, repo-reader). The account stays
            // disabled until activation, which changes only its status and keeps these roles.
            user.addRole( new RoleIdentifier( DEFAULT_SOURCE, role ) );
        }

        // check if the user already exist
        try
        {
            // getUser either returns a user or throws UserNotFoundException, and the catch below
            // turns that exception into the normal path; the null test also covers a lookup that
            // returns null instead of throwing.
            User u = securitySystem.getUser( user.getUserId() );
            if ( u != null )
            {
                // A clash is reported as a validation error on the userId field, so the caller can
                // tie the failure to that input.
                ValidationResponse vr = new ValidationResponse();
                ValidationMessage msg = new ValidationMessage( "userId", "User ID already exist." );
                vr.addValidationError( msg );

                throw new InvalidConfigurationException( vr );
            }
        }
        catch ( UserNotFoundException e )
        {
            // ignore, this is actually what we want
        }

        // Create user
        User result = securitySystem.addUser( user, password );

        // send activation request
        accountActivationManager.register( result, request );

        // The user returned by addUser is the one registered for activation, so the caller gets
        // the stored account, still disabled.
        return result;
    }

    /**
     * Checks that the current subject is the given user, when security is enabled.
     * 
     * @param userId the user id
     * @throws AccessDeniedException if the current subject is another user
     */
    protected void checkPermission( String userId )
        throws AccessDeniedException
    {
        // With security off there is no subject to compare, so any caller may sign up.
        if ( !securitySystem.isSecurityEnabled() )
        {
            // security is disabled
            return;
        }

        // check if the user is anonymous
        if ( !securitySystem.getSubject().getPrincipal().equals( userId ) )
        {
            // Signing up user is not anonymous
            throw new AccessDeniedException( "Only '" + userId + "' is allowed to perform this operation." );

        }
    }

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.UserSignupManager#activateAccount(java.lang.String)
     */
    public void activateAccount( String activationCode )
        throws UserNotFoundException,
            InvalidConfigurationException,
            NoSuchUserManagerException
    {
        // Exceptions from the activation manager pass through unchanged; a code with no stored
        // activation pair, including one already redeemed and deleted, surfaces as
        // UserNotFoundException.
        accountActivationManager.activate( activationCode );
    }

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.UserSignupManager#disabledAccountSignUp()
     */
    public void disabledAccountSignUp()
        throws UserNotFoundException,
            InvalidConfigurationException,
            NoSuchUserManagerException
    {
        User anon = getAnonymousUser();

        // Nothing is written when the role is already absent, so calling this twice is harmless.
        if ( anon.getRoles().contains( ACCOUNT_SIGN_UP_ROLE ) )
        {
            anon.removeRole( ACCOUNT_SIGN_UP_ROLE );

            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( "Set roles for user: '" + anon.getUserId() + "', source: '" + anon.getSource() + "'." );
            }

            // setUsersRoles is given the full role set, so the anonymous user's other roles are
            // sent back along with the change.
            securitySystem.setUsersRoles( anon.getUserId(), anon.getSource(), anon.getRoles() );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.UserSignupManager#enableAccountSignUp()
     */
    public void enableAccountSignUp()
        throws UserNotFoundException,
            InvalidConfigurationException,
            NoSuchUserManagerException
    {

        User anon = getAnonymousUser();
        // The role is added only when missing, so repeated enables write nothing and never add it
        // twice.
        if ( !anon.getRoles().contains( ACCOUNT_SIGN_UP_ROLE ) )
        {
            anon.addRole( ACCOUNT_SIGN_UP_ROLE );

            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( "Set roles for user: '" + anon.getUserId() + "', source: '" + anon.getSource() + "'." );
            }

            securitySystem.setUsersRoles( anon.getUserId(), anon.getSource(), anon.getRoles() );
        }
    }

    /** Convenient method to get anonymous user. */
    private User getAnonymousUser()
        throws UserNotFoundException
    {
        // The name comes from the security system, so this follows whatever account it calls
        // anonymous; if that account does not exist, every caller gets UserNotFoundException.
        return securitySystem.getUser( securitySystem.getAnonymousUsername() );
    }

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.UserSignupManager#isAccountSignUpEnabled()
     */
    public boolean isAccountSignUpEnabled()
        throws UserNotFoundException,
            NoSuchUserManagerException
    {
        // Reads the roles from the security system by the anonymous user's ID and source rather
        // than from the User object, and tests for the same identifier that the enable and disable
        // methods write.
        return securitySystem.getUsersRoles( getAnonymousUser().getUserId(), getAnonymousUser().getSource() ).contains(
            ACCOUNT_SIGN_UP_ROLE );
    }

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.UserSignupManager#getDefaultRoles()
     */
    public List<String> getDefaultRoles()
    {
        return accountConfiguration.getDefaultRoles();
    }

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.UserSignupManager#setDefaultRoles(java.util.List)
     */
    public void setDefaultRoles( List<String> roles )
    {
        // The list goes straight to the account configuration; the next signUpAccount reads it
        // from there.
        accountConfiguration.setDefaultRoles( roles );
    }
}
