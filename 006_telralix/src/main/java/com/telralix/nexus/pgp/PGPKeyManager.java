/*
 * Declares key management and signature checking. Keys can be added by id, removed or refreshed
 * from key servers, and signatures can be checked either from two streams or from a repository
 * item with its ".asc" sibling.
 */
package com.telralix.nexus.pgp;

import com.telralix.mercury.plexus.pgp.PgpVerifierException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.bouncycastle.openpgp.PGPException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface PGPKeyManager
{
  public void updatePublicKeys() throws IOException, PgpVerifierException;

  /**
   * In the default implementation, an id that is not held only logs and is not an error.
   */
  public void removePublicKey(final Long keyId) throws IOException, PGPException;

  public void addPublicKey(final Long keyId) throws IOException, PgpVerifierException;

  public void addPublicKeys(final Collection<Long> keyIds) throws IOException, PgpVerifierException;

  /**
   * Declares no checked exceptions; every outcome, including internal errors, is returned as a
   * PGPValidationResult.
   */
  public PGPValidationResult validateSignature(final InputStream streamToVerify, final InputStream signature,
                                               final boolean ignoreMissingSignature, final String artifactPath);

  public PGPValidationResult validateSignature(final Repository repository, final ResourceStoreRequest request,
                                               final boolean ignoreMissingSignature);

}
