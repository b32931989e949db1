/*
 * Pauses the current thread for the given milliseconds behind an injectable component, logging at
 * trace level. An interrupt surfaces to the caller as InterruptedException.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SleepService
    extends ComponentSupport
{
  public void sleep(long sleepMillis) throws InterruptedException {
    log.trace("Sleep for {}ms", sleepMillis);
    Thread.sleep(sleepMillis);
  }
}
