/*
 * Validates a capability property map by trying to decode one named entry as a PEM certificate.
 * Any decoding failure is reported against that same key, using bundle messages for the
 * explanations.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil;

public class PemValidator
    implements Validator
{
  private static final Messages messages = I18N.create(Messages.class);

  private interface Messages
      extends MessageBundle
  {
    @MessageBundle.DefaultMessage("Valid PEM formatted certificate")
    String valid();

    @MessageBundle.DefaultMessage("Invalid PEM formatted certificate")
    String invalid();
  }

  private final String key;

  public PemValidator(final String key) {
    // The key is fixed at construction and names both the property that is read and the field any
    // error is attached to.
    this.key = Preconditions.checkNotNull(key);
  }

  @Override
  public ValidationResult validate(final Map<String, String> properties) {
    // A missing key yields null here, and that value is handed to the decoder unchanged.
    String pem = properties.get(key);
    try {
      CertificateUtil.decodePEMFormattedCertificate(pem);
      return ValidationResult.VALID;
    }
    catch (Exception e) {
      return new DefaultValidationResult().add(key, messages.invalid());
    }
  }

  @Override
  public String explainValid() {
    return messages.valid();
  }

  @Override
  public String explainInvalid() {
    return messages.invalid();
  }
}
