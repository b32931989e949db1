/*
 * Contributes the security privileges for tags, only in the pro and cloud editions. Each call to
 * getContribution builds a fresh in-memory configuration. It first adds the standard CRUD-and-all
 * application privileges for the "tags" domain under the "nx-tags" id prefix. It then adds two
 * extra application privileges, one to associate tags and one to disassociate them.
 */
package com.telralix.nexus.tags.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class TagsSecurityContributor
    extends SecurityContributorSupport
    implements SecurityContributor
{
  public static final String TAG_DOMAIN = "tags";

  public static final String TAG_PRIV_ID_PREFIX = "nx-tags";

  /**
   * Resolves to "nx-tags-associate". The disassociate id below follows the same pattern and
   * becomes "nx-tags-disassociate".
   */
  public static final String TAG_ASSOCIATE_PRIV_ID = TAG_PRIV_ID_PREFIX + "-associate";

  public static final String TAG_ASSOCIATE_PRIV_DESCRIPTION = "Associate permission for Tags";

  public static final String TAG_DISASSOCIATE_PRIV_ID = TAG_PRIV_ID_PREFIX + "-disassociate";

  public static final String TAG_DISASSOCIATE_PRIV_DESCRIPTION = "Disassociate permission for Tags";

  /**
   * Each extra privilege also lists read, so holding either associate or disassociate alone still
   * grants read in the tags domain.
   */
  public static final String ACTION_ASSOCIATE = "associate,read";

  public static final String ACTION_DISASSOCIATE = "disassociate,read";

  @Override
  public SecurityConfiguration getContribution() {
    MemorySecurityConfiguration configuration = new MemorySecurityConfiguration();
    // The generated privileges share the nx-tags prefix and the tags domain with the two custom
    // ones added next, so all of them sit in the same domain.
    createCrudAndAllApplicationPrivileges(TAG_PRIV_ID_PREFIX, TAG_DOMAIN).forEach(configuration::addPrivilege);
    configuration.addPrivilege(createApplicationPrivilege(TAG_ASSOCIATE_PRIV_ID, TAG_ASSOCIATE_PRIV_DESCRIPTION,
        TAG_DOMAIN, ACTION_ASSOCIATE));
    configuration.addPrivilege(createApplicationPrivilege(TAG_DISASSOCIATE_PRIV_ID, TAG_DISASSOCIATE_PRIV_DESCRIPTION,
        TAG_DOMAIN, ACTION_DISASSOCIATE));
    return configuration;
  }
}
