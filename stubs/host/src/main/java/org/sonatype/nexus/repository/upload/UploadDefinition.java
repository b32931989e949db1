/*
 * Stand-in for the host's upload API: a format's upload form.
 */
package org.sonatype.nexus.repository.upload;

import java.util.List;

public record UploadDefinition(
    String format,
    boolean multipleUpload,
    List<UploadFieldDefinition> componentFields,
    List<UploadFieldDefinition> assetFields,
    UploadRegexMap regexMap)
{
}
