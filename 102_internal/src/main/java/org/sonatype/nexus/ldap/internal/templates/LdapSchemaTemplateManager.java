package org.sonatype.nexus.ldap.internal.templates;

import java.util.List;

/**
 * Offers the attribute mappings of common LDAP server types as starting templates.
 */
public interface LdapSchemaTemplateManager
{
  List<LdapSchemaTemplate> getSchemaTemplates();
}
