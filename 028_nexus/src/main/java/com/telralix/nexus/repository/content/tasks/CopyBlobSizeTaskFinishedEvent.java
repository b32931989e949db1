/*
 * Event posted after the blob-size copy task has gone through its formats.
 */
package com.telralix.nexus.repository.content.tasks;

import org.sonatype.nexus.common.event.EventWithSource;

public class CopyBlobSizeTaskFinishedEvent extends EventWithSource {
}
