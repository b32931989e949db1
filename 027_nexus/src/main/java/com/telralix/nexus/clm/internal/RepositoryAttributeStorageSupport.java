/*
 * Keeps each repository's firewall attributes (audit flag, audit and quarantine timestamps, last
 * server error) in a per-name concurrent cache that is loaded lazily from the subclass's
 * getFirewallAttributes on first read. Every getter goes through getAttribute and
 * getAttributesCache, and every setter builds a change map and hands it to saveAttributes, which
 * passes it to the subclass's saveFirewallAttributes. A second concurrent set records which
 * repositories carried a lastServerError when their attributes were loaded, and hasErrors reports
 * on it. When a repository name no longer resolves, writes are skipped and both the cache entry
 * and the error flag for that name are dropped.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.RepositoryAttributeStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * Base implementation of {@link RepositoryAttributeStorage}; reading, saving and removing
 * the attributes of a repository is handled in subclasses.
 */
public abstract class RepositoryAttributeStorageSupport
    extends ComponentSupport
    implements RepositoryAttributeStorage
{
  /**
   * Resolves names to repositories; a null lookup is treated as a deleted repository, which
   * triggers dropping its cached state.
   */
  private final RepositoryManager repositoryManager;

  /**
   * Filled once per name by computeIfAbsent; entries are only removed by cleanAttributesCache,
   * clearAttributes, disabling audit on a missing repository, or a save against a missing
   * repository.
   */
  private final Map<String, NestedAttributesMap> firewallAttributesCache;

  /**
   * Membership is recomputed only when a cache entry is loaded, or when a caller uses
   * updateErrorState.
   */
  private final Set<String> repositoriesInError;

  public RepositoryAttributeStorageSupport(final RepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.firewallAttributesCache = new ConcurrentHashMap<>();
    this.repositoriesInError = ConcurrentHashMap.newKeySet();
  }

  @Override
  public boolean isAuditEnabled(final String repositoryName) {
    return isAuditEnabled(repositoryName, false);
  }

  @Override
  public boolean isAuditEnabled(final String repositoryName, final boolean softGet) {
    // parseBoolean yields false for null, so a missing repository or absent key reads as audit
    // disabled.
    return Boolean.parseBoolean(getAttribute(repositoryName, "auditEnabled", softGet));
  }

  @Override
  public void setAuditEnabled(final String repositoryName, final boolean enable) {
    // Disabling audit on a repository that no longer exists has nothing to persist, so only the
    // local cache and error state are dropped.
    if (!enable && !isExisting(repositoryName)) {
      firewallAttributesCache.remove(repositoryName);
      repositoriesInError.remove(repositoryName);
      return;
    }

    boolean wasEnabled = isAuditEnabled(repositoryName);

    // Writes only on a change of state, so enabling an already enabled repository keeps its
    // original auditTimestamp.
    if (wasEnabled != enable) {
      Map<String, String> attributes = new HashMap<>();

      if (enable) {
        attributes.put("auditTimestamp", Long.toString(System.currentTimeMillis()));
      }
      else {
        // Disabling audit sends null for the audit timestamp, both quarantine timestamps and the
        // last server error.
        attributes.put("auditTimestamp", null);
        attributes.put("quarantineEnabledTimestamp", null);
        attributes.put("quarantineLastUpdateTimestamp", null);
        attributes.put("lastServerError", null);
      }

      attributes.put("auditEnabled", Boolean.toString(enable));

      saveAttributes(repositoryName, attributes);
    }
  }

  @Override
  @Nullable
  public Long getAuditTimestamp(final String repositoryName) {
    return AttributeUtils.tryParse(getAttribute(repositoryName, "auditTimestamp"), Long::valueOf);
  }

  @Override
  public void clearAuditTimestamp(final String repositoryName) {
    // Skips the save entirely when no audit timestamp is present.
    if(getAuditTimestamp(repositoryName) != null) {
      Map<String, String> attributes = new HashMap<>();
      attributes.put("auditTimestamp", null);
      saveAttributes(repositoryName, attributes);
    }
  }

  @Override
  public boolean isQuarantineEnabled(final String repositoryName) {
    // Quarantine has no flag of its own; it counts as enabled whenever getQuarantineEnabledTime
    // returns a non-null value.
    if(getQuarantineEnabledTime(repositoryName) != null){
      return true;
    }
    return false;
  }

  @Override
  @Nullable
  public Long getQuarantineEnabledTime(final String repositoryName) {
    return AttributeUtils.tryParse(getAttribute(repositoryName, "quarantineEnabledTimestamp"), Long::valueOf);
  }

  @Override
  public void setQuarantineEnabled(final String repositoryName, final boolean enable) {
    // Same change-only rule as audit: enabling stamps the current time, disabling sends null for
    // both quarantine timestamps, and the audit attributes are left alone.
    boolean wasEnabled = isQuarantineEnabled(repositoryName);

    if (wasEnabled != enable) {
      Map<String, String> attributes = new HashMap<>();

      if (enable) {
        long timestamp = System.currentTimeMillis();
        attributes.put("quarantineEnabledTimestamp", Long.toString(timestamp));
      }
      else {
        attributes.put("quarantineEnabledTimestamp", null);
        attributes.put("quarantineLastUpdateTimestamp", null);
      }

      saveAttributes(repositoryName, attributes);
    }
  }

  @Override
  public void forceSetQuarantineEnabled(final String repositoryName, final boolean enable, final long timestamp) {
    // The existing value is read only for the log line; the new timestamp is written even if it
    // equals the current one.
    String existingValue = getAttribute(repositoryName, "quarantineEnabledTimestamp");
    String newValue = Long.toString(timestamp);
    log.info("Overwriting REPOSITORY_QUARANTINE_ENABLED_TIMESTAMP_KEY in repository {}: {} to {}",
        repositoryName, existingValue, newValue);
    Map<String, String> attributes = new HashMap<>();
    attributes.put("quarantineEnabledTimestamp", newValue);
    saveAttributes(repositoryName, attributes);
  }

  /**
   * @return last time we successfully updated quarantine policy, else the quarantine enabled time, or null
   */
  @Override
  @Nullable
  public Long getQuarantineLastUpdateTimestamp(final String repositoryName) {
    Long timestamp = AttributeUtils.tryParse(getAttribute(repositoryName, "quarantineLastUpdateTimestamp"),
        Long::valueOf);
    // Example: with no last-update value and quarantine enabled at 1000, the result is 1000; with
    // neither, the result is null.
    return (timestamp != null) ? timestamp : getQuarantineEnabledTime(repositoryName);
  }

  /**
   * @param timestamp that we have successfully communicated the quarantine policy to CLM server
   */
  @Override
  public void setQuarantineLastUpdateTimestamp(final String repositoryName, final long timestamp) {
    // Ignored unless quarantine is enabled, so a last-update time is never recorded for a
    // repository without a quarantine enabled time.
    if (isQuarantineEnabled(repositoryName)) {
      Map<String, String> attributes = new HashMap<>();
      attributes.put("quarantineLastUpdateTimestamp", Long.toString(timestamp));
      saveAttributes(repositoryName, attributes);
    }
  }

  @Nullable
  @Override
  public String getLastServerError(final String repositoryName) {
    return getAttribute(repositoryName, "lastServerError");
  }

  @Override
  public void clearLastServerError(final String repositoryName) {
    setLastServerError(repositoryName, null);
  }

  @Override
  public void clearAttributes(final String repositoryName) {
    // For a live repository the subclass removes the stored attributes; otherwise only the local
    // cache entry and error flag are dropped.
    Repository repository = repositoryManager.get(repositoryName);
    if (repository != null) {
      removeFirewallAttributes(repository);
    }
    else {
      firewallAttributesCache.remove(repositoryName);
      repositoriesInError.remove(repositoryName);
    }
  }

  @Override
  public boolean hasErrors() {
    return !repositoriesInError.isEmpty();
  }

  /**
   * Forces the next read to reload from the subclass and to recompute the repository's error
   * state.
   */
  public void cleanAttributesCache(final String repositoryName) {
    firewallAttributesCache.remove(repositoryName);
  }

  /**
   * Returns whether the set changed, i.e. true only when the repository newly enters or leaves the
   * error state.
   */
  protected boolean updateErrorState(final String repositoryName, final @Nullable Object serverError) {
    if (serverError != null) {
      return repositoriesInError.add(repositoryName);
    }
    else {
      return repositoriesInError.remove(repositoryName);
    }
  }

  /**
   * Saves only for a repository that still resolves; a missing one has its cached and error state
   * discarded instead.
   */
  protected void saveAttributes(final String repositoryName, final Map<String, ?> attributeChanges) {
    Repository repository = repositoryManager.get(repositoryName);
    if (repository != null) {
      saveFirewallAttributes(repository, attributeChanges);
    }
    else {
      firewallAttributesCache.remove(repositoryName);
      repositoriesInError.remove(repositoryName);
    }
  }

  protected abstract void removeFirewallAttributes(final Repository repository);

  protected abstract NestedAttributesMap getFirewallAttributes(final Repository repository);

  protected abstract void saveFirewallAttributes(final Repository repository, final Map<String, ?> attributeChanges);

  private boolean isExisting(final String repositoryName) {
    if (repositoryManager.get(repositoryName) != null) {
      return true;
    }

    return false;
  }

  @Nullable
  private String getAttribute(final String repositoryName, final String key) {
    return getAttribute(repositoryName, key, false);
  }

  @Nullable
  private String getAttribute(final String repositoryName, final String key, final boolean softGet) {
    Supplier<Repository> repositorySupplier;

    // The supplier delays the lookup until getAttributesCache runs, so the choice between softGet
    // and get applies to every read.
    if (softGet) {
      repositorySupplier = () -> repositoryManager.softGet(repositoryName);
    } else {
      repositorySupplier = () -> repositoryManager.get(repositoryName);
    }

    NestedAttributesMap attributesCache = getAttributesCache(repositoryName, repositorySupplier);
    // Null when the repository does not resolve, so callers treat a missing repository the same as
    // an unset key.
    return (attributesCache != null) ? attributesCache.get(key, String.class) : null;
  }

  @Nullable
  private NestedAttributesMap getAttributesCache(final String repositoryName,
                                                 final Supplier<Repository> repositorySupplier) {
    Repository repository = repositorySupplier.get();

    if (repository != null) {
      // The repository is looked up on every call, even on a cache hit; the error state is
      // refreshed only when an entry is first loaded.
      return firewallAttributesCache.computeIfAbsent(repositoryName, name -> {
        NestedAttributesMap firewallAttributes = getFirewallAttributes(repository);
        updateErrorState(repositoryName, firewallAttributes.get("lastServerError"));
        return firewallAttributes;
      });
    }

    return null;
  }
}
