package com.telralix.nexus.procurement;

import com.telralix.nexus.procurement.rules.Evaluation;
import com.telralix.nexus.procurement.rules.ProcurementRuleMultiSet;
import com.telralix.nexus.procurement.rules.RuleRegistry;

import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.repository.AbstractRequestProcessor;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RequestProcessor;
import org.sonatype.nexus.proxy.utils.RepositoryStringUtils;

/**
 * Request processor that procures the requests: local-only requests and already cached items pass, everything else
 * has to be approved by the matching procurement rules.
 */
@Component(role = RequestProcessor.class, hint = "ProcurementRequestProcessor")
public class ProcurementRequestProcessor
    extends AbstractRequestProcessor
{

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Requirement
    private RuleRegistry ruleRegistry;

    /**
     * Looks up the rules and returns matches, matched by the repository passed in, and requestPath too.
     */
    protected ProcurementRuleMultiSet getResolutionForRepositoryPath(Repository repository,
                                                                     ResourceStoreRequest request)
    {
        return ruleRegistry.matchRules(repository, request);
    }

    /**
     * Checks if given path by given rule is approved. This is a pessimistic check, the entire rule set is employed to
     * clear a path.
     */
    protected boolean isApprovedPath(Repository repository, ResourceStoreRequest request)
    {
        final ProcurementRuleMultiSet resolutions = getResolutionForRepositoryPath(repository, request);

        try {
            final Evaluation evaluation = resolutions.evaluate();

            // Only APPROVED passes; any other resolution, including null, denies.
            final boolean approved = Resolution.APPROVED.equals(evaluation.getResolution());

            // Guarded so evaluation.toString() is built only when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.debug(
                    "Procurement evaluation dump for path \"{}\" in procured repository {} follows:\n{}",

                    request.getRequestPath(), RepositoryStringUtils.getHumanizedNameString(repository),
                    evaluation.toString()
                );
            }

            if (!approved) {
                // A denied path goes into the not-found cache, which process maintains on each
                // request.
                repository.addToNotFoundCache(request);
            }

            return approved;
        }
        catch (Exception e) {
            // we should not fail here really, but in cse they fail, lets not
            // propagate this to client, but deny the request...
            logger.warn("Exception during procurement rule evaluation! The request was NOT approved.", e);
            // Any failure in evaluation denies the request rather than reaching the client.
            return false;
        }

    }

    /**
     * Checks it's a request for already cached a file.
     */
    protected boolean isInLocalStorage(Repository repository, ResourceStoreRequest request)
    {
        try {
            return repository.getLocalStorage().containsItem(repository, request);
        }
        catch (IOException e) {
            logger.warn("IOException during LocalStorage access.", e);

            // An unreadable local storage counts as not cached, so the request falls through to
            // rule evaluation.
            return false;
        }
    }

    @Override
    public boolean process(Repository repository, ResourceStoreRequest request, Action action)
    {
        try {

            // An ItemNotFoundException from here is caught below and denies the request before any
            // rule is consulted.
            repository.maintainNotFoundCache(request);

            // Order matters: local-only requests and cached items pass without any rule
            // evaluation, and only the rule check has the side effect of caching a denial.
            return (request.isRequestLocalOnly()) || isInLocalStorage(repository, request)
                || isApprovedPath(repository, request);

        }
        catch (ItemNotFoundException e) {
            // exception occured, we cannot decide is approved or not, so it will be false
            return false;
        }
    }

}
