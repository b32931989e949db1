/*
 * Registers the blob-size copy task type with the scheduler, linking TYPE_ID to CopyBlobSizeTask
 * and its display name. Visibility and exposure come from two properties that default to false,
 * and the bean exists only when nexus.repository.size is true or unset.
 */
package com.telralix.nexus.repository.content.tasks;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Singleton
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
public class CopyBlobSizeTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.metrics.blob.size.copy";

  /**
   * Spring placeholder: if the property is unset, it resolves to false.
   */
  public static final String EXPOSED_FLAG_VALUE =
      "${nexus.repository.metrics.blob.size.copy.expose:false}";

  public static final String VISIBLE_FLAG_VALUE =
      "${nexus.repository.metrics.blob.size.copy.visible:false}";

  @Inject
  public CopyBlobSizeTaskDescriptor(
      @Value(EXPOSED_FLAG_VALUE)
      final boolean exposed,
      @Value(VISIBLE_FLAG_VALUE)
      final boolean visible
  )
  {
    // The super call takes visible before exposed, the reverse of the constructor's parameter
    // order.
    super(TYPE_ID, CopyBlobSizeTask.class, "Repository - Copy Blob Size to Asset Table", visible, exposed);
  }
}
