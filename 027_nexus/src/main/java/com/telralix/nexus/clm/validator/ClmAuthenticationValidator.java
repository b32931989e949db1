package com.telralix.nexus.clm.validator;

import javax.validation.ConstraintValidatorContext;

import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.api.IqConnectionXo;

import org.sonatype.nexus.validation.ConstraintValidatorSupport;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Checks {@link ClmAuthentication} on a {@link ClmConfiguration} or an {@link IqConnectionXo}.
 */
public class ClmAuthenticationValidator
    extends ConstraintValidatorSupport<ClmAuthentication, Object>
{
  @Override
  public boolean isValid(final Object value, final ConstraintValidatorContext context) {
    if (value instanceof ClmConfiguration config) {
      return isValid(config.getAuthenticationType(), config.getUsername(), config.getPassword());
    }
    if (value instanceof IqConnectionXo xo) {
      return xo.getAuthenticationType() == null
          || isValid(ClmAuthenticationType.valueOf(xo.getAuthenticationType(), null), xo.getUsername(),
          xo.getPassword());
    }
    return true;
  }

  static boolean isValid(final ClmAuthenticationType type, final String username, final String password) {
    if (ClmAuthenticationType.PKI == type) {
      return !isNotBlank(username) && !isNotBlank(password);
    }
    return isNotBlank(username) && isNotBlank(password);
  }
}
