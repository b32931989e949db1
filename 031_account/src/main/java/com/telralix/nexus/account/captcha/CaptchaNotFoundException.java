package com.telralix.nexus.account.captcha;

/**
 * No captcha, or only an expired one, has the key.
 */
public class CaptchaNotFoundException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public CaptchaNotFoundException( String message )
    {
        super( message );
    }
}
