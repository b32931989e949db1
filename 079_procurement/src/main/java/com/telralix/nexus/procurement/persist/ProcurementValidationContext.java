/*
 * Collects the repository and artifact IDs seen during validation, so the validator can flag
 * duplicates. The add methods silently ignore null and empty IDs. The getters return the live
 * sets, which lets the validator clear the artifact set between repositories.
 */
package com.telralix.nexus.procurement.persist;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.ValidationContext;

/**
 * The validation context.
 */
public class ProcurementValidationContext
    implements ValidationContext
{

  private Set<String> procuredRepositoryIds = new HashSet<String>();

  private Set<String> procuredArtifactIds = new HashSet<String>();

  /**
   * Returns the live set rather than a copy. Callers that change it change this context.
   */
  public Set<String> getProcuredRepositoryIds() {
    return this.procuredRepositoryIds;
  }

  public void addProcuredRepositoryId(final String procuredRepositoyId) {
    // Null or empty IDs are never recorded, so they can never count as duplicates.
    if (StringUtils.isNotEmpty(procuredRepositoyId)) {
      this.procuredRepositoryIds.add(procuredRepositoyId);
    }
  }

  public Set<String> getProcuredArtifactIds() {
    return this.procuredArtifactIds;
  }

  public void addProcuredArtifactId(final String procuredArtifactId) {
    // As with repository IDs, null or empty artifact IDs are skipped.
    if (StringUtils.isNotEmpty(procuredArtifactId)) {
      this.procuredArtifactIds.add(procuredArtifactId);
    }
  }

}
