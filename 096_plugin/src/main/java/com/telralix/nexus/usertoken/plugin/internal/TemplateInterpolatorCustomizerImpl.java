/*
 * Adds user token placeholders to the interpolator used for a settings.xml template. When the
 * token service is enabled, customize registers three value sources, and each one answers exactly
 * one expression key. Every lookup fetches the token anew through currentUserToken, so values
 * reflect the token when the template is rendered, not when the sources were registered. When the
 * service is disabled, no sources are added and this class supplies none of these placeholders.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.rest.templates.settings.api.TemplateInterpolatorCustomizer;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.plexus.interpolation.AbstractValueSource;
import org.codehaus.plexus.interpolation.Interpolator;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Template {@link Interpolator} for {@code ~/.m2/settings.xml}.
 *
 */
@Named
public class TemplateInterpolatorCustomizerImpl
    extends ComponentSupport

    implements TemplateInterpolatorCustomizer
{
  /**
   * The other two keys are dotted under this root: userToken.nameCode and userToken.passCode.
   */
  @NonNls
  public static final String USER_TOKEN = "userToken";

  @NonNls
  public static final String USER_TOKEN_NAME_CODE = USER_TOKEN + ".nameCode";

  @NonNls
  public static final String USER_TOKEN_PASS_CODE = USER_TOKEN + ".passCode";

  private final UserTokenService userTokens;

  @Inject
  public TemplateInterpolatorCustomizerImpl(final UserTokenService userTokens) {
    this.userTokens = checkNotNull(userTokens);
  }

  @Override
  public void customize(final Interpolator interpolator) {
    // The check runs on each customize call, so a change to the enabled state affects later
    // renderings.
    if (userTokens.isEnabled()) {
      interpolator.addValueSource(new UserTokenValueSource());
      interpolator.addValueSource(new NameCodeValueSource());
      interpolator.addValueSource(new PassCodeValueSource());
    }
  }

  private UserToken currentUserToken() {
    return userTokens.current(true).getUserToken();
  }

  /**
   * {@link ValueSource} helper.
   */
  private abstract class ValueSourceSupport
      extends AbstractValueSource
  {
    private final String key;

    protected ValueSourceSupport(final String key) {
      super(false);
      this.key = checkNotNull(key);
    }

    @Override
    public Object getValue(final String expression) {
      // The match ignores case, so ${USERTOKEN.NAMECODE} resolves like ${userToken.nameCode}. Any
      // other expression returns null, which lets the interpolator consult its other sources.
      if (key.equalsIgnoreCase(expression)) {
        return getValue();
      }
      return null;
    }

    protected abstract Object getValue();
  }

  /**
   * Provides {@code ${userToken}}
   */
  private class UserTokenValueSource
      extends ValueSourceSupport
  {
    private UserTokenValueSource() {
      super(USER_TOKEN);
    }

    @Override
    protected Object getValue() {
      return currentUserToken().render();
    }
  }

  /**
   * Provides {@code ${userToken.nameCode}}
   */
  private class NameCodeValueSource
      extends ValueSourceSupport
  {
    private NameCodeValueSource() {
      super(USER_TOKEN_NAME_CODE);
    }

    @Override
    protected Object getValue() {
      return currentUserToken().getNameCode();
    }
  }

  /**
   * Provides {@code ${userToken.passCode}}
   */
  private class PassCodeValueSource
      extends ValueSourceSupport
  {
    private PassCodeValueSource() {
      super(USER_TOKEN_PASS_CODE);
    }

    @Override
    protected Object getValue() {
      // Wrapped in new String(...) so that the template receives text.
      return new String(currentUserToken().getPassCode());
    }
  }
}
