/*
 * Builds the RepositoryDTO list that is sent to Firewall from repositories, and reads such a list
 * back from JSON. Each repository's name, format and type are copied. Proxy repositories also get
 * audit and quarantine flags from an enabled Firewall audit capability, plus a flag from an npm
 * quarantine-removal attribute. Hosted repositories get a proprietary-components flag.
 */
package com.telralix.nexus.clm.firewall.onboarding.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.clm.dto.model.repository.RepositoryType;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Helper class that helps transform properties (InputStreamSuppliers) into various object used by the client.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(
    name = "nexus.firewall.onboarding.enabled",
    havingValue = "true",
    matchIfMissing = true
)
public class FirewallOnboardingClientHelper
{
  /**
   * Type token so Jackson keeps the RepositoryDTO element type when reading a JSON array.
   */
  private static final TypeReference<List<RepositoryDTO>> TYPE_REFERENCE_LIST_REPOSITORY_DTO =
      new TypeReference<List<RepositoryDTO>>()
      {
      };

  private static final String REMOVE_QUARANTINED_KEY = "removeQuarantinedVersions";

  private static final String COMPONENT_FIELD = "component";

  private static final String PROPRIETARY_COMPONENTS = "proprietaryComponents";

  private static final String NPM_FORMAT_NAME = "npm";

  private final CapabilityRegistry capabilityRegistry;

  private final ObjectMapper objectMapper;

  @Autowired
  public FirewallOnboardingClientHelper(
      final CapabilityRegistry capabilityRegistry,
      final ObjectMapper objectMapper)
  {
    this.capabilityRegistry = Objects.requireNonNull(capabilityRegistry);
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  /**
   * The supplier's stream is closed after reading, and the input must be a JSON array of
   * RepositoryDTO objects.
   */
  public List<RepositoryDTO> deserialize(InputStreamSupplier inputStreamSupplier) throws IOException {
    try (InputStream inputStream = inputStreamSupplier.get()) {
      return objectMapper.readValue(inputStream, TYPE_REFERENCE_LIST_REPOSITORY_DTO);
    }
  }

  /**
   * Keeps input order and produces one DTO per repository; an empty iterable gives an empty list.
   */
  public List<RepositoryDTO> toRepositoryDTO(Iterable<Repository> repositories) {
    return StreamSupport.stream(repositories.spliterator(), false)
        .map(this::toRepositoryDTO)
        .collect(Collectors.toList());
  }

  private RepositoryDTO toRepositoryDTO(Repository repository) {
    RepositoryDTO repositoryDTO = new RepositoryDTO();
    repositoryDTO.name = repository.getName();
    repositoryDTO.format = repository.getFormat().getValue();
    // valueOf needs the type string to match a RepositoryType constant name exactly, including
    // case.
    repositoryDTO.type = RepositoryType.valueOf(repository.getType().getValue());
    if ("proxy".equals(repository.getType().getValue())) {
      fillFirewallAuditCapabilityProperties(repositoryDTO);
      // Boolean.TRUE.equals turns an absent or null attribute into false instead of failing on
      // unboxing.
      repositoryDTO.policyCompliantComponentSelectionEnabled =
          Boolean.TRUE.equals(repository.getConfiguration().attributes(NPM_FORMAT_NAME).get(REMOVE_QUARANTINED_KEY, Boolean.class));
    }
    // Types other than proxy and hosted get only name, format and type; the manager filters to
    // these two types before calling.
    if ("hosted".equals(repository.getType().getValue())) {
      repositoryDTO.namespaceConfusionProtectionEnabled =
          Boolean.TRUE.equals(repository.getConfiguration().attributes(COMPONENT_FIELD).get(PROPRIETARY_COMPONENTS, Boolean.class));
    }

    return repositoryDTO;
  }

  /**
   * Only enabled audit capabilities whose "repository" property equals the DTO name are
   * considered, and only the first match is used. With no match, auditEnabled and
   * quarantineEnabled keep whatever values the DTO starts with.
   */
  private void fillFirewallAuditCapabilityProperties(RepositoryDTO repositoryDTO) {
    capabilityRegistry
        .get(CapabilityReferenceFilterBuilder.capabilities().withType(FirewallAuditCapabilityDescriptor.TYPE)
                 .withProperty("repository", repositoryDTO.name).enabled())
        .stream()
        .findFirst()
        .ifPresent(capability -> {
          repositoryDTO.auditEnabled = true;
          // A missing or empty "quarantine" property counts as false.
          repositoryDTO.quarantineEnabled =
              parseBoolean(capability.context().properties().get("quarantine"), false);
        });
  }

  /**
   * Non-empty text goes through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
   * A null or empty value gives the default, which may itself be null.
   */
  private Boolean parseBoolean(@Nullable final String value, @Nullable final Boolean defaultValue) {
    if (!StringUtils.isEmpty(value)) {
      return Boolean.parseBoolean(value);
    }
    return defaultValue;
  }
}
