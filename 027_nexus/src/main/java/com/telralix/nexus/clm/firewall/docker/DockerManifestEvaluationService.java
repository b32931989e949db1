/*
 * Contract for evaluating a Docker manifest asset and for finding the report URL of an earlier
 * evaluation, plus a shared default for choosing the working directory used by container image
 * scans.
 */
package com.telralix.nexus.clm.firewall.docker;

import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.bootstrap.entrypoint.configuration.ApplicationDirectories;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.view.Context;

public interface DockerManifestEvaluationService {

  RepositoryComponentEvaluationDataList evaluate(Context context, Asset asset);

  String getEvaluationReportUrl(final Repository repository, final Asset asset);

  /**
   * A blank setting resolves to "sonatype-firewall-container-images" under the application
   * temporary directory; any other value is used as the path as given.
   */
  default Path resolveWorkDirectory(final ApplicationDirectories applicationDirectories, final String workDirectoryString) {
    return StringUtils.isBlank(workDirectoryString)
        ? applicationDirectories.getTemporaryDirectory().toPath().resolve("sonatype-firewall-container-images")
        : Path.of(workDirectoryString);
  }
}
