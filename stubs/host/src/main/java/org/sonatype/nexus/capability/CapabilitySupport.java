/*
 * Stand-in for the host's capability base: holds the capability's context and its configuration (made from the
 * context's properties at every change), with the conditions and the secrets services for the subclass.
 */
package org.sonatype.nexus.capability;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.template.TemplateParameters;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.crypto.secrets.SecretsStore;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CapabilitySupport<C>
    extends ComponentSupport
    implements Capability
{
  private CapabilityContext context;

  private C config;

  private Conditions conditions;

  private SecretsService secretsService;

  private SecretsStore secretsStore;

  @Autowired
  public void setCapabilitySupportDependencies(
      final Conditions conditions,
      final SecretsService secretsService,
      final SecretsStore secretsStore)
  {
    this.conditions = conditions;
    this.secretsService = secretsService;
    this.secretsStore = secretsStore;
  }

  @Override
  public void init(final CapabilityContext context) {
    this.context = context;
    this.config = createConfig(context.properties());
  }

  protected abstract C createConfig(Map<String, String> properties);

  protected CapabilityContext context() {
    return context;
  }

  public C getConfig() {
    return config;
  }

  protected Conditions conditions() {
    return conditions;
  }

  protected SecretsService secretsService() {
    return secretsService;
  }

  protected SecretsStore secretsStore() {
    return secretsStore;
  }

  @Override
  public void onCreate() throws Exception {
    onCreate(config);
  }

  protected void onCreate(final C config) throws Exception {
  }

  @Override
  public void onUpdate() throws Exception {
    onUpdate(config);
  }

  protected void onUpdate(final C config) throws Exception {
  }

  @Override
  public void onRemove() throws Exception {
    onRemove(config);
  }

  protected void onRemove(final C config) throws Exception {
  }

  @Override
  public void onActivate() throws Exception {
    onActivate(config);
  }

  protected void onActivate(final C config) throws Exception {
  }

  @Override
  public void onPassivate() throws Exception {
    onPassivate(config);
  }

  protected void onPassivate(final C config) throws Exception {
  }

  @Override
  public Condition activationCondition() {
    return () -> true;
  }

  @Override
  public String description() {
    try {
      return renderDescription();
    }
    catch (Exception e) {
      return renderFailure(e);
    }
  }

  @Override
  public String status() {
    try {
      return renderStatus();
    }
    catch (Exception e) {
      return renderFailure(e);
    }
  }

  protected String renderDescription() throws Exception {
    return null;
  }

  protected String renderStatus() throws Exception {
    return null;
  }

  protected String renderFailure(final Exception e) {
    return "Failed: " + e.getMessage();
  }

  protected boolean isConfigured() {
    return config != null;
  }

  /**
   * The template resource of the name beside the subclass with the parameters filled in; missing, null.
   */
  @Nullable
  protected String render(final String template, final TemplateParameters parameters) {
    try (InputStream in = getClass().getResourceAsStream(template)) {
      return in == null ? null : parameters.render(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
}
