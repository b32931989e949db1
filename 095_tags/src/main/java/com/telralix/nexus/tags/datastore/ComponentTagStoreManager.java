/*
 * Finds the ComponentTagStore for a repository from the repository's format. At construction, the
 * FormatStoreManager beans are put into a map keyed by their qualifiers. A lookup uses the
 * repository's format value and asks that manager for the "nexus" store typed to ComponentTagDAO.
 */
package com.telralix.nexus.tags.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.QualifierUtil.buildQualifierBeanMap;

/**
 * Factory for {@link ComponentTagStore}.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true, cloud = true)
public class ComponentTagStoreManager
{
  private final Map<String, FormatStoreManager> formatStoreManagersByFormat;

  @Inject
  public ComponentTagStoreManager(final List<FormatStoreManager> formatStoreManagersByFormatList) {
    this.formatStoreManagersByFormat = buildQualifierBeanMap(formatStoreManagersByFormatList);
  }

  /**
   * Callers need a repository whose format has a registered manager. Otherwise the map returns
   * null and the chained formatStore call throws NullPointerException.
   */
  public ComponentTagStore<?> getStoreForRepository(final Repository repository) {
    return formatStoreManagersByFormat
        .get(repository.getFormat()
        .getValue())
        .formatStore("nexus", ComponentTagDAO.class);
  }
}
