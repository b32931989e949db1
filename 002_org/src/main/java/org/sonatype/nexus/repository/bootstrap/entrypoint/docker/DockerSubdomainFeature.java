/*
 * Defines the Docker subdomain licensing feature, a singleton Spring bean that registers itself as
 * a sub-feature of the professional feature when it is built. Its id is a constant, and its name,
 * short name and description are read once from an I18N message bundle whose defaults are set on
 * the Messages interface.
 */
package org.sonatype.nexus.repository.bootstrap.entrypoint.docker;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(DockerSubdomainFeature.ID)
@Scope("singleton")
public class DockerSubdomainFeature
    extends AbstractNexusFeature
{
  public static final String ID = "dockerSubdomain";

  @Autowired
  public DockerSubdomainFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registration happens during construction, so the professional feature knows this sub-feature
    // as soon as Spring has built the bean.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  private interface Messages extends MessageBundle
  {
    @DefaultMessage("Docker Subdomain Feature")
    String description();

    @DefaultMessage("Docker Subdomain")
    String name();

    @DefaultMessage("Docker Subdomain")
    String shortName();

  }

  /**
   * This must stay above the three string constants below, because static fields are set in source
   * order and those constants read from messages.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  public String getId() {
    return ID;
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  public String getShortName() {
    return SHORT_NAME;
  }
}
