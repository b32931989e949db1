/*
 * Imports and exports SAML user records held in SamlUserStore, carried as a
 * SamlUserConfigurationListXO under its TYPE_ID. On import, doApplyToInstance handles each listed
 * user on its own. A user whose id is already in the store is left as it is and reported as not
 * applied, and any other user is converted and created. On export, applyToExport adds the users
 * returned by the store's list call to the instance configuration.
 */
package com.telralix.nexus.saml.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.configuration.model.SamlUserConfigurationListXO;
import com.telralix.nexus.saml.configuration.model.SamlUserConfigurationXO;
import com.telralix.nexus.saml.persist.entity.SamlUser;
import com.telralix.nexus.saml.persist.internal.SamlUserStore;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
public class SamlUserConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(SamlUserConfigurationSource.class);

  private final SamlUserStore samlUserStore;

  public SamlUserConfigurationSource(final SamlUserStore samlUserStore) {
    this.samlUserStore = samlUserStore;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // A missing entry means there are no users to import, so an empty status list is returned.
    final ConfigurationXO configXO = instanceConfigurationXO.getConfigurationXO(SamlUserConfigurationListXO.TYPE_ID);
    if (configXO == null) {
      return Collections.emptyList();
    }

    if (!(configXO instanceof SamlUserConfigurationListXO listXO)) {
      LOG.warn("Received unexpected configuration type for SAML users: {}", configXO.getClass().getName());
      return Collections.emptyList();
    }

    // One status comes out for each listed user, in list order. A failure for one user is caught
    // inside the lambda, so the remaining users are still processed.
    return listXO.getSamlUserConfigurationXOs().stream()
        .flatMap(samlUserXO -> {
          try {
            // The lookup uses the XO's id, and a user found this way is never overwritten.
            final SamlUser existingUser = samlUserStore.getUser(samlUserXO.getId());
            if (existingUser != null) {
              LOG.warn("SAML user already exists: {}", samlUserXO.getId());
              return Stream.of(getNotAppliedStatus(": " + samlUserXO.getId() + " already exists"));
            }

            final SamlUser samlUser = samlUserXO.toConfiguration();
            samlUserStore.create(samlUser);

            LOG.debug("Created SAML user: {}", samlUserXO.getId());
            return Stream.of(getAppliedStatus(": " + samlUserXO.getId()));
          } catch (Exception e) {
            LOG.error("Failed to create SAML user: {}", samlUserXO.getId(), e);
            // The detail puts the user id before the exception message; for id u1 and message
            // timeout it reads ": u1 timeout".
            return Stream.of(getFailedStatus(": " + samlUserXO.getId() + " " + e.getMessage()));
          }
        })
        .toList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    instanceConfigurationXO.addConfigurationXO(SamlUserConfigurationListXO.from(samlUserStore.list()));
  }

  @Override
  public String getConfigurationTypeId() {
    return SamlUserConfigurationListXO.TYPE_ID;
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return SamlUserConfigurationListXO.class;
  }
}
