/*
 * Supplies four built-in LDAP schema templates, each pairing a display name with a preset Mapping
 * of user and group attributes. Static helpers build the Mapping objects while the field
 * initialiser runs, once per instance. getSchemaTemplates then hands out that same list on every
 * call.
 */
package org.sonatype.nexus.ldap.internal.templates;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.ldap.persist.entity.Mapping;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true, community = true)
@Singleton
public class LdapSchemaTemplateManagerImpl
    extends ComponentSupport
    implements LdapSchemaTemplateManager
{
  /**
   * List.of gives an unmodifiable list, so callers can't add or remove templates. The order here
   * is the order callers receive.
   */
  private final List<LdapSchemaTemplate> templates = List.of(
      new LdapSchemaTemplate("Active Directory", getActiveDirectoryMapping()),
      new LdapSchemaTemplate("Posix with Static Groups", getPosixWithStaticGroupsMapping()),
      new LdapSchemaTemplate("Posix with Dynamic Groups", getPosixWithDyamicGroupsMapping()),
      new LdapSchemaTemplate("Generic Ldap Server", getGenericLdapServerMapping())
  );

  @Inject
  LdapSchemaTemplateManagerImpl()
  {
  }

  /**
   * Sets no user base DN and no group base DN, object class or member fields; group membership is
   * mapped only through the user's memberOf attribute.
   */
  private static Mapping getGenericLdapServerMapping() {
    Mapping mapping = new Mapping();
    mapping.setUserIdAttribute("uid");
    mapping.setUserObjectClass("inetOrgPerson");
    mapping.setUserRealNameAttribute("cn");
    mapping.setEmailAddressAttribute("mail");
    mapping.setLdapGroupsAsRoles(true);
    mapping.setUserMemberOfAttribute("memberOf");

    return mapping;
  }

  /**
   * Matches the static-groups preset for users, but maps membership through memberOf on the user.
   * It sets no group base DN, object class or member settings.
   */
  private static Mapping getPosixWithDyamicGroupsMapping() {
    Mapping mapping = new Mapping();
    mapping.setUserIdAttribute("uid");
    mapping.setUserMemberOfAttribute("memberOf");
    mapping.setUserObjectClass("posixAccount");
    mapping.setUserBaseDn("ou=people");
    mapping.setUserRealNameAttribute("cn");
    mapping.setEmailAddressAttribute("mail");
    mapping.setLdapGroupsAsRoles(true);
    return mapping;
  }

  /**
   * Keys Active Directory users by sAMAccountName under cn=users, with the object class user and
   * membership taken from memberOf.
   */
  private static Mapping getActiveDirectoryMapping() {
    Mapping mapping = new Mapping();
    mapping.setUserIdAttribute("sAMAccountName");
    mapping.setUserMemberOfAttribute("memberOf");
    mapping.setUserObjectClass("user");
    mapping.setUserBaseDn("cn=users");
    mapping.setUserRealNameAttribute("cn");
    mapping.setEmailAddressAttribute("mail");
    mapping.setLdapGroupsAsRoles(true);

    return mapping;
  }

  /**
   * Points group settings at posixGroup entries under ou=groups, whose memberUid values take the
   * form ${username}. It sets no memberOf attribute.
   */
  private static Mapping getPosixWithStaticGroupsMapping() {
    Mapping mapping = new Mapping();
    mapping.setUserIdAttribute("uid");
    mapping.setUserObjectClass("posixAccount");
    mapping.setUserBaseDn("ou=people");
    mapping.setUserRealNameAttribute("cn");
    mapping.setEmailAddressAttribute("mail");
    mapping.setLdapGroupsAsRoles(true);
    mapping.setGroupBaseDn("ou=groups");
    mapping.setGroupIdAttribute("cn");
    mapping.setGroupMemberAttribute("memberUid");
    mapping.setGroupMemberFormat("${username}");
    mapping.setGroupObjectClass("posixGroup");
    return mapping;
  }

  @Override
  public List<LdapSchemaTemplate> getSchemaTemplates()
  {
    // Returns the list built at construction; no new templates or mappings are created per call.
    return templates;
  }
}
