/*
 * Pairs a template name with an attribute mapping; both must be non-null at construction, and the
 * getters return the held objects, so changes made to the returned mapping show in the template.
 */
package org.sonatype.nexus.ldap.internal.templates;

import org.sonatype.nexus.ldap.persist.entity.Mapping;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A named attribute mapping of a common LDAP server type.
 */
public class LdapSchemaTemplate
{
  private final String name;

  private final Mapping mapping;

  public LdapSchemaTemplate(final String name, final Mapping mapping) {
    this.name = checkNotNull(name);
    this.mapping = checkNotNull(mapping);
  }

  public String getName() {
    return name;
  }

  public Mapping getMapping() {
    return mapping;
  }
}
