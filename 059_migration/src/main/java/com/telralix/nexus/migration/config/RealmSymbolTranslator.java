/*
 * Maps legacy realm symbols to realm names through one fixed lookup table; translate is the only
 * entry point, and it logs each lookup.
 */
package com.telralix.nexus.migration.config;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Map.entry;

/**
 * {@link Component} to translate old symbol to new realm names.
 */
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class RealmSymbolTranslator
    extends ComponentSupport
{
  /**
   * Map.ofEntries builds an immutable table and rejects duplicate keys, so a repeated symbol would
   * fail when the class is initialised.
   */
  private static final Map<String, String> MAPPING = Map.ofEntries(
      entry("nexus-authenticating", "NexusAuthenticatingRealm"),
      entry("nexus-authorizing", "NexusAuthorizingRealm"),
      entry("rutauth", "rutauth-realm"),
      entry("crowd", "Crowd"),
      entry("user-token", "User-Token-Realm"),
      entry("nuget", "NuGetApiKey"),
      entry("ldap", "LdapRealm")
  );

  @Nullable
  public String translate(final String symbol) {
    checkNotNull(symbol);
    String result = MAPPING.get(symbol);
    log.info("Translate {} -> {}", symbol, result);
    return result;
  }
}
