/*
 * Restores Docker assets from blobs by sending each blob to a version handler chosen from the
 * first segment of its normalised path, such as v1 or v2. The handlers are injected as a list and
 * turned into a map keyed by version name, which is the key form that canAttemptRestore,
 * createAssetFromBlob and isComponentRequired check. Restore only goes ahead when the repository
 * has the Docker restore facet and both v1 and v2 handlers are present. Both createAssetFromBlob
 * and isComponentRequired first add a leading slash to the blob name and then look up the handler.
 * After a run, after() repairs Docker metadata only when asset updates are enabled.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.BaseRestoreBlobStrategy;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRepairComponent;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("docker")
@Singleton
public class DockerRestoreBlobStrategy
    extends BaseRestoreBlobStrategy<DockerRestoreBlobData>
{
  /**
   * Version handlers looked up by the value extractDockerVersionFromPath returns, for example "v2"
   * for a path under /v2/.
   */
  private final Map<String, DockerRestore> restoreVersion;

  /**
   * Accepts an optional leading slash, then "v" and digits, then a slash and anything after it;
   * "/v2/-/blobs/sha256:ab" yields "v2", while "v2" with no following slash does not match.
   */
  private final Pattern dockerVersionPattern = Pattern.compile("^\\/?(?<version>v\\d+)\\/.*");

  private final DockerRepairComponent dockerRepairComponent;

  private final RepositoryManager repositoryManager;

  @Inject
  protected DockerRestoreBlobStrategy(
      final RepositoryManager repositoryManager,
      final DryRunPrefix dryRunPrefix,
      final List<DockerRestore> restoreVersionList,
      final DockerRepairComponent dockerRepairComponent)
  {
    super(dryRunPrefix);
    // A null handler list fails here at construction rather than at the first restore.
    this.restoreVersion = QualifierUtil.buildQualifierBeanMap(Preconditions.checkNotNull(restoreVersionList));
    this.dockerRepairComponent = Preconditions.checkNotNull(dockerRepairComponent);
    this.repositoryManager = repositoryManager;
  }

  @Override
  protected boolean canAttemptRestore(@Nonnull DockerRestoreBlobData data) {
    Repository repository = data.getRepository();
    Optional<DockerRestoreFacet> dockerRestoreFacet = repository.optionalFacet(DockerRestoreFacet.class);
    if (!dockerRestoreFacet.isPresent()) {
      log.warn("Skipping as Docker Restore Facet not found on repository: {}", repository.getName());
      return false;
    }
    // Both handlers are required even when a repository only holds one API version's blobs, so a
    // missing handler blocks every restore.
    if (restoreVersion.containsKey("v1") && restoreVersion.containsKey("v2")) {
      return true;
    }
    log.error("Docker restoration is missing");
    return false;
  }

  @Override
  protected void createAssetFromBlob(final Blob blob, final DockerRestoreBlobData data) {
    String path = getAssetPath(data);
    // A path that does not match the version pattern produces no known key and ends in the error
    // log below.
    String version = extractDockerVersionFromPath(path);
    if (restoreVersion.containsKey(version)) {
      log.info("Restoring a {} generated asset/component: {}", version, path);
      restoreVersion.get(version).restore(blob, data);
    }
    else {
      log.error("Unable to restore Docker version {}, blob name {}", version, path);
    }
  }

  @Override
  protected String getAssetPath(@Nonnull DockerRestoreBlobData data) {
    String path = data.getBlobName();
    // The v1 and v2 parsers expect a leading slash, so "v1/images/abc/json" becomes
    // "/v1/images/abc/json" while "/v2/_catalog" is left as it is.
    return path.startsWith("/") ? path : "/" + path;
  }

  @Override
  protected DockerRestoreBlobData createRestoreData(
      final Properties properties,
      final Blob blob,
      final BlobStore blobStore)
  {
    return new DockerRestoreBlobData(blob, properties, blobStore, repositoryManager);
  }

  /**
   * Whether the component for this asset is required.
   */
  @Override
  protected boolean isComponentRequired(DockerRestoreBlobData data) {

    String path = getAssetPath(data);
    String dockerVersion = extractDockerVersionFromPath(path);
    // A component is needed only when a handler exists for the version and that handler says this
    // path needs one; unknown versions give false.
    if (restoreVersion.containsKey(dockerVersion) && restoreVersion.get(dockerVersion).requiresComponent(path)) {
      return true;
    }
    return false;
  }

  @Override
  public void after(boolean updateAssets, final Repository repository) {
    // Runs once the restore pass has finished, so the repair sees all restored assets.
    if (updateAssets) {
      dockerRepairComponent.updateAssets(repository);
    }
    else {
      log.info("Updating assets disabled so not running repair of docker package metadata");
    }
  }

  @VisibleForTesting
  String extractDockerVersionFromPath(String path) {
    // matches() checks the whole path, and the trailing ".*" lets any rest of the path through.
    Matcher matcher = dockerVersionPattern.matcher(path);
    if (matcher.matches()) {
      return matcher.group("version");
    }
    // Callers treat null as "no handler", because no map key is built from it.
    return null;
  }
}
