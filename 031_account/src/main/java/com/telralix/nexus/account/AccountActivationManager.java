package com.telralix.nexus.account;

import org.restlet.data.Request;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;

/**
 * Keeps the activation code of each signed-up account and activates the account by its code.
 */
public interface AccountActivationManager
{
    /**
     * Stores a new activation code for the user and mails the activation link.
     */
    void register( User user, Request request );

    void activate( String activationCode )
        throws UserNotFoundException, InvalidConfigurationException, NoSuchUserManagerException;
}
