package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.DeployRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.rest.RemoteIPFinder;

/**
 * Implementation of {@link DeployRequest} suitable for deploy requests made through the REST interface. Optionally
 * accepts a {@link AcceptMode} to allow for control over decisions to be made during request processing.
 */
public class RestDeployRequest
    implements DeployRequest
{
  private final String path;

  private final String repositoryType;

  private final Action action;

  private final AcceptMode acceptMode;

  private final Map<String, String> matchedProperties;

  private final Map<String, String> userProperties;

  /**
   * @deprecated Use {@link #RestDeployRequest(String, String, Action, AcceptMode, Map, Map)} instead.
   */
  @Deprecated
  public RestDeployRequest(final String path, final String repositoryType, String ipAddress, String userId,
                           String userAgent, final Action action, final AcceptMode acceptMode)
  {
    this(path, repositoryType, action, acceptMode, convertOldStyleToProperties(ipAddress, userId, userAgent), null);
  }

  @Deprecated
  private static Map<String, String> convertOldStyleToProperties(String ipAddress, String userId, String userAgent) {
    final HashMap<String, String> result = new HashMap<String, String>();
    putIfValueNonNull(result, "ip", ipAddress);
    putIfValueNonNull(result, "userId", userId);
    putIfValueNonNull(result, "userAgent", userAgent);
    return result;
  }

  public RestDeployRequest(final String path, final String repositoryType, final Action action,
                           final AcceptMode acceptMode, final Map<String, String> matchedProperties,
                           final Map<String, String> userProperties)
  {
    this.path = path;
    this.repositoryType = repositoryType;
    this.action = action;
    this.acceptMode = acceptMode;
    this.matchedProperties = new HashMap<String, String>();
    if (matchedProperties != null) {
      this.matchedProperties.putAll(matchedProperties);
    }
    this.userProperties = new HashMap<String, String>();
    if (userProperties != null) {
      this.userProperties.putAll(userProperties);
    }
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String getRepositoryType() {
    return repositoryType;
  }

  @Override
  public Action getAction() {
    return action;
  }

  @Override
  public AcceptMode getAcceptMode() {
    return acceptMode;
  }

  @Override
  public Map<String, String> getMatchedProperties() {
    return matchedProperties;
  }

  @Override
  public Map<String, String> getUserProperties() {
    return userProperties;
  }

  /**
   * creates a RestDeployRequest object with everything except the userProperties
   *
   * @see #createFrom(String, String, org.restlet.data.Request, AcceptMode, java.util.Map)
   */
  public static RestDeployRequest createFrom(final String repoContentClass, final String path, final Request request,
                                             final AcceptMode acceptMode)
  {
    return createFrom(repoContentClass, path, request, acceptMode, null);
  }

  /**
   * creates a RestDeployRequest object with all information provided through the request and the passed args.
   */
  public static RestDeployRequest createFrom(final String repoContentClass, final String path, final Request request,
                                             final AcceptMode acceptMode, final Map<String, String> userProperties)
  {
    final HashMap<String, String> systemProperties = new HashMap<String, String>();
    putIfValueNonNull(systemProperties, "ip", RemoteIPFinder.findIP(request));
    putIfValueNonNull(systemProperties, "userId", RequestUtils.extractUserId(request));
    putIfValueNonNull(systemProperties, "userAgent", request.getClientInfo().getAgent());

    return new RestDeployRequest(
        path,
        repoContentClass,
        RequestUtils.requestToAction(request),
        acceptMode,
        systemProperties,
        userProperties
    );
  }

  /**
   * provides an userProperties-map with all query-parameters from the request.
   */
  public static Map<String, String> convertQueryParametersToProperties(final Request request)
  {
    return convertQueryParametersToProperties(request, null, false);
  }

  /**
   * provides an userProperties-map with all query-parameters from the request or if filter is set
   * only Parameters with a preceding part matching the filter.
   */
  public static Map<String, String> convertQueryParametersToProperties(final Request request,
                                                                       String prefix,
                                                                       boolean stripOffPrefix)
  {
    final Form form = request.getResourceRef().getQueryAsForm();
    final Map<String, String> properties = new HashMap<String, String>(form.size());

    for (final Parameter parameter : form) {
      String key = null;
      String value = null;
      if (prefix != null &&
          parameter.getName().startsWith(prefix) &&
          (!stripOffPrefix || parameter.getName().length() > prefix.length())) {
        if (stripOffPrefix) {
          key = parameter.getName().substring(prefix.length());
        } else {
          key = parameter.getName();
        }
        value = parameter.getValue();
      } else if (prefix == null) {
        key = parameter.getName();
        value = parameter.getValue();
      }
      if (key != null) {
        properties.put(StringEscapeUtils.escapeHtml(key), StringEscapeUtils.escapeHtml(value));
      }
    }
    return properties;
  }

  /**
   * method that puts an element into a map only if the value is non-null.
   *
   * @return the previous value associated with key, or null if there was no mapping for key. (A null return can also
   *         indicate that the map previously associated null with key, if the implementation supports null values.)
   */
  private static String putIfValueNonNull(final Map<String, String> map, final String key, final String value) {
    if (value != null) {
      return map.put(key, value);
    }
    else {
      return null;
    }
  }
}
