package com.telralix.nexus.account;

import com.telralix.nexus.account.email.AccountEmailer;
import com.telralix.nexus.account.persist.AccountConfiguration;
import com.telralix.nexus.account.persist.model.CActivationPair;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.configuration.ConfigurationIdGenerator;
import org.sonatype.plexus.rest.ReferenceFactory;
import org.sonatype.security.SecuritySystem;
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.security.usermanagement.UserStatus;

/**
 * The Class DefaultAccountActivationManager.
 */
@Component(role = AccountActivationManager.class)
public class DefaultAccountActivationManager
    implements AccountActivationManager
{
    /** The persister. */
    @Requirement
    private AccountConfiguration accountConfiguration;

    /** The account emailer. */
    @Requirement
    private AccountEmailer accountEmailer;

    /** Security. */
    @Requirement
    private SecuritySystem securitySystem;

    /** Reference factory. */
    @Requirement
    private ReferenceFactory referenceFactory;

    /** The id generator. */
    @Requirement( role = ConfigurationIdGenerator.class )
    private ConfigurationIdGenerator idGenerator;

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.AccountActivationManager#register(org.sonatype.security.usermanagement.User,
     * org.restlet.data.Request)
     */
    public void register( User user, Request request )
    {
        // The code is stored before the mail is sent, so the link works as soon as it arrives; if
        // storing fails, no mail goes out.
        String activationCode = idGenerator.generateId();
        persistActivation( user.getUserId(), activationCode );
        String activationLink = generateActivationLink( activationCode, request );
        accountEmailer.sendActivation( user.getEmailAddress(), activationLink );
    }

    /*
     * (non-Javadoc)
     * @see com.telralix.nexus.account.AccountActivationManager#activate(java.lang.String)
     */
    public void activate( String activationCode )
        throws UserNotFoundException,
            InvalidConfigurationException,
            NoSuchUserManagerException
    {
        CActivationPair activationPair = accountConfiguration.readActivationPair( activationCode );

        // An unknown or already removed activation code is reported as a missing user, so callers
        // handle it like any other lookup miss.
        if ( activationPair == null )
        {
            throw new UserNotFoundException( "Unable to find user of this activation code." );
        }

        // The user may still be missing here, in which case getUser throws UserNotFoundException
        // as well.
        User user = securitySystem.getUser( activationPair.getAcountId() );

        // Activation only switches the status; roles were fixed at sign-up. The code is removed
        // afterwards, so the link activates the account once.
        user.setStatus( UserStatus.active );
        securitySystem.updateUser( user );
        accountConfiguration.deleteActivationPair( activationCode );
    }

    /**
     * Persist activation.
     * 
     * @param userId the user id
     * @param activationCode the activation code
     */
    private void persistActivation( String userId, String activationCode )
    {
        CActivationPair activationPair = new CActivationPair();
        activationPair.setAcountId( userId );
        activationPair.setActivationCode( activationCode );

        accountConfiguration.createActivationPair( activationPair );
    }

    /**
     * Generate activation link.
     * 
     * @param activationCode the activation code
     * @param request the request
     * @return the string
     */
    private String generateActivationLink( String activationCode, Request request )
    {
        // The link is resolved against the context root of the incoming request, so it points back
        // at the same server the user signed up on.
        Reference reference =
            new Reference( referenceFactory.getContextRoot( request ), "service/local/user_account_activation/"
                + activationCode );

        // force the base path to have a trailing slash, so the relative link is resolved below it
        // instead of replacing its last segment
        if ( reference.getBaseRef().getPath() == null )
        {
            // A base without a path would otherwise resolve the relative link against nothing.
            reference.getBaseRef().setPath( "/" );
        }
        else if ( !reference.getBaseRef().getPath().endsWith( "/" ) )
        {
            reference.getBaseRef().setPath( reference.getBaseRef().getPath() + "/" );
        }

        // Example: base path "/nexus" becomes "/nexus/", giving
        // ".../nexus/service/local/user_account_activation/<code>"; without the slash it would
        // resolve to ".../service/local/...".
        return reference.getTargetRef().toString();
    }
}
