package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Factory;
import org.sonatype.nexus.common.cooperation2.IOCall;
import org.sonatype.nexus.common.cooperation2.IOCheck;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Suppliers.memoize;
import static com.telralix.nexus.clm.internal.ClmConstants.FIREWALL_ID_PREFIX;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Service to provide Cooperation2 functionality for firewall component evaluations
 * that prevents multiple threads from evaluating the same component or artifact
 * simultaneously.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallCooperation
{
  private static final Logger log = LoggerFactory.getLogger(FirewallCooperation.class);

  /**
   * Memoized so each Cooperation2 is built once, on first use, rather than in the constructor.
   */
  private final Supplier<Cooperation2> cooperationSupplier;
  private final Supplier<Cooperation2> dockerCooperationSupplier;

  /**
   * Defaults are enabled, 60s general and 300s docker. The enabled flag applies to both instances.
   */
  @Autowired
  public FirewallCooperation(
      final Cooperation2Factory cooperationFactory,
      @Value("${nexus.firewall.cooperation.enabled:true}") final boolean cooperationEnabled,
      @Value("${nexus.firewall.cooperation.timeout:60s}") final Duration cooperationTimeout,
      @Value("${nexus.firewall.cooperation.docker.timeout:300s}") final Duration dockerCooperationTimeout)
  {
    // Major and minor timeouts are the same value. The instance id is "firewall".
    this.cooperationSupplier = memoize(() -> cooperationFactory.configure()
        .enabled(cooperationEnabled)
        .majorTimeout(cooperationTimeout)
        .minorTimeout(cooperationTimeout)
        .build(FIREWALL_ID_PREFIX));
        
    // A separate instance with id "firewall-docker". A key used here is coordinated independently
    // of the same key in the general instance.
    this.dockerCooperationSupplier = memoize(() -> cooperationFactory.configure()
        .enabled(cooperationEnabled)
        .majorTimeout(dockerCooperationTimeout)
        .minorTimeout(dockerCooperationTimeout)
        .build(FIREWALL_ID_PREFIX + "-docker"));
    
    log.info("Firewall cooperation configured with timeout: {} (general), {} (docker)", 
             cooperationTimeout, dockerCooperationTimeout);
  }

  /**
   * Executes the given request with cooperation, meaning that concurrent requests with the same key
   * will wait for the first request to complete and reuse its result.
   *
   * @param requestKey The unique key identifying this request for cooperation purposes
   * @param checkFunction Function to check if a result is already available
   * @param request The actual work to perform if no result is available
   * @param <T> The type of result to return
   * @return The result of the request
   * @throws IOException If the request execution fails
   */
  public <T> T cooperate(
      final String requestKey, 
      final IOCheck<T> checkFunction, 
      final IOCall<T> request) throws IOException
  {
    // A null format selects the general timeout.
    return cooperate(requestKey, checkFunction, request, null);
  }
  
  /**
   * Executes the given request with cooperation, using format-specific timeouts.
   *
   * @param requestKey The unique key identifying this request for cooperation purposes
   * @param checkFunction Function to check if a result is already available
   * @param request The actual work to perform if no result is available
   * @param format The package format (e.g., "docker"), or null for default timeout
   * @param <T> The type of result to return
   * @return The result of the request
   * @throws IOException If the request execution fails
   */
  public <T> T cooperate(
      final String requestKey, 
      final IOCheck<T> checkFunction, 
      final IOCall<T> request,
      @Nullable final String format) throws IOException
  {
    // Get the appropriate cooperation instance based on format
    final Cooperation2 cooperation = getCooperation(format);
    
    // The key is only shared among callers that resolved to the same instance, meaning the same
    // format group.
    return cooperation.on(request)
        .checkFunction(checkFunction)
        .cooperate(requestKey);
  }
  
  /**
   * Gets the appropriate cooperation instance based on format
   * 
   * @param format The package format, or null for default
   * @return The cooperation instance to use
   */
  private Cooperation2 getCooperation(@Nullable final String format) {
    // The match is exact and case-sensitive. Any other value, including "Docker", uses the general
    // instance.
    if (format != null && "docker".equals(format)) {
      return dockerCooperationSupplier.get();
    }
    return cooperationSupplier.get();
  }
}
