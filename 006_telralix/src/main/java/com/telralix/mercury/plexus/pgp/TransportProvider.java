package com.telralix.mercury.plexus.pgp;

/**
 * Hands out the transport key lookups run through.
 */
public interface TransportProvider
{
  Transport getTransport();
}
