package com.telralix.nexus.account.api;

import com.telralix.nexus.account.UserSignupManager;
import com.telralix.nexus.account.api.dto.SignUpUserAccountDTO;

import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Request;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.nexus.rest.model.UserAccount;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.security.usermanagement.User;

/**
 * Base of the resources working on user accounts: converts between the REST model and the security
 * model.
 */
public abstract class AbstractUserAccountPlexusResource
    extends AbstractNexusPlexusResource
{
    /** Source (user manager) that signed-up accounts are created in. */
    protected static final String DEFAULT_SOURCE = "default";

    @Requirement
    protected UserSignupManager userSignupManager;

    /**
     * A new user of the default source; the password is not part of it.
     */
    protected User restToNexusModel( SignUpUserAccountDTO dto )
    {
        User user = new User();
        user.setUserId( dto.getUserId() );
        user.setFirstName( dto.getFirstName() );
        user.setLastName( dto.getLastName() );
        user.setEmailAddress( dto.getEmail() );
        user.setSource( DEFAULT_SOURCE );
        return user;
    }

    protected UserAccount nexusToRestModel( User user, Request request )
    {
        UserAccount account = new UserAccount();
        account.setUserId( user.getUserId() );
        account.setFirstName( user.getFirstName() );
        account.setLastName( user.getLastName() );
        account.setEmail( user.getEmailAddress() );
        return account;
    }

    /**
     * Answers 400 with the validation errors.
     */
    protected void handleInvalidConfigurationException( InvalidConfigurationException e )
        throws PlexusResourceException
    {
        handleConfigurationException( e );
    }
}
