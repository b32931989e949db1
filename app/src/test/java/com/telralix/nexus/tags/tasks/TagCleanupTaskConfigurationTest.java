/*
 * Checks TagCleanupTaskConfiguration.validate against settings maps placed in a plain
 * TaskConfiguration without starting a server: four maps must be refused, and one full map must
 * pass and keep its name pattern compiled.
 */
package com.telralix.nexus.tags.tasks;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.scheduling.TaskConfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings rules of the tag cleanup task, which decide whether a run deletes anything.
 */
class TagCleanupTaskConfigurationTest
{
  @Test
  void settingsThatBreakARuleRunNothing() {
    // Each map breaks a different rule; "(open" cannot compile as a regular expression.
    for (Map<String, String> settings : new Map[]{
        Map.of(),
        Map.of("firstCreatedDays", "10", "lastUpdatedDays", "20"),
        Map.of("nameRegex", "(open"),
        Map.of("nameRegex", "old-.*", "restrictComponentDelete", "*swift")}) {
      // The map's text is the failure message, so a failure names the settings that passed.
      assertFalse(configuration(settings).validate(), settings.toString());
    }
  }

  @Test
  void validSettingsCompileTheNamePattern() {
    TagCleanupTaskConfiguration configuration = configuration(Map.of("lastUpdatedDays", "10", "firstCreatedDays",
        "10", "nameRegex", "old-.*", "deleteAssociatedComponents", "true", "restrictComponentDelete", "*swift"));

    assertTrue(configuration.validate());
    // Passing validation leaves the compiled pattern available, with the source text unchanged.
    assertEquals("old-.*", configuration.getNameRegex().pattern());
  }

  private static TagCleanupTaskConfiguration configuration(final Map<String, String> settings) {
    TaskConfiguration taskConfiguration = new TaskConfiguration();
    // addAll copies the string settings into a fresh configuration for each case.
    taskConfiguration.addAll(settings);
    return new TagCleanupTaskConfiguration(taskConfiguration);
  }
}
