/*
 * Restores NuGet API keys during migration: it fetches the whole key list from the source
 * configuration endpoint, deletes every existing key in the "NuGetApiKey" domain, then persists
 * each fetched key again. For each entry, the stored key is run through the password helper's
 * decrypt step, and its principals become a Shiro principal collection through the translator,
 * using the current step context. If one entry fails, the failure is logged and that entry is
 * skipped, so the rest are still restored.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.config.PrincipalCollectionTranslator;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.PasswordHelper;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Ingester for nuget configuration.
 * This allows restoring the API Keys for nuget users.
 */
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(NugetApiKeyIngester.NAME)
@Singleton
public class NugetApiKeyIngester
    extends ConfigurationIngesterSupport
{
  /**
   * Serves both as the bean qualifier and as the configuration name passed to the endpoint's get
   * call.
   */
  public static final String NAME = "nuget.apikey";

  /**
   * One key as received from the source: the principal groups that own it and the key in its
   * stored form; either may be null.
   */
  @VisibleForTesting
  public record NugetApiKeyXO(List<PrincipalCollectionTranslator.PrincipalsXO> principals, String apiKey) {
  }

  /**
   * Typed endpoint whose get call returns the list of key entries for a configuration name.
   */
  @VisibleForTesting
  public interface NugetApiKeyEndpoint
      extends Endpoint<List<NugetApiKeyXO>>
  {
  }

  private final ApiKeyLowLevelService apiKeyService;

  private final PasswordHelper passwordHelper;

  private final PrincipalCollectionTranslator principalCollectionTranslator;

  @Inject
  public NugetApiKeyIngester(final ApiKeyLowLevelService apiKeyService,
                             final PasswordHelper passwordHelper,
                             final PrincipalCollectionTranslator principalCollectionTranslator)
  {
    this.apiKeyService = checkNotNull(apiKeyService);
    this.passwordHelper = checkNotNull(passwordHelper);
    this.principalCollectionTranslator = checkNotNull(principalCollectionTranslator);
  }

  @Override
  public void ingest() {
    StepContext context = StepContext.getCurrent();
    // The support class's get helper supplies the endpoint and token; an empty list still leads to
    // every NuGet key being deleted below.
    List<NugetApiKeyXO> keys = this.get(NugetApiKeyEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    // the assumption is the config GET returns all nuget api keys at once, so we ingest them all as "overwrite"
    // (clear the slate then add).
    apiKeyService.deleteApiKeys("NuGetApiKey");

    // The delete has already run, so an entry that fails in this loop leaves its user with no
    // NuGet key at all.
    for (NugetApiKeyXO xo : keys) {
      //gather the list of principals for logging purposes
      List<String> userPrincipals = xo.principals() == null ? List.of() : xo.principals().stream()
              .filter(Objects::nonNull).filter(px -> px.getPrincipals() != null)
              .flatMap(px -> px.getPrincipals().stream()
                      .map(PrincipalCollectionTranslator.PrincipalXO::getPrincipalName)).collect(Collectors.toList());
      // The joined names are used only in the failure logs, e.g. ["alice","bob"] gives "alice,
      // bob", or an empty string when principals are null.
      String user = String.join(", ", userPrincipals);
      try {
        //decrypt the password, convert it to the character array needed later
        char[] apiKeyChars = passwordHelper.tryDecrypt(checkNotNull(xo.apiKey())).toCharArray();

        //create new apikey for the domain/user
        PrincipalCollection principals = principalCollectionTranslator.translate(xo.principals(), context);
        // Persisted under the same domain name that was cleared above, so the overwrite covers
        // exactly this domain.
        apiKeyService.persistApiKey("NuGetApiKey", principals, apiKeyChars);
      } catch (Exception e) {
        // Catching Exception also covers a null apiKey, which checkNotNull rejects with
        // NullPointerException, as well as decryption and translation errors.
        log.warn("Failed to upgrade NuGet API-Key for \"{}\", ignoring", user, e);
        // Repeated into the step context so the skipped user also appears in the migration's own
        // progress log.
        context.log("Failed to upgrade NuGet API-Key for \"%s\", ignoring", user);
      }
    }
  }
}
