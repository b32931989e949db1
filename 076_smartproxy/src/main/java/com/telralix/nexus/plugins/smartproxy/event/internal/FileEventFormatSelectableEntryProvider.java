/*
 * Offers the keys of the injected FileEventFormat map as selectable entries, using each key as
 * both id and display name. The list is built once from the keys present at construction, and get
 * ignores its parameters and returns that same list instance on every call.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.collect.Lists;
import com.telralix.nexus.plugins.smartproxy.event.feed.file.FileEventFormat;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capabilities.model.SelectableEntryXO;
import org.sonatype.nexus.capability.spi.SelectableEntryProvider;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A {@link SelectableEntryProvider} for supported format for {@link FileEventFormat}s.
 */
@Named(FileEventFormatSelectableEntryProvider.FILE_EVENT_FORMATS)
@Singleton
public class FileEventFormatSelectableEntryProvider
    implements SelectableEntryProvider
{
  /**
   * Used as this provider's component name, so fields can refer to it by this string.
   */
  public static final String FILE_EVENT_FORMATS = "fileEventFormats";

  private final List<SelectableEntryXO> formats = Lists.newArrayList();

  @Inject
  public FileEventFormatSelectableEntryProvider(final Map<String, FileEventFormat> supportedFormats) {
    for (String format : checkNotNull(supportedFormats).keySet()) {
      formats.add(new SelectableEntryXO()
          .withId(format)
          .withName(format)
      );
    }
  }

  public List<SelectableEntryXO> get(final Parameters params) {
    return formats;
  }
}
