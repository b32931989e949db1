/*
 * Manages per-user token records, each pairing a generated name code with a pass code, in a store,
 * and allows store work only while security is on and the service is started. Starting puts the
 * user-token realm first in the realm list, sets the enabled flag and reads the protect-content
 * setting from the capability configuration; stopping clears both flags. setEnabled and
 * setProtectContent never set the flags themselves but change the capability through the registry,
 * so the cached flags change only in doStart and doStop. It also issues one-time auth tickets and
 * decides, from the User-Agent header, whether a content request is restricted.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.collect.Lists;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.NameCodeGenerator;
import com.telralix.nexus.usertoken.plugin.encoding.PassCodeGenerator;
import com.telralix.nexus.usertoken.plugin.store.DuplicateNameCodeException;
import com.telralix.nexus.usertoken.plugin.store.RecordNotFoundException;
import com.telralix.nexus.usertoken.plugin.store.UserTokenStore;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import nl.bitwalker.useragentutils.Browser;
import nl.bitwalker.useragentutils.BrowserType;
import nl.bitwalker.useragentutils.UserAgent;

import org.apache.shiro.subject.PrincipalCollection;
import org.jetbrains.annotations.NonNls;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.filter.authc.NexusContentRestrictionConstituent;
import org.sonatype.security.SecuritySystem;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagate;
import static org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder.capabilities;

/**
 * User-token {@link UserTokenService} implementation.
 *
 */
@Named
@Singleton
public class UserTokenServiceImpl
    extends LifecycleSupport
    implements UserTokenService, NexusContentRestrictionConstituent
{
  /**
   * Prefix of the configuration placeholders built in the constructor, where each key is closed
   * with ':-default}' to give the value used when the property is unset, e.g. the attempts limit
   * falls back to 10.
   */
  @NonNls
  private static final String CPREFIX = "${usertoken.userTokenServiceImpl"; // partial

  private final SecuritySystem security;

  private final UserPrincipalsHelper principalsHelper;

  private final UserTokenStore store;

  /**
   * Created once from the crypto helper and reused; its only use is to make each name-code input
   * different.
   */
  private final SecureRandom random;

  private final CapabilityRegistry capabilities;

  private final Provider<EncodingStrategy> encodingStrategy;

  private final NameCodeGenerator nameCodeGenerator;

  private final PassCodeGenerator passCodeGenerator;

  private final AuthTicketGenerator authTicketGenerator;

  private final AuthTicketCache authTicketCache;

  /**
   * Number of name-code collisions create tolerates before it gives up; the constructor requires
   * it to be above zero.
   */
  private final int maximumUniqueNameCodeAttempts;

  /**
   * When false, every request counts as restricted while content protection is on, without looking
   * at the User-Agent.
   */
  private final boolean restrictByUserAgent;

  /**
   * Passed unchanged as the second argument of the store lookup, which decides what it allows.
   */
  private final boolean allowLookupByUserName;

  /**
   * True only between doStart and doStop; ensureEnabled checks it before any record operation.
   */
  private AtomicBoolean enabled = new AtomicBoolean(false);

  /**
   * Cached copy of the capability's protect-content setting, read at start and cleared at stop;
   * isContentRestricted reads it on every request.
   */
  private AtomicBoolean protectContent = new AtomicBoolean(false);

  @Inject
  public UserTokenServiceImpl(final SecuritySystem security,
                              final UserPrincipalsHelper principalsHelper,
                              final CryptoHelper crypto,
                              final CapabilityRegistry capabilities,
                              final UserTokenStore store,
                              final Provider<EncodingStrategy> encodingStrategy,
                              final NameCodeGenerator nameCodeGenerator,
                              final PassCodeGenerator passCodeGenerator,
                              final AuthTicketGenerator authTicketGenerator,
                              final AuthTicketCache authTicketCache,
                              final @Named(CPREFIX + ".maximumUniqueNameCodeAttempts:-10}") int maximumUniqueNameCodeAttempts,
                              final @Named(CPREFIX + ".restrictByUserAgent:-true}") boolean restrictByUserAgent,
                              final @Named(CPREFIX + ".allowLookupByUserName:-true}") boolean allowLookupByUserName)
  {
    this.security = checkNotNull(security);
    this.principalsHelper = checkNotNull(principalsHelper);
    this.capabilities = checkNotNull(capabilities);
    this.store = checkNotNull(store);
    this.random = checkNotNull(crypto).createSecureRandom();
    this.encodingStrategy = checkNotNull(encodingStrategy);
    this.nameCodeGenerator = checkNotNull(nameCodeGenerator);
    this.passCodeGenerator = checkNotNull(passCodeGenerator);
    this.authTicketGenerator = checkNotNull(authTicketGenerator);
    this.authTicketCache = checkNotNull(authTicketCache);

    // A value of zero or less fails here with IllegalArgumentException instead of letting create
    // give up on its first collision.
    checkArgument(maximumUniqueNameCodeAttempts > 0);
    this.maximumUniqueNameCodeAttempts = maximumUniqueNameCodeAttempts;
    log.debug("Maximum unique name-code attempts: {}", maximumUniqueNameCodeAttempts);

    this.restrictByUserAgent = restrictByUserAgent;
    log.debug("Restrict by User-Agent: {}", restrictByUserAgent);

    this.allowLookupByUserName = allowLookupByUserName;
    log.debug("Allow lookup by user-name: {}", allowLookupByUserName);
  }

  /**
   * Looks the capability up by type on each call and returns the first one found; with none
   * registered it throws IllegalStateException, so every caller fails the same way once the
   * capability is removed.
   */
  private CapabilityReference capabilityReference() {
    Collection<? extends CapabilityReference> refs = capabilities.get(
        capabilities().withType(UserTokenCapabilityDescriptor.TYPE)
    );
    checkState(!refs.isEmpty(), "User-token capability has been removed");
    return refs.iterator().next();
  }

  @Override
  public boolean isEnabled() {
    return enabled.get();
  }

  /**
   * Asks the registry to enable or disable the capability rather than touching the enabled flag;
   * checked exceptions are rethrown unchecked by propagate.
   */
  @Override
  public void setEnabled(final boolean enable) {
    log.debug("Enabled: {}", enable);
    try {
      if (enable) {
        capabilities.enable(capabilityReference().context().id());
      }
      else {
        capabilities.disable(capabilityReference().context().id());
      }
    }
    catch (Exception e) {
      throw propagate(e);
    }
  }

  /**
   * Precondition for the record operations: throws IllegalStateException if global security is off
   * or this service is not started.
   */
  private void ensureEnabled() {
    checkState(security.isSecurityEnabled(), "Security is not enabled");
    checkState(enabled.get(), "User-token feature is not enabled");
  }

  @Override
  public boolean isProtectContent() {
    return protectContent.get();
  }

  /**
   * Compares with the cached flag so an unchanged value causes no update. Otherwise it copies the
   * current capability properties, changes only protect-content and writes them back with the
   * existing enabled state and notes; the cached flag itself is not changed here.
   */
  @Override
  public void setProtectContent(final boolean enable) {
    if (isProtectContent() != enable) {
      CapabilityContext cctx = capabilityReference().context();
      UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
      config.setProtectContent(enable);
      try {
        capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
      }
      catch (Exception e) {
        throw propagate(e);
      }
    }
  }

  @Override
  public boolean isRealmConfigured() {
    // Realm id must match the literal added in maybeConfigureRealm.
    return security.getRealms().contains("User-Token-Realm");
  }

  /**
   * Add user-token realm to the front of configured realms if needed.
   */
  private void maybeConfigureRealm() throws InvalidConfigurationException {
    List<String> realms = security.getRealms();
    if (!realms.contains("User-Token-Realm")) {
      // The new list puts the user-token realm first and keeps the existing realms in their order
      // after it, e.g. [A, B] becomes [User-Token-Realm, A, B].
      List<String> newRealms = Lists.newArrayListWithCapacity(realms.size() + 1);
      newRealms.add("User-Token-Realm");
      newRealms.addAll(realms);

      log.info("Configuring user-token security realm");
      security.setRealms(newRealms);
    }
  }

  @Override
  public EncodingStrategy getEncodingStrategy() {
    return encodingStrategy.get();
  }

  @Override
  public int getRecordCount() {
    return store.size();
  }

  @Override
  protected void doStart() throws Exception {
    // The realm is configured before the flag is set, so if setRealms throws, start fails with the
    // service still disabled.
    maybeConfigureRealm();
    enabled.set(true);

    // initialize from configuration
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(
        capabilityReference().context().properties()
    );
    log.debug("Protect content: {}", config.isProtectContent());
    this.protectContent.set(config.isProtectContent());
  }

  @Override
  protected void doStop() throws Exception {
    // With protectContent false, isContentRestricted returns false for every request after a stop.
    this.enabled.set(false);
    this.protectContent.set(false);
  }

  @Override
  public UserTokenRecord lookup(final String userNameOrCode) {
    checkNotNull(userNameOrCode);
    ensureEnabled();

    log.debug("Looking up record for: {}", userNameOrCode);

    // A missing record gives null instead of an exception; any other exception from the store
    // passes through.
    UserTokenRecord record = null;
    try {
      record = store.lookup(userNameOrCode, allowLookupByUserName);
    }
    catch (RecordNotFoundException e) {
      // pass
    }

    log.debug("Record: {}", record);
    return record;
  }

  @Override
  public UserTokenRecord current(final boolean create) {
    ensureEnabled();

    // The user name comes from the calling subject's principals, so the record is always the
    // caller's own.
    PrincipalCollection principals = security.getSubject().getPrincipals();
    String userName = UserNameHelper.get(principals);

    // get or create record
    UserTokenRecord record = doGet(userName);
    // A record is created only if none exists and create is true; otherwise a missing record is
    // returned as null.
    if (record == null && create) {
      record = create(principals);
    }

    return record;
  }

  @Override
  public UserTokenRecord get(final String userName) {
    ensureEnabled();
    return doGet(userName);
  }

  private UserTokenRecord doGet(final String userName) {
    checkNotNull(userName);

    log.debug("Getting record for: {}", userName);
    return store.get(userName);
  }

  /**
   * Input is the user name, '#' and a fresh random long, e.g. 'bob#12345', so each retry in create
   * yields a different input to the generator.
   */
  private String createNameCode(final String userName) {
    try {
      // tmp = "{userName}#{random}"
      String tmp = userName + "#" + random.nextLong();
      return nameCodeGenerator.generate(encodingStrategy.get(), tmp);
    }
    catch (Exception e) {
      throw propagate(e);
    }
  }

  private char[] createPassCode() {
    try {
      return passCodeGenerator.generate(encodingStrategy.get());
    }
    catch (Exception e) {
      throw propagate(e);
    }
  }

  @Override
  public UserTokenRecord create(final PrincipalCollection principals) {
    checkNotNull(principals);
    ensureEnabled();

    log.debug("Creating user-token record for: {}", principals);

    // The pass code is made once and reused on every retry; only the name code is generated again
    // after a collision.
    char[] passCode = createPassCode();
    String userName = UserNameHelper.get(principals);

    // With a limit of 10, collisions 1 to 10 retry and the 11th makes count 11 and fails the
    // checkState, so add runs at most 11 times.
    int count = 0; // keep track of how many times we have failed
    while (true) {
      String nameCode = createNameCode(userName);
      try {
        UserToken token = new UserToken(nameCode, passCode);
        UserTokenRecord record = new UserTokenRecord(principals, token);
        store.add(record);
        log.debug("Added record mapping: {} -> {}", userName, nameCode);

        return record;
      }
      catch (DuplicateNameCodeException e) {
        // name-code collision, try again after a short delay

        // check times we have tried before to avoid infinite loop
        count++;
        checkState(count <= maximumUniqueNameCodeAttempts,
            "Failed to create user-token record; giving up after %s attempts", count);

        log.debug("Detected name-code collision for '{}'; retrying", nameCode);
        try {
          // Waits 100 ms before generating the next name code.
          Thread.sleep(100);
        }
        catch (InterruptedException e1) {
          // Restores the interrupt flag before failing so callers further up can still see the
          // interrupt.
          Thread.currentThread().interrupt();
          throw new IllegalStateException("Interrupted while creating user-token record", e1);
        }
      }
    }
  }

  @Override
  public void remove(final String userName) {
    checkNotNull(userName);
    ensureEnabled();

    log.debug("Removing record for: {}", userName);
    store.remove(userName);
  }

  @Override
  public void removeAll() {
    log.debug("Removing all records");
    ensureEnabled();

    store.clear();
  }

  @Override
  public void removeInvalid() {
    log.debug("Removing invalid records");
    ensureEnabled();

    int count = 0;
    // Only UserNotFoundException marks a record as invalid; any other exception from the status
    // check stops the sweep and propagates. Each removal goes through remove, which checks
    // ensureEnabled again.
    for (UserTokenRecord record : store.records()) {
      try {
        // this will throw UserNotFoundException if the record does not have a respective user
        principalsHelper.getUserStatus(record.getPrincipals());
      }
      catch (UserNotFoundException e) {
        remove(record.getUserName());
        count++;
      }
    }

    log.debug("Removed {} invalid records", count);
  }

  /**
   * Ticket operations make no ensureEnabled check, so they run even when security is off or the
   * service is stopped.
   */
  @Override
  public String createAuthTicket() {
    String ticket = authTicketGenerator.generate();
    authTicketCache.add(ticket);
    return ticket;
  }

  @Override
  public boolean redeemAuthTicket(final String ticket) {
    checkNotNull(ticket);
    // Redeeming removes the ticket from the cache and returns the cache's answer.
    return authTicketCache.remove(ticket);
  }

  /**
   * Checks run in a fixed order: protection off gives false, the User-Agent check being off gives
   * true, a missing header gives true, and only then is the parsed browser examined.
   */
  @Override
  public boolean isContentRestricted(final ServletRequest request) {
    // if content protection is not enabled then skip
    if (!isProtectContent()) {
      return false;
    }

    // if ua-based check-is not enabled then assume restricted
    if (!restrictByUserAgent) {
      return true;
    }

    // if we could not lookup user-agent assume restricted
    String userAgentHeader = getUserAgent(request);
    if (userAgentHeader == null) {
      return true;
    }

    // if no known browser, or browser-type is not a known browser, assume restricted
    UserAgent userAgent = UserAgent.parseUserAgentString(userAgentHeader);
    Browser browser = userAgent.getBrowser();
    BrowserType browserType = browser.getBrowserType();
    log.debug("User-agent: {}, Browser: {}, Browser-type: {}", userAgentHeader, browser, browserType);
    // The browser value is checked before the browser type, so BOT, DOWNLOAD and UNKNOWN are
    // restricted whatever their type.
    switch (browser) {
      case BOT:
      case DOWNLOAD:
      case UNKNOWN:
        return true;
    }
    // Only these three types are unrestricted; any other type falls through to the restricted
    // default.
    switch (browserType) {
      case WEB_BROWSER:
      case MOBILE_BROWSER:
      case TEXT_BROWSER:
        return false;
    }

    // default is content is restricted
    return true;
  }

  /**
   * A request that is not HTTP yields null, which isContentRestricted treats as restricted.
   */
  private String getUserAgent(final ServletRequest request) {
    if (request instanceof HttpServletRequest) {
      return ((HttpServletRequest)request).getHeader("User-Agent");
    }
    return null;
  }
}
