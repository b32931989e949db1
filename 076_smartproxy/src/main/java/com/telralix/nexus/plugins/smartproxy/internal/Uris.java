package com.telralix.nexus.plugins.smartproxy.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.camel.util.URISupport;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link URI} support.
 *
 */
public class Uris
{
  @NonNls
  private static final Logger log = LoggerFactory.getLogger(Uris.class);

  /**
   * Parse a URI from a string.
   */
  public static URI parse(final String str) {
    checkNotNull(str);
    try {
      return new URI(str);
    }
    catch (URISyntaxException e) {
      // URISyntaxException is rethrown wrapped in an unchecked exception.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Construct a basic URI.
   */
  public static URI create(@NonNls final String scheme, @NonNls final String address, final int port)
      throws URISyntaxException
  {
    return new URI(scheme, null, address, port, null, null, null);
  }

  /**
   * Create new URI by adding URI query parameters to base URI.
   */
  public static URI create(final URI uri, final Map<String, Object> params) throws URISyntaxException {
    return URISupport.createRemainingURI(uri, params);
  }

  /**
   * Create new URI by adding URI query parameters to base URI.
   */
  public static URI create(@NonNls final String uri, final Map<String, Object> params) throws URISyntaxException {
    return create(new URI(uri), params);
  }

  /**
   * Parse query parameters.
   */
  public static Map<String, Object> parseQuery(@NonNls final String uri) throws URISyntaxException {
    return URISupport.parseQuery(uri);
  }

  /**
   * Parse URI parameters.
   */
  public static Map<String, Object> parseParameters(final URI uri) throws URISyntaxException {
    return URISupport.parseParameters(uri);
  }

  /**
   * Resolve URI w/ parameters.
   */
  public static URI resolve(final URI uri, final Map<String, String> defaults) throws URISyntaxException {
    // Null defaults return uri unchanged, even when it has its own query.
    if (defaults == null) {
      return uri;
    }

    log.trace("Resolving URI: {}", uri);

    // fill in the options from defaults and uri
    Map<String, Object> options = Maps.newHashMap();
    // Defaults go in first and uri parameters overwrite them, so the uri wins: defaults {a=1, b=2}
    // with ?b=3 give a=1&b=3.
    options.putAll(defaults);
    if (uri.getQuery() != null) {
      options.putAll(parseParameters(uri));
    }

    // rebuild url
    URI resolved = create(uri, options);

    log.trace("Resolved URI: {}", resolved);

    return resolved;
  }

  /**
   * Determine extension of URI.
   */
  public static String extensionOf(final URI uri)
  {
    String path = uri.getPath();
    // The last dot anywhere in the path counts: "/x/bar.jar" gives "jar", but "/a.b/c" gives
    // "b/c".
    int i = path.lastIndexOf('.');
    // if there is no dot, assume its just the extension
    if (i == -1) {
      return path;
    }
    return path.substring(i + 1, path.length());
  }
}
