/*
 * Implements the token store on top of the generic API key service, keeping every token under the
 * one DOMAIN value so tokens stay apart from other kinds of API key. Before a token is persisted
 * or looked up, encode flattens it into a single char array holding the name code and pass code.
 * Each stored ApiKey comes back as a UserTokenRecordData through convert, which splits the array
 * with decode and copies creator info when the key is an ApiKeyInternal. Principals identify a
 * record, and single-record lookups return null when nothing is stored. The bean is a primary
 * singleton, enabled only for the pro and cloud editions.
 */
package com.telralix.nexus.usertoken.plugin.apikey.store.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.internal.security.apikey.ApiKeyInternal;
import org.sonatype.nexus.security.authc.apikey.ApiKey;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Primary
@Qualifier("default")
public class UserTokenStoreImpl
    extends ComponentSupport
    implements UserTokenStore
{
  /**
   * Passed to every API key service call; changing it leaves tokens stored under the old value out
   * of reach.
   */
  public static final String DOMAIN = "User-Token-Realm";

  private ApiKeyLowLevelService apiKeyService;

  @Autowired
  public UserTokenStoreImpl(final ApiKeyLowLevelService apiKeyService) {
    this.apiKeyService = Preconditions.checkNotNull(apiKeyService);
  }

  @Override
  public UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken userToken, final
  OffsetDateTime created)
  {
    // Creator fields stay null; the date comes from the caller or from the interface default,
    // which passes the current time.
    return new UserTokenRecordData(principals, userToken, created);
  }

  @Override
  public void add(final UserTokenRecord record) throws DuplicateUserTokenException {
    // Delegates with no creator, so the stored key gets null creator user ID and realm.
    add(record, null, null);
  }

  @Override
  public void add(final UserTokenRecord record, final String creatorUserId, final String creatorRealm) throws DuplicateUserTokenException {
    try {
      // Creator info comes from the arguments, not from the record's own creator getters; the
      // record's Date is turned back into an OffsetDateTime for the service.
      apiKeyService.persistApiKey(DOMAIN, record.getPrincipals(), encode(record.getUserToken()),
          DateHelper.toOffsetDateTime(record.getCreated()), creatorUserId, creatorRealm);
    }
    catch (DuplicateKeyException e) {
      // The service's duplicate-key failure is rethrown as the store's own exception, with the
      // principals' text form as its message.
      throw new DuplicateUserTokenException(record.getPrincipals().toString());
    }
  }

  @Override
  public void addOrReplace(final UserTokenRecord record) {
    addOrReplace(record, null, null);
  }

  @Override
  public void addOrReplace(final UserTokenRecord record, final String creatorUserId, final String creatorRealm) {
    // Removes any existing key for these principals first so the persist below does not clash with
    // it; the delete and the persist are two separate service calls.
    apiKeyService.deleteApiKey(DOMAIN, record.getPrincipals());
    apiKeyService.persistApiKey(DOMAIN, record.getPrincipals(), encode(record.getUserToken()),
        DateHelper.toOffsetDateTime(record.getCreated()), creatorUserId, creatorRealm);
  }

  @Override
  public List<UserTokenRecord> get(OffsetDateTime createdSince) {
    // A null date means no lower bound, so every record is returned through records().
    if (createdSince == null) {
      return records().stream().collect(Collectors.toList());
    }
    return apiKeyService.browseByCreatedDate(DOMAIN, createdSince).stream()
        .map(UserTokenStoreImpl::convert)
        .collect(Collectors.toList());
  }

  @Override
  public Collection<UserTokenRecord> records() {
    return apiKeyService.browse(DOMAIN).stream()
        .map(UserTokenStoreImpl::convert)
        .collect(Collectors.toList());
  }

  @Override
  public UserTokenRecord get(final String userName, final String realm) {
    // Wraps the name and realm in a single-principal collection; an absent key becomes null rather
    // than an empty Optional.
    return apiKeyService.getApiKey(DOMAIN, new SimplePrincipalCollection(userName, realm))
        .map(UserTokenStoreImpl::convert).orElse(null);
  }

  @Override
  public UserTokenRecord get(final PrincipalCollection principals) {
    return apiKeyService.getApiKey(DOMAIN, principals).map(UserTokenStoreImpl::convert).orElse(null);
  }

  @Override
  public int size() {
    return apiKeyService.count(DOMAIN);
  }

  @Override
  public UserTokenRecord newUserTokenRecord(final PrincipalCollection principal, final UserToken userToken) {
    // Overrides the interface default and uses new Date() directly instead of going through the
    // OffsetDateTime overload.
    return new UserTokenRecordData(principal, userToken, new Date());
  }

  @Override
  public UserTokenRecord newUserTokenRecordWithCreator(final PrincipalCollection principal,
                                                       final UserToken userToken,
                                                       final String creatorUserId,
                                                       final String creatorRealm) {
    // Unlike the interface default, this keeps the creator fields on the new record.
    return new UserTokenRecordData(principal, userToken, new Date(), creatorUserId, creatorRealm);
  }

  @Override
  public int remove(final String userName, final String realm) {
    return apiKeyService.deleteApiKey(DOMAIN, new SimplePrincipalCollection(userName, realm));
  }

  @Override
  public int remove(final String userName, final Set<String> realms) {
    // Deletes realm by realm and sums the counts; for realms {A, B} with a token only in A the
    // result is 1, and an empty set gives 0.
    return realms.stream()
        .map(realm -> remove(userName, realm))
        .mapToInt(Integer::intValue)
        .sum();
  }

  @Override
  public int remove(final PrincipalCollection principal) {
    return apiKeyService.deleteApiKey(DOMAIN, principal);
  }

  @Override
  public int clear() {
    return apiKeyService.deleteApiKeys(DOMAIN);
  }

  @Override
  public UserTokenRecord getByUserToken(final UserToken userToken) {
    // Looks up by the encoded form, so a match needs both the name code and the pass code to equal
    // the stored value.
    return apiKeyService.getApiKeyByToken(DOMAIN, encode(userToken))
        .map(UserTokenStoreImpl::convert).orElse(null);
  }

  @Override
  public int remove(final OffsetDateTime expiration) {
    // The cutoff comparison is left to the service's deleteApiKeys.
    return apiKeyService.deleteApiKeys(DOMAIN, expiration);
  }

  @Override
  public void update(final UserTokenRecord from, final PrincipalCollection newPrincipal) {
    // Only the principals of the given record are used to find the stored key; its token is not
    // consulted.
    ApiKey fromApiKey = apiKeyService.getApiKey(DOMAIN, from.getPrincipals()).orElse(null);
    if (fromApiKey == null) {
      log.debug("User token not found. Not updating.");
      return;
    }
    // The service moves this stored key over to the new principal.
    apiKeyService.updateApiKeyRealm(fromApiKey, newPrincipal);
  }

  @Override
  public Collection<UserTokenRecord> recordsPaginated(final int page, final int pageSize) {
    // Page 0 is accepted; a negative page or a page size of zero or less throws
    // IllegalArgumentException before the service is called.
    Preconditions.checkArgument(page >= 0, "page must be greater than or equals to 0");
    Preconditions.checkArgument(pageSize > 0, "page size must be greater than 0");

    return apiKeyService.browsePaginated(DOMAIN, page, pageSize).stream()
        .map(UserTokenStoreImpl::convert)
        .collect(Collectors.toList());
  }

  @Override
  public Collection<UserTokenRecord> recordsFiltered(final String realm, final String username, final int skip, final int limit) {
    // Unlike recordsPaginated, skip and limit go to the service without checks.
    return apiKeyService.browseFiltered(DOMAIN, realm, username, skip, limit).stream()
      .map(UserTokenStoreImpl::convert)
      .collect(Collectors.toList());
  }

  @Override
  public int countFiltered(final String realm, final String username) {
    return apiKeyService.countFiltered(DOMAIN, realm, username);
  }

  /**
   * Builds the name code, a colon, then the pass code in one array; name code "ab" and pass code
   * "xy" give a,b,:,x,y with length 2 + 2 + 1 = 5.
   */
  public static char[] encode(final UserToken token) {
    String nameCode = token.getNameCode();
    char[] passCode = token.getPassCode();

    // UserToken nameCode and passCode separated by colon character
    char[] apiKey = new char[nameCode.length() + token.getPassCode().length + 1];

    int startIndex = 0;
    System.arraycopy(nameCode.toCharArray(), 0, apiKey, startIndex, nameCode.length());
    startIndex += nameCode.length();
    // decode splits at the first colon, so a round trip relies on the name code holding no colon;
    // the pass code may contain colons.
    apiKey[startIndex++] = ':';
    System.arraycopy(passCode, 0, apiKey, startIndex, passCode.length);
    return apiKey;
  }

  public static UserToken decode(final char[] chars) {
    // Stays -1 when no colon is found, including for an empty array.
    int index = -1;
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == ':') {
        index = i;
        break;
      }
    }
    // Input without a colon throws IllegalArgumentException.
    Preconditions.checkArgument(index != -1, "Unable to decode token");
    // Everything before the first colon is the name code and everything after is the pass code;
    // "ab:x:y" gives name code "ab" and pass code "x:y".
    String nameCode = new String(Arrays.copyOfRange(chars, 0, index));
    char[] passCode = Arrays.copyOfRange(chars, index + 1, chars.length);
    return new UserToken(nameCode, passCode);
  }

  private static UserTokenRecord convert(final ApiKey apiKey) {
    String createdByUserId = null;
    String createdByRealm = null;

    // Only ApiKeyInternal instances carry creator info; any other ApiKey type yields null creator
    // fields.
    if (apiKey instanceof ApiKeyInternal) {
      ApiKeyInternal apiKeyInternal = (ApiKeyInternal) apiKey;
      createdByUserId = apiKeyInternal.getCreatedByUserId();
      createdByRealm = apiKeyInternal.getCreatedByRealm();
    }

    // decode throws here if the stored key holds no colon, so one such entry makes whole browse
    // results fail.
    return new UserTokenRecordData(apiKey.getPrincipals(), decode(apiKey.getApiKey()),
        DateHelper.toDate(apiKey.getCreated()), createdByUserId, createdByRealm);
  }
}
