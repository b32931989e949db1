/*
 * Serves capability management as a JSON REST resource under /v1/capabilities, using the
 * capability registry for instances and the descriptor registry for types. Every operation depends
 * on the descriptor's exposed flag. list and getTypes filter on it, while create, update and
 * delete call validateDescriptor and fail with a 400 for an unknown or unexposed type. Update and
 * delete load the stored capability first, so the check uses its stored type, and update restores
 * masked password values from the stored properties before writing.
 */
package com.telralix.nexus.api.rest.selfhosted.capability;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.capability.CapabilityDTO;
import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.capability.CapabilityDescriptorRegistry;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.CapabilityTypeDTO;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.capability.CapabilityIdentity.capabilityIdentity;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;
import static org.sonatype.nexus.capability.CapabilityType.capabilityType;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true, cloud = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path(CapabilityResource.RESOURCE_URI)
public class CapabilityResource
    implements Resource, CapabilityResourceDoc
{
  static final String RESOURCE_URI = "/v1/capabilities";

  private final CapabilityRegistry capabilityRegistry;

  private final CapabilityDescriptorRegistry capabilityDescriptorRegistry;

  @Autowired
  public CapabilityResource(
      final CapabilityRegistry capabilityRegistry,
      final CapabilityDescriptorRegistry capabilityDescriptorRegistry)
  {
    // Both registries are required, and checkNotNull fails construction instead of leaving the
    // failure to the first request.
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
    this.capabilityDescriptorRegistry = checkNotNull(capabilityDescriptorRegistry);
  }

  @GET
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:capabilities:read")
  @Override
  public Collection<CapabilityDTO> list() {
    return capabilityRegistry.get(capabilities()).stream()
        .filter(ref -> {
          // A capability is kept only when its type has a registered descriptor that is exposed. A
          // type with no descriptor is dropped rather than failing the whole list.
          CapabilityDescriptor descriptor = capabilityDescriptorRegistry.get(ref.context().type());
          return descriptor != null && descriptor.isExposed();
        })
        .map(CapabilityDTO::new)
        .toList();
  }

  @GET
  @Path("types")
  @RequiresPermissions("nexus:capabilities:read")
  @Override
  public Collection<CapabilityTypeDTO> getTypes() {
    // Types come from the descriptor registry, not from existing capabilities, so an exposed type
    // appears even when no capability of it exists yet.
    return Arrays.stream(capabilityDescriptorRegistry.getAll())
        .filter(CapabilityDescriptor::isExposed)
        .map(CapabilityDTO::fromCapabilityDescriptor)
        .toList();
  }

  @POST
  @RequiresPermissions("nexus:capabilities:create")
  @Override
  public CapabilityDTO create(final CapabilityDTO capability) {
    // The type is checked before anything is added, so an unknown or unexposed type never reaches
    // the registry.
    validateDescriptor(capabilityType(capability.getType()));

    // The submitted properties are copied before add, and the copy later replaces the properties
    // built from the reference. The response therefore echoes them as sent, or an empty map when
    // none were sent.
    Map<String, String> originalProperties = capability.getProperties() != null
        ? Map.copyOf(capability.getProperties())
        : Map.of();

    CapabilityReference reference = capabilityRegistry.add(
        capabilityType(capability.getType()),
        capability.isEnabled(),
        capability.getNotes(),
        capability.getProperties());

    CapabilityDTO result = new CapabilityDTO(reference);
    result.setProperties(originalProperties);

    return result;
  }

  @PUT
  @Path("{capabilityId}")
  @RequiresPermissions("nexus:capabilities:update")
  @Override
  public void update(@PathParam("capabilityId") final String capabilityId, final CapabilityDTO capabilityDTO) {
    // The stored capability, not the request body, supplies the type to validate and the current
    // property values. The body's type field is not read here.
    CapabilityReference existing = capabilityRegistry.get(capabilityIdentity(capabilityId));
    validateDescriptor(existing.context().type());

    // Enabled and notes come from the body as they are, while the properties pass through
    // unfilterProperties.
    capabilityRegistry.update(capabilityIdentity(capabilityId),
        capabilityDTO.isEnabled(),
        capabilityDTO.getNotes(),
        unfilterProperties(capabilityDTO.getProperties(), existing.context().properties()));
  }

  @DELETE
  @Path("{capabilityId}")
  @RequiresPermissions("nexus:capabilities:delete")
  @Override
  public void delete(@PathParam("capabilityId") final String capabilityId) {
    // As in update, the stored type is validated before removal, so a capability of a hidden type
    // cannot be deleted here.
    CapabilityReference existing = capabilityRegistry.get(capabilityIdentity(capabilityId));
    validateDescriptor(existing.context().type());

    capabilityRegistry.remove(capabilityIdentity(capabilityId));
  }

  private void validateDescriptor(final CapabilityType type) {
    CapabilityDescriptor descriptor = capabilityDescriptorRegistry.get(type);
    if (descriptor == null || !descriptor.isExposed()) {
      // Both a missing descriptor and one that is not exposed end up as an HTTP 400 naming the
      // type.
      throw new BadRequestException("Capability type not found: " + type);
    }
  }

  /**
   * Replaces password placeholders sent by the client with the values currently stored.
   */
  private static Map<String, String> unfilterProperties(
      final Map<String, String> properties,
      final Map<String, String> existingProperties)
  {
    // Example: request {user=a, password=placeholder} with stored {user=old, password=x} gives
    // {user=a, password=x}. Stored keys absent from the request are dropped, because only the
    // request's entries are mapped.
    return properties.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
          if ("#~NXRM~PLACEHOLDER~PASSWORD~#".equals(entry.getValue())) {
            return existingProperties.get(entry.getKey());
          }
          return entry.getValue();
        }));
  }
}
