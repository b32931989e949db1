/*
 * Wraps Thread.sleep in an injectable component that logs each delay at trace level; an interrupt
 * reaches the caller as InterruptedException.
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Encapsulates Thread sleeping.
 * 
 */
@Named
@Singleton
public class SleepService
    extends ComponentSupport
{
  public void sleep(final long sleepMillis) throws InterruptedException {
    log.trace("Sleep for {}ms", sleepMillis);
    Thread.sleep(sleepMillis);
  }
}
