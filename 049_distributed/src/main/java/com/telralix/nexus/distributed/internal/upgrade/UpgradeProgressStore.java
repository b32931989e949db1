/*
 * Coordinates a cluster-wide upgrade lock and a stored upgrade result through a global key-value
 * store. setInProgress and clearInProgress first try a local ReentrantLock without waiting, then
 * run doSetInProgress or doClearInProgress through a Cooperation2 instance under the key
 * "upgrade_progress". The lock entry records the claiming node and the cluster time, and it counts
 * as held for five minutes only, after which another node may claim it. The result lives under a
 * separate key, and setResult and clearResult post an UpgradeResultChangedEvent whenever they
 * write or remove it.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Selector;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.time.Clock;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.kv.ValueType;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 *  A class used to handle upgrade locking mechanism.
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.zero.downtime.enabled", havingValue = "true")
public class UpgradeProgressStore
    extends ComponentSupport
{
  static final int TIMEOUT_MINUTES = 5;
  static final String UPGRADE_LOCK = "distributed_upgrade_lock";
  /**
   * Resolves to "distributed_upgrade_lock.result", so the result sits beside the lock entry but
   * under its own key, and removing one never removes the other.
   */
  static final String UPGRADE_RESULT = UPGRADE_LOCK + ".result";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final EventManager eventManager;

  private final NodeAccess nodeAccess;

  private final Clock clock;

  private final Lock upgradeLock;

  private final Cooperation2 cooperation;

  /**
   * JavaTimeModule is registered so the OffsetDateTime inside UpgradeData can be deserialized when
   * the entry is read back.
   */
  private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

  @Inject
  public UpgradeProgressStore(
      final GlobalKeyValueStore globalKeyValueStore,
      final EventManager eventManager,
      final NodeAccess nodeAccess,
      final Clock clock,
      final Cooperation2Selector cooperation2Selector,
      @Qualifier("distributed") @Nullable final Cooperation2Selector distributedCooperationSelector)
  {
    this.globalKeyValueStore = Preconditions.checkNotNull(globalKeyValueStore);
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.clock = Preconditions.checkNotNull(clock);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);

    this.upgradeLock = new ReentrantLock();

    // An injected distributed selector takes precedence; the default selector is used only when it
    // is null.
    Cooperation2Selector selector =
        distributedCooperationSelector != null ? distributedCooperationSelector : cooperation2Selector;

    this.cooperation = Preconditions.checkNotNull(selector.select())
        .configure()
        .build("distributed_upgrade_progress");
  }

  public boolean setInProgress() {

    // tryLock returns at once, so a concurrent call on this node gets false instead of blocking.
    if (!upgradeLock.tryLock()) {
      return false;
    }

    try {
      return cooperation
          .on(this::doSetInProgress)
          .checkFunction(() -> Optional.of(Boolean.FALSE))
          .cooperate("upgrade_progress");
    }
    catch (IOException e) {
      // An IOException from the cooperation is reported as a failed claim and returns false.
      log.warn("Failed to set in progress state", e);
      return false;
    }
    finally {
      upgradeLock.unlock();
    }
  }

  @VisibleForTesting
  boolean doSetInProgress() {
    // Only an unexpired entry blocks the claim; an entry older than five minutes is overwritten
    // below by this node's claim.
    boolean isInProgress = isPresent();
    if (isInProgress) {
      return false;
    }
    OffsetDateTime offsetDateTime = clock.clusterTime();
    globalKeyValueStore.setKey(new NexusKeyValue(UPGRADE_LOCK, ValueType.OBJECT,
        new UpgradeData(nodeAccess.getId(), offsetDateTime)));
    return true;
  }

  public void clearInProgress() {
    // If another thread on this node holds the local lock, the clear is skipped entirely and the
    // entry stays in place.
    if (!upgradeLock.tryLock()) {
      return;
    }

    try {
      cooperation
          .on(this::doClearInProgress)
          .checkFunction(() -> Optional.of(Boolean.FALSE))
          .cooperate("upgrade_progress");
    }
    catch (IOException e) {
      log.warn("Failed to set in progress state");
    }
    finally {
      upgradeLock.unlock();
    }
  }

  @VisibleForTesting
  boolean doClearInProgress() {
    // getUpgradeData already returns an Optional, so the outer Optional wraps it and the filter
    // tests the inner one. The key is removed only when the stored node id equals this node's id,
    // whatever the entry's age.
    Optional.ofNullable(getUpgradeData())
        .filter(progress ->
            progress
                .filter(upgradeData -> nodeAccess.getId().equals(upgradeData.getNodeId()))
                .isPresent()
        )
        .ifPresent(upgradeData -> globalKeyValueStore.removeKey(UPGRADE_LOCK));
    // Returns true whether or not anything was removed.
    return true;
  }

  public boolean isInProgress() {
    return isPresent();
  }

  public Optional<OffsetDateTime> getStartTime() {
    // Reads the raw entry without the timeout check, so an expired claim still yields its start
    // time while isInProgress returns false.
    return getUpgradeData()
        .map(UpgradeData::getInitiated);
  }

  private Optional<UpgradeData> getUpgradeData() {
    Optional<NexusKeyValue> key = globalKeyValueStore.getKey(UPGRADE_LOCK);

    if (key.isPresent()) {
      UpgradeData upgradeData = key.get().getAsObject(mapper, UpgradeData.class);
      return Optional.of(upgradeData);
    }
    return Optional.empty();
  }

  private boolean isPresent() {
    return getUpgradeData()
        .filter(progress -> {
          OffsetDateTime now = clock.clusterTime();
          OffsetDateTime initiated = progress.getInitiated();
          // Example: initiated 10:00 and now 10:04 gives a cutoff of 09:59, so the lock is held.
          // At 10:05 the cutoff is 10:00, which is not after itself, so exactly five minutes
          // already counts as expired.
          return initiated.isAfter(now.minusMinutes(TIMEOUT_MINUTES)); //timeout lock if it lasted over 5 minutes
        })
        .isPresent();
  }

  public Optional<ClusterDatabaseUpgradeResult> getResult() {
    return globalKeyValueStore.getKey(UPGRADE_RESULT)
        .map(val -> val.getAsObject(mapper, ClusterDatabaseUpgradeResult.class));
  }

  /**
   * Clears the stored result.
   *
   * @param forceClear clear the stored result, even if it is not recoverable
   * @return true if successfully cleared or if there is no result to clear. False if could not be cleared.
   */
  public boolean clearResult(final boolean forceClear) {
    Optional<ClusterDatabaseUpgradeResult> stored = getResult();

    // forceClear removes the key and posts the event even when nothing is stored. Without it, an
    // absent result fails isRecoverableResult and falls to the else branch.
    if (forceClear || isRecoverableResult(stored)) {
      globalKeyValueStore.removeKey(UPGRADE_RESULT);
      eventManager.post(new UpgradeResultChangedEvent());
      return true;
    }
    else {
      // Example: with no stored result this returns true; a stored result that is failed and not
      // recoverable returns false and is kept.
      return !stored.isPresent();
    }
  }

  public void setResult(final ClusterDatabaseUpgradeResult result) {
    Preconditions.checkNotNull(result);

    // Overwrites any earlier result under the same key.
    globalKeyValueStore.setKey(new NexusKeyValue(UPGRADE_RESULT, ValueType.OBJECT, result));
    eventManager.post(new UpgradeResultChangedEvent());
  }

  /**
   * Returns whether result is recoverable: either successful, or marked as recoverable.
   *
   * @return true if the result can be recovered from
   */
  private boolean isRecoverableResult(final Optional<ClusterDatabaseUpgradeResult> result) {
    return result
        .map(value -> value.isSuccessful() || value.isRecoverable())
        .orElse(false);
  }
}
