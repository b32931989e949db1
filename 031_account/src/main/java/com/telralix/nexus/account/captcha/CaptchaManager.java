package com.telralix.nexus.account.captcha;

import java.io.IOException;

import org.sonatype.nexus.NexusStreamResponse;

/**
 * Hands out captchas by key, renders their images and checks the text a user typed.
 */
public interface CaptchaManager
{
    String generateCaptchaKey();

    NexusStreamResponse generateCaptchaImage( String captchaKey )
        throws CaptchaNotFoundException, IOException;

    /**
     * A captcha can be checked once: it is gone afterwards, whatever the result.
     */
    boolean validateCaptcha( String captchaKey, String captchaText )
        throws CaptchaNotFoundException;
}
