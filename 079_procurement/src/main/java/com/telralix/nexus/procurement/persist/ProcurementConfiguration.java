package com.telralix.nexus.procurement.persist;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;

import java.io.IOException;
import java.util.List;

import org.sonatype.configuration.validation.InvalidConfigurationException;

/**
 * The procurement configuration: handles CRUDL of content.
 */
public interface ProcurementConfiguration
{
  /**
   * Returns true if repository is Procured.
   */
  boolean isRepositoryProcured(String repositoryId);

  /**
   * List all configured procured repositories.
   */
   List<CProcuredRepository> listProcuredRepositories()
      throws InvalidConfigurationException, IOException;

  /**
   * Creates a procured repository configuration, but fails if already exists.
   */
  void createProcuredRepository(CProcuredRepository procuredRepository)
      throws InvalidConfigurationException, IOException;

  /**
   * Retrieves a procured repository configuration, or returns null.
   */
  CProcuredRepository readProcuredRepository(String id)
      throws InvalidConfigurationException, IOException;

  /**
   * Updates a procured repository configuration, if it exists.
   */
  void updateProcuredRepository(CProcuredRepository procuredRepository)
      throws InvalidConfigurationException, IOException;

  /**
   * Deletes a procured repository configuration, if it exists.
   */
  void deleteProcuredRepository(String id)
      throws InvalidConfigurationException, IOException;

  /**
   * Instantiates a new procured artifact with a generated ID.
   */
  CProcuredArtifact instantiateProcuredArtifact();

  /**
   * Saves the modified configuration.
   */
  void save()
      throws IOException;

  /**
   * Clears the cache.
   */
  void clearCache();
}
