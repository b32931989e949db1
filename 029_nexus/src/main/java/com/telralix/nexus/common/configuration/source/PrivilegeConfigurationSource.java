/*
 * Copies security privileges between instances. Export lists every privilege from the security
 * configuration manager into one "privilege_list" entry. Import creates each listed privilege
 * whose id is not yet known. Existence is decided by id, but status messages show the privilege's
 * name. Each entry yields one status: not applied when the id exists, applied when created, and
 * failed when conversion or creation throws. With no entry, import returns an empty list.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.PrivilegeConfigurationListXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PrivilegeConfigurationSource extends AbstractConfigurationSource {

  private static final Logger LOG = LoggerFactory.getLogger(PrivilegeConfigurationSource.class);
  private final SecurityConfigurationManager securityConfigurationManager;

  @Autowired
  public PrivilegeConfigurationSource(final SecurityConfigurationManager securityConfigurationManager) {
    this.securityConfigurationManager = securityConfigurationManager;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    PrivilegeConfigurationListXO privilegeConfigurationListXO = (PrivilegeConfigurationListXO) instanceConfigurationXO
        .getConfigurationXO(getConfigurationTypeId());

    if (privilegeConfigurationListXO != null) {
      return privilegeConfigurationListXO.getPrivilegeConfigurationXOs().stream()
          .flatMap(privilegeConfigurationXO -> {
            String privilegeId = privilegeConfigurationXO.getId();
            String privilegeName = privilegeConfigurationXO.getName();

            // The existence check sits outside the try, so only errors from conversion or creation
            // become failed statuses. A match on id is enough to skip the entry, even if its name
            // differs from the stored privilege.
            if (privilegeExists(privilegeId)) {
              return Stream.of(getNotAppliedStatus(": " + privilegeName + " already exists"));
            } else {
              try {
                // Conversion happens inside the try, so a malformed entry yields a failed status
                // instead of stopping the remaining privileges.
                securityConfigurationManager.createPrivilege(privilegeConfigurationXO.toConfiguration());
                return Stream.of(getAppliedStatus(": " + privilegeName));
              } catch (Exception e) {
                LOG.error("Failed to create privilege: {}", privilegeName, e);
                return Stream.of(getFailedStatus(": " + privilegeName + " " + e.getMessage()));
              }
            }
          })
          .toList();
    }

    return Collections.emptyList();
  }

  /**
   * A successful read means the privilege is present, and NoSuchPrivilegeException means it is
   * absent. The value that is read is discarded.
   */
  private boolean privilegeExists(final String privilegeId) {
    try {
      securityConfigurationManager.readPrivilege(privilegeId);
      return true;
    } catch (NoSuchPrivilegeException e) {
      return false;
    }
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export always adds the list entry, holding every privilege the manager returns.
    instanceConfigurationXO.addConfigurationXO(
        PrivilegeConfigurationListXO.from(securityConfigurationManager.listPrivileges()));
  }

  @Override
  public String getConfigurationTypeId() {
    return "privilege_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return PrivilegeConfigurationListXO.class;
  }
}
