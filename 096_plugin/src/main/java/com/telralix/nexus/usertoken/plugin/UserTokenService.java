/*
 * Lists the operations on user tokens as method signatures only: a global enable switch, content
 * protection, the active EncodingStrategy, lookup by name-code or user name, creating and removing
 * records, and issuing and redeeming auth tickets.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;

import org.apache.shiro.subject.PrincipalCollection;

public interface UserTokenService
{
    boolean isEnabled();

    void setEnabled(final boolean enabled);

    boolean isRealmConfigured();

    EncodingStrategy getEncodingStrategy();

    int getRecordCount();

    boolean isProtectContent();

    void setProtectContent(final boolean protectContent);

    UserTokenRecord lookup(final String nameCode);

    UserTokenRecord current(final boolean create);

    UserTokenRecord get(final String userName);

    UserTokenRecord create(final PrincipalCollection principals);

    void remove(final String userName);

    void removeAll();

    void removeInvalid();

    String createAuthTicket();

    boolean redeemAuthTicket(final String ticket);
}
