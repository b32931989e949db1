package org.springframework.security.saml2.provider.service.registration;

import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.opensaml.saml.saml2.core.Attribute;

/**
 * Stateless; each call parses the configured IdP metadata again.
 */
public class MetadataBridge
{
  // Maps the IdP's attribute friendly names to their attribute names
  public static Map<String, String> extractFriendlyNames(final SamlConfiguration samlConfiguration) {
    // Attributes lacking a friendly name or a name are dropped, because toMap rejects null values.
    // Of two attributes with the same friendly name, the first one listed is kept.
    return OpenSamlMetadataUtils.descriptors(new ByteArrayInputStream(samlConfiguration.getIdpMetadata().getBytes())).stream()
        .map(e -> e.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol"))
        .filter(Objects::nonNull)
        .map(d -> d.getAttributes())
        .flatMap(Collection::stream)
        .filter(attr -> Objects.nonNull(attr.getFriendlyName()))
        .filter(attr -> Objects.nonNull(attr.getName()))
        .collect(Collectors.toMap(Attribute::getFriendlyName, Attribute::getName, (first, second) -> first));
  }
}
