/*
 * Exposes REST endpoints that export stored user tokens with their codes encrypted under a
 * caller-supplied password, and import such exports back into the token service. Export reads
 * records from UserTokenService, encrypts each record's name and pass codes, and returns them as
 * transfer objects. Import reverses that encoding and inserts each record, collecting the
 * principals of records it could not store. Both endpoints first check that user tokens are
 * enabled and then build the cipher, so a disabled feature or a cipher failure ends the request
 * before any record is read or written.
 */
package com.telralix.nexus.usertoken.plugin.api;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.LegacyCipherFactory;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Path(UserTokensImportExportApiResourceV1.RESOURCE_URI)
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@ConditionalOnProperty(name = "nexus.usertoken.restapi.enabled", havingValue = "true")
public class UserTokensImportExportApiResourceV1 extends ComponentSupport implements Resource, UserTokensImportExportApiResourceDoc {
  /**
   * Base path; the export and import methods append "/export" and "/import" to it.
   */
  public static final String RESOURCE_URI = "/v1/security/user-tokens";

  /**
   * Export and import both build their cipher from this same salt and the IV below, so an export
   * can be decrypted by import only when the same password is given.
   */
  private static final String CIPHER_SALT = "677275646765686f6c646572";

  private static final String CIPHER_IV = "0123456789ABCDEF";

  private final UserTokenService userTokenService;

  private final LegacyCipherFactory legacyCipherFactory;

  @Autowired
  public UserTokensImportExportApiResourceV1(final UserTokenService userTokenService, final LegacyCipherFactory legacyCipherFactory)
  {
    this.userTokenService = userTokenService;
    this.legacyCipherFactory = legacyCipherFactory;
  }

  @GET
  @Path("/export")
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @Override
  public List<UserTokenRecordXO> exportTokens(@QueryParam("since") final Long since,
                                              @NotNull @QueryParam("encryptionPassword") final String encryptionPassword)
  {
    checkEnabled();

    // A cipher failure surfaces here as a 500, before any token is fetched.
    final LegacyCipherFactory.PbeCipher cipher = createCipher(encryptionPassword);

    // The value is epoch milliseconds. When it is absent, null is passed to the service as is
    // rather than being replaced by a default date.
    final Date querySince = since == null ? null : new Date(since);

    // Each record is encrypted with the one cipher built above, and the list keeps the service's
    // order.
    return userTokenService.get(querySince).stream()
        .map(userTokenRecord -> fromUserTokenRecord(userTokenRecord, cipher))
        .collect(Collectors.toList());
  }

  @POST
  @Path("/import")
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @Override
  public List<String> importTokens(@Valid final List<UserTokenRecordXO> userTokenRecordXOs,
                                   @NotNull @QueryParam("decryptionPassword") final String decryptionPassword,
                                   @QueryParam("overwrite") final boolean overwrite)
  {
    checkEnabled();

    // Holds the principal-collection text of every rejected record. A record lands here at most
    // once, because the filter keeps rejected records out of the forEach; an empty result means
    // every record was inserted.
    final List<String> failedUserTokens = new ArrayList<>();

    // The decryptor is built before the loop, so a bad password or a cipher failure gives a 500
    // before any insert.
    final Function<UserTokenRecordXO, UserTokenRecordXO> decryptor = decrypt(decryptionPassword);

    // The realm filter runs before decryption, so records with zero or several realms are never
    // decrypted.
    userTokenRecordXOs.stream()
        .filter(notDualRealm(failedUserTokens))
        .forEach(userTokenRecordXO -> {
          // Decryption runs inside this try. Bad Base64 or a failed decrypt therefore reaches the
          // generic catch, and only that record is reported, not the whole batch.
          try {
            // When overwrite is absent from the query it binds to false, and an existing token
            // then raises DuplicateUserTokenException.
            userTokenService.insert(decryptor.apply(userTokenRecordXO), overwrite);
          } catch (DuplicateUserTokenException e) {
            log.warn("overwrite is not enabled, and a duplicate record was found, will skip {}", userTokenRecordXO.getPrincipalCollection());
            failedUserTokens.add(userTokenRecordXO.getPrincipalCollection().toString());
          } catch (Exception e) {
            log.warn("Failed to import {}", userTokenRecordXO.getPrincipalCollection(), e);
            failedUserTokens.add(userTokenRecordXO.getPrincipalCollection().toString());
          }
        });

    return failedUserTokens;
  }

  /**
   * Answers 400 when the token feature is off. Both endpoints call it first.
   */
  private void checkEnabled() {
    if (!userTokenService.isEnabled()) {
      throw new WebApplicationMessageException(400, "User tokens are not enabled.", APPLICATION_JSON);
    }
  }

  private UserTokenRecordXO fromUserTokenRecord(final UserTokenRecord userTokenRecord, final LegacyCipherFactory.PbeCipher cipher) {
    // Encoding chain: UTF-8 bytes, encrypted, then Base64 text. The decryptor undoes the same
    // steps in reverse order.
    final String encNameCode = new String(Base64.getEncoder().encode(
        cipher.encrypt(userTokenRecord.getNameCode().getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
    final String encPassCode = new String(Base64.getEncoder().encode(
        cipher.encrypt(new String(userTokenRecord.getPassCode()).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);

    return new UserTokenRecordXO()
        .withCreated(userTokenRecord.getCreated())
        .withNameCode(encNameCode)
        .withPassCode(encPassCode)
        .withPrincipalCollection(
            userTokenRecord.getPrincipals().getRealmNames().stream()
                .collect(Collectors.toMap(realmName -> realmName, realmName ->
                    ImmutableList.copyOf(userTokenRecord.getPrincipals().fromRealm(realmName)))));
  }

  private Function<UserTokenRecordXO, UserTokenRecordXO> decrypt(final String decryptionPassword) {
    final LegacyCipherFactory.PbeCipher cipher = createCipher(decryptionPassword);
    final Base64.Decoder decoder = Base64.getDecoder();

    // The returned function changes the given transfer object in place, replacing the encrypted
    // codes with plain ones, and returns that same object.
    return userTokenRecordXO -> {
      final String decNameCode = new String(cipher.decrypt(decoder.decode(userTokenRecordXO.getNameCode())), StandardCharsets.UTF_8);
      final String decPassCode = new String(cipher.decrypt(decoder.decode(userTokenRecordXO.getPassCode())), StandardCharsets.UTF_8);

      userTokenRecordXO.setNameCode(decNameCode);
      userTokenRecordXO.setPassCode(decPassCode);

      return userTokenRecordXO;
    };
  }

  /**
   * Wraps any exception from the factory in a 500 with a generic message and logs the cause.
   */
  private LegacyCipherFactory.PbeCipher createCipher(final String password) {
    try {
      return legacyCipherFactory.create(password, CIPHER_SALT, CIPHER_IV);
    } catch (Exception e) {
      log.error("Failed to load cipher", e);
      throw new WebApplicationMessageException(500, "Unable to initialize encryption.", APPLICATION_JSON);
    }
  }

  // Records whose principals span more than one realm are rejected and reported as failed
  private static Predicate<UserTokenRecordXO> notDualRealm(final List<String> failedUserTokens) {
    // The test is size != 1, so a record with an empty principal map is rejected as well.
    return userTokenRecordXO -> {
      if (userTokenRecordXO.getPrincipalCollection().size() != 1) {
        failedUserTokens.add(userTokenRecordXO.getPrincipalCollection().toString());
        return false;
      }
      return true;
    };
  }
}
