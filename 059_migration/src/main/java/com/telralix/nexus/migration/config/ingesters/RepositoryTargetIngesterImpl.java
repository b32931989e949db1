/*
 * Turns repository targets from the migration source into content selectors of type "csel". ingest
 * fetches the list under NAME, drops incomplete entries with validConfig and normalises names and
 * patterns with cleanConfig, which shares one set of taken names so duplicates get numbered
 * suffixes. It then deletes every existing selector and builds one expression per target from its
 * format and patterns before creating the selector. Formats are translated through FORMAT_MAPPING
 * or checked against VALID_FORMATS, and an unsupported one skips the target. Notices go to both
 * the logger and the current StepContext through doubleLog.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.sonatype.nexus.selector.SelectorConfiguration;
import org.sonatype.nexus.selector.SelectorManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(RepositoryTargetIngester.NAME)
@Singleton
public class RepositoryTargetIngesterImpl extends ConfigurationIngesterSupport implements RepositoryTargetIngester {
  @VisibleForTesting
  public interface RepositoryTargetEndpoint
      extends ConfigurationIngesterSupport.Endpoint<List<RepoTargetXO>> {}

  @VisibleForTesting
  public record RepoTargetXO(String symbol,
                             String name,
                             String format,
                             List<String> patterns) {}

  @VisibleForTesting
  public record CleanRepoTargetXO(String name,
                                  String description,
                                  String format,
                                  List<String> patterns) {}

  private final SelectorManager selectorManager;

  @Inject
  public RepositoryTargetIngesterImpl(final SelectorManager selectorManager) {
    this.selectorManager = Preconditions.checkNotNull(selectorManager);
  }

  @Override
  public void ingest() {
    // Starts empty, so name collisions are checked only among the incoming targets; stored
    // selectors are all deleted below anyway.
    Set<String> existingSelectorNames = new HashSet<>();
    List<RepositoryTargetIngesterImpl.CleanRepoTargetXO> configs = get(
        RepositoryTargetEndpoint.class,
        (endpoint, token) -> endpoint.get(NAME, token)
    ).stream()
        .filter(this::validConfig)
        .map(config -> cleanConfig(config, existingSelectorNames))
        .toList();

    // Runs after the source list is fetched and cleaned, and removes every selector that browse
    // returns, not only earlier migrated ones.
    selectorManager.browse().forEach(selectorManager::delete);

    configs.forEach(input -> {
      // Names were reserved during cleaning, so a target skipped here for its format still
      // occupies its name, and a later duplicate keeps its suffix.
      String format = filterRepoTargetFormat(input.name(), input.format());
      if (Objects.isNull(format)) return;

      SelectorConfiguration config = selectorManager.newSelectorConfiguration();
      config.setName(input.name());
      config.setType("csel");
      config.setDescription(input.description());
      // Example: format maven2 with patterns a and b gives format == "maven2" && ( path =~ "a" ||
      // path =~ "b" ), while format any gives path =~ "a" || path =~ "b".
      StringBuilder formatExpression = generateFormatExpression(format);

      // Add each pattern to the expression
      String patternExpression = input.patterns().stream()
          .map(pattern -> "path =~ \"" + pattern + "\"")
          .collect(Collectors.joining(" || "));

      // Add parentheses if there are multiple patterns AND a format defined
      patternExpression = handleWrappingParens(patternExpression,
          input.patterns().size(),
          formatExpression.length());

      // generateFormatExpression returns a fresh StringBuilder on each call, so appending here
      // affects only this target's expression.
      String expression = formatExpression.append(patternExpression).toString();
      config.setAttributes(Map.of("expression", expression));
      selectorManager.create(config);
    });
  }

  /**
   * The name goes through cleanName and then checkDuplicateName. The description keeps the
   * original name with HTML entities decoded, so the source name stays readable even when the
   * selector name was adjusted.
   */
  @VisibleForTesting
  RepositoryTargetIngesterImpl.CleanRepoTargetXO cleanConfig(
      RepoTargetXO config,
      Set<String> existingSelectorNames
  ) {
    String cleanName = cleanName(config.name());
    if (!cleanName.equals(config.name())) {
      doubleLog("source repository target name '" + config.name()
          + "' does not fit content selector naming standards, adjusted name to '" + cleanName + "'");
    }
    String name = checkDuplicateName(cleanName, existingSelectorNames);
    String description = StringEscapeUtils.unescapeHtml4(config.name());
    List<String> patterns = config.patterns().stream().map(this::cleanPattern).toList();
    return new RepositoryTargetIngesterImpl.CleanRepoTargetXO(name, description, config.format(), patterns);
  }

  /**
   * The suffix is always appended to the base name, not to the previous candidate. Example: "team"
   * with {"team", "team-1"} taken tries "team-1", then returns "team-2" and adds it to the set.
   */
  @VisibleForTesting
  String checkDuplicateName(
      String name,
      Set<String> existingNames
  ) {
    String newName = name;
    int i = 1;
    while (existingNames.contains(newName)) {
      newName = name + "-" + i;
      i++;
    }
    if (!newName.equals(name)) {
      doubleLog("content selector name '" + name + "' collides with existing content selector name, adjusted to "
          + newName + ".");
    }
    existingNames.add(newName);
    return newName;
  }

  /**
   * symbol is not checked; a rejected target is logged and dropped before any name is reserved for
   * it.
   */
  @VisibleForTesting
  boolean validConfig(RepoTargetXO config) {
    // Null fields and an empty pattern list are rejected.
    if (Objects.nonNull(config.name()) && Objects.nonNull(config.format()) && Objects.nonNull(config.patterns())
        && !config.patterns().isEmpty())
      return true;

    doubleLog("Invalid repository target with name '" + config.name() + "', format '"
        + config.format() + "', and patterns '" + config.patterns() + "'. This repository target will be skipped.");
    return false;
  }

  // Add parentheses if there are multiple patterns AND a format defined
  private String handleWrappingParens(String patternString, int numPatterns, int formatExpSize) {
    // formatExpSize is 0 for the any format and longer than 1 otherwise; the parentheses make the
    // format condition apply to every pattern alternative instead of only the first.
    return (numPatterns > 1 && formatExpSize > 1) ? "( " + patternString + " )" : patternString;
  }

  @VisibleForTesting
  StringBuilder generateFormatExpression(String format) {
    // "any" is matched regardless of case and yields an empty builder, so the expression consists
    // of the patterns alone.
    if (format.equalsIgnoreCase("any"))
      return new StringBuilder();
    return new StringBuilder("format ").append("== \"").append(format).append("\" && ");
  }

  @VisibleForTesting
  String cleanPattern(String p) {
    // Entities are decoded first, so that &quot; becomes a quote and then gets escaped. The
    // pattern goes inside a double-quoted literal in the expression.
    return StringEscapeUtils.unescapeHtml4(p).replace("\"", "\\\"");
  }

  /**
   * The mapping is checked first, so "site" returns "raw" even though "raw" is not in
   * VALID_FORMATS. format is never null here because validConfig has already rejected nulls, and
   * lookups in Map.of and Set.of collections throw on null.
   */
  @VisibleForTesting
  String filterRepoTargetFormat(
      String name,
      String format
  ) {
    if (FORMAT_MAPPING.containsKey(format)) {
      return FORMAT_MAPPING.get(format);
    }
    if (!VALID_FORMATS.contains(format)) {
      doubleLog("Given format '" + format + "' is not currently supported. Repository target '"
          + name + "' will not be migrated.");
      return null;
    }
    return format;
  }

  @VisibleForTesting
  void doubleLog(final String msg) {
    log.info(msg);
    StepContext.getCurrent().log(msg);
  }
}
