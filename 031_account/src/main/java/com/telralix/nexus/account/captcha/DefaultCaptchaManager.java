/*
 * Issues, renders and checks single-use captcha challenges held in memory under generated keys.
 * generateCaptchaKey stores a Captcha with its text, generateCaptchaImage draws that text as a
 * JPEG with a Kaptcha producer, and validateCaptcha compares a submitted answer and drops the
 * entry. Entries expire after the configured number of seconds. Expired entries are only purged in
 * bulk during key generation, once the map reaches the clean-up threshold. initialize must run
 * first, since it creates the producer used for images and generated text.
 */
package com.telralix.nexus.account.captcha;

import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;
import com.telralix.nexus.account.captcha.persist.CaptchaConfiguration;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;
import org.sonatype.nexus.NexusStreamResponse;
import org.sonatype.nexus.configuration.ConfigurationIdGenerator;

@Component(role = CaptchaManager.class)
public class DefaultCaptchaManager
    extends AbstractLogEnabled
    implements CaptchaManager, Initializable
{
    private DefaultKaptcha producer;

    @Requirement
    private CaptchaConfiguration configuration;

    @Requirement(role = ConfigurationIdGenerator.class)
    private ConfigurationIdGenerator idGenerator;

    /**
     * A concurrent map, because image generation reads entries without holding the lock.
     */
    private Map<String, Captcha> captchaMap = new ConcurrentHashMap<String, Captcha>();

    /**
     * The map size at which cleanUp starts scanning. Below 100 entries, expired captchas simply
     * stay in memory.
     */
    private final int CLEAN_UP_THRESHOLD = 100;

    /**
     * A round-robin cursor into the configured text list. It is read and advanced only inside the
     * synchronized getCaptchaText.
     */
    private int textCount = 0;

    public void initialize()
        throws InitializationException
    {
        producer = new DefaultKaptcha();

        // With no properties set, the Kaptcha Config falls back to its built-in default for every
        // setting.
        Properties properties = new Properties();
        Config config = new Config( properties );
        producer.setConfig( config );
    }

    public synchronized String generateCaptchaKey()
    {
        cleanUp();
        String key = idGenerator.generateId();
        captchaMap.put( key, new Captcha( key, getCaptchaText() ) );
        return key;
    }

    private synchronized String getCaptchaText()
    {
        if ( configuration.isGenerateText() )
        {
            return producer.createText();
        }

        List<String> texts = configuration.listConfiguredTexts();
        // Worked example: with texts [a, b, c] the calls return a, b, c. The cursor then reaches
        // 3, resets to 0, and the next call returns a again. When generation is off, at least one
        // text must be configured, because texts.get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if ( textCount >= texts.size() )
        {
            textCount = 0;
        }

        textCount++;
        return texts.get( textCount - 1 );
    }

    public NexusStreamResponse generateCaptchaImage( String captchaKey )
        throws CaptchaNotFoundException, IOException
    {
        NexusStreamResponse result = new NexusStreamResponse();

        // Throws CaptchaNotFoundException for unknown or expired keys but never removes the entry,
        // so the same image can be fetched again until validation.
        BufferedImage image = producer.createImage( getCaptchaText( captchaKey ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole image is encoded into memory first, so the returned stream does not depend on
        // the producer or the image afterwards.
        ImageIO.write( image, "jpg", out );
        result.setMimeType( "image/jpeg" );
        result.setInputStream( new ByteArrayInputStream( out.toByteArray() ) );
        return result;
    }

    public synchronized boolean validateCaptcha( String captchaKey, String captchaText )
        throws CaptchaNotFoundException
    {
        String expectedCaptchaText = getCaptchaText( captchaKey );
        // The entry is removed whether or not the answer matches, so each key allows one attempt.
        // Unknown or expired keys throw before this line, which leaves expired entries for
        // cleanUp.
        removeCaptcha( captchaKey );
        // The comparison is exact and case-sensitive, and a null answer yields false.
        if ( expectedCaptchaText.equals( captchaText ) )
        {
            return true;
        }
        return false;
    }

    private String getCaptchaText( String captchaKey )
        throws CaptchaNotFoundException
    {
        Captcha captcha = captchaMap.get( captchaKey );
        if ( captcha == null )
        {
            throw new CaptchaNotFoundException( "No Captcha found for key '" + captchaKey + "'." );
        }
        if ( isExpired( captcha ) )
        {
            throw new CaptchaNotFoundException( "Captcha with key '" + captchaKey + "' is expired." );
        }
        return captcha.getText();
    }

    private boolean isExpired( Captcha captcha )
    {
        // getExpire is in seconds; with 300 the limit is 300000 ms. A captcha exactly 300000 ms
        // old still counts as live, because the test is strictly greater.
        return ( System.currentTimeMillis() - captcha.getTimestamp() ) > configuration.getExpire() * 1000;
    }

    private void removeCaptcha( String captchaKey )
    {
        captchaMap.remove( captchaKey );
    }

    private void cleanUp()
    {
        if ( captchaMap.size() < CLEAN_UP_THRESHOLD )
        {
            return;
        }

        // Expired keys are collected first and removed in a second pass. If none have expired, the
        // map stays at 100 or more, and the scan repeats on every later key generation.
        List<String> expiredKeys = new ArrayList<String>();
        for ( Map.Entry<String, Captcha> entry : captchaMap.entrySet() )
        {
            if ( isExpired( entry.getValue() ) )
            {
                expiredKeys.add( entry.getKey() );
            }
        }

        getLogger().info( "Cleaning up expired captchas, " + expiredKeys.size() + " captchas will be removed." );

        for ( String key : expiredKeys )
        {
            captchaMap.remove( key );
        }
    }
}
