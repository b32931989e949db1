/*
 * Implements Spring Security's authentication request repository on a database table through the
 * DAO. save writes the request with Java serialization under its relay state. load reads the
 * RelayState parameter of the incoming request and deserializes the matching row. remove loads
 * that row and then deletes it. Each save first prunes rows created before now minus the time to
 * live. All three methods are transactional, and remove calls load inside its own transaction.
 */
package com.telralix.nexus.saml.internal.authentication;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.internal.SamlAuthenticationRequestDAO;
import com.telralix.nexus.saml.persist.internal.SamlAuthenticationRequestData;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.OffsetDateTime;

import javax.annotation.Nullable;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationRequestRepository;
import org.springframework.stereotype.Component;

/**
 * Keeps the SAML authentication requests sent to the identity provider in the database, found again by the relay
 * state the identity provider sends back with its response, so any node can take the response. Requests older
 * than the time to live are pruned whenever a new one is saved.
 */
@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class NexusSaml2AuthenticationRequestRepository
    extends ConfigStoreSupport<SamlAuthenticationRequestDAO>
    implements Saml2AuthenticationRequestRepository<AbstractSaml2AuthenticationRequest>
{
  /**
   * The name of the request parameter that the identity provider's response carries the relay
   * state in.
   */
  private static final String RELAY_STATE = "RelayState";

  /**
   * Filter patterns are checked left to right and the first match decides. Classes under
   * org.springframework.security.saml2 and its subpackages pass, as do classes directly in
   * java.lang and java.util. The final !* rejects every other class.
   */
  private static final ObjectInputFilter REQUEST_CLASSES = ObjectInputFilter.Config.createFilter(
      "org.springframework.security.saml2.**;java.lang.*;java.util.*;!*");

  /**
   * From the property, in seconds, with a default of 3600 seconds (one hour).
   */
  private final Duration timeToLive;

  @Inject
  public NexusSaml2AuthenticationRequestRepository(
      final DataSessionSupplier sessionSupplier,
      @Value("${nexus.saml.authenticationRequest.timeToLiveSeconds:3600}") final long timeToLiveSeconds)
  {
    super(sessionSupplier);
    this.timeToLive = Duration.ofSeconds(timeToLiveSeconds);
  }

  @Nullable
  @Transactional
  @Override
  public AbstractSaml2AuthenticationRequest loadAuthenticationRequest(final HttpServletRequest request) {
    String relayState = request.getParameter(RELAY_STATE);
    // A response without a RelayState parameter yields null rather than an exception.
    if (relayState == null) {
      return null;
    }
    // null when no row has this relay state, for example after remove deleted it or a prune
    // removed it.
    SamlAuthenticationRequestData data = dao().read(relayState);
    return data == null ? null : deserialize(data.getRequest());
  }

  @Transactional
  @Override
  public void saveAuthenticationRequest(
      @Nullable final AbstractSaml2AuthenticationRequest authenticationRequest,
      final HttpServletRequest request,
      final HttpServletResponse response)
  {
    // A null request means "forget the stored one", so the row for this request's relay state is
    // deleted instead of a new one being written.
    if (authenticationRequest == null) {
      removeAuthenticationRequest(request, response);
      return;
    }
    // The cutoff is now minus the time to live. With 3600 seconds, a save at time T deletes every
    // row created before T minus one hour.
    int pruned = dao().prune(OffsetDateTime.now().minus(timeToLive));
    log.debug("Pruned {} SAML authentication requests older than {}", pruned, timeToLive);

    SamlAuthenticationRequestData data = new SamlAuthenticationRequestData();
    // The relay state is the key, the same value load later reads back from the RelayState
    // parameter of the response.
    data.setId(authenticationRequest.getRelayState());
    data.setRequest(serialize(authenticationRequest));
    // Later prunes compare against this time.
    data.setCreated(OffsetDateTime.now());
    dao().create(data);
  }

  @Nullable
  @Transactional
  @Override
  public AbstractSaml2AuthenticationRequest removeAuthenticationRequest(
      final HttpServletRequest request,
      final HttpServletResponse response)
  {
    // Loads first so the deleted request can be returned. When there is no row, nothing is deleted
    // and null comes back.
    AbstractSaml2AuthenticationRequest authenticationRequest = loadAuthenticationRequest(request);
    if (authenticationRequest != null) {
      dao().delete(authenticationRequest.getRelayState());
    }
    return authenticationRequest;
  }

  /**
   * Closing the stream at the end of the try flushes the object stream into bytes before
   * toByteArray reads it. An IOException is rethrown unchecked.
   */
  private static byte[] serialize(final AbstractSaml2AuthenticationRequest authenticationRequest) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(authenticationRequest);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  private static AbstractSaml2AuthenticationRequest deserialize(final byte[] bytes) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      // The filter must be set before readObject. A class outside it makes readObject throw
      // InvalidClassException, an IOException, which ends up as the IllegalStateException below.
      in.setObjectInputFilter(REQUEST_CLASSES);
      return (AbstractSaml2AuthenticationRequest) in.readObject();
    }
    catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("Stored SAML authentication request cannot be read", e);
    }
  }
}
