/*
 * Stand-in for the host's recovery mode: while no plugin provides the recovery mode service, the server has no
 * recovery mode (it is never on and cannot be turned on).
 */
package org.sonatype.nexus.scheduling;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NoRecoveryModeConfiguration
{
  @Bean
  @ConditionalOnMissingBean(RecoveryModeService.class)
  public RecoveryModeService noRecoveryModeService() {
    return new RecoveryModeService()
    {
      @Override
      public boolean isRecoveryMode() {
        return false;
      }

      @Override
      public void enableRecoveryMode() {
        throw new UnsupportedOperationException("This server has no recovery mode");
      }

      @Override
      public void disableRecoveryMode() {
      }

      @Override
      public void ensureNotInRecoveryMode(final String action) {
      }
    };
  }
}
