/*
 * Describes the file event sink capability to the capability framework: its type id, display name,
 * the three form fields a user fills in, an about page rendered from a template, and a category
 * tag. The form field ids reuse the keys of FileSinkCapabilityConfiguration, so entered values
 * land in the property map its constructor reads. The format field is an optional combobox whose
 * choices come from a provider named fileEventFormats. Both directory fields are text fields
 * flagged required.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.ProviderCombobox;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * {@link FileSink} {@link CapabilityDescriptor}.
 */
@Named(FileSinkCapabilityDescriptor.TYPE_ID)
@Singleton
public class FileSinkCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "smartproxy.event.feed.file";

  /**
   * Built once from TYPE_ID and returned by type().
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * Message bundle created once for the class. Its default messages supply the name, labels and
   * help texts.
   */
  private static final Messages messages = I18N.create(Messages.class);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy: File Event Sink")
    String name();

    @DefaultMessage("Format")
    String formatLabel();

    @DefaultMessage("The line format for events; default is: basic")
    String formatHelp();

    @DefaultMessage("Stage Directory")
    String stageDirectoryLabel();

    @DefaultMessage("The directory where staged feed files are stored")
    String stageDirectoryHelp();

    @DefaultMessage("Publish Directory")
    String publishDirectoryLabel();

    @DefaultMessage("The directory where feed files are published when ready to be consumed")
    String publishDirectoryHelp();
  }

  /**
   * Not required: leaving it blank makes the configuration fall back to "basic". Its options are
   * looked up under the name fileEventFormats.
   */
  private final FormField format = new ProviderCombobox(
      FileSinkCapabilityConfiguration.FORMAT,
      messages.formatLabel(),
      messages.formatHelp(),
      false
  )
      .named("fileEventFormats");

  /**
   * The id must match STAGE_DIRECTORY so the entered value reaches the configuration under the
   * same key.
   */
  private final FormField stageDirectory = new StringTextFormField(
      FileSinkCapabilityConfiguration.STAGE_DIRECTORY,
      messages.stageDirectoryLabel(),
      messages.stageDirectoryHelp(),
      true
  );

  private final FormField publishDirectory = new StringTextFormField(
      FileSinkCapabilityConfiguration.PUBLISH_DIRECTORY,
      messages.publishDirectoryLabel(),
      messages.publishDirectoryHelp(),
      true
  );

  @Inject
  public FileSinkCapabilityDescriptor() {
    // nothing
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  /**
   * Returns a new fixed-size list on each call, in the order the fields are shown.
   */
  @Override
  public List<FormField> formFields() {
    return Arrays.asList(
        format,
        stageDirectory,
        publishDirectory
    );
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("smartproxy.event.feed.file-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Smart Proxy"));
  }
}
