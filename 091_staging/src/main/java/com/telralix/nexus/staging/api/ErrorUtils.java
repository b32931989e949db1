/*
 * Turns a StagingRuleFailedException into a StagingRuleFailuresDTO that carries the exception's
 * repository name and one entry per failed rule, and can also write a debug log of the outcome.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingRuleFailedException;
import com.telralix.nexus.staging.api.dto.StagingRuleFailureDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleFailuresDTO;
import com.telralix.nexus.staging.rule.StagingRule;
import com.telralix.rule.RuleResult;
import com.telralix.rule.RuleSetResult;

import org.slf4j.Logger;

/**
 * Utility class useful for keeping error handling consistently reporting errors.
 */
public class ErrorUtils
{

  public static StagingRuleFailuresDTO stagingRuleFailures(final StagingRuleFailedException e,
                                                           final Logger logger)
  {
    final RuleSetResult<StagingRule> results = e.getResult();

    final StagingRuleFailuresDTO failuresDTO = new StagingRuleFailuresDTO();
    failuresDTO.setRepositoryName(e.getRepositoryName());

    // Only failed rule results are walked. Each one becomes a DTO named after its rule and holding
    // all that rule's messages in order; for example, two failed rules with three and one messages
    // give two entries.
    for (RuleResult result : results.getFailures()) {
      StagingRuleFailureDTO failureDTO = new StagingRuleFailureDTO();
      failureDTO.setRuleName(result.getRule().getName());
      for (String msg : result.getFailures()) {
        failureDTO.addMessage(msg);
      }

      failuresDTO.addFailure(failureDTO);
    }

    // A null logger is allowed and simply skips logging.
    if (logger != null && logger.isDebugEnabled()) {
      // log a message so we can actually see what's going on when they fail
      logger.debug("Ruleset '" + results.getRuleSet().getName() + "' failed rule evaluations.");
      logger.debug(failuresDTO.getFailures().toString());
    }

    return failuresDTO;
  }
}
