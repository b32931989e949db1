package com.telralix.nexus.account.captcha;

/**
 * A captcha handed out: its key, the text the image shows, and when it was made.
 */
public class Captcha
{
    private final String key;

    private final String text;

    private final long timestamp;

    public Captcha( String key, String text )
    {
        this.key = key;
        this.text = text;
        this.timestamp = System.currentTimeMillis();
    }

    public String getKey()
    {
        return key;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Creation time, in milliseconds.
     */
    public long getTimestamp()
    {
        return timestamp;
    }
}
