/*
 * Provides a JSON REST endpoint for viewing and editing the configuration of the data store named
 * nexus. read looks that store up through DataStoreConfigurationService and maps its attributes
 * into a DataStoreXO, masking any password in the JDBC URL query. update starts from a copy of the
 * same stored configuration, keeps only known attributes, applies the caller's pool size and
 * advanced text, and passes the result to the service. The service's answer is then mapped back
 * the same way, and an argument error from the service becomes a validation error.
 */
package com.telralix.nexus.datastore.internal.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.datastore.internal.DataStoreConfigurationService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.datastore.api.DataStoreConfiguration;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.siesta.ResourceSupport;
import org.sonatype.nexus.validation.Validate;
import org.springframework.stereotype.Component;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toMap;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

@Component
@Singleton
@Path(DataStoreInternalResource.RESOURCE_PATH)
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@ConditionalOnEdition(pro = true, community = true)
public class DataStoreInternalResource
    extends ResourceSupport
{
  /**
   * Relative REST path shared by read and update, which differ only by GET and PUT.
   */
  public static final String RESOURCE_PATH = "internal/ui/datastore";

  private static final String JDBC_URL = "jdbcUrl";

  private static final String USERNAME = "username";

  private static final String SCHEMA = "schema";

  private static final String PASSWORD_ATTRIBUTE = "password";

  private static final String ADVANCED = "advanced";

  private static final String MAX_CONNECTION_POOL_SIZE = "maximumPoolSize";

  /**
   * Attributes carried over from the stored configuration on update; any other attribute is
   * dropped from the saved copy.
   */
  private static final Set<String> KNOWN_ATTRIBUTES =
      ImmutableSet.of(JDBC_URL, SCHEMA, USERNAME, PASSWORD_ATTRIBUTE, MAX_CONNECTION_POOL_SIZE, ADVANCED);

  /**
   * Applied to each lower-cased query parameter; the .* takes everything after password= up to the
   * end of that parameter.
   */
  private static final String PASSWORD_PATTERN = "password=.*";

  private static final String AMPERSAND = "&";

  private static final String QUESTION_MARK = "?";

  private static final String PASSWORD_REPLACEMENT = "password=**REDACTED**";

  private final DataStoreConfigurationService dataStoreConfigurationService;

  @Inject
  public DataStoreInternalResource(final DataStoreConfigurationService dataStoreConfigurationService) {
    this.dataStoreConfigurationService = dataStoreConfigurationService;
  }

  @Timed
  @ExceptionMetered
  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public DataStoreXO read() {
    return asDataStoreXO(getConfiguration());
  }

  @Timed
  @ExceptionMetered
  @PUT
  @Validate
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public DataStoreXO update(@NotNull @Valid final MutableDataStoreXO dataStore) throws Exception {

    try {
      // The response is built from the configuration the service returns, not from the request
      // body.
      return asDataStoreXO(dataStoreConfigurationService.update(asConfiguration(dataStore)).getConfiguration());
    }
    catch (IllegalArgumentException e) {
      log.info("Request to set invalid configuration for data store", e);
      // Any IllegalArgumentException from the service is reported as a validation error on the
      // advanced field, whatever its cause.
      throw new ValidationErrorsException().withError(ADVANCED,
          "The advanced configuration is invalid or contains unknown properties");
    }
  }

  private DataStoreConfiguration asConfiguration(final MutableDataStoreXO dataStoreXO) {
    // Working on a copy with its own attributes map leaves the looked-up configuration untouched.
    DataStoreConfiguration configuration = copy(getConfiguration());
    Map<String, String> attributes = configuration.getAttributes().entrySet().stream()
        .filter(e -> KNOWN_ATTRIBUTES.contains(e.getKey()))
        .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));

    // A null pool size keeps the stored value, while advanced is always replaced, with null saved
    // as an empty string.
    if (dataStoreXO.getMaximumConnectionPool() != null) {
      attributes.put(MAX_CONNECTION_POOL_SIZE, dataStoreXO.getMaximumConnectionPool().toString());
    }
    attributes.put(ADVANCED, dataStoreXO.getAdvanced() == null ? "" : dataStoreXO.getAdvanced());
    configuration.setAttributes(attributes);
    return configuration;
  }

  private DataStoreConfiguration getConfiguration() {
    // findAny returns one of possibly several stores named nexus, and if there are none the
    // request fails with HTTP 500.
    return dataStoreConfigurationService.getDataStores().stream()
        .filter(dataStore -> "nexus".equals(dataStore.getName()))
        .findAny().orElseThrow(() -> new WebApplicationMessageException(INTERNAL_SERVER_ERROR,
            "Unable to locate datastore."));
  }

  private static DataStoreXO asDataStoreXO(final DataStoreConfiguration dataStore) {
    Map<String, String> attributes = dataStore.getAttributes();

    String jdbcUrl = redactPasswordInJdbcUrl(attributes.get(JDBC_URL));
    String username = attributes.get(USERNAME);
    String schema = attributes.get(SCHEMA);
    String advanced = attributes.get(ADVANCED);
    // A missing attribute gives null, and a non-numeric one makes Integer.valueOf throw
    // NumberFormatException.
    Integer maxConnectionPoolSize = Optional.ofNullable(attributes.get(MAX_CONNECTION_POOL_SIZE))
        .map(Integer::valueOf).orElse(null);

    return new DataStoreXO(username, jdbcUrl, schema, maxConnectionPoolSize, advanced);
  }

  private static DataStoreConfiguration copy(final DataStoreConfiguration original) {
    DataStoreConfiguration copy = new DataStoreConfiguration();
    // A new HashMap means later puts on the copy don't reach the original's map, though the string
    // values are shared.
    copy.setAttributes(new HashMap<>(original.getAttributes()));
    copy.setName(original.getName());
    copy.setSource(original.getSource());
    copy.setType(original.getType());

    return copy;
  }

  /*
   * Masks password values in the query part of the URL; the query parameters are lower-cased.
   */
  @VisibleForTesting
  static String redactPasswordInJdbcUrl(final String jdbcUrl) {
    if (jdbcUrl.contains(QUESTION_MARK)) {
      int questionMarkIndex = jdbcUrl.indexOf(QUESTION_MARK);
      return jdbcUrl.substring(0, questionMarkIndex + 1) +
          Arrays.stream(jdbcUrl.substring(questionMarkIndex + 1).split(AMPERSAND))
              .map(queryParam -> queryParam.toLowerCase().replaceAll(PASSWORD_PATTERN, PASSWORD_REPLACEMENT))
              .collect(joining(AMPERSAND));
    }
    return jdbcUrl;
  }
}
