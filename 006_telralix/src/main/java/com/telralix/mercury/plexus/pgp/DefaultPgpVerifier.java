/*
 * Fetches OpenPGP public keys from key servers and checks detached signatures against them,
 * returning immutable key ring collections instead of changing the caller's. Key ids missing from
 * an optional cache are each wrapped in a Cage, which adds one retrieval target per server URL to
 * a single shared BatchRetrieval. That batch runs on the executor, and the first complete armored
 * key block found per id is decoded into a ring. The verify overloads read the first signature of
 * each request, make sure its key is available, then stream the signed data through the signature
 * and record the outcome on the request itself.
 */
package com.telralix.mercury.plexus.pgp;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Security;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRing;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Named("sks")
public class DefaultPgpVerifier implements PgpVerifier {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultPgpVerifier.class);

  private final TransportProvider transportProvider;

  /**
   * Built once in the constructor from the security provider registered under the name "BC", then
   * reused by every call to verifyPGPSignature.
   */
  private final JcaPGPContentVerifierBuilderProvider verifierBuilderProvider;
  
  /**
   * A cached pool shared by all calls on this singleton; each remote lookup submits one batch and
   * blocks until it finishes.
   */
  private ExecutorService executor = Executors.newCachedThreadPool();
  
  /**
   * Start and end markers that extractKey looks for to cut one armored key block out of a server's
   * response.
   */
  public static final String BEGIN_KEY_BLOCK = "-----BEGIN PGP PUBLIC KEY BLOCK-----";

  public static final String END_KEY_BLOCK = "-----END PGP PUBLIC KEY BLOCK-----";

  @Inject
  public DefaultPgpVerifier(final TransportProvider transportProvider) {
    this.transportProvider =  Preconditions.checkNotNull(transportProvider);
    this.verifierBuilderProvider = new JcaPGPContentVerifierBuilderProvider().setProvider(Security.getProvider("BC"));
    
  }

  /**
   * Represents the ongoing handling of a single key id.
   */
  class Cage { 
    /**
     * Kept so that a missing key can be reported by id after all downloads are done.
     */
    Long keyId; 
    /**
     * Index i holds the response body from the i-th URL in the server collection's iteration
     * order, so validate prefers earlier servers.
     */
    ByteArrayOutputStream[] streams; // one per server
    /**
     * Set by validate to the first complete armored block found, or left null if no server
     * returned one.
     */
    String encodedKey; // recognized

    /**
     * Constructor that allocates streams and generates retrieval targets for each server url.
     */
    public Cage(final Long keyId, final Collection<String> serverUrls, final BatchRetrieval req) throws MalformedURLException {
      this.keyId = keyId;
      // The batch gets one target per server, so k key ids and s servers give k times s requests
      // (2 ids and 3 servers give 6).
      final int sz = serverUrls.size();
      streams = new ByteArrayOutputStream[sz];
      int i = 0;
      for (String url : serverUrls) {
        streams[i] = new ByteArrayOutputStream(2048);
        // Adds a trailing slash when missing so the lookup path joins cleanly whether or not the
        // configured URL ends in one.
        if (!url.endsWith("/")) {
          url = url + "/";
        }
        final String keyIdHex = toHexString(keyId);
        // Builds the key server lookup query for this id as "0x" followed by 16 hex digits.
        final String realUrl = url + "pks/lookup?op=get&search=0x" + keyIdHex;
        // Passing the URL through java.net.URL rejects a malformed server URL with
        // MalformedURLException before any request is sent.
        final RetrievalTarget binding = new RetrievalTarget(keyIdHex + "@" + url, new URL(realUrl).toString(), streams[i++]);
        req.getTargets().add(binding);
      }
    }

    /**
     * Left-pads with zeros to 16 digits, so 0x1A2B becomes "0000000000001a2b"; a negative id
     * already yields 16 digits from its two's-complement form.
     */
    private String toHexString(final long value) {
      final int padSize = 16;
      String hexString = Long.toHexString(value);
      if (hexString.length() < padSize) {
        for (int toPad = hexString.length(); toPad < padSize; toPad++) {
          hexString = "0" + hexString;
        }
      }
      return hexString;
    }

    /**
     * Skips lines until one starting with the begin marker, then copies every line up to and
     * including the end marker, each followed by "\n". Returns null when the begin marker never
     * appears or the input ends before the end marker.
     */
    private String extractKey(BufferedReader reader) throws PgpVerifierException {
      StringBuilder sb = new StringBuilder(1024);
      try {
        String line = null;
        boolean startLineFound = false;
        line = reader.readLine();
        while (line != null) {
          if (line.startsWith(BEGIN_KEY_BLOCK)) {
            startLineFound = true;
            break;
          }
          line = reader.readLine();
        }
        if (line != null && startLineFound) {
          boolean endLineFound = false;
          do {
            sb.append(line).append("\n");
            if (line.startsWith(END_KEY_BLOCK)) {
              endLineFound = true;
              break;
            }
            line = reader.readLine();
          } while (line != null);
          
          if (!endLineFound) {
        	  return null;
          } else {
        	  return sb.toString();
          }
        } else {
          return null;
        }
      } catch (IOException e) {
        throw new PgpVerifierException(e);
      }
    }

    protected void validate() throws PgpVerifierException { 
      for (ByteArrayOutputStream ba : streams) {
        // An empty stream means that server returned nothing, so it is skipped rather than parsed.
        if (ba.size() < 1) continue;
        String found = extractKey(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ba.toByteArray()))));
        if (found != null) { 
            encodedKey = found;
            break;  
        }
      }
    }
    
    /**
     * Runs validate first, so it must only be called after the batch has filled the streams; it
     * returns null when no server supplied a usable block.
     */
    private PGPPublicKeyRing getKeyRing() throws PgpVerifierException {
      validate();
      if (encodedKey == null) return null; // lets the caller decide on NoSuchKey
      ByteArrayInputStream in = new ByteArrayInputStream(encodedKey.getBytes());
      try {
        // The decoder stream strips ASCII armor before the ring parser reads the binary packets.
        return new JcaPGPPublicKeyRing(PGPUtil.getDecoderStream(in));
      } catch (IOException e) {
        throw new PgpVerifierException(e);
      }
    }
  }

  /**
   * Checks the cache first and downloads only the ids it lacks. For example, ids {A, B, C} with A
   * cached put A's ring in the result and fetch only B and C. The set also drops duplicate ids
   * from the download list.
   */
  public PGPPublicKeyRingCollection addKeys(Collection<String> serverUrls, Collection<Long> keyIds, final PGPPublicKeyRingCollection keyRingsCache) throws PgpVerifierException {
    Preconditions.checkArgument( serverUrls != null && !serverUrls.isEmpty(), "No server URL list provided" );
    Preconditions.checkArgument( keyIds != null && !keyIds.isEmpty(), "No key ID list provided" );
    try {
      final Collection<PGPPublicKeyRing> keys = Lists.newArrayList();
      Set<Long> keysToDownload = Sets.newHashSet(keyIds);
      if (keyRingsCache != null) {
        List<Long> existingKeys = Lists.newArrayList();
        for (Long keyId : keyIds) {
          // Looks up by key id, so an id matched in the cache is served from there and not fetched
          // again.
          PGPPublicKeyRing pk = keyRingsCache.getPublicKeyRing(keyId);
          if (pk != null) {
            keys.add(pk);
            existingKeys.add(keyId);
          }
        }
        if (existingKeys.size() > 0) {
          keysToDownload.removeAll(existingKeys);
        }
      }
      if (!keysToDownload.isEmpty()) {
        keys.addAll(getKeyRingsFromRemote(serverUrls, keysToDownload));
      }
      return new PGPPublicKeyRingCollection(keys);
    } catch (IOException | PGPException e) {
      throw new PgpVerifierException(e);
    }
  }

  /**
   * Throws PgpVerifierNoKeyException when the id is absent; otherwise returns a new collection
   * without that ring, leaving the argument unchanged.
   */
  public PGPPublicKeyRingCollection removeKey(PGPPublicKeyRingCollection keyRingsCache, Long keyId) throws PgpVerifierException {
	try {
  	  PGPPublicKeyRing keyRing = keyRingsCache.getPublicKeyRing(keyId);
      if (keyRing == null) {
    	throw new PgpVerifierNoKeyException(keyId, "No key found for id: " + Long.toHexString(keyId));
      }
      return PGPPublicKeyRingCollection.removePublicKeyRing(keyRingsCache, keyRing);
    } catch (PGPException e) {
      throw new PgpVerifierException(e);
    }
  }
  
  /**
   * Re-downloads the master key id of every cached ring. The result holds only the downloaded
   * rings and is not merged with the cache, so an empty cache yields an empty collection.
   */
  public PGPPublicKeyRingCollection updateKeys(final Collection<String> serverUrls, final PGPPublicKeyRingCollection keyRingsCache) throws PgpVerifierException {
    try {
      final Set<Long> keysToDownload = Sets.newHashSet();
      Iterator<PGPPublicKeyRing> keyRingIter = keyRingsCache.getKeyRings();
      while (keyRingIter.hasNext()) {
        final PGPPublicKeyRing publicKeyRing = keyRingIter.next();
        keysToDownload.add(publicKeyRing.getPublicKey().getKeyID());
      }

      return new PGPPublicKeyRingCollection(getKeyRingsFromRemote(serverUrls, keysToDownload));
    } catch (IOException | PGPException e) {
      throw new PgpVerifierException(e);
    }
  }

  /**
   * A null request array returns the known rings unchanged. An empty array leaves the id set
   * empty, so addKeys rejects it with IllegalArgumentException. Any request whose signature cannot
   * be read fails the whole call here, before any verification runs.
   */
  public PGPPublicKeyRingCollection verify(Collection<String> serverUrls, final PGPPublicKeyRingCollection knownKeyRings, boolean failFast, final VerifyRequest... thingies) throws PgpVerifierException {
    if (thingies == null) {
      return knownKeyRings;
    }
    // A sorted set, so several requests signed by the same key cause only one lookup.
    TreeSet<Long> keys = new TreeSet<Long>();
    try {
      for (VerifyRequest th : thingies) { 
        keys.add(getFirstPGPSignature(th.getSigStream()).getKeyID());
      }
      PGPPublicKeyRingCollection keyRings = addKeys(serverUrls, keys, knownKeyRings);
      verify(keyRings, failFast, thingies);
      return keyRings;
    }
    catch (IOException | PGPException e) {
      throw new PgpVerifierException(e);
    }
  }

  /**
   * Outcomes are stored on each request, not thrown. With failFast, the loop stops at the first
   * failure and leaves later requests with _verified false and _error null.
   */
  public void verify(PGPPublicKeyRingCollection keyRings, boolean failFast, final VerifyRequest... thingies) throws PgpVerifierException {
    for (VerifyRequest th : thingies) {
      String signatureAsString = null;
      PGPSignature signature = null;
      PGPPublicKey publicKey = null;
      try {
        signatureAsString = th.getSigString();
        signature = getFirstPGPSignature(th.getSigStream());
        // Returns null when the signer's key is not in keyRings; that null is passed on, and any
        // resulting error records a null fingerprint.
        publicKey = keyRings.getPublicKey(signature.getKeyID());
      } catch (IOException | PGPException e) {
        th._error = new PgpVerifierException(e);
        if (failFast) return;
        continue;
      }
      try {
        // Reads the request's binary stream to its end, so a request can only be verified once.
        th._verified = verifyPGPSignature(th._binary, signature, publicKey);
        if (!th._verified) {
          th._error = new PgpVerifierBadSignatureException("Signature does not verify",signatureAsString , publicKey);
          if (failFast) return;
        }
      } catch (Exception e) {
        th._error = new PgpVerifierBadSignatureException(e, signatureAsString, publicKey);
        if (failFast) return;
      }
    }
  }

  private Collection<PGPPublicKeyRing> getKeyRingsFromRemote(Collection<String> serverUrls, Collection<Long> keyIds) throws MalformedURLException, PgpVerifierException {
    if (keyIds.isEmpty()) return new ArrayList<PGPPublicKeyRing>();
    // All cages share this one batch, so every id and server pair is downloaded in a single
    // submitted task.
    final BatchRetrieval req = new BatchRetrieval(transportProvider.getTransport());
    List<Cage> cages = new ArrayList<Cage>(keyIds.size());
    for (Long keyId : keyIds) { 
      cages.add(new Cage(keyId, serverUrls, req));
    }
    Future<BatchRetrievalResponse> responseFuture = executor.submit(req);
    BatchRetrievalResponse response;
    try {
      // Blocks the caller until the whole batch has run; interruption or failure of the task
      // becomes a PgpVerifierException.
      response = responseFuture.get();
    } catch (InterruptedException | ExecutionException e) {
      throw new PgpVerifierException(e);
    }
    String httpErrors = null;
    // HTTP failures are only logged here because another server may still have supplied the key;
    // they reach the caller only inside a missing-key error.
    if(!response.isSuccess()) {
      httpErrors = response.formatErrors();
      LOG.info("Had some errors during key retrieval:\n" + httpErrors);
    }
    final Collection<PGPPublicKeyRing> keys = Lists.newArrayList();
    for (Cage c : cages) {
      PGPPublicKeyRing kRing = c.getKeyRing();
      // If a key cannot be found for id, throw an exception. If one cannot be found for any id, pgp verification cannot be done.
      if (kRing == null) {
    	// httpErrors is still null at this point when the batch reported success.
    	throw new PgpVerifierNoKeyException(c.keyId, "No key found for id: " + Long.toHexString(c.keyId) + ", http results: " + httpErrors);
      }
      keys.add(kRing);
    }
    return keys;
  }

  private PGPSignature getFirstPGPSignature(InputStream inputStream) throws IOException, PGPException {
    PGPSignatureList signatureList = readPGPSignatures(inputStream);

    if (signatureList.size() < 1) {
      throw new PGPException("No signatures found in the input stream");
    }

    return signatureList.get(0);
  }

  private PGPSignatureList readPGPSignatures(InputStream inputStream) throws IOException, PGPException {
    Preconditions.checkNotNull(inputStream,"inputStream");

    // The decoder stream accepts both armored and binary input.
    InputStream in = PGPUtil.getDecoderStream(inputStream);
    PGPObjectFactory pgpObjectFactory = new JcaPGPObjectFactory(in);

    Object pgpObject = pgpObjectFactory.nextObject();

    if (pgpObject == null) {
      throw new PGPException("No pgp objects found in the input stream");
    }
    // Signature may be compressed
    if (pgpObject instanceof PGPCompressedData) {
      // Compressed input is unwrapped, and the first object inside it is taken as the signature
      // list.
      pgpObjectFactory = new JcaPGPObjectFactory(((PGPCompressedData) pgpObject).getDataStream());
      return (PGPSignatureList) pgpObjectFactory.nextObject();
    }
    return (PGPSignatureList) pgpObject;
  }

  public boolean verifyPGPSignature(InputStream inputStream, PGPSignature signature, PGPPublicKey publicKey) throws IOException, PGPException, SignatureException {
    signature.init(verifierBuilderProvider, publicKey);
    // Feeds the data through the signature in 10 KiB chunks so large files are never held in
    // memory; the stream is read to its end but not closed.
    byte[] buffer = new byte[10 * 1024];
    int bytes;

    while ((bytes = inputStream.read(buffer)) != -1) {
      signature.update(buffer, 0, bytes);
    }
    return signature.verify();
  }
  
}
