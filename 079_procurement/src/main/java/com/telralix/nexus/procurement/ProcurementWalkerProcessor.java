package com.telralix.nexus.procurement;

import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CRuleProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerContext;

/**
 * Walker to create rules (override) for all pre-existing artifact files in remotes non exposed repositories, to allow
 * what is there, while they are not exposed anymore (are real remote proxies).
 */
public class ProcurementWalkerProcessor
    extends AbstractFileWalkerProcessor
{
  private final ProcurementConfiguration procurementConfiguration;

  private final MavenRepository mavenRepository;

  private final Map<String, CProcuredArtifact> collectedRules;

  private final boolean mavenRepositoryIsSnapshot;

  /**
   * Only Maven repositories are walked. For any other facet the processor stays inactive with an
   * empty immutable map and a false snapshot flag.
   */
  public ProcurementWalkerProcessor(final ProcurementConfiguration procurementConfiguration,
                                    final Repository repository)
  {
    this.procurementConfiguration = procurementConfiguration;

    this.mavenRepository = repository.adaptToFacet(MavenRepository.class);

    if (mavenRepository != null) {
      this.collectedRules = new HashMap<String, CProcuredArtifact>();

      setActive(true);

      this.mavenRepositoryIsSnapshot = RepositoryPolicy.SNAPSHOT == mavenRepository.getRepositoryPolicy();
    }
    else {
      this.collectedRules = Collections.emptyMap();

      setActive(false);

      this.mavenRepositoryIsSnapshot = false;
    }
  }

  @Override
  protected void processFileItem(WalkerContext context, StorageFileItem item)
      throws Exception
  {
    // Paths that do not resolve to Maven coordinates give null and are skipped.
    final Gav gav = mavenRepository.getGavCalculator().pathToGav(item.getPath());

    if (gav != null) {
      if (mavenRepositoryIsSnapshot) {
        // in snapshot case, we have several file artifacts for one baseVersion, we should pick first we come into...
        final String newCoords = ArtifactCoordinate.gavToString(gav.getGroupId(), gav.getArtifactId(),
            gav.getBaseVersion());
        // Uses the same key format as the put below, so the first file seen for a snapshot base
        // version wins.
        if (collectedRules.containsKey(newCoords)) {
          return;
        }
      }

      final CProcuredArtifact art = procurementConfiguration.instantiateProcuredArtifact();

      art.setGroupId(gav.getGroupId());

      art.setArtifactId(gav.getArtifactId());

      // we operate with base, to have same logic holding with Snapshots (for snapshots, this will be like 1.0-SNAPSHOT)
      art.setVersion(gav.getBaseVersion());

      // we pick "simple" as artifact type, as all other types with artifact name variance will resolve into same,
      // hence, we'd generate nothing but duplicates
      art.setType("simple");

      final CRuleProperty prop = new CRuleProperty();

      prop.setKey("isApproved");

      prop.setValue(Boolean.TRUE.toString());

      art.addRuleProperty(prop);

      // The key carries no type, so a jar and a pom of the same release collapse into one rule. A
      // later file overwrites an identical entry.
      collectedRules.put(
          ArtifactCoordinate.gavToString(art.getGroupId(), art.getArtifactId(), art.getVersion()), art);
    }
  }

  /**
   * Returns a view of the map. It is empty when the repository is not a Maven repository.
   */
  public Collection<CProcuredArtifact> getCollectedRules() {
    return collectedRules.values();
  }
}
