/*
 * Adds the content usage evaluator results to the UI state under a single key. Each getState call
 * asks the evaluator manager for the current results. The manager is required and is null-checked
 * at construction.
 */
package com.telralix.analytics.internal;

import com.telralix.analytics.ContentUsageEvaluatorManager;
import com.telralix.analytics.EvaluatorResult;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.rapture.StateContributor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Contributes the results of the content usage evaluators to the UI state.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageLevelStateContributor implements StateContributor {

  private static final String CONTENT_USAGE_EVALUATION_RESULT = "contentUsageEvaluationResult";

  private final ContentUsageEvaluatorManager contentUsageEvaluatorManager;

  @Autowired
  public ContentUsageLevelStateContributor(ContentUsageEvaluatorManager contentUsageEvaluatorManager) {
    this.contentUsageEvaluatorManager = Objects.requireNonNull(contentUsageEvaluatorManager);
  }

  @Override
  public Map<String, Object> getState() {
    List<EvaluatorResult> evaluatorResults = contentUsageEvaluatorManager.getEvaluatorResults();
    // Returns a single-entry map that holds the evaluator result list under the key
    // "contentUsageEvaluationResult". The map cannot be modified.
    return Collections.singletonMap(CONTENT_USAGE_EVALUATION_RESULT, evaluatorResults);
  }
}
