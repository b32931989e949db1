/*
 * Stand-in for the host's upload API: how an uploaded file name fills asset fields.
 */
package org.sonatype.nexus.repository.upload;

import java.util.List;

public record UploadRegexMap(String regex, List<String> fieldList)
{
  public UploadRegexMap(final String regex, final String... fieldList) {
    this(regex, List.of(fieldList));
  }
}
