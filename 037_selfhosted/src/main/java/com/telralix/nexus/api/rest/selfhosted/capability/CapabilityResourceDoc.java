/*
 * Holds the Swagger documentation for the capabilities REST API as annotations on an interface.
 * The JAX-RS resource implements this interface, so routing and permissions stay on the
 * implementation while descriptions and examples live here.
 */
package com.telralix.nexus.api.rest.selfhosted.capability;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Example;
import io.swagger.annotations.ExampleProperty;

import java.util.Collection;

import javax.ws.rs.core.MediaType;

import org.sonatype.nexus.capability.CapabilityDTO;
import org.sonatype.nexus.capability.CapabilityTypeDTO;

@Api("Capabilities")
public interface CapabilityResourceDoc
{
  @ApiOperation("List the active capabilities")
  public Collection<CapabilityDTO> list();

  /**
   * The example body shows an audit capability with a type, notes, an enabled flag and a
   * properties map whose values are all strings.
   */
  @ApiOperation("Create a capability")
  public CapabilityDTO create(
      @ApiParam(examples = @Example(@ExampleProperty(mediaType = MediaType.APPLICATION_JSON, value="\"type\": \"firewall.audit\", \"notes\": \"Audit firewall capability for maven-central\", \"enabled\": \"true\",\"properties\": {\n"
          + "        \"repository\": \"maven-central\",\n" + "        \"quarantine\": \"true\"\n" + "}"))) CapabilityDTO capability);

  @ApiOperation("Update a capability")
  public void update(@ApiParam("capabilityId") String capabilityId, @ApiParam("capability") CapabilityDTO capabilityDTO);

  @ApiOperation("Delete a capability")
  public void delete(@ApiParam("capabilityId") String capabilityId);

  /**
   * Matches getTypes in the resource, which returns only descriptors flagged as exposed.
   */
  @ApiOperation("List all capability types available and exposed in the system")
  public Collection<CapabilityTypeDTO> getTypes();
}
