package com.telralix.mercury.plexus.pgp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the content of URLs for the verifier.
 */
public interface Transport
{
  /**
   * The body of the answer, when its status is one of the accepted codes.
   *
   * @throws TransportException the answer has another status
   */
  InputStream fetch(String url, int... acceptCodes) throws TransportException, IOException;
}
