package com.telralix.nexus.account.email;

/**
 * Mails to signed-up users.
 */
public interface AccountEmailer
{
    void sendActivation( String emailTo, String activationLink );
}
