/*
 * Stand-in for the host's LDAP configuration API: no LDAP server has the id.
 */
package org.sonatype.nexus.ldap.persist;

public class LdapServerNotFoundException
    extends Exception
{
  public LdapServerNotFoundException(final String id) {
    super("LDAP server '" + id + "' not found");
  }
}
