package com.telralix.nexus.account.captcha.persist;

import java.util.List;

/**
 * Settings of the captchas.
 */
public interface CaptchaConfiguration
{
    /**
     * True: the text of each captcha is made at random; false: the configured texts are used in turn.
     */
    boolean isGenerateText();

    List<String> listConfiguredTexts();

    /**
     * How long a captcha stays valid, in seconds.
     */
    int getExpire();
}
