/*
 * Implements the user-token service on top of one user-token capability and a record store. The
 * enabled state, the expiration flag, the expiration days and content protection are read from the
 * capability and written back to it, while token records are created, looked up, listed, counted
 * and removed through the store. Most record operations first check that the capability is
 * enabled. Creation pairs one pass-code with freshly randomized name-codes and retries on store
 * collisions up to a configured limit. Events are posted after creations and after explicit
 * removals that deleted something.
 */
package com.telralix.nexus.usertoken.plugin.apikey.internal;

import com.google.common.base.Throwables;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.NameCodeGenerator;
import com.telralix.nexus.usertoken.plugin.encoding.PassCodeGenerator;
import com.telralix.nexus.usertoken.plugin.helper.UserTokenHelper;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityConfiguration;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityDescriptor;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenSecurityRealmManager;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import jakarta.inject.Provider;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.usertoken.event.UserTokenAdminCreatedEvent;
import org.sonatype.nexus.security.usertoken.event.UserTokenDeletedEvent;
import org.sonatype.nexus.security.usertoken.event.UserTokenEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;

/**
 * Default {@link UserTokenService} implementation.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenServiceImpl
    extends StateGuardLifecycleSupport
    implements UserTokenService
{
  /**
   * Opening of a Spring property placeholder; the constructor appends the key and a default after
   * the colon, so the attempt limit resolves to 10 when the property is unset.
   */
  private static final String CPREFIX = "${usertoken.userTokenServiceImpl";

  private final SecurityHelper securityHelper;

  private final UserPrincipalsHelper principalsHelper;

  private final UserTokenStore store;

  /**
   * Created once from the crypto helper and used only to salt name-codes with a random long.
   */
  private final SecureRandom random;

  private final CapabilityRegistry capabilities;

  /**
   * Resolved through get() on each generation call, so every name-code and pass-code uses whatever
   * strategy the provider supplies at that moment.
   */
  private final Provider<EncodingStrategy> encodingStrategy;

  private final NameCodeGenerator nameCodeGenerator;

  private final PassCodeGenerator passCodeGenerator;

  /**
   * Upper bound on name-code collisions tolerated by createWithRetry before it gives up.
   */
  private final int maximumUniqueNameCodeAttempts;

  private final EventManager eventManager;

  /**
   * Used only at start, to enable the security realm.
   */
  private final UserTokenSecurityRealmManager userTokenSecurityRealmManager;

  /**
   * In-memory copy of the capability's protect-content setting, loaded in doStart and reset in
   * doStop; isProtectContent reads only this copy, never the capability properties.
   */
  private AtomicBoolean protectContent = new AtomicBoolean(false);

  @Autowired
  public UserTokenServiceImpl(final SecurityHelper securityHelper,
                              final UserPrincipalsHelper principalsHelper,
                              final CryptoHelper crypto,
                              final CapabilityRegistry capabilities,
                              final UserTokenStore store,
                              final Provider<EncodingStrategy> encodingStrategy,
                              final NameCodeGenerator nameCodeGenerator,
                              final PassCodeGenerator passCodeGenerator,
                              final EventManager eventManager,
                              final UserTokenSecurityRealmManager userTokenSecurityRealmManager,
                              @Value(CPREFIX + ".maximumUniqueNameCodeAttempts:10}") final int maximumUniqueNameCodeAttempts)
  {
    this.securityHelper = checkNotNull(securityHelper);
    this.principalsHelper = checkNotNull(principalsHelper);
    this.capabilities = checkNotNull(capabilities);
    this.store = checkNotNull(store);
    // Only the secure random is kept from the crypto helper; the helper itself is not stored.
    this.random = checkNotNull(crypto).createSecureRandom();
    this.encodingStrategy = checkNotNull(encodingStrategy);
    this.nameCodeGenerator = checkNotNull(nameCodeGenerator);
    this.passCodeGenerator = checkNotNull(passCodeGenerator);
    this.eventManager = checkNotNull(eventManager);
    this.userTokenSecurityRealmManager = checkNotNull(userTokenSecurityRealmManager);

    // A zero or negative limit fails construction with IllegalArgumentException, so the retry loop
    // always tolerates at least one collision.
    checkArgument(maximumUniqueNameCodeAttempts > 0);
    this.maximumUniqueNameCodeAttempts = maximumUniqueNameCodeAttempts;
    log.debug("Maximum unique name-code attempts: {}", maximumUniqueNameCodeAttempts);
  }

  /**
   * Finds the capability by type, including ones marked not exposed, and returns the first match;
   * with none registered it throws IllegalStateException, so every accessor that reads capability
   * properties fails the same way.
   */
  private CapabilityReference capabilityReference() {
    Collection<? extends CapabilityReference> refs;
    refs = capabilities.get(capabilities()
        .includeNotExposed()
        .withType(UserTokenCapabilityDescriptor.TYPE));
    checkState(!refs.isEmpty(), "User-token capability has been removed");
    return refs.iterator().next();
  }

  @Override
  public boolean isExpirationEnabled() {
    // A missing property or any value other than a case-insensitive "true" parses to false, so
    // expiration stays off unless it is set explicitly.
    return Boolean.parseBoolean(capabilityReference().context().properties().get("expirationEnabled"));
  }

  @Override
  public void setExpirationEnabled(boolean enable) {
    // Returns early when the value already matches, so no registry update is issued.
    if (isExpirationEnabled() == enable) {
      return;
    }

    CapabilityContext cctx = capabilityReference().context();
    // Starts from the current capability properties, changes one setting, and writes the whole map
    // back while keeping the capability's id, enabled state and notes.
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
    config.setExpirationEnabled(enable);

    try {
      capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
    }
    catch (Exception e) {
      // Unchecked exceptions from the registry propagate as they are; checked ones are wrapped in
      // RuntimeException, a pattern repeated in the other registry and generator calls.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public Optional<Integer> getExpirationDays() {
    String expirationTimeString = capabilityReference().context().properties().get("expirationDays");
    // An absent or empty property gives empty; a non-numeric value makes parseInt throw
    // NumberFormatException.
    if (expirationTimeString == null || expirationTimeString.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(Integer.parseInt(expirationTimeString));
  }

  @Override
  public Optional<Long> calculateExpirationTimestamp() {
    // Returns empty when the current subject has no record; otherwise the days setting must exist,
    // whether or not expiration is enabled, or IllegalStateException is thrown.
    UserTokenRecord userTokenRecord = getCurrentUserToken();
    if (userTokenRecord == null) {
      return Optional.empty();
    }
    int expirationDays = getExpirationDaysWithValidation();
    return Optional.of(UserTokenHelper.getExpirationTimeStamp(userTokenRecord, expirationDays));
  }

  @Override
  public void setExpirationDays(int expirationDays) {
    // An unset value counts as 0 here, so passing 0 while the days are unset changes nothing.
    if (getExpirationDays().orElse(0) == expirationDays) {
      return;
    }

    CapabilityContext cctx = capabilityReference().context();
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
    config.setExpirationDays(expirationDays);

    try {
      capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isEnabled() {
    // Resolves the capability id first, then reads that capability's context again from the
    // registry by id to get its enabled state.
    return capabilities.get(capabilityReference().context().id()).context().isEnabled();
  }

  @Override
  public void setEnabled(final boolean enable) {
    log.debug("Enabled: {}", enable);
    try {
      // Enabling and disabling go through the registry by capability id rather than through a
      // property update.
      if (enable) {
        capabilities.enable(capabilityReference().context().id());
      }
      else {
        capabilities.disable(capabilityReference().context().id());
      }
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Guard called before most record operations; throws IllegalStateException while the capability
   * is disabled.
   */
  private void ensureEnabled() {
    checkState(isEnabled(), "User-token feature is not enabled");
  }

  @Override
  public boolean isProtectContent() {
    return protectContent.get();
  }

  @Override
  public void setProtectContent(final boolean enable) {
    // Compares against the in-memory flag; this method writes only the capability and does not
    // change the in-memory flag itself.
    if (isProtectContent() == enable) {
      return;
    }

    CapabilityContext cctx = capabilityReference().context();
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
    config.setProtectContent(enable);

    try {
      capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public EncodingStrategy getEncodingStrategy() {
    return encodingStrategy.get();
  }

  @Override
  public int getRecordCount() {
    // Counts every stored record, expired or not, without the enabled check.
    return store.size();
  }

  //
  // Lifecycle
  //

  @Override
  protected void doStart() throws Exception {
    // Enable the security realm at startup, unless this instance is replicating.
    if (!EventHelper.isReplicating()) {
      userTokenSecurityRealmManager.enableSecurityRealm();
    }

    // Protect-content is read from the capability once here, so later capability changes reach the
    // in-memory flag only when doStart runs again.
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(capabilityReference().context().properties());

    log.debug("Protect content: {}", config.isProtectContent());
    protectContent.set(config.isProtectContent());
  }

  @Override
  protected void doStop() throws Exception {
    // Clears the flag so a stopped service reports content protection as off.
    protectContent.set(false);
  }

  //
  // API
  //

  @Override
  public UserTokenRecord current(final boolean create) {
    // Expiry is checked before creation: an expired record makes this return null even when create
    // is true, and only an absent record leads to a new one for the current subject.
    ensureEnabled();
    PrincipalCollection principals = securityHelper.subject().getPrincipals();
    UserTokenRecord record = doGet(principals);
    if (isExpired(record)) {
      return null;
    }
    if (record == null && create) {
      record = create(principals);
    }
    return record;
  }

  @Override
  public boolean isExpired(final UserTokenRecord tokenRecord) {
    // Expiry is judged only while the feature flag is on, and a null record is never expired, so a
    // missing lookup result can be passed in directly.
    if (!isExpirationEnabled()) {
      return false;
    }
    if (tokenRecord == null) {
      return false;
    }
    int expirationDays = getExpirationDaysWithValidation();
    return UserTokenHelper.isTokenExpired(tokenRecord, expirationDays);
  }

  /**
   * Turns a missing days setting into IllegalStateException for the paths that need a number of
   * days.
   */
  private Integer getExpirationDaysWithValidation() {
    return getExpirationDays().orElseThrow(() -> new IllegalStateException(
        "User Token Expiration is enabled, but Expiration Days value is missing"));
  }

  @Override
  public UserTokenRecord get(final String userName, final String realm) {
    ensureEnabled();
    return doGet(userName, realm);
  }

  @Override
  public List<UserTokenRecord> get(@Nullable final Date since) {
    ensureEnabled();
    // A null date reaches the store as null instead of being converted.
    return store.get(Optional.ofNullable(since)
        .map(DateHelper::toOffsetDateTime)
        .orElse(null));
  }

  @Override
  public UserTokenRecord create() {
    ensureEnabled();
    PrincipalCollection principals = securityHelper.subject().getPrincipals();
    // Replaces the current subject's token: an existing record is removed first, which posts a
    // deletion event if the store deleted anything, and then a fresh record is created.
    UserTokenRecord record = doGet(principals);
    if (record != null) {
      remove(principals);
    }
    record = create(principals);
    return record;
  }

  private UserTokenRecord doGet(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    log.debug("Getting record for: {} and realm {}", userName, realm);
    return store.get(userName, realm);
  }

  /**
   * Looks up by the whole principal collection; the realm names are joined only when debug logging
   * is on.
   */
  private UserTokenRecord doGet(final PrincipalCollection principals) {
    checkNotNull(principals);
    if (log.isDebugEnabled()) {
      log.debug("Getting record for: {} and any of the realms {}", UserNameHelper.get(principals), String.join(",",
          principals.getRealmNames()));
    }
    return store.get(principals);
  }

  private String createNameCode(final String userName) {
    try {
      // The '#' and a random long give a different input on each attempt for the same user, for
      // example "alice#42" and then "alice#-7", which is what lets a retry escape a collision.
      String tmp = userName + "#" + random.nextLong();
      return nameCodeGenerator.generate(encodingStrategy.get(), tmp);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private char[] createPassCode() {
    try {
      return passCodeGenerator.generate(encodingStrategy.get());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public UserTokenRecord create(final PrincipalCollection principals) {
    checkNotNull(principals);
    ensureEnabled();
    log.debug("Creating user-token record for: {}", principals);
    return createWithRetry(principals, null, null);
  }

  @Override
  public UserTokenRecord create(final PrincipalCollection principals, final String creatorUserId, final String creatorRealm) {
    checkNotNull(principals);
    ensureEnabled();
    log.debug("Creating user-token record for: {} by admin: {}@{}", principals, creatorUserId, creatorRealm);
    return createWithRetry(principals, creatorUserId, creatorRealm);
  }

  private UserTokenRecord createWithRetry(final PrincipalCollection principals, final String creatorUserId, final String creatorRealm) {
    // The pass-code is generated once and reused across retries; only the name-code is regenerated
    // after a collision.
    char[] passCode = createPassCode();

    // use raw username to generate the new name-code
    String userName = UserNameHelper.get(principals);

    // Determine if this is an admin creating on behalf of another user
    boolean isAdminCreation = creatorUserId != null && creatorRealm != null;

    // retry if name-code collides with an existing UserToken
    int count = 0;
    // The loop ends by returning a record, by IllegalStateException after too many collisions, or
    // on interruption during back-off; with the default limit of 10, the eleventh collision makes
    // count 11 and fails the check, so at most 11 inserts are tried.
    for (;;) {
      String nameCode = createNameCode(userName);
      try {
        UserToken token = new UserToken(nameCode, passCode);
        UserTokenRecord record;

        if (isAdminCreation) {
          // On the admin path the record is built with the creator, and the creator is also handed
          // to the store's add.
          record = store.newUserTokenRecordWithCreator(principals, token, creatorUserId, creatorRealm);
          store.add(record, creatorUserId, creatorRealm);
          log.debug("Added record mapping: {} -> {} by admin: {}@{}", userName, nameCode, creatorUserId, creatorRealm);

          // Post admin creation event
          String targetRealm = principals.getRealmNames().isEmpty() ? null : principals.getRealmNames().iterator().next();
          // The event carries the target realm computed just above: the first realm name in the
          // collection's iteration order, or null when the collection has no realms.
          eventManager.post(new UserTokenAdminCreatedEvent(
              userName, targetRealm, creatorUserId, creatorRealm, nameCode));
        } else {
          // On the self-service path only a generic CREATED event is posted, with no user name or
          // code attached.
          record = store.newUserTokenRecord(principals, token);
          store.add(record);
          log.debug("Added record mapping: {} -> {}", userName, nameCode);

          // Post regular creation event
          eventManager.post(new UserTokenEvent(UserTokenEvent.UserTokenEventTypes.CREATED));
        }
        return record;
      } catch (DuplicateUserTokenException e) {
        // Only a duplicate reported by the store is retried; any other exception from generation
        // or the store leaves the method at once.
        count++;
        checkState(count <= maximumUniqueNameCodeAttempts,
            "Failed to create user-token record; giving up after %s attempts", count);
        log.debug("Detected name-code collision for '{}'; retrying", nameCode);
        // On interrupt, the thread's interrupt status is restored and creation stops.
        try {
          // brief back-off before retrying
          Thread.sleep(100);
        }
        catch (InterruptedException e1) {
          Thread.currentThread().interrupt();
          throw new IllegalStateException("Interrupted while creating user-token record", e1);
        }
      }
    }
  }

  @Override
  public void insert(final UserTokenRecordXO userTokenRecordXO, final boolean overwrite) throws DuplicateUserTokenException {
    // Rebuilds a token and a principal collection from an exported record, with no enabled check
    // and no event.
    UserToken token = new UserToken(userTokenRecordXO.getNameCode(), userTokenRecordXO.getPassCode());
    SimplePrincipalCollection principals = new SimplePrincipalCollection();

    // Load up the collection
    userTokenRecordXO.getPrincipalCollection().keySet()
        .forEach(realmName -> userTokenRecordXO.getPrincipalCollection()
            .get(realmName)
            .forEach(principal -> principals.add(principal, realmName)));

    // The original creation time from the export is kept rather than the current time.
    UserTokenRecord record = store.newUserTokenRecord(principals, token,
        DateHelper.toOffsetDateTime(userTokenRecordXO.getCreated()));

    // With overwrite an existing record is replaced; otherwise store.add is used, and a duplicate
    // surfaces as the DuplicateUserTokenException this method declares.
    if (overwrite) {
      store.addOrReplace(record);
      log.debug("Added/replaced usertoken record for principal {}", record.getUserName());
    }
    else {
      store.add(record);
      log.debug("Added usertoken record for principal {}", record.getUserName());
    }
  }

  @Override
  public void remove(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    ensureEnabled();
    log.debug("Removing record for: {} and source {}", userName, realm);
    // An event is posted only when the store reports at least one deletion, carrying that count
    // and the user name.
    int deleted = store.remove(userName, realm);
    if (deleted > 0) {
      eventManager.post(new UserTokenDeletedEvent(UserTokenEvent.UserTokenEventTypes.DELETED, deleted, userName));
    }
  }

  @Override
  public void remove(final String userName, final Set<String> realms) {
    checkNotNull(userName);
    checkNotNull(realms);
    ensureEnabled();
    if (log.isDebugEnabled()) {
      log.debug("Removing record for: userId {} and realms {}", userName, String.join(",", realms));
    }
    // Removes the user's records across all given realms in one store call.
    int deleted = store.remove(userName, realms);
    if (deleted > 0) {
      eventManager.post(new UserTokenDeletedEvent(UserTokenEvent.UserTokenEventTypes.DELETED, deleted, userName));
    }
  }

  @Override
  public void remove(final PrincipalCollection principal) {
    checkNotNull(principal);
    ensureEnabled();
    log.debug("Removing record for: {}", principal);
    int deleted = store.remove(principal);
    if (deleted > 0) {
      // The event names the user by the string form of the primary principal.
      eventManager.post(new UserTokenDeletedEvent(UserTokenEvent.UserTokenEventTypes.DELETED, deleted, principal.getPrimaryPrincipal().toString()));
    }
  }

  @Override
  public void removeAll() {
    // Logged before the enabled check, so this line appears even when the call then fails.
    log.info("Removing all records");
    ensureEnabled();
    // The ALL_DELETED event is posted only when the store's cleared count is positive.
    int deleted = store.clear();
    if (deleted > 0) {
      eventManager.post(new UserTokenDeletedEvent(UserTokenEvent.UserTokenEventTypes.ALL_DELETED, deleted));
    }
  }

  @Override
  public void removeInvalid() {
    log.debug("Removing invalid records");
    ensureEnabled();
    int count = 0;
    // A record whose principals no longer resolve to a user (UserNotFoundException from the status
    // lookup) is removed by user name and its realm set through remove, which posts its own event;
    // any other exception stops the sweep.
    for (UserTokenRecord record : store.records()) {
      try {
        principalsHelper.getUserStatus(record.getPrincipals());
      }
      catch (UserNotFoundException e) {
        remove(record.getUserName(), record.getPrincipals().getRealmNames());
        count++;
      }
    }
    log.debug("Removed {} invalid records", count);
  }

  @Override
  public UserTokenRecord getByUserToken(final UserToken token) {
    // Delegates straight to the store with no enabled check and no expiry check.
    return store.getByUserToken(token);
  }

  @Override
  public void cleanup() {
    log.debug("Cleaning up expired tokens api key.");
    // Unlike the other removal paths, cleanup needs no enabled capability and posts no event.
    if (!isExpirationEnabled()) {
      log.debug("User token expiration disabled.");
      return;
    }

    Optional<Integer> expiration = getExpirationDays();
    if (!expiration.isPresent()) {
      log.debug("User token expiration in days not set.");
      return;
    }

    // The cutoff is now minus the configured days in the system default offset; for example, with
    // 30 days the store's date-based remove receives the moment 30 days ago.
    OffsetDateTime expirationDate = OffsetDateTime.now().minusDays(expiration.get());
    store.remove(expirationDate);
  }

  /**
   * Like current(false) but without the expiry check, so an expired record is still returned,
   * which calculateExpirationTimestamp relies on.
   */
  public UserTokenRecord getCurrentUserToken() {
    ensureEnabled();
    PrincipalCollection principals = securityHelper.subject().getPrincipals();
    return doGet(principals);
  }

  @Override
  public List<UserTokenRecord> list(@Nullable final String realmFilter, @Nullable final String userIdFilter, final boolean includeExpired, final int skip, final int limit) {
    ensureEnabled();

    // Use store-level filtering when an exact userID is provided.
    // NOTE: does not work for wildcard case (e.g., startsWith, contains, endsWith)
    if (userIdFilter != null) {
      // The store fetch is oversized because its results are filtered again here before paging;
      // skip 20 and limit 50 with a realm give max(1000, 70*10) = 1000 rows, while skip 100 and
      // limit 100 give 2000.
      int bufferMultiplier = realmFilter != null ? 10 : 5;
      int fetchLimit = Math.max(1000, (skip + limit) * bufferMultiplier);

      Collection<UserTokenRecord> tokens = store.recordsFiltered(realmFilter, userIdFilter, 0, fetchLimit);
      // The user name and realm are matched case-insensitively, and skip and limit apply after
      // filtering, so paging counts only matching, and optionally unexpired, records.
      return tokens.stream()
          .filter(token -> token.getUserName().equalsIgnoreCase(userIdFilter))
          .filter(token -> realmFilter == null || token.getPrincipals().getRealmNames().stream().anyMatch(r -> r.equalsIgnoreCase(realmFilter)))
          .filter(token -> includeExpired || !isExpired(token))
          .skip(skip)
          .limit(limit)
          .collect(Collectors.toList());
    }

    // For realm-only filter, filter all records in memory
    if (realmFilter != null) {
      // Loads every record and matches realm names case-insensitively in memory.
      Collection<UserTokenRecord> allTokens = store.records();
      return allTokens.stream()
          .filter(token -> token.getPrincipals().getRealmNames().stream().anyMatch(r -> r.equalsIgnoreCase(realmFilter)))
          .filter(token -> includeExpired || !isExpired(token))
          .skip(skip)
          .limit(limit)
          .collect(Collectors.toList());
    }

    if (includeExpired) {
      // No filters and includes all records (however will have a limit)
      Collection<UserTokenRecord> tokens = store.recordsFiltered(null, null, skip, limit);
      // With no filters and expired records included, paging is pushed to the store and its
      // collection is returned as a List.
      return (List<UserTokenRecord>) tokens;
    }
    else {
      // No filters but exclude expired tokens
      Collection<UserTokenRecord> allTokens = store.records();
      // Expiry is judged per record, so all records are loaded and paging is applied after
      // filtering.
      return allTokens.stream()
          .filter(token -> !isExpired(token))
          .skip(skip)
          .limit(limit)
          .collect(Collectors.toList());
    }
  }

  @Override
  public int count(@Nullable final String realmFilter, @Nullable final String userIdFilter, final boolean includeExpired) {
    ensureEnabled();

    // Use store-level filtering when an exact userID is provided.
    // NOTE: does not work for wildcard case (e.g., startsWith, contains, endsWith)
    if (userIdFilter != null) {
      int bufferMultiplier = realmFilter != null ? 10 : 5;
      // The fetch size here does not depend on paging: max(10000, 10*1000) and max(10000, 5*1000)
      // both give 10000, so at most 10000 store rows are examined for a user filter.
      int fetchLimit = Math.max(10000, bufferMultiplier * 1000);

      Collection<UserTokenRecord> tokens = store.recordsFiltered(realmFilter, userIdFilter, 0, fetchLimit);
      return (int) tokens.stream()
          .filter(token -> token.getUserName().equalsIgnoreCase(userIdFilter))
          .filter(token -> realmFilter == null || token.getPrincipals().getRealmNames().stream().anyMatch(r -> r.equalsIgnoreCase(realmFilter)))
          .filter(token -> includeExpired || !isExpired(token))
          .count();
    }

    // For realm-only filter, filter all records in memory
    if (realmFilter != null) {
      Collection<UserTokenRecord> allTokens = store.records();
      // Same realm matching as list, counting the matches instead of paging them.
      return (int) allTokens.stream()
          .filter(token -> token.getPrincipals().getRealmNames().stream().anyMatch(r -> r.equalsIgnoreCase(realmFilter)))
          .filter(token -> includeExpired || !isExpired(token))
          .count();
    }

    // Without filters and with expired records included, the total comes straight from store.size,
    // the same figure getRecordCount returns.
    if (includeExpired) {
      // No filters and includes all records - return total count
      return store.size();
    }
    else {
      // No filters but exclude expired tokens - need to iterate
      Collection<UserTokenRecord> allTokens = store.records();
      // Every record is loaded and checked, and each isExpired call reads the capability again to
      // see whether expiration is enabled.
      return (int) allTokens.stream()
          .filter(token -> !isExpired(token))
          .count();
    }
  }
}
