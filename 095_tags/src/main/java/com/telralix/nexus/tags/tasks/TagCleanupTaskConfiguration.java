/*
 * Reads the tag cleanup settings from a TaskConfiguration and checks that they form a usable
 * combination. Missing ages default to -1, missing strings to empty, and the delete flag to false.
 * Call validate before getNameRegex, because only validate compiles the pattern. Before that, or
 * after a regex that fails to compile, getNameRegex returns null.
 */
package com.telralix.nexus.tags.tasks;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.scheduling.TaskConfiguration;

/**
 * Configuration for tag cleanup task.
 */
public class TagCleanupTaskConfiguration
    extends ComponentSupport
{
  public static final String FIRST_CREATED_DAYS_OLD_FIELD_ID = "firstCreatedDays";

  public static final String LAST_UPDATED_DAYS_OLD_FIELD_ID = "lastUpdatedDays";

  public static final String NAME_REGEX_FIELD_ID = "nameRegex";

  public static final String DELETE_ASSOCIATED_COMPONENTS_FIELD_ID = "deleteAssociatedComponents";

  public static final String RESTRICT_COMPONENT_DELETE_FIELD_ID = "restrictComponentDelete";

  static final String NO_OPTIONS_INVALID_ERROR = "No task configuration options were selected";

  static final String AGE_CONFIG_INVALID_ERROR = "Tag modified age cannot be greater than creation age";

  /**
   * The {} placeholder is filled with the PatternSyntaxException message when logged.
   */
  static final String NAME_REGEX_INVALID_ERROR = "Name regular expression is not valid: {}";

  /**
   * Quotes the descriptor's label, so the error names the option as the form shows it.
   */
  static final String RESTRICT_COMPONENT_DELETE_OPTION_DOES_NOT_HAVE_DELETE_CHECKED_ERROR = "'Delete associated components' must be selected when the '" +
      TagCleanupTaskDescriptor.RESTRICT_COMPONENT_DELETE_FIELD_LABEL + "' option is selected";

  /**
   * validate treats any value below 1, including the -1 default, as this age criterion being
   * unset.
   */
  private final Integer firstCreatedDaysOld;

  private final Integer lastUpdatedDaysOld;

  private final String nameRegexStr;

  private final Boolean deleteAssociatedComponents;

  /**
   * Stored as the string chosen in the form's combobox; an empty value means no restriction.
   */
  private final String restrictComponentDelete;

  /**
   * Not final because validate sets it.
   */
  private Pattern nameRegex;

  TagCleanupTaskConfiguration(final TaskConfiguration taskConfiguration) {
    firstCreatedDaysOld = taskConfiguration.getInteger(FIRST_CREATED_DAYS_OLD_FIELD_ID, -1);
    lastUpdatedDaysOld = taskConfiguration.getInteger(LAST_UPDATED_DAYS_OLD_FIELD_ID, -1);
    nameRegexStr = taskConfiguration.getString(NAME_REGEX_FIELD_ID, "");
    deleteAssociatedComponents = taskConfiguration.getBoolean(DELETE_ASSOCIATED_COMPONENTS_FIELD_ID, Boolean.FALSE);
    restrictComponentDelete = taskConfiguration.getString(RESTRICT_COMPONENT_DELETE_FIELD_ID, "");
  }

  boolean validate() {
    // Rejects a configuration that sets no criterion at all. Example: ages 0 and -1 with an empty
    // regex fail here.
    if (firstCreatedDaysOld < 1 && lastUpdatedDaysOld < 1 && Strings2.isEmpty(nameRegexStr)) {
      log.error(NO_OPTIONS_INVALID_ERROR);
      return false;
    }
    // Ages are compared only when both are set. The modified age must not exceed the creation age:
    // created 30 with modified 45 fails, and created 45 with modified 30 passes.
    if (firstCreatedDaysOld > 0 && lastUpdatedDaysOld > 0) {
      if (lastUpdatedDaysOld > firstCreatedDaysOld) {
        log.error(AGE_CONFIG_INVALID_ERROR);
        return false;
      }
    }
    try {
      // An empty string still compiles, so after validate returns true nameRegex is never null.
      nameRegex = Pattern.compile(nameRegexStr);
    }
    catch (PatternSyntaxException e) {
      log.error(NAME_REGEX_INVALID_ERROR, e.getMessage());
      return false;
    }

    // A restriction is accepted only with the delete-components checkbox on, so a restriction set
    // while the checkbox is off fails.
    if (!Strings2.isEmpty(restrictComponentDelete) && !deleteAssociatedComponents) {
      log.error(RESTRICT_COMPONENT_DELETE_OPTION_DOES_NOT_HAVE_DELETE_CHECKED_ERROR);
      return false;
    }
    return true;
  }

  public Integer getFirstCreatedDaysOld() {
    return firstCreatedDaysOld;
  }

  public Integer getLastUpdatedDaysOld() {
    return lastUpdatedDaysOld;
  }

  public Pattern getNameRegex() {
    return nameRegex;
  }

  public Boolean getDeleteAssociatedComponents() {
    return deleteAssociatedComponents;
  }

  public String getRestrictComponentDelete() {
    return restrictComponentDelete;
  }
}
