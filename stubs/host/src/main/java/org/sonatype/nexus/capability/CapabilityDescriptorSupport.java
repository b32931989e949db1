/*
 * Stand-in for the host's capability descriptor base: a type with its form fields, exposed (shown to users)
 * unless told otherwise, its about text rendered from a template resource beside the subclass; a capability is a
 * duplicate when another of the type has the same values of all its unique properties.
 */
package org.sonatype.nexus.capability;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.template.TemplateParameters;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.formfields.FormField;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CapabilityDescriptorSupport<C>
    extends ComponentSupport
    implements CapabilityDescriptor
{
  private boolean exposed = true;

  private boolean hidden;

  private ObjectProvider<CapabilityRegistry> capabilityRegistry;

  @Autowired
  public void setCapabilityRegistry(final ObjectProvider<CapabilityRegistry> capabilityRegistry) {
    this.capabilityRegistry = capabilityRegistry;
  }

  @Override
  public List<FormField> formFields() {
    return List.of();
  }

  @Override
  public boolean isExposed() {
    return exposed;
  }

  public void setExposed(final boolean exposed) {
    this.exposed = exposed;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(final boolean hidden) {
    this.hidden = hidden;
  }

  @Override
  public boolean isDuplicated(@Nullable final String id, final Map<String, String> properties) {
    java.util.Set<String> unique = uniqueProperties();
    if (unique.isEmpty() || capabilityRegistry == null || unique.stream().anyMatch(key -> properties.get(key) == null)) {
      return false;
    }
    CapabilityReferenceFilterBuilder.CapabilityReferenceFilter filter =
        CapabilityReferenceFilterBuilder.capabilities().withType(type()).includeNotExposed();
    unique.forEach(key -> filter.withProperty(key, properties.get(key)));
    return capabilityRegistry.getObject().get(filter).stream()
        .anyMatch(reference -> !reference.context().id().toString().equals(id));
  }

  /**
   * The properties whose values no two capabilities of the type may share (none unless told otherwise).
   */
  protected java.util.Set<String> uniqueProperties() {
    return java.util.Set.of();
  }

  public String about() {
    try {
      return renderAbout();
    }
    catch (Exception e) {
      log.warn("Failed to render about of {}", type(), e);
      return null;
    }
  }

  protected String renderAbout() throws Exception {
    return null;
  }

  protected C createConfig(final Map<String, String> properties) {
    return null;
  }

  /**
   * The template resource of the name beside the subclass with the parameters filled in; missing, null.
   */
  @Nullable
  protected String render(final String template, final TemplateParameters parameters) throws IOException {
    String text = render(template);
    return text == null ? null : parameters.render(text);
  }

  /**
   * The template resource of the name beside the subclass; missing, null.
   */
  @Nullable
  protected String render(final String template) {
    try (InputStream in = getClass().getResourceAsStream(template)) {
      return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
}
