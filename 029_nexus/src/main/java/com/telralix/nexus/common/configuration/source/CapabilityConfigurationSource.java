/*
 * Imports capabilities through the shared capability import logic in the superclass and accepts
 * every capability type. After an import, when an enabled "crowd" capability came in through the
 * onCapabilityImported hook, it turns on the Crowd security realm. The registries and secrets
 * helper are passed to the superclass. This class keeps only the realm manager for that follow-up
 * step.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.AttributeSecretsHelper;

import java.util.Objects;

import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.capability.CapabilityDescriptorRegistry;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class CapabilityConfigurationSource extends AbstractCapabilityConfigurationSource {

  /**
   * Compared with equals, so the type name must match this lowercase value exactly.
   */
  private static final String CROWD_CAPABILITY_TYPE = "crowd";

  /**
   * Realm identifier given to the realm manager, kept separate from the capability type string.
   */
  private static final String CROWD_REALM_NAME = "Crowd";

  private final RealmManager realmManager;

  public CapabilityConfigurationSource(
      final CapabilityRegistry capabilityRegistry,
      final CapabilityDescriptorRegistry capabilityDescriptorRegistry,
      final AttributeSecretsHelper attributeSecretsHelper,
      final RealmManager realmManager) {
    super(capabilityRegistry, capabilityDescriptorRegistry, attributeSecretsHelper);
    // Construction fails with a NullPointerException if no realm manager is supplied.
    this.realmManager = Objects.requireNonNull(realmManager);
  }

  @Override
  protected boolean shouldImportCapability(
      final CapabilityDescriptor descriptor,
      final String capabilityTypeName) {
    // True for every descriptor and type name, so this source filters out no capability.
    return true;
  }

  @Override
  protected void onCapabilityImported(
      final String capabilityTypeName,
      final boolean isEnabled) {
    enableRealmIfRequired(capabilityTypeName, isEnabled);
  }

  /**
   * Acts only for an enabled "crowd" import. The isRealmEnabled check means repeated imports
   * enable the realm and log once, then do nothing.
   */
  private void enableRealmIfRequired(final String capabilityTypeName, final boolean isEnabled) {
    if (CROWD_CAPABILITY_TYPE.equals(capabilityTypeName) && isEnabled) {
      if (!realmManager.isRealmEnabled(CROWD_REALM_NAME)) {
        realmManager.enableRealm(CROWD_REALM_NAME);
        log.debug("Enabled {} realm after configuration import", CROWD_REALM_NAME);
      }
    }
  }
}
