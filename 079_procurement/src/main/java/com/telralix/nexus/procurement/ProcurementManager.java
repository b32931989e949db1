package com.telralix.nexus.procurement;

import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.rules.ProcurementRule;
import com.telralix.nexus.procurement.rules.ProcurementRuleMultiSet;
import com.telralix.nexus.procurement.treeview.ProcurementTreeNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Procurement manager.
 */
public interface ProcurementManager
{
  /**
   * Returns the configurations of the procured repositories.
   */
  List<CProcuredRepository> listManagedRepositories()
      throws ConfigurationException, IOException;

  /**
   * Starts procurement on the given repository, which must be a Maven hosted repository, using the repository
   * with the given class and ID as target.
   */
  void startManagingRepository(final Repository repository,
                               final String targetClass,
                               final String targetId)
      throws ConfigurationException, IOException;

  /**
   * Removes procurement from a managed repository.
   */
  void stopManagingRepository(final Repository repository)
      throws ConfigurationException, IOException;

  /**
   * Returns target repository of the passed in repository
   */
  Repository getTargetRepository(final Repository repository)
      throws ConfigurationException,
      IOException;

  /**
   * Returns procurement repositories targeting the passed in repository
   */
  List<Repository> getProcurementRepositoriesForTargetRepository(final Repository repository)
      throws ConfigurationException, IOException;

  /**
   * Gets tree nodes for a managed repository.
   */
  ProcurementTreeNode listNodes(final Repository repository,
                                final String path)
      throws ConfigurationException, IOException;

  /**
   * Adds an {@code ProcurementRule} for the given managed
   * repository.
   */
  ProcurementRule addProcurementRule(final Repository repository,
                                     final ArtifactCoordinate artifact,
                                     final String action,
                                     final Map<String, String> params)
      throws ConfigurationException, IOException, LicensingException;

  /**
   * Lists the {@code ProcurementRule}s for the given managed repository filtered by the given ids.
   */
  Set<ProcurementRule> listProcurementRules(final Repository repository,
                                            final Set<String> ids)
      throws ConfigurationException, IOException;

  /**
   * Removes the {@code ProcurementRule}s for the given managed repository and ids.
   */
  public void removeProcurementRule(final Repository repository,
                                    final Set<String> ids)
      throws ConfigurationException, IOException, LicensingException;

  /**
   * Enforces the rules of the given repository against already procured items.
   */
  void enforceRules(final Repository repository)
      throws ConfigurationException, IOException;

  /**
   * Returns the rules of the given repository matching the given request.
   */
  ProcurementRuleMultiSet matchRules(final Repository repository,
                                     final ResourceStoreRequest request);
}
