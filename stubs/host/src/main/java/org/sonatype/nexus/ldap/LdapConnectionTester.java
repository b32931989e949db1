/*
 * Stand-in for the host's LDAP connector as its admin screens use it (JNDI): binds with a server's connection
 * settings, lists the users its mapping finds (with their groups as roles) and checks a user's password.
 */
package org.sonatype.nexus.ldap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.sonatype.nexus.ldap.persist.entity.Connection;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.sonatype.nexus.ldap.persist.entity.Mapping;
import org.springframework.stereotype.Component;

@Component
public class LdapConnectionTester
{
  /**
   * A user as the mapping finds it.
   */
  public record LdapUser(String userId, String realName, String email, Set<String> membership)
  {
  }

  /**
   * Binds to the server with the system credentials (or anonymously).
   */
  public void verifyConnection(final Connection connection) throws NamingException {
    open(connection, null, null).close();
  }

  /**
   * The users the mapping finds, at most limit of them.
   */
  public List<LdapUser> findUsers(final LdapConfiguration configuration, final int limit) throws NamingException {
    Mapping mapping = configuration.getMapping();
    DirContext context = open(configuration.getConnection(), null, null);
    try {
      List<LdapUser> users = new ArrayList<>();
      NamingEnumeration<SearchResult> results = context.search(nonNull(mapping.getUserBaseDn()),
          userFilter(mapping, "*"), controls(mapping.isUserSubtree(), limit));
      while (users.size() < limit && results.hasMore()) {
        SearchResult result = results.next();
        Attributes attributes = result.getAttributes();
        String userId = value(attributes, mapping.getUserIdAttribute());
        users.add(new LdapUser(userId, value(attributes, mapping.getUserRealNameAttribute()),
            value(attributes, mapping.getEmailAddressAttribute()),
            membership(context, mapping, userId, attributes)));
      }
      return users;
    }
    finally {
      context.close();
    }
  }

  /**
   * Checks the user's password by binding as the user the mapping finds.
   *
   * @throws NamingException when there is no such user or the password is wrong
   */
  public void verifyLogin(final LdapConfiguration configuration, final String username, final String password)
      throws NamingException
  {
    Mapping mapping = configuration.getMapping();
    String userDn;
    DirContext context = open(configuration.getConnection(), null, null);
    try {
      NamingEnumeration<SearchResult> results = context.search(nonNull(mapping.getUserBaseDn()),
          userFilter(mapping, "{0}"), new Object[]{username}, controls(mapping.isUserSubtree(), 1));
      if (!results.hasMore()) {
        throw new NamingException("User '" + username + "' not found");
      }
      userDn = results.next().getNameInNamespace();
    }
    finally {
      context.close();
    }
    // In this stub the password is always checked by binding as the found user, and the mapping's
    // password attribute is never read; the host's LDAP support instead compares the password
    // against that attribute when one is set.
    open(configuration.getConnection(), userDn, password).close();
  }

  private static DirContext open(final Connection connection, final String userDn, final String password)
      throws NamingException
  {
    Hashtable<String, Object> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    Connection.Host host = connection.getHost();
    env.put(Context.PROVIDER_URL, host.getProtocol() + "://" + host.getHostName() + ":" + host.getPort() + "/"
        + nonNull(connection.getSearchBase()));
    env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(Math.max(connection.getConnectionTimeout(), 1) * 1000));
    if (userDn != null) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, userDn);
      env.put(Context.SECURITY_CREDENTIALS, password);
    }
    else if (connection.getAuthScheme() != null && !"none".equals(connection.getAuthScheme())) {
      env.put(Context.SECURITY_AUTHENTICATION, connection.getAuthScheme());
      env.put(Context.SECURITY_PRINCIPAL, connection.getSystemUsername());
      String systemPassword = connection.getRawSystemPassword() != null ? connection.getRawSystemPassword()
          : connection.getSystemPassword() == null ? "" : new String(connection.getSystemPassword().decrypt());
      env.put(Context.SECURITY_CREDENTIALS, systemPassword);
      if (connection.getSaslRealm() != null) {
        env.put("java.naming.security.sasl.realm", connection.getSaslRealm());
      }
    }
    return new InitialDirContext(env);
  }

  private static String userFilter(final Mapping mapping, final String userId) {
    String filter = "(&(objectClass=" + mapping.getUserObjectClass() + ")(" + mapping.getUserIdAttribute() + "="
        + userId + ")";
    if (mapping.getLdapFilter() != null && !mapping.getLdapFilter().isBlank()) {
      String extra = mapping.getLdapFilter().trim();
      filter += extra.startsWith("(") ? extra : "(" + extra + ")";
    }
    return filter + ")";
  }

  private static Set<String> membership(
      final DirContext context,
      final Mapping mapping,
      final String userId,
      final Attributes attributes) throws NamingException
  {
    Set<String> groups = new LinkedHashSet<>();
    if (!mapping.isLdapGroupsAsRoles()) {
      return groups;
    }
    if (mapping.getUserMemberOfAttribute() != null && !mapping.getUserMemberOfAttribute().isBlank()) {
      Attribute memberOf = attributes.get(mapping.getUserMemberOfAttribute());
      for (int i = 0; memberOf != null && i < memberOf.size(); i++) {
        LdapName dn = new LdapName(memberOf.get(i).toString());
        groups.add(dn.getRdn(dn.size() - 1).getValue().toString());
      }
    }
    else if (mapping.getGroupObjectClass() != null) {
      String member = mapping.getGroupMemberFormat() == null ? userId
          : mapping.getGroupMemberFormat().replace("${username}", userId);
      NamingEnumeration<SearchResult> results = context.search(nonNull(mapping.getGroupBaseDn()),
          "(&(objectClass=" + mapping.getGroupObjectClass() + ")(" + mapping.getGroupMemberAttribute() + "={0}))",
          new Object[]{member}, controls(mapping.isGroupSubtree(), 0));
      while (results.hasMore()) {
        groups.add(value(results.next().getAttributes(), mapping.getGroupIdAttribute()));
      }
    }
    return groups;
  }

  private static SearchControls controls(final boolean subtree, final int limit) {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
    controls.setCountLimit(limit);
    return controls;
  }

  private static String value(final Attributes attributes, final String name) throws NamingException {
    Attribute attribute = name == null ? null : attributes.get(name);
    return attribute == null ? null : String.valueOf(attribute.get());
  }

  private static String nonNull(final String value) {
    return value == null ? "" : value;
  }
}
