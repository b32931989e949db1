/*
 * Starts one professional-edition server for the class, with the user token REST API turned on by
 * a system property before the start. It checks the token settings, the UI state, the admin token
 * endpoints, logging in with a token, and export and import. Requests pass the licence check
 * front, where the licence is refused, so the user token service never starts on its own. Tests
 * that need its effects therefore enable the realm themselves or call UserTokenService directly.
 * All tests share the server and its stored tokens, so several of them clear the store with
 * removeAll before they create a token.
 */
package com.telralix.nexus.usertoken.plugin;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import com.telralix.nexus.usertoken.plugin.internal.ui.UserTokenStateContributor;
import com.telralix.nexus.usertoken.plugin.internal.ui.UserTokenStateXO;
import com.telralix.nexus.usertoken.plugin.realm.UserTokenRealm;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;
import org.sonatype.nexus.security.realm.RealmManager;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * User tokens of the professional edition (put there by this test); the licence check stays in force, so the user
 * token capability never activates, while the settings and the admin APIs work on the stored tokens.
 */
class UserTokensProTest
{
  /**
   * The source realm of the admin user, used both in endpoint paths and in principal collections.
   */
  private static final String REALM = "NexusAuthenticatingRealm";

  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    // This must be set before start for the server to expose the REST endpoints; stop clears it.
    System.setProperty("nexus.usertoken.restapi.enabled", "true");
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    System.clearProperty("nexus.usertoken.restapi.enabled");
  }

  @Test
  void settingsAreKeptByTheCapability() throws Exception {
    // The PUT answers with the settings as saved, which are checked field by field.
    JsonNode saved = server.json(server.rest("/v1/security/user-tokens").PUT(body(
        "{\"enabled\":true,\"protectContent\":true,\"expirationEnabled\":true,\"expirationDays\":10}")));

    assertTrue(saved.get("enabled").asBoolean(), saved.toString());
    // the running service's flag: the service runs only while the capability is active (licence refused)
    assertFalse(saved.get("protectContent").asBoolean());
    assertTrue(saved.get("expirationEnabled").asBoolean());
    assertEquals(10, saved.get("expirationDays").asInt());
    // A GET returns exactly the JSON that the PUT answered with.
    assertEquals(saved, server.json(server.rest("/v1/security/user-tokens").GET()));

    // The state contributor is read from the context, where its map keeps the user token part
    // under "usertoken".
    Map<String, Object> state = server.context().getBean(UserTokenStateContributor.class).getState();
    UserTokenStateXO userToken = (UserTokenStateXO) state.get("usertoken");
    // The refused licence and the enabled flag are independent: the setting stays on even without
    // a valid licence.
    assertFalse(userToken.isLicenseValid());
    assertTrue(userToken.isEnabled());
  }

  @Test
  void theUiStateShowsTheUserTokenSamlAndClusteringState() throws Exception {
    // A single ExtDirect call, not a batch, answers with one object whose "result" is the UI
    // state.
    JsonNode state = server.json(server.request("/service/extdirect").header("Content-Type", "application/json")
        .POST(body("{\"action\":\"rapture_State\",\"method\":\"get\",\"data\":null,\"tid\":1}"))).get("result");
    assertFalse(state.at("/usertoken/licenseValid").asBoolean(), state.toString());
    // Only the key's presence is checked, because another test on this server switches the user
    // token realm on and off.
    assertTrue(state.has("userTokenRealmEnabled"));
    assertTrue(state.get("samlAvailable").asBoolean());
    assertFalse(state.at("/clustering/isClustered").asBoolean());
  }

  @Test
  void anAdministratorCreatesReadsAndDeletesAUsersToken() throws Exception {
    // Resets the settings so that tokens are enabled and unprotected; the response is not checked.
    server.send(server.rest("/v1/security/user-tokens").PUT(body(
        "{\"enabled\":true,\"protectContent\":false,\"expirationEnabled\":false,\"expirationDays\":30}")));
    // The path names the user and the source realm, for example
    // /v1/security/users/admin/NexusAuthenticatingRealm/user-token.
    String path = "/v1/security/users/admin/" + REALM + "/user-token";

    // An empty POST body asks the server to generate both codes.
    var created = server.send(server.rest(path).POST(body("")));
    assertEquals(201, created.statusCode(), created.body());
    JsonNode token = TestServer.MAPPER.readTree(created.body());
    // Generated codes are 8 and 44 characters, so the stored token "name:pass" has 53 characters.
    assertEquals(8, token.get("nameCode").asText().length());
    assertEquals(44, token.get("passCode").asText().length());
    // A second token for the same user is refused with 409 while the first exists.
    assertEquals(409, server.send(server.rest(path).POST(body(""))).statusCode());

    // kept as an API key of the user token domain
    ApiKeyLowLevelService apiKeys = server.context().getBean(ApiKeyLowLevelService.class);
    // The token is kept under the "User-Token-Realm" domain for the same principal.
    char[] stored = apiKeys.getApiKey("User-Token-Realm", new SimplePrincipalCollection("admin", REALM)).get()
        .getApiKey();
    assertEquals(token.get("nameCode").asText() + ":" + token.get("passCode").asText(), new String(stored));

    assertEquals(token.get("nameCode").asText(), server.json(server.rest(path).GET()).get("nameCode").asText());
    JsonNode listed = server.json(server.rest("/v1/security/user-tokens/tokens").GET());
    // Exactly one item is listed, so this holds only if no other test's token is still stored.
    assertEquals(1, listed.get("items").size(), listed.toString());

    assertEquals(204, server.send(server.rest(path).DELETE()).statusCode());
    // Once the token is deleted, a GET of it answers 404.
    assertEquals(404, server.send(server.rest(path).GET()).statusCode());
    // An unknown realm answers 422, not 404.
    assertEquals(422, server.send(server.rest("/v1/security/users/admin/nowhere/user-token").GET()).statusCode());
  }

  @Test
  void aTokenLogsInAsItsUserWhileTheRealmIsOn() throws Exception {
    server.send(server.rest("/v1/security/user-tokens").PUT(body(
        "{\"enabled\":true,\"protectContent\":false,\"expirationEnabled\":false,\"expirationDays\":30}")));
    // Clears tokens left by other tests, which would otherwise make the POST below answer 409.
    server.context().getBean(UserTokenService.class).removeAll();
    // what the service does at its start, which the licence check keeps from running here
    RealmManager realms = server.context().getBean(RealmManager.class);
    realms.enableRealm(UserTokenRealm.ID);
    String path = "/v1/security/users/admin/" + REALM + "/user-token";
    // The status is not checked; the parse fails if the body is not the created token.
    JsonNode token = TestServer.MAPPER.readTree(server.send(server.rest(path).POST(body(""))).body());
    String nameCode = token.get("nameCode").asText();
    String passCode = token.get("passCode").asText();

    // The token's codes, used as Basic user and password, log in as admin, who may read the
    // settings; a changed pass code gets 401.
    assertEquals(200, asUser(nameCode, passCode).statusCode());
    assertEquals(401, asUser(nameCode, passCode + "x").statusCode());

    // With the realm off, even the right codes get 401; the realm is turned back on so that the
    // last check tests deletion alone.
    realms.enableRealm(UserTokenRealm.ID, false);
    assertEquals(401, asUser(nameCode, passCode).statusCode());
    realms.enableRealm(UserTokenRealm.ID, true);
    assertEquals(204, server.send(server.rest(path).DELETE()).statusCode());
    // A deleted token is refused while the realm is on.
    assertEquals(401, asUser(nameCode, passCode).statusCode());
  }

  /**
   * Reads the token settings (admin only) with the credentials.
   */
  private static HttpResponse<String> asUser(final String user, final String password) throws Exception {
    // setHeader replaces the admin credentials that request() adds, instead of sending two
    // Authorization headers.
    return server.send(server.rest("/v1/security/user-tokens").setHeader("Authorization", "Basic "
        + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))).GET());
  }

  @Test
  void tokensAreExportedEncryptedAndImportedBack() throws Exception {
    UserTokenService service = server.context().getBean(UserTokenService.class);
    // Enabled directly on the service, without the REST settings, before the token is created.
    service.setEnabled(true);
    service.removeAll();
    UserTokenRecord record = service.create(new SimplePrincipalCollection("admin", REALM), "admin", REALM);

    // The export is a JSON array with one entry per stored token, encrypted with the given
    // password.
    JsonNode exported = server.json(server.rest("/v1/security/user-tokens/export?encryptionPassword=pw").GET());
    assertEquals(1, exported.size());
    // The exported name code differs from the stored one, which shows the export does not carry it
    // in plain text.
    assertFalse(exported.get(0).get("nameCode").asText().equals(record.getNameCode()));

    service.removeAll();
    // A wrong password still answers 200; the body lists the one record that could not be
    // imported.
    var wrongPassword = server.send(server.rest("/v1/security/user-tokens/import?decryptionPassword=other")
        .POST(body(exported.toString())));
    assertEquals(200, wrongPassword.statusCode(), wrongPassword.body());
    assertEquals(1, TestServer.MAPPER.readTree(wrongPassword.body()).size(), wrongPassword.body());
    // Nothing is stored after the failed import.
    assertEquals(0, service.getRecordCount());

    JsonNode failed = server.json(server.rest("/v1/security/user-tokens/import?decryptionPassword=pw")
        .POST(body(exported.toString())));
    // With the right password the list of failed records is empty.
    assertEquals(0, failed.size());
    UserTokenRecord imported = service.get("admin", REALM);
    assertEquals(record.getNameCode(), imported.getNameCode());
    // Both codes come back unchanged after the export and import.
    assertEquals(new String(record.getPassCode()), new String(imported.getPassCode()));
  }

  @Test
  void aTokenOfTheFullLengthIsImported() throws Exception {
    UserTokenService service = server.context().getBean(UserTokenService.class);
    service.setEnabled(true);
    service.removeAll();
    // 8 + 1 + 48 = 57 chars, the most a token may have
    service.insert(new UserTokenRecordXO().withNameCode("abcdefgh").withPassCode("p".repeat(48)).withCreated(new Date())
        .withPrincipalCollection(Map.of(REALM, List.of("admin"))), false);
    // getUserToken joins the codes with a colon: 8 + 1 + 48 = 57, four more than a token the
    // server generates.
    assertEquals(57, service.get("admin", REALM).getUserToken().length());
    // Removes the long token so that it does not affect later tests on the shared server.
    service.removeAll();
  }
}
