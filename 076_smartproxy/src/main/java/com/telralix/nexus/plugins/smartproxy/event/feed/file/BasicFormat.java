/*
 * Renders an event as one text line: comma-separated name=value properties, a "|" separator, then
 * the item path for item events. The type property is always written; time and source are added
 * only when their config flags, both false by default, are set. createWriter hands this formatter
 * to a BasicFormatFeedWriter, which calls format for each event it writes.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import com.telralix.nexus.plugins.smartproxy.SmartProxyPlugin;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemEventMessage;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Basic {@link FileEventFormat} format.
 *
 */
@Named(BasicFormat.NAME)
@Singleton
public class BasicFormat
    extends ComponentSupport
    implements FileEventFormat
{
  @NonNls
  private static final String CPREFIX = SmartProxyPlugin.CONFIG_PREFIX + ".basicFormat";

  //
  // Constants
  //

  @NonNls
  public static final String NAME = "basic";

  @NonNls
  public static final String FILE_EXT = "txt";

  public static final String FIELD_SEPARATOR = "|";

  public static final String VALUE_SEPARATOR = "=";

  public static final String PROPERTY_SEPARATOR = ",";

  @NonNls
  public static final String TYPE = "type";

  @NonNls
  public static final String SOURCE = "source";

  @NonNls
  public static final String TIME = "time";

  //
  // Config
  //

  private final boolean includeSource;

  private final boolean includeTime;

  /**
   * The keys expand to "${smartproxy.basicFormat.includeSource:-false}" and
   * "${smartproxy.basicFormat.includeTime:-false}".
   */
  @Inject
  public BasicFormat(final @Named(CPREFIX + ".includeSource:-false}") boolean includeSource,
                     final @Named(CPREFIX + ".includeTime:-false}") boolean includeTime)
  {
    this.includeSource = includeSource;
    log.debug("Include source: {}", includeSource);

    this.includeTime = includeTime;
    log.debug("Include time: {}", includeTime);
  }

  @Override
  public String getFileExtension() {
    return FILE_EXT;
  }

  @Override
  public FeedWriter createWriter(final String id, final File file, final boolean append) throws IOException {
    return new BasicFormatFeedWriter(this, id, file, append);
  }

  @Override
  public String format(final EventMessage event) {
    StringBuilder buff = new StringBuilder();

    formatProperty(buff, TYPE, event.type().name());

    if (includeTime) {
      buff.append(PROPERTY_SEPARATOR);
      // The time of formatting in epoch milliseconds, not a time carried by the event.
      formatProperty(buff, TIME, System.currentTimeMillis());
    }

    if (includeSource) {
      buff.append(PROPERTY_SEPARATOR);
      // Example: repo "central" on node "n1" gives "source=central@n1".
      formatProperty(buff, SOURCE, String.format("%s@%s", event.getRepoId(), event.getNodeId()));
    }

    // Only item events have a path
    buff.append(FIELD_SEPARATOR);
    // Trace: an item event of type T at path /a/b.jar gives "type=T|/a/b.jar" with both flags off,
    // and "type=T,time=<millis>,source=central@n1|/a/b.jar" with both on; any other event ends
    // with a bare "|".
    if (event instanceof ItemEventMessage) {
      buff.append(((ItemEventMessage)event).getPath());
    }

    return buff.toString();
  }

  /**
   * StringBuilder.append(Object) is used for the value, so a null value is written as "null".
   */
  private void formatProperty(final StringBuilder buff, final String name, final Object value) {
    buff.append(name).append(VALUE_SEPARATOR).append(value);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "includeSource=" + includeSource +
        ", includeTime=" + includeTime +
        ", fileExtension='" + getFileExtension() + '\'' +
        '}';
  }
}
