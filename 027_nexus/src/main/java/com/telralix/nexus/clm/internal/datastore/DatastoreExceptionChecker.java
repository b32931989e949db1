/*
 * Implements StorageExceptionChecker by answering false for every exception, so code that consults
 * this checker never treats a datastore failure as retryable.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.StorageExceptionChecker;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Exception checker for datastore-backed repositories; no exception is treated as retryable.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true, pro = true, cloud = true)
public class DatastoreExceptionChecker
    extends ComponentSupport
    implements StorageExceptionChecker
{
  /**
   * Ignores its argument, so a null exception also yields false.
   */
  @Override
  public boolean isRetryException(final Exception e) {
    return false;
  }
}
