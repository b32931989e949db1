/*
 * Binds a user token to the Shiro principals it was issued for and the time it was made. All three
 * values are required and checked for null, and the two-argument constructor stamps the current
 * time. The getters for user name, name-code and pass-code only forward to the principals or the
 * token.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.io.Serializable;
import java.util.Date;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.sisu.goodies.common.InternalAccessible;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * User-token record.
 */
public class UserTokenRecord
    implements Serializable
{
    /**
     * Associated principal collection.
     */
    private final PrincipalCollection principals;

    /**
     * User-token.
     */
    private final UserToken userToken;

    /**
     * Date of record creation.
     */
    private final Date created;

    @InternalAccessible
    public UserTokenRecord(final PrincipalCollection principals, final UserToken userToken, final Date created) {
        this.principals = checkNotNull(principals);
        this.userToken = checkNotNull(userToken);
        this.created = checkNotNull(created);
    }

    @InternalAccessible
    public UserTokenRecord(final PrincipalCollection principals, final UserToken userToken) {
        // Takes the creation time at construction, not at any later save.
        this(principals, userToken, new Date());
    }

    public PrincipalCollection getPrincipals() {
        return principals;
    }

    /**
     * Helper to get user-name from {@link #getPrincipals()}.
     */
    public String getUserName() {
        return UserNameHelper.get(getPrincipals());
    }

    public UserToken getUserToken() {
        return userToken;
    }

    /**
     * Helper to get name-code from {@link #getUserToken()}.
     */
    public String getNameCode() {
        return getUserToken().getNameCode();
    }

    /**
     * Helper to get pass-code from {@link #getUserToken()}.
     */
    public char[] getPassCode() {
        return getUserToken().getPassCode();
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("{");
        // The userToken part uses UserToken.toString, which leaves out the pass-code.
        sb.append("userName='").append(getUserName()).append('\'');
        sb.append(", principals=").append(principals);
        sb.append(", userToken=").append(userToken);
        sb.append(", created=").append(created);
        sb.append('}');
        return sb.toString();
    }
}
