/*
 * Stand-in for the Crowd client library (no registry serves it): the REST client of the directory server's user
 * management service (<server URL>/rest/usermanagement/1), JSON over HTTP with the application's name and password
 * as basic credentials. A refused application is 401 (403 when it may not do the call); a refused user call is
 * answered 400/404 with {"reason": ..., "message": ...}.
 */
package com.atlassian.crowd.integration.rest.service;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.entity.UserEntity;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class RestCrowdClient
    implements CrowdClient
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String base;

  private final String authorization;

  private final HttpClient httpClient;

  private final Duration timeout;

  /**
   * Only the base URL, the application's name and password and the HTTP timeout are read from the
   * properties; proxy, socket timeout and connection pool settings, which Crowd's client applies,
   * are ignored here.
   */
  public RestCrowdClient(final ClientProperties properties) {
    String url = properties.getBaseURL();
    this.base = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/rest/usermanagement/1";
    this.authorization = "Basic " + Base64.getEncoder().encodeToString(
        (properties.getApplicationName() + ":" + properties.getApplicationPassword()).getBytes(StandardCharsets.UTF_8));
    String seconds = properties.getHttpTimeout();
    this.timeout = seconds == null || Integer.parseInt(seconds) == 0 ? null : Duration.ofSeconds(Integer.parseInt(seconds));
    HttpClient.Builder builder = HttpClient.newBuilder();
    if (timeout != null) {
      builder.connectTimeout(timeout);
    }
    this.httpClient = builder.build();
  }

  @Override
  public User authenticateUser(final String username, final String password)
      throws UserNotFoundException, InactiveAccountException, ExpiredCredentialException,
      ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException
  {
    return user(call("POST", "/authentication?username=" + encode(username), Map.of("value", password)));
  }

  @Override
  public User getUser(final String name)
      throws UserNotFoundException, OperationFailedException, ApplicationPermissionException,
      InvalidAuthenticationException
  {
    return user(userCall("GET", "/user?username=" + encode(name), null));
  }

  @Override
  public List<User> searchUsers(final SearchRestriction restriction, final int startIndex, final int maxResults)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
  {
    List<User> users = new ArrayList<>();
    search("user&expand=user", restriction, startIndex, maxResults).path("users").forEach(node -> users.add(user(node)));
    return users;
  }

  @Override
  public List<String> searchUserNames(final SearchRestriction restriction, final int startIndex, final int maxResults)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
  {
    return names(search("user", restriction, startIndex, maxResults).path("users"));
  }

  @Override
  public List<String> searchGroupNames(final SearchRestriction restriction, final int startIndex, final int maxResults)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
  {
    return names(search("group", restriction, startIndex, maxResults).path("groups"));
  }

  @Override
  public Group getGroup(final String name)
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
  {
    // The group carries only its name, unlike Crowd's client, which also returns the description,
    // type and active flag. Since no GroupNotFoundException is declared here, a missing group ends
    // in OperationFailedException.
    String groupName = appCall("GET", "/group?groupname=" + encode(name), null).path("name").asText();
    return () -> groupName;
  }

  @Override
  public List<String> getNamesOfGroupsForNestedUser(final String userName, final int startIndex, final int maxResults)
      throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException,
      ApplicationPermissionException
  {
    return names(userCall("GET", "/user/group/nested?username=" + encode(userName) + page(startIndex, maxResults), null)
        .path("groups"));
  }

  @Override
  public void addUser(final User user, final PasswordCredential credential)
      throws ApplicationPermissionException, OperationFailedException, InvalidAuthenticationException
  {
    Map<String, Object> entity = entity(user);
    entity.put("password", Map.of("value", credential.getCredential()));
    // Refusals that Crowd's client reports as InvalidUserException or InvalidCredentialException,
    // such as a name already taken, come out here as OperationFailedException through the default
    // case in call.
    appCall("POST", "/user", entity);
  }

  @Override
  public void updateUser(final User user)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException
  {
    userCall("PUT", "/user?username=" + encode(user.getName()), entity(user));
  }

  @Override
  public void removeUser(final String username)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException
  {
    userCall("DELETE", "/user?username=" + encode(username), null);
  }

  @Override
  public void updateUserCredential(final String username, final String password)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException
  {
    // A password the server refuses, which Crowd's client reports as InvalidCredentialException,
    // comes out here as OperationFailedException.
    userCall("PUT", "/user/password?username=" + encode(username), Map.of("value", password));
  }

  @Override
  public void addUserToGroup(final String username, final String groupName)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException
  {
    // A missing group or an existing membership, which Crowd's client reports as
    // GroupNotFoundException or MembershipAlreadyExistsException, comes out here as
    // OperationFailedException; removeUserFromGroup does the same for a missing membership.
    userCall("POST", "/user/group/direct?username=" + encode(username), Map.of("name", groupName));
  }

  @Override
  public void removeUserFromGroup(final String username, final String groupName)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException
  {
    userCall("DELETE", "/user/group/direct?username=" + encode(username) + "&groupname=" + encode(groupName), null);
  }

  @Override
  public void testConnection()
      throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
  {
    search("user", null, 0, 1);
  }

  private JsonNode search(
      final String entityType,
      final SearchRestriction restriction,
      final int startIndex,
      final int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException
  {
    return appCall("POST", "/search?entity-type=" + entityType + page(startIndex, maxResults),
        restriction == null ? Map.of("restriction-type", "null-search-restriction") : restriction.asJson());
  }

  private JsonNode userCall(final String method, final String path, final Object body)
      throws UserNotFoundException, ApplicationPermissionException, OperationFailedException,
      InvalidAuthenticationException
  {
    try {
      return call(method, path, body);
    }
    catch (InactiveAccountException | ExpiredCredentialException e) {
      throw new OperationFailedException(e.getMessage(), e);
    }
  }

  private JsonNode appCall(final String method, final String path, final Object body)
      throws ApplicationPermissionException, OperationFailedException, InvalidAuthenticationException
  {
    try {
      return call(method, path, body);
    }
    catch (UserNotFoundException | InactiveAccountException | ExpiredCredentialException e) {
      throw new OperationFailedException(e.getMessage(), e);
    }
  }

  private JsonNode call(final String method, final String path, final Object body)
      throws UserNotFoundException, InactiveAccountException, ExpiredCredentialException,
      ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException
  {
    int status;
    JsonNode answer;
    try {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
          .header("Authorization", authorization)
          .header("Accept", "application/json")
          .header("Content-Type", "application/json")
          .method(method, body == null ? BodyPublishers.noBody()
              : BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
      if (timeout != null) {
        request.timeout(timeout);
      }
      var response = httpClient.send(request.build(), BodyHandlers.ofString());
      status = response.statusCode();
      answer = response.body().isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(response.body());
    }
    catch (IOException e) {
      throw new OperationFailedException(e.getMessage(), e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new OperationFailedException("Interrupted", e);
    }
    catch (IllegalArgumentException e) {
      throw new OperationFailedException(e.getMessage(), e);
    }
    if (status < 300) {
      return answer;
    }
    String message = answer.path("message").asText("HTTP " + status);
    if (status == 401) {
      throw new InvalidAuthenticationException("Application failed to authenticate: " + message);
    }
    if (status == 403) {
      throw new ApplicationPermissionException(message);
    }
    switch (answer.path("reason").asText()) {
      case "USER_NOT_FOUND" -> throw new UserNotFoundException(message);
      case "INVALID_USER_AUTHENTICATION" -> throw new InvalidAuthenticationException(message);
      case "INACTIVE_ACCOUNT" -> throw new InactiveAccountException(message);
      case "EXPIRED_CREDENTIAL" -> throw new ExpiredCredentialException(message);
      default -> throw new OperationFailedException(message);
    }
  }

  private static User user(final JsonNode node) {
    return new UserEntity(node.path("name").asText(), text(node, "first-name"), text(node, "last-name"),
        text(node, "display-name"), text(node, "email"), null, node.path("active").asBoolean(true));
  }

  private static Map<String, Object> entity(final User user) {
    Map<String, Object> entity = new LinkedHashMap<>();
    entity.put("name", user.getName());
    entity.put("first-name", user.getFirstName());
    entity.put("last-name", user.getLastName());
    entity.put("display-name", user.getDisplayName());
    entity.put("email", user.getEmailAddress());
    entity.put("active", user.isActive());
    return entity;
  }

  private static List<String> names(final JsonNode list) {
    List<String> names = new ArrayList<>();
    list.forEach(node -> names.add(node.path("name").asText()));
    return names;
  }

  private static String text(final JsonNode node, final String field) {
    return node.hasNonNull(field) ? node.get(field).asText() : null;
  }

  private static String page(final int startIndex, final int maxResults) {
    return "&start-index=" + startIndex + "&max-results=" + maxResults;
  }

  private static String encode(final String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
