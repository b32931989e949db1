package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.Time;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tokens handed out in handshake responses, each usable once to log in to the broker, and only until it
 * expires.
 */
@Named
@Singleton
public class TokenCache
    extends ComponentSupport
{
  @NonNls
  private static final String CPREFIX = "${smartproxy.tokenCache";

  private final Cache<String, Boolean> tokens;

  @Inject
  public TokenCache(final @Named(CPREFIX + ".expireAfter:-5m}") Time expireAfter) {
    log.debug("Tokens expire after: {}", expireAfter);
    this.tokens = CacheBuilder.newBuilder()
        .expireAfterWrite(expireAfter.toMillis(), TimeUnit.MILLISECONDS)
        .build();
  }

  public void add(final String token) {
    tokens.put(checkNotNull(token), Boolean.TRUE);
  }

  /**
   * Takes the token out; false when it was never handed out, already used or expired.
   */
  public boolean remove(final String token) {
    return tokens.asMap().remove(checkNotNull(token)) != null;
  }
}
