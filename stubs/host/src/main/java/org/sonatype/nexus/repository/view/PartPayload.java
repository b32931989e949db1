/*
 * Stand-in for the host's view API: one part of a multipart request.
 */
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

public interface PartPayload
    extends Payload
{
  /**
   * The file name the client gave, if any.
   */
  @Nullable
  String getName();

  String getFieldName();

  boolean isFormField();
}
