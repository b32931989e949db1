/*
 * Decides whether a component carrying ConditionalOnEdition is registered by comparing the active
 * edition from the nexus.edition property with the editions the annotation allows. getMatchOutcome
 * builds the allowed list from the edition string array and the pro, cloud and community flags,
 * then reads the property. An unset property or an empty allowed list gives no match. Otherwise
 * the lowercased id of the active edition must appear in the list.
 */
package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEdition;
import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.type.ClassMetadata;

/**
 * Implements the logic for {@link ConditionalOnEdition}.
 */
public class OnEditionCondition
    extends SpringBootCondition
{
  private static final Logger LOG = LoggerFactory.getLogger(OnEditionCondition.class);

  /**
   * These attribute names are read from the merged annotation, so they must match the member names
   * of ConditionalOnEdition.
   */
  private static final String EDITION_ATTRIBUTE = "edition";

  private static final String PRO_ATTRIBUTE = "pro";

  private static final String CLOUD_ATTRIBUTE = "cloud";

  private static final String COMMUNITY_ATTRIBUTE = "community";

  /**
   * These ids are already lowercase, so they can match entries from the normalised edition array.
   */
  private static final String PROFESSIONAL_EDITION = "nexus-professional-edition";

  private static final String COMMUNITY_EDITION = "nexus-community-edition";

  private static final String CLOUD_EDITION = "nexus-cloud-edition";

  @Override
  public ConditionOutcome getMatchOutcome(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
    MergedAnnotation<?> annotation = metadata.getAnnotations().get(ConditionalOnEdition.class);

    // trim + sort allowed editions from attribute to allow for easier testing if an edition was allowed
    List<String> editionIds = new ArrayList<>(Arrays.stream(annotation.getStringArray(EDITION_ATTRIBUTE))
        .filter(Objects::nonNull)
        .map(edition -> edition.trim().toLowerCase(Locale.ENGLISH))
        .filter(edition -> !edition.isEmpty())
        .sorted()
        .toList());

    // treat boolean attributes as edition strings appended to internal list of allowed editions
    boolean allowedOnPro = annotation.getBoolean(PRO_ATTRIBUTE);
    boolean allowedOnCloud = annotation.getBoolean(CLOUD_ATTRIBUTE);
    boolean allowedOnCommunity = annotation.getBoolean(COMMUNITY_ATTRIBUTE);
    // The contains checks stop duplicates, and the flag ids are appended after sorting, so the
    // list is not fully sorted. For example, edition {" Nexus-Cloud-Edition "} with cloud=true
    // yields just ["nexus-cloud-edition"].
    if (allowedOnPro && !editionIds.contains(PROFESSIONAL_EDITION)) {
      editionIds.add(PROFESSIONAL_EDITION);
    }
    if (allowedOnCloud && !editionIds.contains(CLOUD_EDITION)) {
      editionIds.add(CLOUD_EDITION);
    }
    if (allowedOnCommunity && !editionIds.contains(COMMUNITY_EDITION)) {
      editionIds.add(COMMUNITY_EDITION);
    }

    // lookup nexus.edition config property
    NexusEdition nexusEdition = context.getEnvironment().getProperty("nexus.edition", NexusEdition.class);

    // Get the bean name for logging - this helps identify problematic beans
    String beanName = metadata instanceof ClassMetadata clsMeta ? clsMeta.getClassName() : "unknown";

    // Without a resolved edition the bean is rejected rather than allowed, so edition-specific
    // beans never load on a guess.
    if (nexusEdition == null) {
      LOG.warn("Rejecting @ConditionalOnEdition bean '{}' - nexus.edition property is not yet available. " +
              "Required editions: {}. This may indicate a bean loading order issue.",
          beanName, editionIds);
      return ConditionOutcome.noMatch(ConditionMessage.forCondition(ConditionalOnEdition.class, editionIds)
          .because("The active nexus edition is not yet defined."));
    } else {
      LOG.trace("Evaluating @ConditionalOnEdition for '{}': nexus.edition={}, required={}",
          beanName, nexusEdition.getId(), editionIds);
    }

    // An empty list is reached only after the property check passes, for example edition {"  "}
    // with all three flags false.
    if (editionIds.isEmpty()) {
      return ConditionOutcome.noMatch(ConditionMessage.forCondition(ConditionalOnEdition.class, editionIds)
          .because("Must supply one or more valid edition IDs in the annotation."));
    } else if (!editionIds.contains(nexusEdition.getId().toLowerCase(Locale.ENGLISH))) {
      // Both sides are lowercased with Locale.ENGLISH, so "NEXUS-PRO" and "nexus-pro" compare
      // equal regardless of the default locale.
      return ConditionOutcome.noMatch(ConditionMessage.forCondition(ConditionalOnEdition.class, editionIds)
          .because("None of the required edition(s) are supported."));
    } else {
      return ConditionOutcome.match(ConditionMessage.forCondition(ConditionalOnEdition.class, editionIds)
          .because("The active nexus edition matches one of the required edition(s)."));
    }
  }
}
