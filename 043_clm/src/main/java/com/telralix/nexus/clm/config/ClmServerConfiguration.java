/*
 * Builds REST client settings for reaching the CLM server. It reads the stored server URL from
 * DefaultClmConfiguration and adds the global HTTP proxy's host, port and credentials, unless the
 * URL's host matches a non-proxy host pattern. getConfiguration uses the stored URL, while
 * toConfiguration accepts any URL. findApplicationId separately looks up the application ID
 * property on a staging profile.
 */
package com.telralix.nexus.clm.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;

import java.net.URI;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.GlobalHttpProxySettings;
import org.sonatype.nexus.proxy.repository.NtlmRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.UsernamePasswordRemoteAuthenticationSettings;

/**
 * Access to Clm server configuration.
 */
@Named
@Singleton
public class ClmServerConfiguration
{

  private static final Logger log = LoggerFactory.getLogger(ClmServerConfiguration.class);

  private final DefaultClmConfiguration configuration;

  private final GlobalHttpProxySettings globalHttpProxySettings;

  @Inject
  public ClmServerConfiguration(final DefaultClmConfiguration configuration,
                                final GlobalHttpProxySettings globalHttpProxySettings) {
    this.configuration = configuration;
    this.globalHttpProxySettings = globalHttpProxySettings;
  }

  public RestClientConfiguration getConfiguration() {
    return toConfiguration(configuration.getServerUrl());
  }

  /**
   * Proxy settings are applied only when the URL is non-blank and its host is not excluded;
   * otherwise the result carries just the server URL, which may be null.
   */
  public RestClientConfiguration toConfiguration(final String clmServerUrl) {
    RestClientConfiguration result = new RestClientConfiguration();
    result.setServerUrl(clmServerUrl);

    // Honor proxy settings
    if (StringUtils.isNotBlank(clmServerUrl) && clmShouldBeProxied(clmServerUrl, globalHttpProxySettings.getNonProxyHosts())) {
      result.setProxyHost(globalHttpProxySettings.getHostname());
      result.setProxyPort(globalHttpProxySettings.getPort());
      RemoteAuthenticationSettings proxyAuthentication = globalHttpProxySettings.getProxyAuthentication();
      // Credentials are copied only for username/password or NTLM proxy authentication; any other
      // type, or none, leaves the proxy without authentication.
      if (proxyAuthentication instanceof UsernamePasswordRemoteAuthenticationSettings) {
        UsernamePasswordRemoteAuthenticationSettings authentication = (UsernamePasswordRemoteAuthenticationSettings) proxyAuthentication;
        // Username/password authentication has no NTLM domain or host, so both are passed as null.
        result.setProxyAuth(authentication.getUsername(), authentication.getPassword(), null, null);
      }
      else if (proxyAuthentication instanceof NtlmRemoteAuthenticationSettings) {
        NtlmRemoteAuthenticationSettings authentication = (NtlmRemoteAuthenticationSettings) proxyAuthentication;
        result.setProxyAuth(authentication.getUsername(), authentication.getPassword(), authentication.getNtlmDomain(),
            authentication.getNtlmHost());
      }
    }

    return result;
  }

  /**
   * Returns the value of the first property named exactly CLMApplicationID, or null if the profile
   * has none; later properties with the same name are ignored.
   */
  public String findApplicationId(final CProfile profileModel) {
    String appId = null;
    for (com.telralix.nexus.staging.persist.model.CProperty prop : profileModel.getProperties()) {
      if ("CLMApplicationID".equals(prop.getName())) {
        appId = prop.getValue();
        break;
      }
    }
    return appId;
  }

  @VisibleForTesting
  protected boolean clmShouldBeProxied(final String clmServerUrl, final Set<String> nonProxyHosts) {
    boolean shouldBeProxied = true;
    URI uri = URI.create(clmServerUrl);
    Set<Pattern> patterns = compilePatterns(nonProxyHosts);

    for (Pattern pattern : patterns) {
      if (pattern.matcher(uri.getHost()).matches()) {
        shouldBeProxied = false;
        break;
      }
    }

    return shouldBeProxied;
  }

  /**
   * Entries are compiled as case-insensitive regular expressions, so "repo\..*" also matches
   * "REPO.local"; an entry that fails to compile is logged and skipped rather than failing the
   * whole check.
   */
  private Set<Pattern> compilePatterns(final Set<String> nonProxyHosts) {
    Set<Pattern> nonProxyHostPatterns = Sets.newHashSetWithExpectedSize(nonProxyHosts.size());
    for (String nonProxyHostRegex : nonProxyHosts) {
      try {
        nonProxyHostPatterns.add(Pattern.compile(nonProxyHostRegex, Pattern.CASE_INSENSITIVE));
      }
      catch (PatternSyntaxException e) {
        log.warn("Invalid non proxy host regex: {}", nonProxyHostRegex, e);
      }
    }
    return nonProxyHostPatterns;
  }
}
