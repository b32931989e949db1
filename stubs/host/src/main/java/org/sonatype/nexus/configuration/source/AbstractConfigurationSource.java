/*
 * Stand-in for the host's configuration import API: base of the configuration sources, building their
 * statuses as "<type id><detail>".
 */
package org.sonatype.nexus.configuration.source;

import java.util.List;

import org.sonatype.nexus.configuration.ApplyStatus;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;

public abstract class AbstractConfigurationSource
    implements ConfigurationSource
{
  @Override
  public List<ApplyStatusXO> applyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    return doApplyToInstance(instanceConfigurationXO);
  }

  protected abstract List<ApplyStatusXO> doApplyToInstance(InstanceConfigurationXO instanceConfigurationXO);

  protected ApplyStatusXO getAppliedStatus(final String detail) {
    return status(detail, ApplyStatus.APPLIED);
  }

  protected ApplyStatusXO getNotAppliedStatus(final String detail) {
    return status(detail, ApplyStatus.NOT_APPLIED);
  }

  protected ApplyStatusXO getFailedStatus(final String detail) {
    return status(detail, ApplyStatus.FAILED);
  }

  private ApplyStatusXO status(final String detail, final ApplyStatus status) {
    String typeId = getConfigurationTypeId();
    return ApplyStatusXO.from(typeId, detail == null ? typeId : typeId + detail, status);
  }
}
