/*
 * Checks stored NuGet packages by content: an item NugetUtils.isNupkg accepts must be detected as
 * application/zip. Any other item, or one whose content can't be read, is reported neutral rather
 * than invalid, and a read failure is logged.
 */
package com.telralix.nexus.plugins.nuget.proxy;

import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.plugins.nuget.NugetUtils;

import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.validator.AbstractMimeMagicFileTypeValidator;
import org.sonatype.nexus.proxy.repository.validator.FileTypeValidator;

@Component(role = FileTypeValidator.class, hint = "nuget")
public final class NugetFileTypeValidator
    extends AbstractMimeMagicFileTypeValidator
{
  @Override
  public FileTypeValidity isExpectedFileType(final StorageFileItem item) {
    if (NugetUtils.isNupkg(item)) {
      try {
        return isExpectedFileTypeByDetectedMimeType(item, ImmutableSet.of("application/zip"));
      }
      catch (IOException e) {
        getLogger().warn("Cannot validate content of: " + item.getRepositoryItemUid(), e);
        return FileTypeValidity.NEUTRAL;
      }
    }
    return FileTypeValidity.NEUTRAL;
  }
}
