package com.telralix.nexus.plugins.nuget.tasks;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepoComboFormField;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;
import org.sonatype.nexus.tasks.descriptors.ScheduledTaskDescriptor;

/**
 * {@link RebuildNugetFeedTask} descriptor. Scheduled task for rebuilding the local nuget package gallery.
 * <p>
 * Descriptors are very similar to a normal plexus-component with the addition that descriptors can specify UI form
 * fields.
 */
@Component(role = ScheduledTaskDescriptor.class, hint = "RebuildNugetFeed", description = "Rebuild NuGet Feed")
public final class RebuildNugetFeedTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{

  /** Must match the component hint of RebuildNugetFeedTask. */
  public static final String ID = "RebuildNugetFeedTask";

  /**
   * Parameter key returned by getRepositoryFieldId in RebuildNugetFeedTask. It has the same value
   * as the download descriptor's key.
   */
  public static final String REPOSITORY_FIELD_ID = "repositoryId";

  /**
   * The repository picker is the only option. The rebuild always drops and rescans the whole feed.
   */
  private final List<FormField> formFields = ImmutableList.<FormField> of(
      new RepoComboFormField(REPOSITORY_FIELD_ID, "NuGet Hosted Repository",
          "Select the local hosted NuGet repository.", true)
       );

  public String getId() {
    return ID;
  }

  public String getName() {
    return "Rebuild NuGet Feed";
  }

  public List<FormField> formFields() {
    return formFields;
  }
}
