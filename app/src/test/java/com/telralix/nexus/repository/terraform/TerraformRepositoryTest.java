/*
 * Starts one server for the whole class, on a free port with a temporary data directory, then
 * drives Terraform repositories through it over HTTP. The REST endpoints create and read hosted,
 * proxy and group repositories, and publishing uses PUT on registry paths. Listings, downloads,
 * token paths, service discovery and the import path of the upload manager are then checked
 * against what was published. The armoured key pair is built before the server starts, because
 * every hosted request embeds it. The tests share that single server, so each one works on
 * repository names of its own. Every request goes through rest or repository, then authenticated,
 * then send.
 */
package com.telralix.nexus.repository.terraform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.group.TerraformGroupFacet;
import com.telralix.nexus.repository.terraform.internal.security.TerraformUrlSignatureService;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.event.asset.AssetPurgedEvent;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportStreamConfiguration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.upload.UploadManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the Terraform format over HTTP in the server started as the product starts, as the admin user: the
 * repositories' REST API, then the registry protocol of a hosted repository signing with a key pair made here,
 * a proxy of that hosted repository and a group.
 */
class TerraformRepositoryTest
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * Encrypts the generated secret key and goes into every hosted request; the refusal test swaps
   * it for a wrong value in the request text.
   */
  private static final String PASSPHRASE = "tf-passphrase";

  /**
   * Handed to the server as its secrets password and, in the token test, to a local
   * TerraformUrlSignatureService, so a token encrypted here decodes on the server.
   */
  private static final String SECRET = "terraform-test-secret";

  /**
   * Base64 of the admin user and password, reused as the Basic authorization value, as a raw token
   * path segment and as the proxy's bearer token.
   */
  private static final String CREDENTIALS = Base64.getEncoder()
      .encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8));

  /**
   * Static, so one directory serves the whole class; the import test also writes its provider file
   * here.
   */
  @TempDir
  static Path dataDir;

  private static NexusServer server;

  private static String base;

  private static String keypair;

  @BeforeAll
  static void start() throws Exception {
    // Made first, since hostedRequest reads it and the server must not start before every property
    // it reads is set.
    keypair = armoredSecretKey();
    // Port 0 lets the server pick a free port, which getPort then reports for building base.
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    System.setProperty("nexus.secrets.password", SECRET);
    server = NexusServer.start();
    base = "http://127.0.0.1:" + server.getPort();
  }

  @AfterAll
  static void stop() {
    // The system properties are cleared after closing so later test classes in the same JVM do not
    // start with this data directory or secret.
    server.close();
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
    System.clearProperty("nexus.secrets.password");
  }

  @Test
  void repositoriesAreCreatedReadAndUpdatedOverRest() throws Exception {
    // Builds a chain of one of each kind: the proxy points at the hosted repository on this same
    // server, and the group holds both.
    createHosted("rest-hosted");
    createProxy("rest-proxy", base + "/repository/rest-hosted/");
    createGroup("rest-group", "rest-hosted", "rest-proxy");

    JsonNode hosted = MAPPER.readTree(send(rest("/hosted/rest-hosted").GET()).body());
    assertEquals("terraform", hosted.get("format").asText());
    // The read shows terraformSigning as null even though creation supplied a key pair and
    // passphrase.
    assertTrue(hosted.get("terraformSigning").isNull(), hosted.toString());
    JsonNode proxy = MAPPER.readTree(send(rest("/proxy/rest-proxy").GET()).body());
    assertEquals(base + "/repository/rest-hosted/", proxy.at("/proxy/remoteUrl").asText());
    // Exports the whole configuration through the migration protocol, the second place where the
    // proxy's bearer token could appear.
    String exported = send(authenticated(base + "/service/rest/v1/configuration")
        .header("X-Nexus-Migration-Protocol-Version", "1").GET()).body();
    assertFalse(proxy.toString().contains(CREDENTIALS) || exported.contains(CREDENTIALS), exported);
    // The member list comes back in the order createGroup sent it.
    assertEquals("[\"rest-hosted\",\"rest-proxy\"]", MAPPER.readTree(send(rest("/group/rest-group").GET()).body())
        .at("/group/memberNames").toString());

    // Changes the write policy from allow_once to allow; the update answers 204 with no body, and
    // the read then reports it upper-cased.
    assertEquals(204, send(rest("/hosted/rest-hosted").PUT(json(hostedRequest("rest-hosted", "default", "allow"))))
        .statusCode());
    assertEquals("ALLOW", MAPPER.readTree(send(rest("/hosted/rest-hosted").GET()).body())
        .at("/storage/writePolicy").asText());
  }

  @Test
  void aRepositoryOnAMissingBlobStoreIsRefused() throws Exception {
    // The request names a blob store that was never created, so creation fails with 422 and a
    // message naming both.
    HttpResponse<String> response = send(rest("/hosted").POST(json(hostedRequest("lost", "nowhere", "allow"))));

    assertEquals(422, response.statusCode());
    assertTrue(response.body().contains("Repository 'lost' requires blob store 'nowhere', which does not exist"),
        response.body());
  }

  @Test
  void hostedServesSignedModulesAndProviders() throws Exception {
    createHosted("tf-hosted");
    byte[] module = zip("main.tf", "variable \"cidr\" {}\n");
    byte[] provider = zip("terraform-provider-widget", "binary");
    // Publishes a module and a provider, then reads them back the way the Terraform registry
    // protocol does.
    publishModule("tf-hosted", "acme/vpc/aws/1.0.0", module);
    publishProvider("tf-hosted", "acme/widget/2.0.0", provider);

    JsonNode versions = MAPPER.readTree(send(repository("tf-hosted", "/v1/modules/acme/vpc/aws/versions").GET())
        .body());
    HttpResponse<String> download = send(repository("tf-hosted", "/v1/modules/acme/vpc/aws/1.0.0/download").GET());
    JsonNode providerVersions = MAPPER.readTree(send(repository("tf-hosted", "/v1/providers/acme/widget/versions")
        .GET()).body());
    JsonNode providerDownload = MAPPER.readTree(send(repository("tf-hosted",
        "/v1/providers/acme/widget/2.0.0/download/linux/amd64").GET()).body());

    assertEquals("1.0.0", versions.at("/modules/0/versions/0/version").asText(), versions.toString());
    // A module download answers 204 with the archive location in the X-Terraform-Get header, not
    // in the body.
    assertEquals(204, download.statusCode());
    assertArrayEquals(module, bytes(URI.create(download.headers().firstValue("X-Terraform-Get").orElseThrow())));
    assertEquals("2.0.0", providerVersions.at("/versions/0/version").asText(), providerVersions.toString());
    // A provider download answers JSON naming the archive, the SHA256SUMS file, its detached
    // signature and the public key.
    assertArrayEquals(provider, bytes(URI.create(providerDownload.get("download_url").asText())));
    byte[] shasums = bytes(URI.create(providerDownload.get("shasums_url").asText()));
    // Only one archive exists for this version, so the sums file starts with the hex SHA-256 of
    // that archive.
    assertTrue(new String(shasums, StandardCharsets.UTF_8).startsWith(
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(provider))));
    // The signature over the sums file must check against the key the response publishes, the key
    // made in armoredSecretKey.
    assertTrue(verifies(providerDownload.at("/signing_keys/gpg_public_keys/0/ascii_armor").asText(), shasums,
        bytes(URI.create(providerDownload.get("shasums_signature_url").asText()))));
  }

  @Test
  void tokenUrlsServeWithoutOtherCredentials() throws Exception {
    createHosted("tf-token");
    byte[] module = zip("main.tf", "output \"id\" {}\n");
    publishModule("tf-token", "acme/dns/aws/0.1.0", module);

    // Sends no Authorization header: the credentials travel only as the path segment after
    // /v1/modules/.
    HttpResponse<String> download = CLIENT.send(HttpRequest.newBuilder(URI.create(base
        + "/repository/tf-token/v1/modules/" + CREDENTIALS + "/acme/dns/aws/0.1.0/download")).build(),
        BodyHandlers.ofString());
    String moduleUrl = download.headers().firstValue("X-Terraform-Get").orElseThrow();

    // The module location keeps the token segment, so the follow-up fetch also works without a
    // header.
    assertTrue(moduleUrl.contains("/v1/modules/" + CREDENTIALS + "/"), moduleUrl);
    assertArrayEquals(module, CLIENT.send(HttpRequest.newBuilder(URI.create(moduleUrl)).build(),
        BodyHandlers.ofByteArray()).body());
    // A token encrypted with the server's own secret is accepted; one encrypted with another
    // secret gets 401.
    String encrypted = new TerraformUrlSignatureService(SECRET).encryptToken(CREDENTIALS);
    assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/repository/tf-token/v1/modules/"
        + encrypted + "/acme/dns/aws/versions")).build(), BodyHandlers.ofString()).statusCode());
    assertEquals(401, CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/repository/tf-token/v1/modules/"
        + new TerraformUrlSignatureService("other").encryptToken(CREDENTIALS) + "/acme/dns/aws/versions")).build(),
        BodyHandlers.ofString()).statusCode());
  }

  @Test
  void aKeyPairThePassphraseDoesNotOpenIsRefused() throws Exception {
    // Only the passphrase in the request text changes, so the key pair is intact but cannot be
    // opened, which gives 400.
    HttpResponse<String> response = send(rest("/hosted").POST(json(hostedRequest("tf-locked", "default", "allow")
        .replace(PASSPHRASE, "wrong"))));

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Terraform signing passphrase does not open the keypair"), response.body());
  }

  @Test
  void proxyOfTheHostedRepositoryServesItUnderItsOwnUrls() throws Exception {
    createHosted("tf-origin");
    byte[] provider = zip("terraform-provider-gadget", "gadget");
    publishModule("tf-origin", "acme/net/aws/3.1.0", zip("main.tf", "# net\n"));
    publishProvider("tf-origin", "acme/gadget/1.2.0", provider);
    // The proxy reaches the hosted repository with the bearer token given in createProxy.
    createProxy("tf-proxy", base + "/repository/tf-origin/");

    JsonNode versions = MAPPER.readTree(send(repository("tf-proxy", "/v1/modules/acme/net/aws/versions").GET()).body());
    JsonNode download = MAPPER.readTree(send(repository("tf-proxy",
        "/v1/providers/acme/gadget/1.2.0/download/linux/amd64").GET()).body());

    assertEquals("3.1.0", versions.at("/modules/0/versions/0/version").asText(), versions.toString());
    String downloadUrl = download.get("download_url").asText();
    // The proxy rewrites download_url to its own URL instead of passing on the origin's, and that
    // URL still serves the original bytes.
    assertTrue(downloadUrl.startsWith(base + "/repository/tf-proxy/v1/providers/"), downloadUrl);
    assertArrayEquals(provider, bytes(URI.create(downloadUrl)));
  }

  @Test
  void serviceDiscoveryNamesTheApisOfTheRepositoryAsked() throws Exception {
    createHosted("tf-disco");
    createProxy("tf-disco-proxy", base + "/repository/tf-disco/");
    createGroup("tf-disco-group", "tf-disco", "tf-disco-proxy");

    for (String name : List.of("tf-disco", "tf-disco-proxy", "tf-disco-group")) {
      URI discovery = URI.create(base + "/repository/" + name + "/.well-known/terraform.json");
      // The discovery values may be relative or absolute; resolving them against the discovery
      // document's own URL must give that repository's v1 roots.
      JsonNode services = MAPPER.readTree(send(repository(name, "/.well-known/terraform.json").GET()).body());
      assertEquals(base + "/repository/" + name + "/v1/modules/",
          discovery.resolve(services.get("modules.v1").asText()).toString(), services.toString());
      assertEquals(base + "/repository/" + name + "/v1/providers/",
          discovery.resolve(services.get("providers.v1").asText()).toString());
    }
  }

  @Test
  void groupMergesTheVersionsOfItsMembers() throws Exception {
    createHosted("tf-one");
    createHosted("tf-two");
    publishModule("tf-one", "acme/app/aws/1.0.0", zip("main.tf", "# one\n"));
    publishModule("tf-two", "acme/app/aws/2.0.0", zip("main.tf", "# two\n"));
    createGroup("tf-group", "tf-one", "tf-two");

    // Both members are published before the group exists, so its first listing already has to
    // merge them.
    JsonNode versions = MAPPER.readTree(send(repository("tf-group", "/v1/modules/acme/app/aws/versions").GET()).body());

    // A version published after the first group listing must show up in the next one, so the group
    // cannot keep serving the merged listing it built before.
    publishModule("tf-one", "acme/app/aws/3.0.0", zip("main.tf", "# three\n"));
    JsonNode later = MAPPER.readTree(send(repository("tf-group", "/v1/modules/acme/app/aws/versions").GET()).body());
    HttpResponse<String> download = send(repository("tf-group", "/v1/modules/acme/app/aws/2.0.0/download").GET());

    List<String> merged = new ArrayList<>();
    versions.at("/modules/0/versions").forEach(version -> merged.add(version.get("version").asText()));
    // The merged order is not fixed, so versions are sorted before comparing.
    assertEquals(List.of("1.0.0", "2.0.0"), merged.stream().sorted().toList());
    assertEquals(3, later.at("/modules/0/versions").size(), later.toString());
    assertEquals(204, download.statusCode());
    // A download through the group points at the member that holds that version, here the second
    // member.
    assertTrue(download.headers().firstValue("X-Terraform-Get").orElseThrow().contains("/repository/tf-two/"));
  }

  @Test
  void aPurgeInAMemberMarksTheGroupListingsStale() throws Exception {
    createHosted("tf-purged");
    createHosted("tf-kept");
    publishModule("tf-purged", "acme/lb/aws/1.0.0", zip("main.tf", "# lb\n"));
    publishModule("tf-kept", "acme/lb/aws/2.0.0", zip("main.tf", "# lb 2\n"));
    createGroup("tf-purged-group", "tf-purged", "tf-kept");
    // This first read through the group builds the listing that is then checked in the group's
    // cache.
    assertEquals(200, send(repository("tf-purged-group", "/v1/modules/acme/lb/aws/versions").GET()).statusCode());
    RepositoryManager repositoryManager = server.getContext().getBean(RepositoryManager.class);
    TerraformGroupFacet group = repositoryManager.get("tf-purged-group").facet(TerraformGroupFacet.class);
    String listing = "/v1/modules/acme/lb/aws/versions.json";
    // The cached asset sits at the listing path plus .json.
    assertNotNull(group.getCached(listing, AssetKind.MODULE_VERSIONS));

    // the ids of assets already purged, which the member no longer holds
    server.getContext().getBean(EventManager.class)
        .post(new AssetPurgedEvent(repositoryManager.get("tf-purged"), new int[]{Integer.MAX_VALUE}));

    // A purge event for a member drops the group's cached listing whatever asset ids it carries.
    assertNull(group.getCached(listing, AssetKind.MODULE_VERSIONS));
  }

  @Test
  void aStrictRepositoryRefusesTextAsAModule() throws Exception {
    createHosted("tf-strict");

    // hostedRequest always turns strict content type validation on, so a text/plain body at a
    // module path is refused with 400.
    HttpResponse<String> response = send(repository("tf-strict", "/v1/modules/acme/bad/aws/1.0.0/bad-1.0.0.zip")
        .header("Content-Type", "text/plain").PUT(BodyPublishers.ofString("not a module")));

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Invalid Terraform module package content type"), response.body());
  }

  @Test
  void importedProvidersAndModulesAreStoredAsPublished() throws Exception {
    createHosted("tf-imported");
    Repository repository = server.getContext().getBean(RepositoryManager.class).get("tf-imported");
    UploadManager uploadManager = server.getContext().getBean(UploadManager.class);
    byte[] linux = zip("terraform-provider-widget", "linux");
    byte[] darwin = zip("terraform-provider-widget", "darwin");
    // One provider archive goes in from a file and the other from a stream, so both import
    // configurations are covered.
    Path file = Files.write(dataDir.resolve("terraform-provider-widget_2.0.0_linux_amd64.zip"), linux);

    String providers = "/v1/providers/acme/widget/2.0.0/download/";
    // Import paths are the storage paths themselves; each result is closed once handled.
    uploadManager.handle(new ImportFileConfiguration(repository, file.toFile(),
        providers + "linux/amd64/terraform-provider-widget_2.0.0_linux_amd64.zip")).close();
    uploadManager.handle(new ImportStreamConfiguration(repository, new ByteArrayInputStream(darwin),
        providers + "darwin/arm64/terraform-provider-widget_2.0.0_darwin_arm64.zip")).close();
    uploadManager.handle(new ImportStreamConfiguration(repository, new ByteArrayInputStream(zip("main.tf", "# vpc\n")),
        "/v1/modules/acme/vpc/aws/1.0.0/acme-vpc-aws_1.0.0.zip")).close();

    JsonNode versions = MAPPER.readTree(send(repository("tf-imported", "/v1/modules/acme/vpc/aws/versions").GET())
        .body());
    assertEquals("1.0.0", versions.at("/modules/0/versions/0/version").asText(), versions.toString());
    for (String platform : List.of("linux/amd64", "darwin/arm64")) {
      // Each platform's download must return the bytes imported for that platform, not the other
      // one.
      JsonNode download = MAPPER.readTree(send(repository("tf-imported", providers + platform).GET()).body());
      assertArrayEquals(platform.startsWith("linux") ? linux : darwin,
          bytes(URI.create(download.get("download_url").asText())));
    }
  }

  /**
   * Coordinates are namespace/type/version and the archive always goes to linux/amd64:
   * "acme/widget/2.0.0" is sent with filename terraform-provider-widget_2.0.0_linux_amd64.zip and
   * must answer 201.
   */
  private static void publishProvider(final String repository, final String coordinates, final byte[] provider)
      throws Exception
  {
    String[] parts = coordinates.split("/");
    assertEquals(201, send(repository(repository, "/v1/providers/" + coordinates + "/download/linux/amd64")
        .header("Content-Disposition", "attachment; filename=\"terraform-provider-" + parts[1] + "_" + parts[2]
            + "_linux_amd64.zip\"").PUT(BodyPublishers.ofByteArray(provider))).statusCode());
  }

  /**
   * Coordinates are namespace/name/system/version, and the file is name-version.zip:
   * "acme/vpc/aws/1.0.0" is sent to /v1/modules/acme/vpc/aws/1.0.0/vpc-1.0.0.zip and must answer
   * 201.
   */
  private static void publishModule(final String repository, final String coordinates, final byte[] module)
      throws Exception
  {
    String[] parts = coordinates.split("/");
    assertEquals(201, send(repository(repository, "/v1/modules/" + coordinates + "/" + parts[1] + "-" + parts[3]
        + ".zip").PUT(BodyPublishers.ofByteArray(module))).statusCode());
  }

  /**
   * Reads the public key ring from its ASCII armour, takes the first signature from the raw
   * signature bytes, and checks it over data with the ring key that matches the signature's key
   * ID.
   */
  private static boolean verifies(final String armoredPublicKey, final byte[] data, final byte[] signatureBytes)
      throws Exception
  {
    PGPPublicKeyRing ring = new PGPPublicKeyRing(PGPUtil.getDecoderStream(
        new java.io.ByteArrayInputStream(armoredPublicKey.getBytes(StandardCharsets.US_ASCII))),
        new BcKeyFingerprintCalculator());
    PGPSignature signature = ((PGPSignatureList) new BcPGPObjectFactory(signatureBytes).nextObject()).get(0);
    signature.init(new BcPGPContentVerifierBuilderProvider(), ring.getPublicKey(signature.getKeyID()));
    signature.update(data);
    return signature.verify();
  }

  /**
   * A new RSA key pair as an ASCII-armoured OpenPGP secret key, protected by the passphrase.
   */
  private static String armoredSecretKey() throws Exception {
    RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    // Public exponent 65537, a 2048-bit modulus and prime certainty 80.
    generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 80));
    BcPGPKeyPair pair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), new Date());
    // The SHA-1 calculator serves both the key's checksum and the derivation of the AES-256 key
    // from the passphrase.
    PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
    // The user ID is self-certified with SHA-256, and the secret part is encrypted under
    // PASSPHRASE.
    PGPSecretKey secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pair, "dev <dev@localhost>", sha1,
        null, null, new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
        new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(PASSPHRASE.toCharArray()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The armoured stream is closed before reading the buffer, so its trailer is included.
    try (ArmoredOutputStream armored = new ArmoredOutputStream(bytes)) {
      secretKey.encode(armored);
    }
    return bytes.toString(StandardCharsets.US_ASCII);
  }

  private static void createHosted(final String name) throws Exception {
    // Every hosted repository uses the default blob store, the allow_once write policy and the
    // signing key pair.
    HttpResponse<String> response = send(rest("/hosted").POST(json(hostedRequest(name, "default", "allow_once"))));
    assertEquals(201, response.statusCode(), response.body());
  }

  /**
   * Cache ages of 1440, no negative cache and no automatic blocking, with CREDENTIALS as the
   * bearer token the proxy sends upstream.
   */
  private static void createProxy(final String name, final String remoteUrl) throws Exception {
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\"},"
        + "\"proxy\":{\"remoteUrl\":\"" + remoteUrl + "\",\"contentMaxAge\":1440,\"metadataMaxAge\":1440},"
        + "\"negativeCache\":{\"enabled\":false,\"timeToLive\":1440},\"httpClient\":{\"blocked\":false,"
        + "\"autoBlock\":false,\"authentication\":{\"type\":\"bearerToken\",\"bearerToken\":\"" + CREDENTIALS
        + "\"}}}";
    HttpResponse<String> response = send(rest("/proxy").POST(json(request)));
    assertEquals(201, response.statusCode(), response.body());
  }

  private static void createGroup(final String name, final String... members) throws Exception {
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\"},"
        + "\"group\":{\"memberNames\":" + MAPPER.writeValueAsString(members) + "}}";
    HttpResponse<String> response = send(rest("/group").POST(json(request)));
    assertEquals(201, response.statusCode(), response.body());
  }

  private static String hostedRequest(final String name, final String blobStore, final String writePolicy)
      throws IOException
  {
    // writeValueAsString quotes and escapes the multi-line armoured key; the passphrase is
    // inserted as it is.
    return "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"" + blobStore
        + "\",\"strictContentTypeValidation\":true,\"writePolicy\":\"" + writePolicy + "\"},\"terraformSigning\":"
        + "{\"keypair\":" + MAPPER.writeValueAsString(keypair) + ",\"passphrase\":\"" + PASSPHRASE + "\"}}";
  }

  /**
   * A zip holding one entry with the given UTF-8 content.
   */
  private static byte[] zip(final String entry, final String content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static byte[] bytes(final URI uri) throws Exception {
    // Downloads with Basic credentials and requires 200, putting the URI in the failure message.
    HttpResponse<byte[]> response = CLIENT.send(authenticated(uri.toString()).GET().build(),
        BodyHandlers.ofByteArray());
    assertEquals(200, response.statusCode(), uri.toString());
    return response.body();
  }

  private static HttpRequest.BodyPublisher json(final String body) {
    return BodyPublishers.ofString(body);
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }

  private static HttpRequest.Builder rest(final String path) {
    // The Terraform-format repository endpoints, with JSON request bodies.
    return authenticated(base + "/service/rest/v1/repositories/terraform" + path).header("Content-Type",
        "application/json");
  }

  private static HttpRequest.Builder repository(final String name, final String path) {
    return authenticated(base + "/repository/" + name + path);
  }

  private static HttpRequest.Builder authenticated(final String uri) {
    return HttpRequest.newBuilder(URI.create(uri)).header("Authorization", "Basic " + CREDENTIALS);
  }
}
