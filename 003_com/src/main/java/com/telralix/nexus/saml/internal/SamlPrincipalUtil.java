package com.telralix.nexus.saml.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.security.role.RoleIdentifier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.stereotype.Component;

/**
 * Some utilities for working with {@link Saml2AuthenticatedPrincipal} and {@link Mapping}
 *
 */
@Component
@ConditionalOnEdition(pro = true)
public class SamlPrincipalUtil
    extends ComponentSupport
{
  private final SamlDeploymentManager samlDeployment;

  /**
   * Private; the instance is created by Spring through autowiring.
   */
  @Autowired
  private SamlPrincipalUtil(final SamlDeploymentManager samlDeployment)
  {
    this.samlDeployment = Preconditions.checkNotNull(samlDeployment);
  }

  /**
   * Extracts the user name from the given {@link Saml2AuthenticatedPrincipal}. The
   * method considers {@link Mapping#getUsernameAttributeName()} for looking up the username
   * via original assertion name or a mapped Friendly Name.
   */
  @Nullable
  public String getUserName(final Saml2AuthenticatedPrincipal samlPrincipal, final Mapping mapping)
  {
    // Falls back to the principal's own name when neither the direct nor the friendly-mapped
    // attribute has a value.
    return extractAttribute(samlPrincipal, mapping.getUsernameAttributeName())
        .orElseGet(samlPrincipal::getName);
  }

  /**
   * Retrieves the set of groups found in the {@link Saml2AuthenticatedPrincipal}. Uses
   * the {@link Mapping#getGroupsAttributeName()} to look up group names in original
   * assertion name or a mapped Friendly Name.
   */
  public Set<String> extractGroups(final Saml2AuthenticatedPrincipal samlPrincipal, final Mapping mapping) {
    // LinkedHashSet removes duplicates between the direct and friendly lookups and keeps
    // first-seen order.
    Set<String> groups = new LinkedHashSet<>();

    // Unlike single-valued lookups, both the direct name and the friendly-mapped name are read and
    // merged. Direct "dev","ops" plus mapped "ops","" give [dev, ops].
    List<String> samlGroups = samlPrincipal.getAttribute(mapping.getGroupsAttributeName());
    Optional.ofNullable(samlGroups)
        .ifPresent(groups::addAll);

    // Optional.ofNullable also covers a null list returned by getAttribute for a mapped name.
    Optional.ofNullable(extractFriendlyAttributes(samlPrincipal, mapping.getGroupsAttributeName()))
        .ifPresent(groups::addAll);

    // Blank entries are dropped so they never become empty role ids.
    groups.removeIf(StringUtils::isBlank);

    return groups;
  }

  /**
   *
   * @return the groups as role identifiers with the source set to 'SAML'
   */
  public Set<RoleIdentifier> extractRoleIdentifiers(final Saml2AuthenticatedPrincipal samlPrincipal, final Mapping mapping) {
    // Collected into a plain set, so the order from extractGroups is not kept.
    return extractGroups(samlPrincipal, mapping).stream()
        .map(group -> new RoleIdentifier("SAML", group))
        .collect(Collectors.toSet());
  }

  /**
   * Looks up the value of an AttributeName. First assumes the AttributeName is the actual
   * attribute name (not mapped), and if that doesn't find a value, attempt to map the
   * AttributeName to a urn value using the attributeMapping.
   */
  @VisibleForTesting
  Optional<String> extractAttribute(
      final Saml2AuthenticatedPrincipal samlPrincipal,
      final String attributeName)
  {
    // assume the actual name first, then look for the mapped name
    Optional<String> attribute = Optional.ofNullable(samlPrincipal.getFirstAttribute(attributeName));
    // The friendly lookup runs only when the direct name has no first value.
    return attribute.or(() -> extractFriendlyAttribute(samlPrincipal, attributeName));
  }

  /**
   * Attempts to look up the attributeName value by mapping the name to a friendly one.
   *
   * @return an {@link Optional} containing the attribute value, or {@link Optional#empty()} if either the map could not be loaded, the attribute was not mapped or the value was not found
   */
  private Optional<String> extractFriendlyAttribute(
      final Saml2AuthenticatedPrincipal samlPrincipal,
      final String attributeName)
  {
    Map<String, String> friendlyNameMapping = samlDeployment.getFriendlyNameMapping();
    if (friendlyNameMapping == null) {
      return Optional.empty();
    }

    if (log.isTraceEnabled()) {
      log.trace("Extracting {} from {} with friendlyMapping {}", attributeName, samlPrincipal, friendlyNameMapping);
    }

    // The mapping is keyed by the configured name; its value is the name used in the assertion.
    return Optional.ofNullable(friendlyNameMapping.get(attributeName))
        .map(samlPrincipal::getFirstAttribute);
  }

  private List<String> extractFriendlyAttributes(
      final Saml2AuthenticatedPrincipal samlPrincipal,
      final String attributeName
  ) {
    Map<String, String> friendlyNameMapping = samlDeployment.getFriendlyNameMapping();
    if (friendlyNameMapping == null) {
      // Empty rather than null so callers can add the result directly.
      return List.of();
    }

    String unfriendlyName = friendlyNameMapping.get(attributeName);
    if (unfriendlyName == null) {
      return List.of();
    }

    return samlPrincipal.getAttribute(unfriendlyName);
  }

  /**
   * Convert the given {@link Saml2AuthenticatedPrincipal} to a new {@link SamlUser} entity.
   *
   * @param samlPrincipal the principal object coming from the SAML assertion
   * @param mapping the object defining how keys in {@code samlPrincipal} need to be used
   * @param samlUser the entity to be populated with the values coming from the principal
   * @return the populated {@code samlUser}
   */
  public SamlUser toNewSamlUser(final Saml2AuthenticatedPrincipal samlPrincipal, final Mapping mapping, final SamlUser samlUser) {
    // The id comes from the username lookup, falling back to the principal's name.
    samlUser.setId(getUserName(samlPrincipal, mapping));
    mapAttributes(samlPrincipal, mapping, samlUser);
    return samlUser;
  }

  /**
   * Only values actually found are written; missing or unmapped attributes leave the user's
   * existing values as they are.
   */
  public void mapAttributes(final Saml2AuthenticatedPrincipal samlPrincipal, final Mapping mapping, final SamlUser samlUser) {
    mapAttribute(samlPrincipal, mapping::getEmailAttributeName, samlUser::setEmail);
    mapAttribute(samlPrincipal, mapping::getFirstNameAttributeName, samlUser::setFirstName);
    mapAttribute(samlPrincipal, mapping::getLastNameAttributeName, samlUser::setLastName);
  }

  private void mapAttribute(
      final Saml2AuthenticatedPrincipal samlPrincipal,
      final Supplier<String> attributeNameSupplier,
      final Consumer<String> attributeValueConsumer)
  {
    // A null attribute name in the mapping skips the lookup entirely.
    Optional.ofNullable(attributeNameSupplier.get())
        .ifPresent(attributeName -> extractAttribute(samlPrincipal, attributeName)
            .ifPresent(attributeValueConsumer));
  }
}
