/*
 * Plays a SAML identity provider in this JVM and drives the server's login against it. The
 * provider has an RSA key, a self-signed certificate valid for one day and a JDK HttpServer whose
 * /sso answers a redirect-binding request with a signed response as base64 text in the body. The
 * server is given the provider's metadata and attribute names, and its realm list gains the SAML
 * realm. Tests follow GET /saml to the provider, fetch the answer and POST it back to /saml with
 * the RelayState. The provider, keys and server are static and shared; one test restarts the
 * server and replaces the shared reference.
 */
package com.telralix.nexus.saml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.saml.persist.entity.SamlUser;
import com.telralix.nexus.saml.persist.internal.SamlUserStore;
import com.telralix.nexus.tags.TestServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAML login in the server started with the professional edition put there by this test, against an identity
 * provider played by this test on this machine: the configuration takes the provider's metadata; the login sends
 * the browser to the provider with a request the provider answers with a signed response; the server accepts the
 * response, keeps the user it names, and the login is then refused by the licence check (no licence is installed).
 */
class SamlLoginProTest
{
  /**
   * The default client does not follow redirects, so the tests see the server's 302 and read its
   * Location.
   */
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static HttpServer idp;

  private static String idpUrl;

  /**
   * Signs every response; the matching certificate is published in the metadata and embedded in
   * each signature.
   */
  private static KeyPair idpKeys;

  private static X509Certificate idpCertificate;

  @BeforeAll
  static void start() throws Exception {
    // The provider must exist before the server is configured, because metadata() needs its URL
    // and certificate.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    idpKeys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=test idp");
    idpCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(), Date.from(Instant.now().plus(1, ChronoUnit.DAYS)), name, idpKeys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256WithRSA").build(idpKeys.getPrivate())));

    idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    idpUrl = "http://127.0.0.1:" + idp.getAddress().getPort();
    idp.createContext("/sso", exchange -> {
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      byte[] body;
      try {
        // A failure is written into the body with status 200, so it shows up in a later assertion
        // instead of as a connection error.
        body = response(authnRequest(query.get("SAMLRequest")), false).getBytes(StandardCharsets.UTF_8);
      }
      catch (Exception e) {
        body = e.toString().getBytes(StandardCharsets.UTF_8);
      }
      // The length is sent up front, then the body is written and the exchange closed.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    idp.start();

    server = TestServer.start(dataDir, true);
    // The attribute names match what response() emits, with uid reached through the friendly name
    // in the metadata.
    String configuration = TestServer.MAPPER.createObjectNode()
        .put("idpMetadata", metadata())
        .put("usernameAttribute", "uid")
        .put("groupsAttribute", "groups")
        .put("emailAttribute", "mail")
        .toString();
    HttpResponse<String> created = server.send(server.rest("/v1/security/saml").PUT(TestServer.body(configuration)));
    assertEquals(201, created.statusCode(), created.body());
    // Imports the realm list through the migration protocol, placing the SAML realm after the
    // default authenticating realm.
    assertEquals(200, server.send(server.rest("/v1/configuration").header("X-Nexus-Migration-Protocol-Version", "1")
        .PUT(TestServer.body("{\"configurationXOs\":[{\"configurationTypeId\":\"realm\","
            + "\"realmNames\":[\"NexusAuthenticatingRealm\",\"SamlRealm\"]}]}"))).statusCode());
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    // Stops with no grace period.
    idp.stop(0);
  }

  @Test
  void theServiceProviderMetadataNamesTheServersEndpoints() throws Exception {
    HttpResponse<String> metadata = server.send(server.request("/service/rest/v1/security/saml/metadata").GET());

    assertEquals(200, metadata.statusCode(), metadata.body());
    // The entity ID is the metadata endpoint on the server's base URL, and the assertion consumer
    // location is base/saml.
    assertTrue(metadata.body().contains("entityID=\"" + base() + "/service/rest/v1/security/saml/metadata\""),
        metadata.body());
    assertTrue(metadata.body().contains("Location=\"" + base() + "/saml\""), metadata.body());
    HttpResponse<String> pem = server.send(server.request("/service/rest/v1/security/saml/pem?type=SIGNING").GET());
    assertEquals(200, pem.statusCode());
    assertTrue(pem.body().startsWith("-----BEGIN CERTIFICATE-----"), pem.body());
  }

  @Test
  void theUserInterfaceReadsTheConfigurationAndHandsOutATicket() throws Exception {
    JsonNode configuration = server.json(server.rest("/internal/ui/saml"));
    assertEquals("uid", configuration.get("usernameAttr").asText());
    assertTrue(configuration.get("idpMetadata").asText().contains(idpUrl + "/sso"));

    HttpResponse<String> ticket = server.send(server.rest("/internal/ui/saml/authToken"));
    assertEquals(200, ticket.statusCode());
    // The ticket is only checked for a length of at least 32.
    assertTrue(ticket.body().length() >= 32, ticket.body());
    for (String path : new String[]{"/internal/ui/saml/authToken", "/v1/security/saml/metadata"}) {
      // Replacing the Authorization header makes both the ticket and the metadata REST paths
      // answer 401.
      assertEquals(401, server.send(server.rest(path).setHeader("Authorization", "None")).statusCode());
    }
  }

  @Test
  void theProvidersResponseKeepsTheUserAndTheLicenceCheckRefusesTheLogin() throws Exception {
    HttpResponse<String> login = anonymous(HttpRequest.newBuilder(server.request("/saml?hash=I2Jyb3dzZQ").build().uri()));
    // Without a session the server redirects to the provider's SSO address and carries a
    // RelayState.
    assertEquals(302, login.statusCode(), login.body());
    String location = login.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith(idpUrl + "/sso?SAMLRequest="), location);
    String relayState = query(location.substring(location.indexOf('?') + 1)).get("RelayState");
    assertNotNull(relayState, location);

    // The provider's body is the base64 response itself, ready to post back.
    String samlResponse = anonymous(HttpRequest.newBuilder(java.net.URI.create(location))).body();
    HttpResponse<String> returned = postResponse(samlResponse, relayState);

    // The server answers 400 with a generic message, yet the user named in the response is already
    // stored with its groups as roles and its email.
    assertEquals(400, returned.statusCode());
    assertEquals("An unknown login error occurred. Check with administrator.", returned.body());
    SamlUser user = server.context().getBean(SamlUserStore.class).getUser("alice");
    assertNotNull(user);
    assertEquals(Set.of("dev", "ops"), user.getRoles());
    assertEquals("alice@example.test", user.getEmail());

    // The stored SAML user also appears in the exported configuration.
    JsonNode exported = server.json(server.rest("/v1/configuration").header("X-Nexus-Migration-Protocol-Version", "1"));
    assertTrue(exported.toString().contains("\"configurationTypeId\":\"saml_list\""), exported.toString());
    assertTrue(exported.toString().contains("\"id\":\"alice\""), exported.toString());
  }

  @Test
  void theLoginStillGoesToTheProviderAfterARestart() throws Exception {
    server.close();
    // The same data directory is reused, so the SAML configuration stored earlier must survive the
    // restart; later calls use the new server.
    server = TestServer.start(dataDir, true);

    HttpResponse<String> login = anonymous(HttpRequest.newBuilder(server.request("/saml").build().uri()));
    assertEquals(302, login.statusCode(), login.body());
    assertTrue(login.headers().firstValue("Location").orElseThrow().startsWith(idpUrl + "/sso?SAMLRequest="));
  }

  @Test
  void aResponseChangedAfterSigningIsRefused() throws Exception {
    HttpResponse<String> login = anonymous(HttpRequest.newBuilder(server.request("/saml").build().uri()));
    String location = login.headers().firstValue("Location").orElseThrow();
    Map<String, String> query = query(location.substring(location.indexOf('?') + 1));

    // Builds the answer directly and changes the user name after signing, so the digest no longer
    // matches.
    HttpResponse<String> returned = postResponse(response(authnRequest(query.get("SAMLRequest")), true),
        query.get("RelayState"));

    assertEquals(400, returned.statusCode());
    assertTrue(returned.body().contains("signature"), returned.body());
    // The changed name must not have been stored.
    assertNull(server.context().getBean(SamlUserStore.class).getUser("mallory"));
  }

  private static HttpResponse<String> postResponse(final String samlResponse, final String relayState) throws Exception {
    // Both values are URL-encoded, because base64 contains + and / and the RelayState is
    // arbitrary.
    String form = "SAMLResponse=" + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8) + "&RelayState="
        + URLEncoder.encode(relayState, StandardCharsets.UTF_8);
    return anonymous(HttpRequest.newBuilder(server.request("/saml").build().uri())
        .header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form)));
  }

  /**
   * No Authorization header, as a browser arriving without a session would send.
   */
  private static HttpResponse<String> anonymous(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }

  private static String base() {
    String uri = server.request("/").build().uri().toString();
    return uri.substring(0, uri.length() - 1);
  }

  private static Map<String, String> query(final String query) {
    Map<String, String> parameters = new HashMap<>();
    // Splits on & and then on the first =, so every parameter must carry an =; values are decoded
    // and names are not.
    for (String parameter : query.split("&")) {
      String[] pair = parameter.split("=", 2);
      parameters.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
    }
    return parameters;
  }

  /**
   * The provider's metadata: its signing certificate, its login address and the friendly name of its user id, which
   * a second attribute shares; the first one listed keeps it.
   */
  private static String metadata() throws Exception {
    // The entity ID here, idpUrl plus /idp, is the issuer that response() writes.
    return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
        + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
        + " entityID=\"" + idpUrl + "/idp\">"
        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
        + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
        + Base64.getEncoder().encodeToString(idpCertificate.getEncoded())
        + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
        + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\""
        + " Location=\"" + idpUrl + "/sso\"/>"
        + "<saml:Attribute Name=\"urn:oid:0.9.2342.19200300.100.1.1\" FriendlyName=\"uid\"/>"
        + "<saml:Attribute Name=\"urn:oid:1.3.6.1.4.1.5923.1.1.1.6\" FriendlyName=\"uid\"/>"
        + "</md:IDPSSODescriptor></md:EntityDescriptor>";
  }

  /**
   * The ID, issuer and consumer address of an authentication request of the redirect binding.
   */
  private static Map<String, String> authnRequest(final String samlRequest) throws Exception {
    // The redirect binding carries raw DEFLATE with no zlib header, hence the Inflater built with
    // nowrap.
    byte[] deflated = Base64.getDecoder().decode(samlRequest);
    String xml = new String(new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))
        .readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> request = new HashMap<>();
    // Requiring whitespace before ID keeps the match off attributes such as InResponseTo whose
    // names end in ID.
    request.put("id", match(xml, "\\sID=\"([^\"]+)\""));
    request.put("acs", match(xml, "AssertionConsumerServiceURL=\"([^\"]+)\""));
    // Takes the text of the first Issuer element, whatever its prefix; it becomes the response's
    // audience.
    request.put("issuer", match(xml, "Issuer[^>]*>([^<]+)<"));
    return request;
  }

  private static String match(final String xml, final String pattern) {
    // Asserts a match and returns the first group of the first one.
    Matcher matcher = Pattern.compile(pattern).matcher(xml);
    assertTrue(matcher.find(), pattern + " in " + xml);
    return matcher.group(1);
  }

  /**
   * The provider's signed answer to the request: user "alice" (by the attribute of friendly name uid) in groups dev
   * and ops; changed to name "mallory" after signing if asked.
   */
  private static String response(final Map<String, String> request, final boolean changedAfterSigning)
      throws Exception
  {
    // Truncated to whole seconds so the instants print without fractions.
    Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    String later = now.plus(5, ChronoUnit.MINUTES).toString();
    String issuer = "<saml:Issuer>" + idpUrl + "/idp</saml:Issuer>";
    // Destination and Recipient echo the request's consumer URL, and InResponseTo its ID;
    // NotBefore starts a minute early and everything expires five minutes on.
    String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
        + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r" + System.nanoTime() + "\" Version=\"2.0\""
        + " IssueInstant=\"" + now + "\" Destination=\"" + request.get("acs") + "\" InResponseTo=\"" + request.get("id")
        + "\">" + issuer
        + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
        + "<saml:Assertion ID=\"_a" + System.nanoTime() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">" + issuer
        + "<saml:Subject><saml:NameID>alice-at-idp</saml:NameID>"
        + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
        + "<saml:SubjectConfirmationData InResponseTo=\"" + request.get("id") + "\" NotOnOrAfter=\"" + later
        + "\" Recipient=\"" + request.get("acs") + "\"/></saml:SubjectConfirmation></saml:Subject>"
        + "<saml:Conditions NotBefore=\"" + now.minus(1, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\"" + later + "\">"
        + "<saml:AudienceRestriction><saml:Audience>" + request.get("issuer") + "</saml:Audience>"
        + "</saml:AudienceRestriction></saml:Conditions>"
        + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
        + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext>"
        + "</saml:AuthnStatement><saml:AttributeStatement>"
        + "<saml:Attribute Name=\"urn:oid:0.9.2342.19200300.100.1.1\"><saml:AttributeValue>alice</saml:AttributeValue>"
        + "</saml:Attribute><saml:Attribute Name=\"mail\"><saml:AttributeValue>alice@example.test</saml:AttributeValue>"
        + "</saml:Attribute><saml:Attribute Name=\"groups\"><saml:AttributeValue>dev</saml:AttributeValue>"
        + "<saml:AttributeValue>ops</saml:AttributeValue></saml:Attribute>"
        + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
    String signed = sign(xml);
    if (changedAfterSigning) {
      signed = signed.replace(">alice<", ">mallory<");
    }
    // Base64 of the UTF-8 text, the form that postResponse sends back.
    return Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Signs the response as a whole (enveloped signature after its issuer).
   */
  private static String sign(final String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    Element response = document.getDocumentElement();
    // Marks ID as an ID attribute so the "#" reference can be resolved while signing.
    response.setIdAttributeNS(null, "ID", true);
    XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
    // The enveloped transform leaves the signature out of its own digest, and exclusive
    // canonicalization is used both for the reference and for SignedInfo.
    var reference = signatures.newReference("#" + response.getAttribute("ID"),
        signatures.newDigestMethod(DigestMethod.SHA256, null),
        List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
            signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
    var signedInfo = signatures.newSignedInfo(
        signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
    KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
    var keyInfo = keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(idpCertificate))));
    signatures.newXMLSignature(signedInfo, keyInfo)
        .sign(new DOMSignContext(idpKeys.getPrivate(), response, response.getFirstChild().getNextSibling()));
    StringWriter out = new StringWriter();
    // An identity transformer serializes the signed DOM back to text.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
    return out.toString();
  }
}
