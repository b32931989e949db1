package com.telralix.mercury.plexus.pgp;

import java.util.Collection;

import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * Each method returns a new key ring collection rather than altering the one passed in. verify
 * also records each request's outcome on that request. A key that cannot be fetched from any
 * server is reported as a PgpVerifierException instead of being skipped.
 */
public interface PgpVerifier
{

    /**
     * Uses cache (if provided) to get the keyRings, downloads remaining keyIds.
     * 
     * @param serverUrls
     *            cannot be null or empty
     * @param keyIds
     *            cannot be null or empty
     * @param keyRingsCache
     *            optional
     * @return new collection with the cached and the downloaded keys
     * @throws PgpVerifierException
     */
    public abstract PGPPublicKeyRingCollection addKeys( Collection<String> serverUrls, Collection<Long> keyIds,
                                                        PGPPublicKeyRingCollection keyRingsCache )
        throws PgpVerifierException;

    /**
     * Downloads current versions of all keys in cache.
     * 
     * @param serverUrls
     * @param keyRingsCache
     * @return new collection with the downloaded keys
     * @throws PgpVerifierException
     */
    public abstract PGPPublicKeyRingCollection updateKeys( Collection<String> serverUrls, PGPPublicKeyRingCollection keyRingsCache )
        throws PgpVerifierException;

    /**
     * Adds any needed keys to the cache (if provided), then verifies. Failfast means immediate return if any fail.
     * 
     * @param serverUrls
     * @param keyRingsCache
     *            optional
     * @param failFast
     * @param thingies
     * @return key ring collection with the cached and added keys
     * @throws PgpVerifierException
     */
    public abstract PGPPublicKeyRingCollection verify( Collection<String> serverUrls,
                                                       PGPPublicKeyRingCollection keyRingsCache, boolean failFast,
                                                       VerifyRequest... thingies )
        throws PgpVerifierException;

    /**
     * Removes a key pair from a given key ring collection
     * 
     * @param keyRingsCache
     * @param keyId
     * @return new key ring collection
     * @throws PgpVerifierException
     */
    public PGPPublicKeyRingCollection removeKey( PGPPublicKeyRingCollection keyRingsCache, Long keyId) throws PgpVerifierException;
}
