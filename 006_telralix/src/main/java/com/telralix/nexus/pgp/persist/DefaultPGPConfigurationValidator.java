/*
 * Checks a key server URL list and collects every problem as a serverUrls validation error rather
 * than stopping at the first; a response with no errors means the list passed. A null or empty
 * list gives exactly one error.
 */
package com.telralix.nexus.pgp.persist;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;

@Named
@Singleton
public class DefaultPGPConfigurationValidator implements PGPConfigurationValidator {

  @Override
  public ValidationResponse validateServerUrls(final List<String> serverUrls) {
    final ValidationResponse response = new ValidationResponse();

    if (serverUrls == null || serverUrls.isEmpty()) {
      ValidationMessage msg = new ValidationMessage("serverUrls", "List of key Server URL's cannot be empty.");
      response.addValidationError(msg);
    } else {
      for(String serverUrl : serverUrls) {
        try {
          // Used only for its parse check; for example 'host:11371' fails with an unknown protocol
          // and is reported as not a valid URL.
          new URL(serverUrl);

          if (serverUrl.contains("/pks/lookup")) {
            ValidationMessage msg = new ValidationMessage("serverUrls", "URL: '" + serverUrl + "' contains '/pks/lookup', expected URL should be similar to: 'http://host:11371'");
            response.addValidationError(msg);
          }
        } catch (MalformedURLException e) {
          ValidationMessage msg = new ValidationMessage("serverUrls", "URL: '" + serverUrl + "' is not a valid URL.");
          response.addValidationError(msg);
        }
      }
    }

    return response;
  }

}
