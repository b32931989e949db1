package com.telralix.nexus.plugins.nuget.tasks;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepoComboFormField;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;
import org.sonatype.nexus.tasks.descriptors.ScheduledTaskDescriptor;

/**
 * {@link DownloadNugetFeedTask} descriptor. Scheduled task for pulling down a NuGet Repository Manager / NuGet Gallery feed.
 * <p>
 * Descriptors are very similar to a normal plexus-component with the addition that descriptors can specify UI form
 * fields.
 */
@Component(role = ScheduledTaskDescriptor.class, hint = "DownloadNugetFeed", description = "Download NuGet Feed")
public final class DownloadNugetFeedTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{

  /** Must match the component hint of DownloadNugetFeedTask. */
  public static final String ID = "DownloadNugetFeedTask";

  /**
   * These ids are the parameter keys that DownloadNugetFeedTask reads with getParameter, and it
   * writes CLEAR_CACHE_FIELD_ID back with addParameter. Both sides must use these constants.
   */
  public static final String REPOSITORY_FIELD_ID = "repositoryId";

  public static final String CLEAR_CACHE_FIELD_ID = "clearCache";

  public static final String ALL_VERSIONS_FIELD_ID = "allVersions";

  /**
   * The clear-cache checkbox defaults to false, and the task sets it back to false after each run,
   * so a clear happens once.
   */
  private final List<FormField> formFields = ImmutableList.<FormField> of(
      new RepoComboFormField(REPOSITORY_FIELD_ID, "NuGet Proxy Repository",
          "Select the remote NuGet proxy repository.", true),

      new CheckboxFormField(CLEAR_CACHE_FIELD_ID, "Clear feed cache?",
          "Clear cache and re-fetch content? (one-time)", false),

      new CheckboxFormField(ALL_VERSIONS_FIELD_ID, "Fetch all versions?",
          "Get all versions, not just latest release?", false)
       );

  public String getId() {
    return ID;
  }

  public String getName() {
    return "Download NuGet Feed";
  }

  public List<FormField> formFields() {
    return formFields;
  }
}
