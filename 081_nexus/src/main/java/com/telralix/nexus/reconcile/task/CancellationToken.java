package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.springframework.stereotype.Component;

/**
 * A volatile lock that can be consulted to determine if a cancellation
 * request has been submitted and to request a cancellation.
 *
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class CancellationToken
{
  /**
   * Volatile so a request made on one thread is seen by the worker polling it on another, with no
   * further locking.
   */
  private volatile boolean cancelRequested = false;

  public boolean isCancelRequested()
  {
    return cancelRequested;
  }

  public void requestCancellation()
  {
    cancelRequested = true;
  }

  public void resetCancellation()
  {
    cancelRequested = false;
  }
}
