/*
 * Keeps a set of PGP public keys in memory, stored in a key store file, and checks artifact
 * signatures against it. The constructor loads the file once. Every path that changes the set
 * replaces the in-memory collection with the one returned by the verifier or by Bouncy Castle,
 * then writes it back to the file. Those paths are adding, removing or refreshing keys, and
 * verifying a signature. Each runs under the instance lock, so reads, swaps and saves don't
 * interleave. Repository requests become an artifact stream plus a sibling ".asc" stream, and the
 * stream-based check maps every outcome to a PGPValidationResult.
 */
package com.telralix.nexus.pgp;

import com.google.common.base.Preconditions;
import com.telralix.mercury.plexus.pgp.PgpVerifier;
import com.telralix.mercury.plexus.pgp.PgpVerifierBadSignatureException;
import com.telralix.mercury.plexus.pgp.PgpVerifierException;
import com.telralix.mercury.plexus.pgp.PgpVerifierNoKeyException;
import com.telralix.mercury.plexus.pgp.VerifyRequest;
import com.telralix.nexus.pgp.persist.PGPConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;
import org.codehaus.plexus.util.IOUtil;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.IllegalRequestException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * One shared instance; keyCollection is its only mutable state and is read and replaced only
 * inside synchronized methods or blocks.
 */
@Named
@Singleton
public class DefaultPGPKeyManager
  extends ComponentSupport
  implements PGPKeyManager
{
  /**
   * Key store path, read once at construction and overwritten in full on each save.
   */
  private final String keyStoreFileName;

  private final PgpVerifier pgpVerifier;

  private final PGPConfiguration pgpConfiguration;

  /**
   * Current key rings; stays null if the constructor's load throws, and saveKeyStore then writes
   * nothing.
   */
  private PGPPublicKeyRingCollection keyCollection = null;

  /**
   * Loading happens eagerly here; a load failure, such as an unreadable or malformed file, is
   * logged instead of thrown, so the component is still created.
   */
  @Inject
  public DefaultPGPKeyManager(final @Named( "${application-conf}/.pgp-key-store" ) String keyStoreFileName,
                              final @Named( "sks" ) PgpVerifier pgpVerifier,
                              final PGPConfiguration pgpConfiguration)
  {
    this.keyStoreFileName = Preconditions.checkNotNull(keyStoreFileName);
    this.pgpVerifier = Preconditions.checkNotNull(pgpVerifier);
    this.pgpConfiguration = Preconditions.checkNotNull(pgpConfiguration);
    try {
      this.keyCollection = loadKeyStore();
    } catch(Exception e) { // NOSONAR
      log.error("Failed to load the PGP Key Collection: "+ e.getMessage(), e);
    }
  }

  // PGPKeyManager

  @Override
  public void addPublicKey( final Long keyId )
      throws IOException, PgpVerifierException
  {
    // Wraps the single id in a one-element list so that the synchronized bulk path does the fetch
    // and the save.
    addPublicKeys( Collections.singletonList( keyId ) );
  }

  /**
   * The verifier gets the configured key server URLs, the ids and the current collection, and
   * returns the collection to keep. If it throws, neither the swap nor the save happens.
   */
  @Override
  public synchronized void addPublicKeys( final Collection<Long> keyIds )
      throws PgpVerifierException, IOException
  {
    setKeyCollection( pgpVerifier.addKeys( pgpConfiguration.getKeyServerUrls(), keyIds, getKeyCollection() ) );
    saveKeyStore();
  }

  @Override
  public synchronized void removePublicKey( final Long keyId )
    throws PGPException, IOException
  {
    // Bouncy Castle returns the ring holding this key id, or null when no ring holds it.
    final PGPPublicKeyRing keyRing = getKeyCollection().getPublicKeyRing(keyId);
    if(keyRing!=null) {
      // removePublicKeyRing builds a new collection without the ring rather than changing the old
      // one, so the result has to be stored back.
      setKeyCollection( PGPPublicKeyRingCollection
          .removePublicKeyRing( getKeyCollection(), keyRing ) );
    }
    else {
      log.info("Failed to remove key: '"+ keyId +"' from PGP Key Collection");
    }
    // Runs on both branches, so an unknown id still rewrites the file with unchanged contents.
    saveKeyStore();
  }

  @Override
  public synchronized void updatePublicKeys() throws PgpVerifierException, IOException  {
    // Refreshes the keys already held from the configured key servers; the returned collection
    // replaces the current one and is then persisted.
    setKeyCollection(pgpVerifier.updateKeys( pgpConfiguration.getKeyServerUrls(), getKeyCollection() ));
    saveKeyStore();
  }

  @Override
  public PGPValidationResult validateSignature(final InputStream streamToVerify, final InputStream signature,
                                               final boolean ignoreMissingSignature, final String artifactPath)
  {
    // A null artifact stream fails at once as INTERNAL_ERROR, and the key set is never touched.
    if (streamToVerify == null) {
      return PGPValidationResult.newFailure(PGPValidationFailure.INTERNAL_ERROR, "Stream to check can't be null!");
    }
    // With no signature, no verification runs. The result is SUCCESS when ignoreMissingSignature
    // is set; otherwise it is MISSING_SIGNATURE with the artifact path as its message.
    if (signature == null) {
      if (ignoreMissingSignature) {
        if (log.isDebugEnabled()) {
          log.debug("Ignoring missing signature for artifact: \"" + artifactPath + "\"");
        }

        return PGPValidationResult.SUCCESS;
      }
      else {
        if (log.isDebugEnabled()) {
          log.debug("Signature check failure, missing signature for artifact: \"" + artifactPath + "\"");
        }

        return PGPValidationResult.newFailure(PGPValidationFailure.MISSING_SIGNATURE, artifactPath);
      }
    }

    try {
      final VerifyRequest verifyRequest = new VerifyRequest(streamToVerify, signature);
      // The lock spans verify, swap and save, so a concurrent add or remove can't be lost between
      // reading and replacing the collection. Whatever collection the verifier returns is kept and
      // saved even when the signature then proves invalid.
      synchronized (this) {
        PGPPublicKeyRingCollection ringCollection = pgpVerifier.verify(pgpConfiguration.getKeyServerUrls(),
                                  getKeyCollection(), false, verifyRequest);
        setKeyCollection(ringCollection);
        saveKeyStore();
      }

      // The verifier reports the outcome on the request, not in its return value; on failure
      // getError() holds the cause, and its message becomes the failure message.
      if (verifyRequest.isVerified()) {
        if (log.isDebugEnabled()) {
          log.debug("Signature successfully verified for artifact: \"" + artifactPath + "\"");
        }

        return PGPValidationResult.SUCCESS;
      }
      else {
        if (log.isDebugEnabled()) {
          // Bad-signature errors also carry the signer's key fingerprint and the signature, and
          // these are logged only at debug level.
          if (verifyRequest.getError() instanceof PgpVerifierBadSignatureException) {
            log.debug(
                "Signature invalid for artifact: \"{}\": {}\nSignature public key fingerprint: {}\nSignature:\n{}",
                artifactPath, verifyRequest.getError().getMessage(), ((PgpVerifierBadSignatureException) verifyRequest
                    .getError()).getSignaturePublicKeyFingerprint(),
                ((PgpVerifierBadSignatureException) verifyRequest.getError()).getSignature());
          }
          else {
            log.debug("Signature invalid for artifact: \"{}\": {}", artifactPath,
                verifyRequest.getError().getMessage());
          }
        }

        return PGPValidationResult
            .newFailure(PGPValidationFailure.INVALID_SIGNATURE, verifyRequest.getError().getMessage());
      }
    }
    catch (PgpVerifierNoKeyException e) {
      if (log.isDebugEnabled()) {
        log.debug("No public key found for artifact: \"" + artifactPath + "\" and key: " +
            Long.toHexString(e.getKeyId()));
      }

      return PGPValidationResult.newFailure(PGPValidationFailure.NO_PUBLIC_KEY, Long.toHexString(e.getKeyId()));
    }
    catch (PgpVerifierBadSignatureException e) {
      if (log.isDebugEnabled()) {
        log.debug("Bad signature found for artifact: \"" + artifactPath + "\": " + e.getMessage());
      }

      return PGPValidationResult.newFailure(PGPValidationFailure.INVALID_SIGNATURE, e.getMessage());
    }
    catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Internal error while checking signature for artifact: \"" + artifactPath + "\".", e);
      }

      return PGPValidationResult.newFailure(PGPValidationFailure.INTERNAL_ERROR, e.getMessage());
    }
  }

  // helpers
  protected PGPPublicKeyRingCollection getKeyCollection()
  {
    return keyCollection;
  }

  /**
   * saveKeyStore reads the field directly rather than through getKeyCollection, so it writes
   * whatever this setter last stored.
   */
  protected void setKeyCollection(final PGPPublicKeyRingCollection keyCollection)
  {
    this.keyCollection = keyCollection;
  }


  /**
   * Parses the whole file as a public key ring collection. When no file exists yet, it returns an
   * empty collection, so a first start works and the first save creates the file. Parse and IO
   * errors go up to the constructor.
   */
  private PGPPublicKeyRingCollection loadKeyStore()
    throws IOException, PGPException
  {
    final File keyStoreFile = new File(keyStoreFileName);
    PGPPublicKeyRingCollection ringCollection = null;
    if(keyStoreFile.exists()) {
      FileInputStream  keyStoreInputStream = null;
      try {
        log.debug("loading PGP Key Collection from: "+ keyStoreFile.getAbsolutePath());
        keyStoreInputStream =  new FileInputStream(keyStoreFile);
        ringCollection = new JcaPGPPublicKeyRingCollection(keyStoreInputStream);
      }
      finally {
        // Closed in finally so the file handle is released even when parsing throws.
        IOUtil.close(keyStoreInputStream);
      }
    } else {
      log.info("Creating PGP Key Collection for the first time.");
      ringCollection = new PGPPublicKeyRingCollection(new ArrayList<>());
    }
    return ringCollection;
  }

  /**
   * Rewrites the whole file, since FileOutputStream truncates what was there before; a null
   * collection is skipped with a warning and leaves the file as it was.
   */
  private void saveKeyStore() throws IOException {
    if(keyCollection==null) {
      log.warn("Can not save a null PGP Key Collection.");
      return;
    }
    FileOutputStream keyStoreOutputStream = null;
    try {
      keyStoreOutputStream = new FileOutputStream(keyStoreFileName);
      keyCollection.encode(keyStoreOutputStream);
    } finally {
      IOUtil.close(keyStoreOutputStream);
    }
  }

  @Override
  public PGPValidationResult validateSignature(final Repository repository, final ResourceStoreRequest request,
                                               final boolean ignoreMissingSignature)
  {
    // The signature is looked up at the artifact path plus ".asc"; for example, /a/b-1.0.jar is
    // checked against /a/b-1.0.jar.asc.
    ResourceStoreRequest signatureRequest = new ResourceStoreRequest(request.getRequestPath() + ".asc");

    InputStream artifactInputStream = null;
    InputStream signatureInputStream = null;

    try {
      artifactInputStream = getStreamfromRequest(repository, request);
      try {
        signatureInputStream = getStreamfromRequest(repository, signatureRequest);
      }
      catch (ItemNotFoundException e) {
        signatureInputStream = null;
      }

      return validateSignature(artifactInputStream, signatureInputStream, ignoreMissingSignature,
          request.getRequestPath());
    }
    catch (Exception e) {
      // Anything else, such as a missing artifact or an item that is not a file, becomes
      // INTERNAL_ERROR.
      return PGPValidationResult.newFailure(PGPValidationFailure.INTERNAL_ERROR, e.getMessage());
    }
    finally {
      // This method opened both streams, so it closes them here; the stream-based check never
      // closes them.
      IOUtil.close(artifactInputStream);
      IOUtil.close(signatureInputStream);
    }
  }

  /**
   * Only file items have content to read; any other item type is rejected with
   * IllegalRequestException.
   */
  private InputStream getStreamfromRequest( final Repository repository, final ResourceStoreRequest request)
      throws AccessDeniedException, ItemNotFoundException, IllegalOperationException, IOException
  {
    final StorageItem item = repository.retrieveItem( request );
    if ( StorageFileItem.class.isAssignableFrom( item.getClass() ) )
    {
      final StorageFileItem fileItem = (StorageFileItem) item;
      return fileItem.getInputStream();
    }
    throw new IllegalRequestException(request, "Could not file StorageFileItem");
  }

}
