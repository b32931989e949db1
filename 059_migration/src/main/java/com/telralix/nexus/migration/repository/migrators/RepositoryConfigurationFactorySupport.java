/*
 * Shared base for the factories that turn a flat map of source repository settings into a
 * repository Configuration. It holds the input key names, the lookup tables for write and version
 * policies, the injected RepositoryManager that supplies blank configurations, and the recipe name
 * lookup. The shown subclasses apply content type validation first, then add their own sections.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.migration.repository.RepositoryConfigurationFactory;

import jakarta.inject.Inject;

import java.util.Map;

import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.maven.VersionPolicy;

public abstract class RepositoryConfigurationFactorySupport
    implements RepositoryConfigurationFactory
{
  /**
   * Keys read from each source repository's flat input map and shared by the subclasses.
   */
  protected static final String AUTO_BLOCK = "autoBlock";

  protected static final String BROWSEABLE = "browseable";

  protected static final String CONTENT_MAX_AGE = "contentMaxAge";

  protected static final String EXPOSED = "exposed";

  protected static final String INDEXABLE = "indexable";

  protected static final String MEMBER_NAMES = "memberNames";

  protected static final String METADATA_MAX_AGE = "metadataMaxAge";

  protected static final String NFC_ACTIVE = "notFoundCacheActive";

  protected static final String NFC_TIME_TO_LIVE = "notFoundCacheTimeToLive";

  protected static final String PATH_PREFIX = "pathPrefix";

  protected static final String REMOTE_URL = "remoteUrl";

  protected static final String SEARCHABLE = "searchable";

  protected static final String FILE_TYPE_VALIDATION = "fileTypeValidation";

  protected static final String VERSION_POLICY = "versionPolicy";

  /**
   * Translates source write policy strings to WritePolicy; an unknown key looks up to null.
   */
  protected static final Map<String, WritePolicy> WRITE_POLICY_MAP = ImmutableMap.of(
      "allow-write", WritePolicy.ALLOW,
      "allow-write-once", WritePolicy.ALLOW_ONCE,
      "read-only", WritePolicy.DENY);

  /**
   * Translates source version policy strings to VersionPolicy; an unknown key looks up to null,
   * which each caller handles in its own way.
   */
  protected static final Map<String, VersionPolicy> VERSION_POLICY_MAP = ImmutableMap.of(
      "release", VersionPolicy.RELEASE,
      "snapshot", VersionPolicy.SNAPSHOT,
      "mixed", VersionPolicy.MIXED);

  /**
   * Set by setter injection; the create methods use it to get a fresh Configuration.
   */
  protected RepositoryManager repositoryManager;

  @Inject
  public void setRepositoryManager(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  /**
   * Returns QualifierUtil.value for this instance; when that is empty, create fails with
   * UnsupportedOperationException before any attribute is set.
   */
  protected String getRecipeName() {
    return QualifierUtil.value(this).orElseThrow(UnsupportedOperationException::new);
  }

  /**
   * Migrate strict content type validation configuration.
   */
  protected void migrateContentTypeValidationConfiguration(final Configuration config,
                                                           final Map<String, Object> input)
  {
    NestedAttributesMap attributes = config.attributes("storage");
    Object fileTypeValidation = input.get(FILE_TYPE_VALIDATION);
    // Only Boolean.TRUE turns strict validation on; a missing key, null, or the string "true" all
    // give false.
    boolean strictContentTypeValidation = Boolean.TRUE.equals(fileTypeValidation);
    attributes.set("strictContentTypeValidation", strictContentTypeValidation);
  }
}
