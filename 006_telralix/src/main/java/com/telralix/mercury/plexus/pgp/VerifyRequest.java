/*
 * Holds one signed payload and its detached signature, and receives the outcome of verification.
 * The signature is read into memory once, so it can be handed out repeatedly as a fresh stream or
 * as text, while the payload stays a single-use stream.
 */
package com.telralix.mercury.plexus.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

public class VerifyRequest {
  /**
   * Read to its end by verification, so it cannot be checked a second time.
   */
  InputStream _binary;
  byte[] _sig;
  /**
   * Stays null until verification stores a failure here.
   */
  Exception _error;
  boolean _verified = false;
  
  public VerifyRequest(InputStream bin, InputStream sig) throws IOException    { 
	if (bin == null) {
      throw new IllegalArgumentException("Binary stream is null. Cannot verify");
	}
    _binary = bin;
    if (sig == null) {
      throw new IllegalArgumentException("Signature stream is null. Cannot verify");
    }
    // converting sig to a byte[]. It is needed both for a string and for a stream and cannot be reused
    _sig = IOUtils.toByteArray(sig);
  }
  
  /**
   * Returns a new stream each time, so the signature can be parsed once for key lookup and again
   * for verification.
   */
  public InputStream getSigStream() {
	return new ByteArrayInputStream(_sig);
  }
  
  public String getSigString() throws UnsupportedEncodingException {
    return new String(_sig,"utf8");
  }

  public boolean isVerified() {
    	return _verified;
  }
  
  public Exception getError() {
    	return _error;
  }
}
