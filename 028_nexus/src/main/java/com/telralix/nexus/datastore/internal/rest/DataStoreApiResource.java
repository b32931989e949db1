/*
 * Serves a JSON REST endpoint under /beta/data-store/ that reads and changes the configuration of
 * the data store named "nexus", for authenticated callers holding the nexus:* permission. A GET
 * wraps the stored configuration in a transfer object. A PUT loads the current configuration,
 * fills in a missing password from it, converts the request and rejects any difference outside the
 * allowed field set before handing the result to the configuration service. Update failures are
 * checked along their cause chain and mapped to HTTP errors where a known cause is found; any
 * other failure is rethrown unchanged.
 */
package com.telralix.nexus.datastore.internal.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.datastore.internal.DataStoreConfigurationService;

import jakarta.inject.Inject;

import java.io.UncheckedIOException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataStoreConfiguration;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.springframework.stereotype.Component;

import static com.google.common.base.Throwables.getCausalChain;
import static java.lang.String.format;
import static java.util.Optional.ofNullable;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@ConditionalOnEdition(pro = true, community = true)
@Component
@Path(DataStoreApiResource.RESOURCE_URI)
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class DataStoreApiResource
    extends ComponentSupport
    implements Resource, DataStoreApiResourceDoc
{
  public static final String RESOURCE_URI = "/beta/data-store/";

  // Diff keys that an update is allowed to change; a diff entry under any other key makes the
  // whole update fail with 400.
  private static final Set<String> mutableFields = Sets.newHashSet(
      "attributes->advanced");

  private final DataStoreConfigurationService dataStoreConfigurationService;

  // Used only to encode error message strings as JSON, so a response body is a quoted JSON string.
  private final ObjectMapper mapper = new ObjectMapper();

  @Inject
  public DataStoreApiResource(
      final DataStoreConfigurationService dataStoreConfigurationService)
  {
    this.dataStoreConfigurationService = dataStoreConfigurationService;
  }

  @GET
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public DataStoreApiXO getDataStore() throws Exception {
    // An absent "nexus" store is reported as 500, not 404.
    return dataStoreConfigurationService.getDataStore("nexus")
        .map(DataStoreApiXO::new)
        .orElseThrow(() -> webException(Status.INTERNAL_SERVER_ERROR,
            format("Failed to get datastore %s", "nexus")));
  }

  @PUT
  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public void updateDataStore(final @Valid DataStoreApiUpdateXO apiDataStore) throws Exception {
    try {
      DataStoreConfiguration oldConfiguration = dataStoreConfigurationService
          .getDataStore("nexus")
          .orElseThrow(() -> webException(Status.INTERNAL_SERVER_ERROR,
              format("Failed to get existing datastore %s", "nexus")));

      // If no password was sent, keep the existing one
      if (apiDataStore.getPassword() == null) {
        // The password is copied only when a non-null stored value exists; otherwise the request's
        // password stays null.
        ofNullable(oldConfiguration.getAttributes().get("password"))
            .ifPresent(apiDataStore::setPassword);
      }

      DataStoreConfiguration newConfiguration = apiDataStore.toDataStoreConfiguration();

      // The check runs before the update, so a rejected change never reaches the service.
      validateDataStoreConfigurationChange(oldConfiguration, newConfiguration);

      dataStoreConfigurationService.update(newConfiguration);
    }
    catch (Exception e) {
      // Every failure, including the 400 thrown by validation, goes through this mapping, which
      // always ends by throwing.
      maybeHumanException(e, apiDataStore.getName());
    }
  }

  private void validateDataStoreConfigurationChange(final DataStoreConfiguration oldConfiguration,
      final DataStoreConfiguration newConfiguration)
  {
    Map<String, Map<String, String>> diff = DataStoreConfiguration.diff(oldConfiguration, newConfiguration);

    // Entries whose key is allowed are dropped and the rest become messages joined by a space; for
    // example the diff {"attributes->advanced": {...}, "k": {"a": "1"}} yields "Not allowed to set
    // k to value a->1." An empty diff, or one with only allowed keys, leaves the Optional empty.
    Optional<String> maybeError = diff
        .entrySet()
        .stream()
        .filter(entry -> !mutableFields.contains(entry.getKey()))
        .map(invalidEntry -> format("Not allowed to set %s to value %s.",
            invalidEntry.getKey(),
            toString(invalidEntry.getValue())))
        .reduce((e1, e2) -> e1 + ' ' + e2);

    if (maybeError.isPresent()) {
      log.error("Invalid datastore update request: {}", maybeError.get());
      throw webException(Status.BAD_REQUEST, maybeError.get());
    }
  }

  // Renders each pair as key->value joined by ", ", so {a=1, b=2} gives "a->1, b->2" in the map's
  // iteration order.
  private static String toString(final Map<String, String> value) {
    return value.entrySet().stream()
        .map(entry -> format("%s->%s", entry.getKey(), entry.getValue()))
        .collect(Collectors.joining(", "));
  }

  private void maybeHumanException(final Exception e, final String dataStoreName) throws Exception {
    // The chain starts with e itself and moves outward to inner causes, so the outermost throwable
    // that matches one of the three checks decides the response.
    for (Throwable candidate : getCausalChain(e)) {

      if (candidate instanceof SQLInvalidAuthorizationSpecException) {
        log.info("Failed to authenticate for datastore {}", dataStoreName, e);

        throwWebException(Status.BAD_REQUEST.getStatusCode(), "Authenticating with the database failed.");
      }
      if (candidate instanceof WebApplicationException) {
        throw (WebApplicationException) candidate;
      }
      if (candidate instanceof IllegalArgumentException) {
        log.info("Failed to apply update for datastore {}", dataStoreName);
        throwWebException(Status.BAD_REQUEST.getStatusCode(), "Invalid configuration, update failed");
      }
    }

    // No recognised cause was found, so the original exception propagates unchanged.
    throw e;
  }

  // Returns rather than throws so it can serve as an orElseThrow supplier; a JSON encoding failure
  // becomes an UncheckedIOException.
  private WebApplicationMessageException webException(final Status status, final String message) {
    try {
      return new WebApplicationMessageException(status, mapper.writeValueAsString(message), APPLICATION_JSON);
    }
    catch (JsonProcessingException ex) {
      log.error("Failed to create json msg from '{}'", message);
      throw new UncheckedIOException(ex);
    }
  }

  // Encodes the message the same way as webException but throws directly and lets a
  // JsonProcessingException escape as a checked exception.
  private void throwWebException(final int statusCode, final String message) throws Exception {
    throw new WebApplicationMessageException(
        Status.fromStatusCode(statusCode),
        mapper.writeValueAsString(message),
        APPLICATION_JSON);
  }
}
