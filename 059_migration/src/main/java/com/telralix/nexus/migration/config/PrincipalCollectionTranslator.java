/*
 * The list of PrincipalsXO, one per realm symbol of the older server, is walked in order. Each
 * symbol goes through RealmSymbolTranslator, and each principal name is added under the translated
 * realm to a single SimplePrincipalCollection.
 */
package com.telralix.nexus.migration.config;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.plan.StepContext;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Turns the principals of the older server (grouped by the symbol of their realm) into a principal collection of
 * this server's realms; principals of a realm this server does not know are left out, with a note in the step's log.
 */
@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class PrincipalCollectionTranslator
    extends ComponentSupport
{
  private final RealmSymbolTranslator realmSymbolTranslator;

  @Inject
  public PrincipalCollectionTranslator(final RealmSymbolTranslator realmSymbolTranslator) {
    this.realmSymbolTranslator = checkNotNull(realmSymbolTranslator);
  }

  public PrincipalCollection translate(final List<PrincipalsXO> principals, final StepContext context) {
    SimplePrincipalCollection result = new SimplePrincipalCollection();
    for (PrincipalsXO realmPrincipals : principals) {
      // A null from the translator marks a realm that this server does not know. That realm's
      // principals are skipped with a line in the step context's log instead of failing the whole
      // translation.
      String realm = realmSymbolTranslator.translate(realmPrincipals.getRealmName());
      if (realm == null) {
        context.log("Unknown realm %s, its principals are left out", realmPrincipals.getRealmName());
        continue;
      }
      for (PrincipalXO principal : realmPrincipals.getPrincipals()) {
        // The principal name is stored as given, keyed by this server's realm name. Two symbols
        // that translate to the same realm put their principals under that one realm.
        result.add(principal.getPrincipalName(), realm);
      }
    }
    // Throws IllegalArgumentException when nothing was added: an empty input list, only unknown
    // realms, or known realms whose principal lists are all empty.
    checkArgument(!result.isEmpty(), "No principal of a known realm");
    return result;
  }

  /**
   * The principals of one realm.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class PrincipalsXO
  {
    private String realmName;

    /**
     * Defaults to an empty immutable list, so a realm sent without principals adds nothing instead
     * of breaking the inner loop.
     */
    private List<PrincipalXO> principals = List.of();

    public String getRealmName() {
      return realmName;
    }

    public void setRealmName(final String realmName) {
      this.realmName = realmName;
    }

    public List<PrincipalXO> getPrincipals() {
      return principals;
    }

    public void setPrincipals(final List<PrincipalXO> principals) {
      this.principals = principals;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class PrincipalXO
  {
    private String principalName;

    public String getPrincipalName() {
      return principalName;
    }

    public void setPrincipalName(final String principalName) {
      this.principalName = principalName;
    }
  }
}
