/*
 * Translates between the UI's server forms and the stored LDAP configurations, passing each
 * request to the configuration manager, the template manager or the connection tester. Reads turn
 * every stored configuration into a form object. Writes build a configuration from the form, hand
 * it to the manager and read the stored result back, so the caller sees what was saved. Passwords
 * go out only as a placeholder, and a placeholder coming back keeps the stored password. Not-found
 * errors from the manager become IllegalArgumentException; tester failures become
 * IllegalStateException with the cause kept.
 */
package org.sonatype.nexus.ldap.internal.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.aspectj.lang.JoinPoint;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.ldap.LdapConnectionTester;
import org.sonatype.nexus.ldap.LdapConnectionTester.LdapUser;
import org.sonatype.nexus.ldap.internal.templates.LdapSchemaTemplate;
import org.sonatype.nexus.ldap.internal.templates.LdapSchemaTemplateManager;
import org.sonatype.nexus.ldap.persist.LdapConfigurationManager;
import org.sonatype.nexus.ldap.persist.LdapServerNotFoundException;
import org.sonatype.nexus.ldap.persist.entity.Connection;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.sonatype.nexus.ldap.persist.entity.Mapping;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.validation.Validate;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * LDAP servers of the UI: list, create, update, remove and order them, and try their connection, user mapping and
 * a user's login.
 *
 * The methods have the shape of their woven form: each public method runs the around-closure chain of its
 * advices (metrics, validation) down to the static {@code *_aroundBody} holding the method's body. No aspect is
 * woven into this build, so each advice level proceeds to the next.
 */
@Component
@ConditionalOnEdition(pro = true, community = true)
@Singleton
public class LdapServerComponent
    extends ComponentSupport
{
  /**
   * Caps how many users the user mapping check asks the tester for, so a wide search base still
   * gives a short list.
   */
  private static final int USER_MAPPING_LIMIT = 20;

  /**
   * A server by id and name.
   */
  public record ReferenceXO(String id, String name)
  {
  }

  /**
   * Besides these three collaborators the component keeps no state; stored configurations and
   * their order belong to the manager.
   */
  private final LdapConfigurationManager ldapConfigurationManager;

  private final LdapSchemaTemplateManager templateManager;

  private final LdapConnectionTester connectionTester;

  @Inject
  public LdapServerComponent(
      final LdapConfigurationManager ldapConfigurationManager,
      final LdapSchemaTemplateManager templateManager,
      final LdapConnectionTester connectionTester)
  {
    this.ldapConfigurationManager = checkNotNull(ldapConfigurationManager);
    this.templateManager = checkNotNull(templateManager);
    this.connectionTester = checkNotNull(connectionTester);
  }

  /**
   * The array holds the receiver first, then the arguments in declaration order, then a null join
   * point. This matches the parameter order of read_aroundBody0 and of each level in between, so a
   * signature change has to be made in all of them together.
   */
  @SuppressWarnings("unchecked")
  @Timed
  @ExceptionMetered
  public List<LdapServerXO> read() {
    // run returns Object, so the result is cast back to the list type the body produced.
    return (List<LdapServerXO>) new LdapServerComponent$AjcClosure3(new Object[]{this, null}).run(null);
  }

  @SuppressWarnings("unchecked")
  @Timed
  @ExceptionMetered
  public List<ReferenceXO> readReferences() {
    // The steps are in readReferences_aroundBody4 and give only the id and name of each server.
    return (List<ReferenceXO>) new LdapServerComponent$AjcClosure7(new Object[]{this, null}).run(null);
  }

  @SuppressWarnings("unchecked")
  @Timed
  @ExceptionMetered
  public List<LdapSchemaTemplate> readTemplates() {
    return (List<LdapSchemaTemplate>) new LdapServerComponent$AjcClosure11(new Object[]{this, null}).run(null);
  }

  @Timed
  @ExceptionMetered
  @Validate
  public LdapServerXO create(@NotNull @Valid final LdapServerXO ldapServerXO) {
    // The steps are in create_aroundBody12; the form object is the second array slot, after the
    // receiver.
    return (LdapServerXO) new LdapServerComponent$AjcClosure17(new Object[]{this, ldapServerXO, null}).run(null);
  }

  @Timed
  @ExceptionMetered
  @Validate
  public LdapServerXO update(@NotNull @Valid final LdapServerXO ldapServerXO) {
    // The steps are in update_aroundBody18; the form's id selects the stored server that is
    // changed.
    return (LdapServerXO) new LdapServerComponent$AjcClosure23(new Object[]{this, ldapServerXO, null}).run(null);
  }

  @Timed
  @ExceptionMetered
  @Validate
  public void remove(@NotBlank final String id) {
    new LdapServerComponent$AjcClosure29(new Object[]{this, id, null}).run(null);
  }

  @Timed
  @ExceptionMetered
  public void changeOrder(final List<String> orderedServerIds) {
    new LdapServerComponent$AjcClosure33(new Object[]{this, orderedServerIds, null}).run(null);
  }

  @Timed
  @ExceptionMetered
  public void clearCache() {
    new LdapServerComponent$AjcClosure37(new Object[]{this, null}).run(null);
  }

  @Timed
  @ExceptionMetered
  @Validate
  public void verifyConnection(@NotNull @Valid final LdapServerConnectionXO connectionXO) {
    // The steps are in verifyConnection_aroundBody38, which stores nothing and only tries the
    // connection.
    new LdapServerComponent$AjcClosure43(new Object[]{this, connectionXO, null}).run(null);
  }

  @SuppressWarnings("unchecked")
  @Timed
  @ExceptionMetered
  @Validate
  public List<LdapUser> verifyUserMapping(@NotNull @Valid final LdapServerXO ldapServerXO) {
    // The steps are in verifyUserMapping_aroundBody44; like verifyConnection, this only reads.
    return (List<LdapUser>) new LdapServerComponent$AjcClosure49(new Object[]{this, ldapServerXO, null}).run(null);
  }

  @Timed
  @ExceptionMetered
  @Validate
  public void verifyLogin(
      @NotNull @Valid final LdapServerXO ldapServerXO,
      @NotBlank final String base64Username,
      @NotBlank final String base64Password)
  {
    // The two Base64 strings stay encoded until verifyLogin_aroundBody50 decodes them.
    new LdapServerComponent$AjcClosure55(new Object[]{this, ldapServerXO, base64Username, base64Password, null})
        .run(null);
  }

  //
  // method bodies
  //

  static List<LdapServerXO> read_aroundBody0(final LdapServerComponent component, final JoinPoint joinPoint) {
    // Keeps the manager's list order and returns the unmodifiable list from Stream.toList; each
    // entry goes through asLdapServerXO, so passwords appear only as the placeholder.
    return component.ldapConfigurationManager.listLdapServerConfigurations().stream()
        .map(LdapServerComponent::asLdapServerXO).toList();
  }

  static List<ReferenceXO> readReferences_aroundBody4(final LdapServerComponent component, final JoinPoint joinPoint) {
    // Same order as read, but only id and name, with no connection or mapping converted.
    return component.ldapConfigurationManager.listLdapServerConfigurations().stream()
        .map(configuration -> new ReferenceXO(configuration.getId(), configuration.getName())).toList();
  }

  static List<LdapSchemaTemplate> readTemplates_aroundBody8(
      final LdapServerComponent component,
      final JoinPoint joinPoint)
  {
    return component.templateManager.getSchemaTemplates();
  }

  static LdapServerXO create_aroundBody12(
      final LdapServerComponent component,
      final LdapServerXO ldapServerXO,
      final JoinPoint joinPoint)
  {
    // With no existing configuration, a placeholder password becomes null, so a new server only
    // gets a password that was typed in.
    LdapConfiguration configuration = asLdapConfiguration(ldapServerXO, null);
    // The form's id is dropped, and the id the add returns is used to read the server back; for
    // example, a form sent with id "x" comes back with whatever id the manager gave.
    configuration.setId(null);
    String id = component.ldapConfigurationManager.addLdapServerConfiguration(configuration);
    // Reading back returns the stored state, including the order, which asLdapConfiguration never
    // sets.
    return asLdapServerXO(component.configuration(id));
  }

  static LdapServerXO update_aroundBody18(
      final LdapServerComponent component,
      final LdapServerXO ldapServerXO,
      final JoinPoint joinPoint)
  {
    // Loaded first so that an unknown id fails with IllegalArgumentException before anything is
    // written, and so that a placeholder password can reuse the stored one.
    LdapConfiguration existing = component.configuration(ldapServerXO.getId());
    try {
      component.ldapConfigurationManager.updateLdapServerConfiguration(asLdapConfiguration(ldapServerXO, existing));
    }
    catch (LdapServerNotFoundException e) {
      // A server removed between the read above and this write also ends as
      // IllegalArgumentException.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    // Read again by the form's id so the caller gets the stored result, with the password as the
    // placeholder.
    return asLdapServerXO(component.configuration(ldapServerXO.getId()));
  }

  static void remove_aroundBody24(final LdapServerComponent component, final String id, final JoinPoint joinPoint) {
    try {
      // An unknown id surfaces as IllegalArgumentException, as in update and changeOrder.
      component.ldapConfigurationManager.deleteLdapServerConfiguration(id);
    }
    catch (LdapServerNotFoundException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  static void changeOrder_aroundBody30(
      final LdapServerComponent component,
      final List<String> orderedServerIds,
      final JoinPoint joinPoint)
  {
    try {
      // The list is handed over as given; an id the manager cannot find ends the call with
      // IllegalArgumentException.
      component.ldapConfigurationManager.setServerOrder(orderedServerIds);
    }
    catch (LdapServerNotFoundException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  static void clearCache_aroundBody34(final LdapServerComponent component, final JoinPoint joinPoint) {
    component.ldapConfigurationManager.clearCache();
  }

  static void verifyConnection_aroundBody38(
      final LdapServerComponent component,
      final LdapServerConnectionXO connectionXO,
      final JoinPoint joinPoint)
  {
    try {
      // The stored connection is looked up inside the try, so an unknown id, an unknown protocol
      // name or any tester failure all end as IllegalStateException starting "Failed to connect to
      // LDAP server: " plus the cause's message.
      component.connectionTester.verifyConnection(asConnection(connectionXO, component.existingConnection(connectionXO)));
    }
    catch (Exception e) {
      throw new IllegalStateException("Failed to connect to LDAP server: " + e.getMessage(), e);
    }
  }

  static List<LdapUser> verifyUserMapping_aroundBody44(
      final LdapServerComponent component,
      final LdapServerXO ldapServerXO,
      final JoinPoint joinPoint)
  {
    try {
      // Builds the whole configuration from the form, reusing the stored password for a
      // placeholder, and asks for at most USER_MAPPING_LIMIT users; lookup failures and tester
      // failures both end as IllegalStateException.
      return component.connectionTester.findUsers(
          asLdapConfiguration(ldapServerXO, component.existing(ldapServerXO)), USER_MAPPING_LIMIT);
    }
    catch (Exception e) {
      throw new IllegalStateException("Failed to retrieve LDAP users: " + e.getMessage(), e);
    }
  }

  static void verifyLogin_aroundBody50(
      final LdapServerComponent component,
      final LdapServerXO ldapServerXO,
      final String base64Username,
      final String base64Password,
      final JoinPoint joinPoint)
  {
    // Decoded outside the try, so a username that is not valid Base64 escapes as the decoder's own
    // IllegalArgumentException, while a bad password is wrapped below; for example, the name bob
    // arrives as Ym9i.
    String username = decodeBase64(base64Username);
    try {
      component.connectionTester.verifyLogin(asLdapConfiguration(ldapServerXO, component.existing(ldapServerXO)),
          username, decodeBase64(base64Password));
    }
    catch (Exception e) {
      // Only the decoded name goes into the message, never the password.
      throw new IllegalStateException("Login of user '" + username + "' failed: " + e.getMessage(), e);
    }
  }

  //
  // advice levels (nothing woven: each proceeds)
  //

  static Object read_aroundBody2(final LdapServerComponent component, final JoinPoint joinPoint) {
    // Each advice level only builds the next closure from the same values and runs it. Methods
    // carrying @Validate have two such levels and the others one, and every level must pass the
    // values in the body's order.
    return new LdapServerComponent$AjcClosure1(new Object[]{component, joinPoint}).run(null);
  }

  static Object readReferences_aroundBody6(final LdapServerComponent component, final JoinPoint joinPoint) {
    return new LdapServerComponent$AjcClosure5(new Object[]{component, joinPoint}).run(null);
  }

  static Object readTemplates_aroundBody10(final LdapServerComponent component, final JoinPoint joinPoint) {
    return new LdapServerComponent$AjcClosure9(new Object[]{component, joinPoint}).run(null);
  }

  static Object create_aroundBody14(final LdapServerComponent c, final LdapServerXO xo, final JoinPoint jp) {
    return new LdapServerComponent$AjcClosure13(new Object[]{c, xo, jp}).run(null);
  }

  static Object create_aroundBody16(final LdapServerComponent c, final LdapServerXO xo, final JoinPoint jp) {
    return new LdapServerComponent$AjcClosure15(new Object[]{c, xo, jp}).run(null);
  }

  static Object update_aroundBody20(final LdapServerComponent c, final LdapServerXO xo, final JoinPoint jp) {
    return new LdapServerComponent$AjcClosure19(new Object[]{c, xo, jp}).run(null);
  }

  static Object update_aroundBody22(final LdapServerComponent c, final LdapServerXO xo, final JoinPoint jp) {
    return new LdapServerComponent$AjcClosure21(new Object[]{c, xo, jp}).run(null);
  }

  static void remove_aroundBody26(final LdapServerComponent c, final String id, final JoinPoint jp) {
    new LdapServerComponent$AjcClosure25(new Object[]{c, id, jp}).run(null);
  }

  static void remove_aroundBody28(final LdapServerComponent c, final String id, final JoinPoint jp) {
    new LdapServerComponent$AjcClosure27(new Object[]{c, id, jp}).run(null);
  }

  static void changeOrder_aroundBody32(final LdapServerComponent c, final List<String> ids, final JoinPoint jp) {
    new LdapServerComponent$AjcClosure31(new Object[]{c, ids, jp}).run(null);
  }

  static void clearCache_aroundBody36(final LdapServerComponent c, final JoinPoint jp) {
    new LdapServerComponent$AjcClosure35(new Object[]{c, jp}).run(null);
  }

  static void verifyConnection_aroundBody40(
      final LdapServerComponent c,
      final LdapServerConnectionXO xo,
      final JoinPoint jp)
  {
    new LdapServerComponent$AjcClosure39(new Object[]{c, xo, jp}).run(null);
  }

  static void verifyConnection_aroundBody42(
      final LdapServerComponent c,
      final LdapServerConnectionXO xo,
      final JoinPoint jp)
  {
    new LdapServerComponent$AjcClosure41(new Object[]{c, xo, jp}).run(null);
  }

  static Object verifyUserMapping_aroundBody46(final LdapServerComponent c, final LdapServerXO xo, final JoinPoint jp) {
    return new LdapServerComponent$AjcClosure45(new Object[]{c, xo, jp}).run(null);
  }

  static Object verifyUserMapping_aroundBody48(final LdapServerComponent c, final LdapServerXO xo, final JoinPoint jp) {
    return new LdapServerComponent$AjcClosure47(new Object[]{c, xo, jp}).run(null);
  }

  static void verifyLogin_aroundBody52(
      final LdapServerComponent c,
      final LdapServerXO xo,
      final String username,
      final String password,
      final JoinPoint jp)
  {
    new LdapServerComponent$AjcClosure51(new Object[]{c, xo, username, password, jp}).run(null);
  }

  static void verifyLogin_aroundBody54(
      final LdapServerComponent c,
      final LdapServerXO xo,
      final String username,
      final String password,
      final JoinPoint jp)
  {
    new LdapServerComponent$AjcClosure53(new Object[]{c, xo, username, password, jp}).run(null);
  }

  //
  // conversions
  //

  private LdapConfiguration configuration(final String id) {
    // Shared lookup for create, update and the verify helpers; it turns the manager's checked
    // not-found error into IllegalArgumentException, so callers need no catch.
    try {
      return ldapConfigurationManager.getLdapServerConfiguration(id);
    }
    catch (LdapServerNotFoundException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  private LdapConfiguration existing(final LdapServerConnectionXO xo) {
    // A form without an id is a new server, so there is nothing to reuse and null is returned,
    // while an id that is set but unknown fails; it also takes the full server form, as
    // verifyUserMapping and verifyLogin pass one.
    return xo.getId() == null ? null : configuration(xo.getId());
  }

  private Connection existingConnection(final LdapServerConnectionXO xo) {
    LdapConfiguration existing = existing(xo);
    // Null when there is no stored server, which asConnection reads as no password to keep.
    return existing == null ? null : existing.getConnection();
  }

  private static String decodeBase64(final String value) {
    // Decodes the basic Base64 alphabet, not the URL-safe one, and reads the bytes as UTF-8;
    // characters outside that alphabet throw IllegalArgumentException.
    return new String(java.util.Base64.getDecoder().decode(value), java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * The connection of the settings; a password placeholder keeps the password of the existing connection.
   */
  private static Connection asConnection(final LdapServerConnectionXO xo, final Connection existing) {
    Connection connection = new Connection();
    // Protocol.valueOf needs the exact enum constant name, as asLdapServerXO writes it with
    // name(); any other text throws IllegalArgumentException.
    connection.setHost(new Connection.Host(Connection.Protocol.valueOf(xo.getProtocol()), xo.getHost(), xo.getPort()));
    connection.setSearchBase(xo.getSearchBase());
    connection.setAuthScheme(xo.getAuthScheme());
    connection.setSaslRealm(xo.getAuthRealm());
    connection.setSystemUsername(xo.getAuthUsername());
    // Pairs with asLdapServerXO, which sends the placeholder whenever a password is stored; with
    // no existing connection, as for a new server, the placeholder yields a null password.
    if (PasswordPlaceholder.is(xo.getAuthPassword())) {
      connection.setSystemPassword(existing == null ? null : existing.getSystemPassword());
    }
    else {
      // Any text that is not the placeholder is taken as the new password.
      connection.setRawSystemPassword(xo.getAuthPassword());
    }
    // Missing numbers get defaults of 30 for the timeout, 300 for the retry delay and 3 for the
    // incident count; for example, a form with only a timeout of 10 yields 10, 300 and 3.
    connection.setConnectionTimeout(valueOf(xo.getConnectionTimeout(), 30));
    connection.setConnectionRetryDelay(valueOf(xo.getConnectionRetryDelay(), 300));
    connection.setMaxIncidentsCount(valueOf(xo.getMaxIncidentsCount(), 3));
    return connection;
  }

  private static LdapConfiguration asLdapConfiguration(final LdapServerXO xo, final LdapConfiguration existing) {
    Mapping mapping = new Mapping();
    mapping.setUserBaseDn(xo.getUserBaseDn());
    // Boolean.TRUE.equals turns a null flag into false, so an unset checkbox never throws on
    // unboxing; the two other flags below follow the same rule.
    mapping.setUserSubtree(Boolean.TRUE.equals(xo.getUserSubtree()));
    mapping.setUserObjectClass(xo.getUserObjectClass());
    mapping.setLdapFilter(xo.getUserLdapFilter());
    mapping.setUserIdAttribute(xo.getUserIdAttribute());
    mapping.setUserRealNameAttribute(xo.getUserRealNameAttribute());
    mapping.setEmailAddressAttribute(xo.getUserEmailAddressAttribute());
    mapping.setUserPasswordAttribute(xo.getUserPasswordAttribute());
    mapping.setLdapGroupsAsRoles(Boolean.TRUE.equals(xo.getLdapGroupsAsRoles()));
    mapping.setGroupBaseDn(xo.getGroupBaseDn());
    mapping.setGroupSubtree(Boolean.TRUE.equals(xo.getGroupSubtree()));
    mapping.setGroupObjectClass(xo.getGroupObjectClass());
    mapping.setGroupIdAttribute(xo.getGroupIdAttribute());
    mapping.setGroupMemberAttribute(xo.getGroupMemberAttribute());
    mapping.setGroupMemberFormat(xo.getGroupMemberFormat());
    mapping.setUserMemberOfAttribute(xo.getUserMemberOfAttribute());

    LdapConfiguration configuration = new LdapConfiguration();
    // Id and name come straight from the form; create clears the id afterwards.
    configuration.setId(xo.getId());
    configuration.setName(xo.getName());
    // Only the stored connection is taken from the existing configuration, for its password; the
    // form's mapping fully replaces the stored one.
    configuration.setConnection(asConnection(xo, existing == null ? null : existing.getConnection()));
    configuration.setMapping(mapping);
    return configuration;
  }

  private static LdapServerXO asLdapServerXO(final LdapConfiguration configuration) {
    Connection connection = configuration.getConnection();
    Mapping mapping = configuration.getMapping();
    LdapServerXO xo = new LdapServerXO();
    xo.setId(configuration.getId());
    xo.setName(configuration.getName());
    xo.setOrder(configuration.getOrder());
    xo.setProtocol(connection.getHost().getProtocol().name());
    xo.setHost(connection.getHost().getHostName());
    xo.setPort(connection.getHost().getPort());
    xo.setSearchBase(connection.getSearchBase());
    xo.setAuthScheme(connection.getAuthScheme());
    xo.setAuthRealm(connection.getSaslRealm());
    xo.setAuthUsername(connection.getSystemUsername());
    // Never the stored password: a set password becomes the placeholder and a missing one stays
    // null, so the UI can tell the two apart.
    xo.setAuthPassword(connection.getSystemPassword() == null ? null : PasswordPlaceholder.get());
    xo.setConnectionTimeout(connection.getConnectionTimeout());
    xo.setConnectionRetryDelay(connection.getConnectionRetryDelay());
    xo.setMaxIncidentsCount(connection.getMaxIncidentsCount());
    xo.setUserBaseDn(mapping.getUserBaseDn());
    xo.setUserSubtree(mapping.isUserSubtree());
    xo.setUserObjectClass(mapping.getUserObjectClass());
    xo.setUserLdapFilter(mapping.getLdapFilter());
    xo.setUserIdAttribute(mapping.getUserIdAttribute());
    xo.setUserRealNameAttribute(mapping.getUserRealNameAttribute());
    xo.setUserEmailAddressAttribute(mapping.getEmailAddressAttribute());
    xo.setUserPasswordAttribute(mapping.getUserPasswordAttribute());
    xo.setLdapGroupsAsRoles(mapping.isLdapGroupsAsRoles());
    xo.setGroupBaseDn(mapping.getGroupBaseDn());
    xo.setGroupSubtree(mapping.isGroupSubtree());
    xo.setGroupObjectClass(mapping.getGroupObjectClass());
    xo.setGroupIdAttribute(mapping.getGroupIdAttribute());
    xo.setGroupMemberAttribute(mapping.getGroupMemberAttribute());
    xo.setGroupMemberFormat(mapping.getGroupMemberFormat());
    xo.setUserMemberOfAttribute(mapping.getUserMemberOfAttribute());
    return xo;
  }

  private static int valueOf(final Integer value, final int defaultValue) {
    // Unboxes with a fallback, so a null from the form cannot throw.
    return value == null ? defaultValue : value;
  }
}
