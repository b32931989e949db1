/*
 * Registers the header-reconcile task type with the scheduler, naming its implementation class and
 * a required repository field whose id, "repositoryName", is the key the migration step sets.
 */
package com.telralix.nexus.repository.huggingface.upgrade.task;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class HuggingFaceHeadersReconcileTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Shared with the migration step, which passes the same literal when creating the task
   * configuration.
   */
  public static final String TYPE_ID = "nexus.huggingface.headers.reconcile";

  private static final String NAME = "Reconcile HuggingFace headers";

  @Inject
  public HuggingFaceHeadersReconcileTaskDescriptor(
      @Value("${nexus.huggingface.headers.reconcile.visible:false}") final boolean visible)
  {
    // One property supplies both boolean flags that follow the name and defaults to false; the
    // flag after them is fixed to true.
    super(
        TYPE_ID,
        HuggingFaceHeadersReconcileTask.class,
        NAME,
        visible,
        visible,
        true,
        new RepositoryCombobox(
            "repositoryName",
            "Repository",
            "Select the HuggingFace repository to reconcile headers for",
            true));
  }
}
