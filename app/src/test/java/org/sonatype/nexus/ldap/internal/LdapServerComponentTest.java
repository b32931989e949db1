package org.sonatype.nexus.ldap.internal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import com.telralix.nexus.tags.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.crypto.secrets.EncryptDecryptService;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.ldap.LdapConnectionTester.LdapUser;
import org.sonatype.nexus.ldap.internal.secrets.migration.LdapSecretsMigrator;
import org.sonatype.nexus.ldap.internal.templates.LdapSchemaTemplate;
import org.sonatype.nexus.ldap.internal.ui.LdapServerComponent;
import org.sonatype.nexus.ldap.internal.ui.LdapServerXO;
import org.sonatype.nexus.ldap.persist.LdapConfigurationManager;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.sonatype.nexus.rapture.PasswordPlaceholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LDAP servers administered through the UI component of the started server, against a directory on loopback.
 */
class LdapServerComponentTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static InMemoryDirectoryServer directory;

  @BeforeAll
  static void start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        java.net.InetAddress.getLoopbackAddress(), 0, null));
    config.addAdditionalBindCredentials("cn=admin", "adminpass");
    config.setSchema(null);
    directory = new InMemoryDirectoryServer(config);
    directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
        "cn: Alice Smith", "sn: Smith", "mail: alice@example.com", "userPassword: wonderland",
        "memberOf: cn=developers,ou=groups,dc=example,dc=com");
    directory.startListening();
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    directory.shutDown(true);
  }

  @Test
  void serverIsAddedAndItsMappingAndLoginTried() {
    LdapServerComponent component = server.context().getBean(LdapServerComponent.class);

    LdapServerXO created = component.create(ldapServer());
    assertEquals(PasswordPlaceholder.get(), created.getAuthPassword());
    assertTrue(component.read().stream().map(LdapServerXO::getId).toList().contains(created.getId()));

    // the stored (placeholder) password is used
    component.verifyConnection(created);
    List<LdapUser> users = component.verifyUserMapping(created);
    assertEquals(List.of(new LdapUser("alice", "Alice Smith", "alice@example.com", Set.of("developers"))), users);
    component.verifyLogin(created, base64("alice"), base64("wonderland"));
    assertThrows(IllegalStateException.class, () -> component.verifyLogin(created, base64("alice"), base64("wrong")));

    created.setAuthPassword("wrong");
    assertThrows(IllegalStateException.class, () -> component.verifyConnection(created));
  }

  @Test
  void templatesOfCommonServers() {
    List<String> names = server.context().getBean(LdapServerComponent.class).readTemplates().stream()
        .map(LdapSchemaTemplate::getName).toList();
    assertEquals(List.of("Active Directory", "Posix with Static Groups", "Posix with Dynamic Groups",
        "Generic Ldap Server"), names);
  }

  @Test
  void legacyPasswordIsMigratedToASecret() throws Exception {
    LdapConfigurationManager manager = server.context().getBean(LdapConfigurationManager.class);
    LdapServerXO xo = ldapServer();
    xo.setName("legacy");
    String id = server.context().getBean(LdapServerComponent.class).create(xo).getId();
    EncryptDecryptService crypto = server.context().getBean(EncryptDecryptService.class);
    String legacy = "{" + crypto.encrypt("adminpass") + "}";
    manager.getLdapServerConfiguration(id).getConnection().setSystemPassword(new Secret()
    {
      @Override
      public String getId() {
        return legacy;
      }

      @Override
      public char[] decrypt() {
        return crypto.decrypt(legacy.substring(1, legacy.length() - 1)).toCharArray();
      }
    });

    server.context().getBean(LdapSecretsMigrator.class).migrate();

    Secret migrated = manager.getLdapServerConfiguration(id).getConnection().getSystemPassword();
    assertTrue(migrated.getId().startsWith("_"), migrated.getId());
    assertEquals("adminpass", new String(migrated.decrypt()));
  }

  private static LdapServerXO ldapServer() {
    LdapServerXO xo = new LdapServerXO();
    xo.setName("example");
    xo.setProtocol("ldap");
    xo.setHost("127.0.0.1");
    xo.setPort(directory.getListenPort());
    xo.setSearchBase("dc=example,dc=com");
    xo.setAuthScheme("simple");
    xo.setAuthUsername("cn=admin");
    xo.setAuthPassword("adminpass");
    xo.setUserBaseDn("ou=people");
    xo.setUserObjectClass("inetOrgPerson");
    xo.setUserIdAttribute("uid");
    xo.setUserRealNameAttribute("cn");
    xo.setUserEmailAddressAttribute("mail");
    xo.setLdapGroupsAsRoles(true);
    xo.setUserMemberOfAttribute("memberOf");
    return xo;
  }

  private static String base64(final String value) {
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }
}
