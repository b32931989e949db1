/*
 * Declares the self sign-up operations: creating an account from a user plus a separately passed
 * password, activating it by code, opening or closing sign-up, and keeping the list of default
 * roles.
 */
package com.telralix.nexus.account;

import java.util.List;

import org.restlet.data.Request;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.security.usermanagement.NoSuchUserManagerException;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;

/**
 * Self sign-up of user accounts: creates disabled accounts, activates them, and switches sign-up on
 * or off for the anonymous user.
 */
public interface UserSignupManager
{
    /**
     * The User carries no password, so the password is passed on its own.
     */
    User signUpAccount( User user, String password, Request request )
        throws InvalidConfigurationException, NoSuchUserManagerException, AccessDeniedException;

    void activateAccount( String activationCode )
        throws UserNotFoundException, InvalidConfigurationException, NoSuchUserManagerException;

    void disabledAccountSignUp()
        throws UserNotFoundException, InvalidConfigurationException, NoSuchUserManagerException;

    void enableAccountSignUp()
        throws UserNotFoundException, InvalidConfigurationException, NoSuchUserManagerException;

    /**
     * Unlike the two methods that switch sign-up on and off, this one declares no
     * InvalidConfigurationException, since it only reports the state.
     */
    boolean isAccountSignUpEnabled()
        throws UserNotFoundException, NoSuchUserManagerException;

    List<String> getDefaultRoles();

    void setDefaultRoles( List<String> roles );
}
