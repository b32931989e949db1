/*
 * Starts a local identity provider whose /token handler records each posted form and answers with
 * an unsigned ID token for one user. It then starts the server with the OAuth2 system property
 * set, saves OIDC and OAuth2 configuration pointing at that provider, and enables the OAuth2 realm
 * over REST. The tests drive the login redirect, session cookie renewal and the callback through
 * one shared HTTP client. The provider, the server and the recorded token forms are static and
 * shared by all tests, so setup runs once before them and teardown once after them.
 */
package com.telralix.nexus.oauth2;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.oauth2.persist.entity.OAuth2Configuration;
import com.telralix.nexus.oauth2.persist.entity.OidcConfiguration;
import com.telralix.nexus.oauth2.persist.internal.OAuth2ConfigurationStore;
import com.telralix.nexus.oauth2.persist.internal.OAuth2UserStore;
import com.telralix.nexus.oauth2.persist.internal.OidcConfigurationStore;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.JwtHelper;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OpenID Connect login in the server started with the professional edition put there by this test and OAuth2
 * switched on, against an identity provider served on this machine: the login sends the browser to the
 * provider; the callback trades the code for the ID token, and the login with it is refused by the licence check
 * (no licence is installed), so no user is made.
 */
class OidcLoginProTest
{
  /**
   * Shared client with default settings; it does not follow redirects, so the 302 answers of the
   * login endpoint are seen as they are.
   */
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * Static, so JUnit creates one directory for the whole class, and the server keeps its data
   * there for every test.
   */
  @TempDir
  static Path dataDir;

  /**
   * Provider bound to the loopback interface; it is stopped in stop after the server is closed.
   */
  private static HttpServer idp;

  /**
   * Built from the port actually bound, so every configured provider URL matches the running
   * provider.
   */
  private static String idpUrl;

  /**
   * Form bodies posted to /token, in arrival order; a copy-on-write list because the provider's
   * handler threads add to it while the test thread reads it.
   */
  private static final List<String> tokenRequests = new CopyOnWriteArrayList<>();

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system choose a free port.
    idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    idpUrl = "http://127.0.0.1:" + idp.getAddress().getPort();
    idp.createContext("/token", exchange -> {
      // The body is recorded before the answer is sent, so the callback test can later check the
      // grant type and code the server sent.
      tokenRequests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // The token carries the user name and group claims that the OAuth2 configuration below
      // names; subject and preferred_username hold the same user name.
      String idToken = new PlainJWT(new JWTClaimsSet.Builder().subject("alice").claim("preferred_username", "alice")
          .claim("groups", List.of("dev")).build()).serialize();
      byte[] body = ("{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"expires_in\":300,\"id_token\":\""
          + idToken + "\"}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      // The exact byte count is sent as the length, so the body is fully built before the headers
      // go out.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    idp.start();

    // Set before the server starts and cleared only after it is closed, so it holds for the whole
    // server lifetime and does not leak into other test classes in the same JVM.
    System.setProperty("nexus.security.oauth2.enabled", "true");
    server = TestServer.start(dataDir, true);
    SecretsService secrets = server.context().getBean(SecretsService.class);
    OidcConfigurationStore oidcStore = server.context().getBean(OidcConfigurationStore.class);
    OidcConfiguration oidc = oidcStore.newEntity();
    // Client id and secret are saved as values encrypted by the server's own secrets service, not
    // as plain strings.
    oidc.setClientId(secrets.encrypt("oidc", "nexus-client".toCharArray(), null));
    oidc.setClientSecret(secrets.encrypt("oidc", "s3cret".toCharArray(), null));
    // The login test checks the redirect against this authorization URL, and the callback test
    // relies on the token URL below.
    oidc.setIdpAuthorizationUrl(idpUrl + "/authorize");
    oidc.setIdpTokenUrl(idpUrl + "/token");
    oidcStore.save(oidc);
    OAuth2ConfigurationStore oauth2Store = server.context().getBean(OAuth2ConfigurationStore.class);
    OAuth2Configuration oauth2 = oauth2Store.newEntity();
    // Claim names match the claims placed in the token by the /token handler.
    oauth2.setUsernameClaim("preferred_username");
    oauth2.setGroupsClaim("groups");
    oauth2.setIdpJwksUrl(idpUrl + "/jwks");
    oauth2.setIdpJwsAlgorithm("RS256");
    oauth2Store.save(oauth2);
    // Enables the OAuth2 realm alongside the default authenticating realm through the
    // configuration REST endpoint, with the migration protocol header; setup fails on any status
    // other than 200.
    assertEquals(200, server.send(server.rest("/v1/configuration").header("X-Nexus-Migration-Protocol-Version", "1")
        .PUT(TestServer.body("{\"configurationXOs\":[{\"configurationTypeId\":\"realm\","
            + "\"realmNames\":[\"NexusAuthenticatingRealm\",\"OAuth2Realm\"]}]}"))).statusCode());
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    idp.stop(0);
    System.clearProperty("nexus.security.oauth2.enabled");
  }

  @Test
  void theLoginSendsTheBrowserToTheProvider() throws Exception {
    // The hash query value is expected to come back unchanged as the state parameter of the
    // redirect.
    HttpResponse<String> login = anonymous("/oidc/login?hash=I2Jyb3dzZQ");
    assertEquals(302, login.statusCode());
    // Decoded before matching, so the encoded spaces and slashes in scope and redirect_uri compare
    // as plain text.
    String location = URLDecoder.decode(login.headers().firstValue("Location").orElseThrow(), StandardCharsets.UTF_8);
    assertTrue(location.startsWith(idpUrl + "/authorize?"), location);
    assertTrue(location.contains("client_id=nexus-client"), location);
    assertTrue(location.contains("redirect_uri=" + base() + "/oidc/callback"), location);
    assertTrue(location.contains("state=I2Jyb3dzZQ"), location);
    assertTrue(location.contains("scope=openid profile email"), location);
  }

  @Test
  void aLoginWithASessionRenewsItsToken() throws Exception {
    // A session token for the admin user of the default realm is minted directly through the JWT
    // helper rather than by logging in; only the cookie value is kept.
    String session = server.context().getBean(JwtHelper.class).createJwtCookie(new Subject.Builder()
        .principals(new SimplePrincipalCollection("admin", "NexusAuthenticatingRealm")).buildSubject(), false).getValue();
    // Two rounds: the valid token, then the same token with its last two characters replaced by
    // "xx", which alters its signature segment.
    for (String token : new String[]{session, session.substring(0, session.length() - 2) + "xx"}) {
      HttpResponse<String> login = CLIENT.send(HttpRequest.newBuilder(server.request("/oidc/login").build().uri())
          .header("Cookie", JwtHelper.JWT_COOKIE_NAME + "=" + token).GET().build(), BodyHandlers.ofString());
      assertEquals(302, login.statusCode());
      // Identity comparison is meant: only the first round passes the very same String instance,
      // so a renewed session cookie is expected for the valid token and none for the altered one;
      // the header map is printed on failure.
      assertEquals(token == session, login.headers().firstValue("Set-Cookie").orElse("")
          .startsWith(JwtHelper.JWT_COOKIE_NAME + "="), login.headers().map().toString());
    }
  }

  @Test
  void theTokenOfTheCodeIsFetchedAndItsLoginRefusedWithoutALicence() throws Exception {
    // Sent with no cookie, carrying the same state value the login test uses as its hash.
    HttpResponse<String> callback = anonymous("/oidc/callback?code=code-1&state=I2Jyb3dzZQ");
    assertEquals(401, callback.statusCode());
    // Shows the server reached the provider's token endpoint with an authorization code grant for
    // this code even though the request ends in 401.
    assertTrue(tokenRequests.stream().anyMatch(form -> form.contains("grant_type=authorization_code")
        && form.contains("code=code-1")), tokenRequests.toString());
    // No user record is left for the token's user name.
    assertNull(server.context().getBean(OAuth2UserStore.class).getUser("alice"));
  }

  @Test
  void aCallbackWithoutCodeIsRefused() throws Exception {
    // No code, only an error description; the description is echoed in the body after a fixed
    // prefix.
    HttpResponse<String> callback = anonymous("/oidc/callback?error_description=denied");
    assertEquals(401, callback.statusCode());
    assertEquals("Error authorizing request: denied", callback.body());
  }

  private static HttpResponse<String> anonymous(final String path) throws Exception {
    // Only the URI of the server's request builder is kept; the request is rebuilt as a bare GET
    // with no cookie or credentials.
    return CLIENT.send(HttpRequest.newBuilder(server.request(path).build().uri()).GET().build(), BodyHandlers.ofString());
  }

  private static String base() {
    String uri = server.request("/").build().uri().toString();
    return uri.substring(0, uri.length() - 1);
  }
}
