/*
 * Serializes SCM API calls per client id with fair single-permit semaphores kept in static maps,
 * so every controller instance shares the same locks. acquireApi takes the outer lock for the
 * access kind, sleeps out any pending modification delay, then takes the inner lock. releaseApi
 * gives back the inner lock first, then the outer one, and records when a modifying call ended so
 * the next modifying call for that id is spaced out. Each successful acquireApi needs a matching
 * releaseApi with the same id and flag, or later callers for that id time out.
 */
package com.telralix.nexus.scm.api.access.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements read-write access control by using a set of semaphores.
 *
 * Each client API id has an outer lock per kind of access ("id:read" or "id:write") and an inner lock shared by
 * both kinds. #acquireApi(...) takes the outer lock first, then the inner lock; #releaseApi(...) releases both.
 * Modifying requests additionally wait until the modification interval (plus any custom delay) has passed since
 * the last modifying request for the same id completed.
 */
public final class ReadWriteApiAccessController implements ApiAccessController {
  private static final Logger log = LoggerFactory.getLogger(ReadWriteApiAccessController.class);

  /**
   * Keys are the bare client id for inner locks and 'id:read' or 'id:write' for outer locks;
   * entries are created on demand and never removed.
   */
  private static final Map<String, Semaphore> locks = new ConcurrentHashMap<>();

  /**
   * Per client id, the wall-clock time in ms when the last modifying reservation was released;
   * handleModificationDelay reads it.
   */
  private static final Map<String, Long> lastModificationCompletionTimes = new ConcurrentHashMap<>();

  /**
   * Base gap in ms between the end of one modifying call and the start of the next for the same
   * id; customDelay is added on top.
   */
  private long modificationIntervalMilliSeconds;

  ReadWriteApiAccessController(final long modificationIntervalMilliSeconds)
  {
    this.modificationIntervalMilliSeconds = modificationIntervalMilliSeconds;
  }

  @Override
  public void acquireApi(
      final String clientApiID,
      final int timeoutInMillis,
      final boolean isForModifying,
      final long customDelay)
  {
    // The outer lock comes first, and on timeout it throws before anything else is held, so
    // nothing needs undoing here.
    acquireOuterLock(clientApiID, timeoutInMillis, isForModifying);
    try {
      // The delay is served while only the outer write lock is held, so read reservations for the
      // same id can still take the inner lock during the sleep.
      handleModificationDelay(clientApiID, isForModifying, customDelay);
      acquireInnerLock(clientApiID, timeoutInMillis, isForModifying);
    } catch(InterruptedException e) {
      releaseOuterLock(clientApiID, isForModifying);
      Thread.currentThread().interrupt();
      throw new ExclusiveAccessRequestInterruptedException(
          String.format("SCM API reservation interrupted for %s", clientApiID));
    }
  }

  @Override
  public void releaseApi(final String clientApiID, final boolean wasForModifying) {
    Semaphore innerLock = locks.get(clientApiID);
    if (innerLock != null) {
      innerLock.release();
      log.trace("{}: inner lock released", clientApiID);
    }

    final String outerLockID = getOuterLockID(clientApiID, wasForModifying);
    Semaphore outerLock = locks.get(outerLockID);
    if (outerLock != null) {
      // The completion time is stored before the write lock is freed, so a queued modifying caller
      // that wakes up already sees it.
      if (wasForModifying) {
        lastModificationCompletionTimes.put(clientApiID, System.currentTimeMillis());
      }
      outerLock.release();
      log.trace("{}: outer lock released", outerLockID);
    }
  }

  public long getModificationIntervalMilliSeconds()
  {
    return modificationIntervalMilliSeconds;
  }

  @Override
  public void setModificationIntervalMilliSeconds(long modificationIntervalMilliSeconds)
  {
    this.modificationIntervalMilliSeconds = modificationIntervalMilliSeconds;
  }

  private String getOuterLockID(final String clientApiID, final boolean isForModifying) {
    // For example, id 'abc' with isForModifying true gives 'abc:write', so readers and writers of
    // one id queue separately at this level.
    return String.format("%s:%s", clientApiID, isForModifying ? "write" : "read");
  }

  private void acquireOuterLock(final String clientApiID, final int timeoutInMillis, final boolean isForModifying) {
    final String outerLockID = getOuterLockID(clientApiID, isForModifying);
    // A fair semaphore with one permit serves waiters in arrival order and allows only one holder
    // per key.
    Semaphore outerLock = locks.computeIfAbsent(outerLockID, k -> new Semaphore(1, true));

    try {
      // A zero or negative timeout makes tryAcquire fail at once unless the permit is free.
      if (!outerLock.tryAcquire(timeoutInMillis, TimeUnit.MILLISECONDS)) {
        log.trace("{}: outer lock timeout", outerLockID);
        throw new ExclusiveAccessRequestTimeoutException(
            String.format("SCM API reservation timed out for %s", clientApiID));
      }
      log.trace("{}: outer lock acquired", outerLockID);
    } catch(InterruptedException e) {
      log.trace("{}: outer lock interrupted", outerLockID);
      Thread.currentThread().interrupt();
      throw new ExclusiveAccessRequestInterruptedException(
          String.format("SCM API reservation interrupted for %s", clientApiID));
    }
  }

  private void releaseOuterLock(final String clientApiID, final boolean isForModifying) {
    final String outerLockID = getOuterLockID(clientApiID, isForModifying);
    Semaphore outerLock = locks.get(outerLockID);
    if (outerLock != null) {
      outerLock.release();
      log.trace("{}: outer lock released", outerLockID);
    }
  }

  private void acquireInnerLock(final String clientApiID, final int timeoutInMillis, final boolean isForModifying)
  {
    // This lock is shared by read and write reservations of the same id, so at most one
    // reservation of either kind is active at a time.
    Semaphore innerLock = locks.computeIfAbsent(clientApiID, k -> new Semaphore(1, true));

    try {
      if (!innerLock.tryAcquire(timeoutInMillis, TimeUnit.MILLISECONDS)) {
        log.trace("{}: inner lock timeout", clientApiID);
        // The outer lock is already held at this point, so it is given back before throwing.
        releaseOuterLock(clientApiID, isForModifying);
        throw new ExclusiveAccessRequestTimeoutException(
            String.format("SCM API reservation timed out for %s", clientApiID));
      }
      log.trace("{}: inner lock acquired", clientApiID);
    } catch(InterruptedException e) {
      log.trace("{}: inner lock interrupted", clientApiID);
      releaseOuterLock(clientApiID, isForModifying);
      Thread.currentThread().interrupt();
      throw new ExclusiveAccessRequestInterruptedException(
          String.format("SCM API reservation interrupted for %s", clientApiID));
    }
  }

  private void handleModificationDelay(final String clientApiID, final boolean isForModifying, final long customDelay)
      throws InterruptedException
  {
    if (isForModifying) {
      Long lastModifyingRequestCompletionTime = lastModificationCompletionTimes.get(clientApiID);
      // No recorded completion means no earlier modifying call for this id, so no delay applies.
      if (lastModifyingRequestCompletionTime != null) {
        long timeSinceLastModification = System.currentTimeMillis() - lastModifyingRequestCompletionTime;
        // Example: interval 725, customDelay 100, and a last modification that ended 300 ms ago
        // give 725 + 100 - 300 = 525 ms of sleep. After 900 ms the result is negative and no sleep
        // happens.
        long delay = customDelay + modificationIntervalMilliSeconds - timeSinceLastModification;
        if (delay > 0) {
          log.trace("{}: sleeping for modification delay {}ms", clientApiID, delay);
          Thread.sleep(delay);
        }
      }
    }
  }
}
