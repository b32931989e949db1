/*
 * Drives the migration of one repository: init binds the repository, the firewall item context,
 * the item filter, the progress log and the store token, and only then do getters, scan, record
 * and extract work. scan wraps the subclass's doScan, writes RUNNING, then CANCELLED, FINISHED or
 * FAILED to the store, and keeps the scanning and canceled flags that cancel, isCanceled and
 * getStatus read. record persists each accepted item change and stamps the item with the token.
 * extract turns a stored change back into a ChangeDetail by resolving the item locally and
 * following links. Items that vanished turn into the *_DELETED change types.
 */
package com.telralix.nexus.migrationagent.repository;

import com.google.common.collect.EvictingQueue;
import com.telralix.nexus.migrationagent.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migrationagent.util.AttributesMap;

import java.util.Queue;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.item.ContentLocator;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.item.uid.IsInternalAttribute;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.scheduling.TaskInterruptedException;
import org.sonatype.scheduling.TaskUtil;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagate;
import static com.google.common.collect.Queues.synchronizedQueue;
import static com.telralix.nexus.migrationagent.repository.ChangeType.CREATE;
import static com.telralix.nexus.migrationagent.repository.ChangeType.CREATE_DELETED;
import static com.telralix.nexus.migrationagent.repository.ChangeType.UPDATE;
import static com.telralix.nexus.migrationagent.repository.ChangeType.UPDATE_DELETED;
import static com.telralix.nexus.migrationagent.repository.RepositoryScanStatus.CANCELLED;
import static com.telralix.nexus.migrationagent.repository.RepositoryScanStatus.FAILED;
import static com.telralix.nexus.migrationagent.repository.RepositoryScanStatus.FINISHED;
import static com.telralix.nexus.migrationagent.repository.RepositoryScanStatus.RUNNING;

public abstract class RepositoryMigratorSupport
    extends ComponentSupport
    implements RepositoryMigrator
{
  /**
   * Attribute key that record() writes the migrator's token under on each recorded item, so a
   * later walk can recognise items that are already recorded.
   */
  public static final String A_MIGRATION_RECORDED_TOKEN = "migration.recorded_token";

  /**
   * Becomes true only after every field in init is assigned, and is volatile so other threads
   * calling the getters see a completed init.
   */
  private volatile boolean initialized = false;

  private Repository repository;

  private String token;

  /**
   * Holds only the 64 newest entries; see init.
   */
  private Queue<ProgressEntry> progressLog;

  private StorageItemFilter itemFilter;

  /**
   * Opaque per-repository context from the firewall facade, created once in init and handed back
   * on every maybeAddItemAttributes call.
   */
  private Object firewallItemMigrationContext;

  private RepositoryMigrationStore store;

  /**
   * Volatile so that a cancel() on one thread is seen by a scan on another thread polling
   * isCanceled().
   */
  private volatile boolean canceled = false;

  private volatile boolean scanning = false;

  private FirewallMigrationFacade firewallMigrationFacade;

  @Override
  public void init(final Repository repository) {
    // init may succeed only once per instance.
    checkState(!initialized, "Already initialized");
    this.repository = repository;

    // initialize facades
    firewallItemMigrationContext = firewallMigrationFacade.createItemMigrationContext(repository);

    itemFilter = createItemFilter();
    checkState(itemFilter != null);

    // The evicting queue drops the oldest entry once full, so after 65 progress calls the first
    // one is gone; the synchronized wrapper guards each single add or read.
    progressLog = synchronizedQueue(EvictingQueue.<ProgressEntry>create(64));

    // The token comes from the store per repository and is the value later stamped on recorded
    // items.
    token = getStore().token(repository);
    log.info("Token: {}", token);

    // Set last, so if the store lookup throws, the instance stays uninitialized and init can be
    // called again.
    initialized = true;

    progress("Initialized");
  }

  protected void ensureInitialized() {
    checkState(initialized, "Not initialized");
  }

  @Override
  public Repository getRepository() {
    ensureInitialized();
    return repository;
  }

  @Override
  public String getToken() {
    ensureInitialized();
    return token;
  }

  /**
   * Set the migration store.
   */
  @Inject
  public void setStore(final RepositoryMigrationStore store) {
    this.store = checkNotNull(store);
  }

  /**
   * Get the migration store.
   */
  protected RepositoryMigrationStore getStore() {
    checkState(store != null);
    return store;
  }

  @Override
  public void cancel() {
    // Cancellation only applies while a scan runs; a call when idle is ignored, and repeated calls
    // log and add progress only once.
    if (scanning && !canceled) {
      log.info("Cancel requested");
      canceled = true;
      progress("Canceled");
    }
  }

  @Override
  public boolean isCanceled() {
    // Two sources of cancellation: an explicit cancel() or an interrupted task, which the task
    // utility reports by throwing; either one latches the flag until the next scan() resets it.
    if (!canceled) {
      try {
        TaskUtil.checkInterruption();
      }
      catch (TaskInterruptedException e) {
        log.info("Cancellation inferred from task framework: {}", e.toString());
        canceled = true;
        progress("Canceled: %s", e.toString());
      }
    }
    return canceled;
  }

  @Override
  public boolean isScanning() {
    return scanning;
  }

  @Override
  public void scan() throws Exception {
    ensureInitialized();

    // Clearing canceled here stops an earlier cancellation from aborting the new scan; between
    // scans the flag remains, so getStatus keeps reporting "Canceled".
    scanning = true;
    canceled = false;
    progress("Scan starting");
    try {
      Repository repository = getRepository();
      log.info("Scanning repository: {}", repository.getId());
      store.updateScanStatus(repository, RUNNING);
      doScan(repository);

      // Cancellation is cooperative: doScan returns normally, and only the flag decides between
      // CANCELLED and FINISHED.
      if (canceled) {
        log.info("Scan aborted due to cancellation");
        store.updateScanStatus(repository, CANCELLED);
      }
      else {
        log.info("Scan finished normally");
        store.updateScanStatus(repository, FINISHED);
      }
    }
    catch (Exception e) {
      log.info("Scan aborted due to exception", e);
      // The failure is stored as FAILED before rethrowing; propagate rethrows unchecked exceptions
      // as they are and wraps checked ones in a RuntimeException.
      store.updateScanStatus(repository, FAILED);
      progress("Exception: %s", e);
      throw propagate(e);
    }
    finally {
      // Runs on every path, so cancel() has no effect after the scan ends, whatever the outcome.
      scanning = false;
      progress("Scan stopped");
    }
  }

  /**
   * Subclass scan body; it should poll isCanceled() and return early to honour cancellation.
   */
  protected abstract void doScan(Repository repository) throws Exception;

  /**
   * Create a filter to prevent some items from being processed.
   *<p>
   * Default implementation will only prevent {@code isInternal} items from being processed.
   */
  protected StorageItemFilter createItemFilter() {
    return new StorageItemFilter()
    {
      @Override
      public boolean accept(final StorageItem item) {
        // Items whose uid carries the internal flag are rejected; all others pass.
        return !item.getRepositoryItemUid().getBooleanAttributeValue(IsInternalAttribute.class);
      }
    };
  }

  /**
   * Access the item filter.
   */
  protected final StorageItemFilter getItemFilter() {
    checkState(itemFilter != null);
    return itemFilter;
  }

  /**
   * Set the firewall migration facade.
   */
  @Inject
  public void setFirewallMigrationFacade(final FirewallMigrationFacade firewallMigrationFacade) {
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  @Override
  public void record(final ChangeType type, final StorageItem item) throws Exception {
    checkNotNull(type);
    checkNotNull(item);
    ensureInitialized();

    // Rejected items are skipped silently: nothing is stored and the item is not stamped.
    if (getItemFilter().accept(item)) {
      log.trace("Recording: {} {}", type, item);
      progress("Recording %s %s", type, item.getPath());

      // The store write comes before the stamp, so if it throws, the item stays unstamped and a
      // later walk records it again.
      getStore().record(type, getRepository(), item);

      // mark the item as recorded
      item.getRepositoryItemAttributes().put(A_MIGRATION_RECORDED_TOKEN, getToken());
      // Persists the changed attributes; without this the token stamp would exist only on the
      // in-memory item.
      getRepository().getAttributesHandler().storeAttributes(item);
    }
  }

  @Override
  public ChangeDetail extract(final ChangeRecord change) throws Exception {
    checkNotNull(change);
    ensureInitialized();

    log.trace("Extracting: {}", change);
    progress("Extracting %s %s", change.getType(), change.getItemPath());

    // The detail starts with the change's type and path; types other than CREATE and UPDATE are
    // returned with just these two fields.
    ChangeDetail detail = new ChangeDetail();
    detail.setType(change.getType());
    detail.setPath(change.getItemPath());

    switch (detail.getType()) {
      case CREATE:
      case UPDATE:
        // see if item was deleted
        StorageFileItem item = resolveItem(change.getItemPath());
        // A null result means the item is no longer in local storage.
        if (item != null) {
          // record asset details
          extract(detail, item);

          // add any self-registered attributes
          firewallMigrationFacade.maybeAddItemAttributes(detail, repository, item, firewallItemMigrationContext);
        }
        else {
          // mark as deleted
          if (detail.getType() == CREATE) {
            detail.setType(CREATE_DELETED);
          }
          else if (detail.getType() == UPDATE) {
            detail.setType(UPDATE_DELETED);
          }
        }
        break;

      default:
        // ignore
    }

    return detail;
  }

  /**
   * Overridable hook that builds every request used by resolveItem and dereferenceLink.
   */
  protected ResourceStoreRequest request(final String path) {
    return new ResourceStoreRequest(path);
  }

  @Nullable
  private StorageFileItem resolveItem(final String itemPath) throws Exception {
    ResourceStoreRequest request = request(itemPath);
    // Local-only, so resolving never fetches content from a remote.
    request.setRequestLocalOnly(true);

    try {
      StorageItem item = repository.retrieveItem(true, request);

      // A link is replaced by its target, and the target then carries the link's uid.
      if (item instanceof StorageLinkItem) {
        RepositoryItemUid originalItemUid = item.getRepositoryItemUid();

        // dereference links
        item = dereferenceLink((StorageLinkItem) item);

        // keep the uid of the link itself
        item.setRepositoryItemUid(originalItemUid);
      }

      // The cast sits inside the try, so a non-file item raises a ClassCastException, which is
      // wrapped like any other failure.
      return (StorageFileItem) item;
    }
    catch (ItemNotFoundException e) {
      log.trace("Storage-item vanished: {}; ignoring", request, e);
      // not an error; if it disappears after the recorded change, then consider it has done no harm
      return null;
    }
    catch (Exception e) {
      throw new StorageItemMigrationException(repository, request, e);
    }
  }

  private StorageItem dereferenceLink(final StorageLinkItem link) throws Exception {
    ResourceStoreRequest request = request(link.getTarget().getPath());
    // Chaining the link's context as parent makes the target retrieval run within the same request
    // context as the link.
    request.getRequestContext().setParentContext(link.getItemContext());
    request.setRequestLocalOnly(true);
    return link.getTarget().getRepository().retrieveItem(true, request);
  }

  /**
   * Called only for an item that still resolves, after link dereferencing; fills the detail with
   * subclass-specific data.
   */
  protected abstract void extract(ChangeDetail detail, StorageFileItem item) throws Exception;

  /**
   * Extract a asset from the given storage-item.
   *
   * @see AssetDetail
   */
  protected void extractAsset(final AssetDetail asset, final StorageFileItem item) throws Exception {
    Attributes attributes = item.getRepositoryItemAttributes();

    // custom
    AttributesMap custom = asset.attributes("custom");
    // Copies every stored attribute, including the recorded token and the digest keys.
    custom.backing().putAll(attributes.asMap());

    // content
    AttributesMap content = asset.attributes("content");
    // Each time goes through timestamp(), so a zero value becomes null instead of the epoch.
    content.set("last_updated", timestamp(item.getModified()));
    content.set("last_accessed", timestamp(item.getLastRequested()));
    content.set("last_verified", timestamp(item.getRemoteChecked()));
    content.set("size", item.getLength());
    content.set("content_type", item.getMimeType());

    // checksums
    AttributesMap checksum = asset.attributes("checksum");
    // Checksums are read from the stored attributes, not computed, and are null when the attribute
    // is absent.
    checksum.set("md5", attributes.get(StorageFileItem.DIGEST_MD5_KEY));
    checksum.set("sha1", attributes.get(StorageFileItem.DIGEST_SHA1_KEY));
  }

  @Nullable
  @Override
  public ContentLocator content(final String itemPath) throws Exception {
    // Follows the same rule as extract: a vanished item yields null instead of an error.
    StorageFileItem item = resolveItem(itemPath);
    if (item != null) {
      return item.getContentLocator();
    }
    return null;
  }

  @Override
  public String getStatus() {
    // Order matters: the canceled flag outranks scanning, so a cancelled scan that is still
    // running reports "Canceled".
    if (canceled) {
      return "Canceled";
    }
    if (scanning) {
      return "Scanning";
    }
    return "Ready";
  }

  @Override
  public Queue<ProgressEntry> getProgressLog() {
    return progressLog;
  }

  /**
   * Append an entry to the progress log.
   */
  protected void progress(final String message, final Object... args) {
    progressLog.add(new ProgressEntry(message, args));
  }

  @Nullable
  protected static String timestamp(final long value) {
    // Example: 0 gives null; any other value gives the Joda DateTime ISO-8601 string in the
    // default time zone.
    return value == 0 ? null : new DateTime(value).toString();
  }
}
