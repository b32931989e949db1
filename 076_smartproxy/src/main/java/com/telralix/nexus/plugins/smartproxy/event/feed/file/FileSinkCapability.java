/*
 * Ties a FileSink to the capability lifecycle. Activation builds a sink from the capability's
 * configuration and registers it with the event feed recorder. Passivation unregisters it and
 * closes it, which flushes and publishes its staged files. The sink field is non-null only between
 * activation and passivation, and the description and status renderers read it from there.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.event.feed.EventFeedRecorder;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.MessagingCapabilityDescriptor;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Capability for file-system based feed sink.
 *
 */
@Named("smartproxy.event.feed.file")
public class FileSinkCapability
    extends CapabilitySupport<FileSinkCapabilityConfiguration>
{
  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("%s staged=%s published=%s")
    String description(String format, int staged, int published);
  }

  private static final Messages messages = I18N.create(Messages.class);

  private final EventFeedRecorder eventFeedRecorder;

  private final FileSinkFactory factory;


  private FileSink sink;

  @Inject
  public FileSinkCapability(final EventFeedRecorder eventFeedRecorder,
                           final FileSinkFactory factory)
  {
    this.eventFeedRecorder = checkNotNull(eventFeedRecorder);
    this.factory = checkNotNull(factory);
  }

  @Override
  protected FileSinkCapabilityConfiguration createConfig(Map<String, String> properties) {
    return new FileSinkCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(FileSinkCapabilityConfiguration config) throws Exception {
    // Activating twice without passivating in between throws IllegalStateException.
    checkState(sink == null);
    sink = factory.create(config);
    eventFeedRecorder.addSink(sink);
  }

  @Override
  protected void onPassivate(FileSinkCapabilityConfiguration config) throws Exception {
    checkState(sink != null);
    // Unregisters before closing, so the recorder stops handing events to a sink whose add would
    // throw once it is closed.
    eventFeedRecorder.removeSink(sink);
    sink.close();
    sink = null;
  }

  /**
   * Active only while a messaging capability is active; the second condition passivates this
   * capability during a configuration update, so changed settings take effect through a fresh
   * sink.
   */
  public Condition activationCondition() {
    return conditions().logical().and(
        conditions().capabilities().capabilityOfTypeActive(MessagingCapabilityDescriptor.TYPE),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  protected String renderDescription() throws Exception {
    int staged = 0;
    int published = 0;
    if (sink != null) {
      staged = sink.getStagedFileCount();
      published = sink.getPublishedFileCount();
    }
    // Both counts stay zero while inactive; for example, format basic with 2 staged and 5
    // published files gives "basic staged=2 published=5".
    return messages.description(getConfig().getFormat(), staged, published);
  }

  protected String renderStatus() throws Exception {
    // There is no status while inactive; otherwise the status template receives the recorder and
    // the current sink.
    if (!context().isActive()) {
      return null;
    }

    return render("smartproxy.event.feed.file-status.vm",
        new TemplateParameters()
            .set("recorder", eventFeedRecorder)
            .set("sink", sink)
            .get()
    );
  }
}
