/*
 * Gates requests on procured repositories: onHandle lets local-only requests and items already in
 * local storage through, and otherwise evaluates the rules the registry matches for the repository
 * and path. Only an APPROVED evaluation lets the request continue; any other outcome caches the
 * path as not found and throws ItemNotFoundException. Errors during evaluation count as
 * disapproval.
 */
package com.telralix.nexus.procurement;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.rules.Evaluation;
import com.telralix.nexus.procurement.rules.ProcurementRuleMultiSet;
import com.telralix.nexus.procurement.rules.RuleRegistry;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.repository.AbstractRequestStrategy;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RequestStrategy;
import org.sonatype.nexus.proxy.utils.RepositoryStringUtils;

/**
 * Request strategy that applies procurement rules.
 */
@Named(ProcurementRequestStrategy.ID)
@Singleton
public class ProcurementRequestStrategy
    extends AbstractRequestStrategy
    implements RequestStrategy
{
  public static final String ID = "ProcurementRequestStrategy";

  private static final Logger logger = LoggerFactory.getLogger(ProcurementRequestStrategy.class);

  private final RuleRegistry ruleRegistry;

  @Inject
  public ProcurementRequestStrategy(final RuleRegistry ruleRegistry) {
    // The registry is required; a null one fails at construction rather than on the first request.
    this.ruleRegistry = Preconditions.checkNotNull(ruleRegistry);
  }

  protected ProcurementRuleMultiSet getResolutionForRepositoryPath(final Repository repository,
                                                                   final ResourceStoreRequest request)
  {
    return ruleRegistry.matchRules(repository, request);
  }

  protected boolean isApprovedPath(final Repository repository, final ResourceStoreRequest request) {
    final ProcurementRuleMultiSet resolutions = getResolutionForRepositoryPath(repository, request);
    try {
      final Evaluation evaluation = resolutions.evaluate();
      // Comparing from the constant side means a null resolution counts as not approved instead of
      // throwing.
      final boolean approved = Resolution.APPROVED.equals(evaluation.getResolution());
      if (logger.isDebugEnabled()) {
        logger.debug("Procurement evaluation dump for path \"{}\" in procured repository {} follows:\n{}", new Object[]{
            request.getRequestPath(),
            RepositoryStringUtils.getHumanizedNameString(repository),
            evaluation.toString()});
      }
      // Only a completed evaluation that disapproves caches the path; the exception branch below
      // returns false without touching the cache.
      if (!approved) {
        // not approved, put it to not found cache
        repository.addToNotFoundCache(request);
      }
      return approved;
    }
    catch (Exception e) {
      logger.warn("Exception during procurement rule evaluation! The request was NOT approved.", e);
      return false;
    }
  }

  protected boolean isInLocalStorage(final Repository repository, final ResourceStoreRequest request) {
    try {
      return repository.getLocalStorage().containsItem(repository, request);
    }
    catch (IOException e) {
      logger.warn("IOException during LocalStorage access.", e);
      // A storage failure reads as absent, so onHandle falls through to rule evaluation rather
      // than letting the item pass.
      return false;
    }
  }

  @Override
  public void onHandle(final Repository repository, final ResourceStoreRequest request, final Action action)
      throws ItemNotFoundException
  {
    // NOTE: is we are here, we are engaged as strategy for this repository, no matter
    // what is the "checksum" state of the item (is remote present or not)

    // look if it is already marked as not found on remote

    repository.maintainNotFoundCache(request);

    // Conditions short-circuit left to right, so rules are only evaluated for requests that are
    // not local-only and whose item is missing locally. Example: a non-local request for an
    // uncached path whose evaluation yields DISAPPROVED is added to the not-found cache and ends
    // in the exception below.
    if (!request.isRequestLocalOnly() && !isInLocalStorage(repository, request) && !isApprovedPath(repository, request))
    {
      throw new ItemNotFoundException(ItemNotFoundException.reasonFor(request, repository,
          "Forbidden by procurement rules"));
    }
  }
}
