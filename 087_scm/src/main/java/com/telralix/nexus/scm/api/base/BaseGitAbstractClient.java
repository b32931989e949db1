package com.telralix.nexus.scm.api.base;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.Result;
import com.telralix.insight.client.utils.SynchronizedApiClient;
import com.telralix.nexus.scm.api.common.JsonUtils;
import com.telralix.nexus.scm.api.model.User;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Git clients.
 */
public abstract class BaseGitAbstractClient
    extends SynchronizedApiClient
{
  // logger for this object
  private static final Logger log = LoggerFactory.getLogger(BaseGitAbstractClient.class);

  /**
   * Only these methods get a JSON Content-Type; GET and DELETE requests are sent without one.
   */
  private static final List<String> METHODS_REQUIRING_CONTENT_TYPE = Arrays.asList("POST", "PUT", "PATCH");

  protected static final String USER = "user";

  protected final String apiUrl;

  protected final String token;

  protected BaseGitAbstractClient(final HttpClientUtils.Configuration config, final String token) {
    super(config);
    // Fails fast with MissingSourceControlConfigException on a null token. The server URL is taken
    // as given.
    this.token = MissingSourceControlConfigException.ensureNotNull(token, "token");
    this.apiUrl = config.getServerUrl();
  }

  // decorate the request with the accept, extra and content-type headers
  @Override
  protected HttpRequest prepareRequest(final HttpRequest request) {
    // Order is Accept, subclass extras, then Content-Type. addHeader appends, so a Content-Type
    // added in addExtraHeaders would sit beside the JSON one rather than replace it.
    addAcceptHeader(request);
    addExtraHeaders(request);
    maybeAddContentType(request);
    return request;
  }

  protected void addExtraHeaders(final HttpRequest request) {
    // no-op by default
  }

  protected void addAcceptHeader(final HttpRequest request) {
    // no-op by default
  }

  // extract a context path from the apiUrl
  protected String extractContextFromApiUrl() {
    // override in client for context
    return null;
  }

  protected void parseResult(final Result result) throws IOException {
    // The cast selects the Class overload; a bare null would be ambiguous with the TypeReference
    // overload.
    parseResult(result, (Class<?>) null);
  }

  // common HTTP response processing
  protected <T> T parseResult(final Result result, final Class<T> type) throws IOException {
    return parseResult(result, type, true);
  }
  
  /**
   * The status is checked before the body is read. With handleNotFound false the 404 hook is
   * skipped, but the exception is still thrown. A null body yields null, and a parse failure is
   * rethrown with the raw body in its message.
   */
  protected <T> T parseResult(final Result result, final Class<T> type, final boolean handleNotFound) throws IOException {
    verifyStatusCodeAndHandleNotFound(result, handleNotFound);
    String json = result.text();
    try {
      return json != null ? JsonUtils.parse(json, type) : null;
    } catch (IOException e) {
      throw new IOException("Could not parse: " + json, e);
    }
  }

  // common HTTP response processing
  protected <T> T parseResult(final Result result, final TypeReference<T> type) throws IOException {
    // Same as the Class overload, but always runs the 404 hook.
    verifyStatusCodeAndHandleNotFound(result, true);
    String json = result.text();
    try {
      return json != null ? JsonUtils.parse(json, type) : null;
    } catch (IOException e) {
      throw new IOException("Could not parse: " + json, e);
    }
  }

  private void verifyStatusCodeAndHandleNotFound(final Result result, final boolean handleNotFound) throws IOException {
    try {
      verifyStatusCode(result);
    }
    catch (HttpResponseException e) {
      // The hook only adds logging; the original exception is always rethrown.
      if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND && handleNotFound) {
        handleNotFound();
      }
      throw e;
    }
  }

  /**
   * When we receive a 404 from the git server, we will call this method.
   * A derived class can override this method to provide a more helpful
   * response to the user.
   *
   * Note: In most cases, verifyStatusCode will throw an HttpResponseException
   *       and this method will only be called prior to that.
   */
  protected void handleNotFound() {
    log.warn("The git server returned 404 (NotFound).");
  }

  /**
   * Check if request method requires content-type and add it to the request
   * @param request the request
   */
  protected void maybeAddContentType(final HttpRequest request)
  {
    if (request instanceof HttpUriRequest) {
      if (METHODS_REQUIRING_CONTENT_TYPE.contains(((HttpUriRequest) request).getMethod())) {
        request.addHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());
      }
    }
  }

  /**
   * Retrieve the Global ID of the user behind the token.
   * If there is a TokenUserCache implementation supplied, the result will be cached for this token.
   * @return the Global ID
   */
  @Override
  protected String getScmUserId()
  {
    String scmUserId = null;
    // A cached user id skips the REST call.
    final TokenUserCache tokenUserCache = TokenUserCacheProvider.getTokenUserCache();
    if (tokenUserCache == null) {
      log.warn("User Tokens are not being cached, this may impact user rate limits");
    }
    else {
      scmUserId = tokenUserCache.getTokenUser(token);
      if (scmUserId != null) {
        return scmUserId;
      }
    }

    // Attempt to discover the user associated with the token via the SCM REST API
    try {
      final Result result = getScmUserResult();
      // A non-200 result or an IOException yields null rather than an exception. Only a non-null
      // global id is cached, so a failed lookup is retried on the next call.
      if (result != null && result.status() == HttpStatus.SC_OK) {
          final User user = parseResult(result, getScmUserType());
          if (user != null && user.getGlobalId() != null) {
            scmUserId = user.getGlobalId();
            if (tokenUserCache != null) {
              // store the user id for the token
              tokenUserCache.putTokenUser(token, scmUserId);
            }
          }
      }
    }
    catch (IOException e) {
      log.debug("Cannot determine user for token", e);
    }
    return scmUserId;
  }

  /**
   * Returns a string that can be used for synchronizing global write access to content
   * Default: class name + "-sync-key"
   * @return the synchronization key to use
   */
  @Override
  protected String getFallbackSynchronizationKey() {
    // For example, a subclass named FooClient gives "FooClient-sync-key". Classes with the same
    // simple name share a key.
    return getClass().getSimpleName() + "-sync-key";
  }

  /**
   * Subclasses override this when their user endpoint differs from "user".
   */
  protected Result getScmUserResult() throws IOException {
    return path(USER).get(false);
  }

  protected Class<? extends User> getScmUserType() {
    return User.class;
  }
}
