package com.telralix.nexus.account.api;

import com.telralix.nexus.account.api.dto.CaptchaDTO;
import com.telralix.nexus.account.api.dto.CaptchaResponseDTO;
import com.telralix.nexus.account.captcha.CaptchaManager;
import com.thoughtworks.xstream.XStream;

import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Request;
import org.sonatype.plexus.rest.ReferenceFactory;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;

/**
 * The Class AbstractCaptchaPlexusResource.
 */
public abstract class AbstractCaptchaPlexusResource
    extends AbstractPlexusResource
{
    /** The captcha manager. */
    @Requirement
    protected CaptchaManager captchaManager;

    /** Reference factory. */
    @Requirement
    protected ReferenceFactory referenceFactory;

    /** The Constant CAPTCHA_KEY_KEY. */
    public static final String CAPTCHA_KEY_KEY = "captchaKey";

    /** The Constant CAPTCHA_TEXT_KEY. */
    public static final String CAPTCHA_TEXT_KEY = "captchaText";

    /**
     * Gets the captcha key.
     * 
     * @param request the request
     * @return the captcha key
     */
    protected String getCaptchaKey( Request request )
    {
        // Filled by the router from a {captchaKey} URI template. On routes without it the
        // attribute is null and toString throws.
        return request.getAttributes().get( CAPTCHA_KEY_KEY ).toString();
    }

    /**
     * Gets the captcha text.
     * 
     * @param request the request
     * @return the captcha text
     */
    protected String getCaptchaText( Request request )
    {
        // Same rule as the key: the route must supply a {captchaText} attribute or this throws.
        return request.getAttributes().get( CAPTCHA_TEXT_KEY ).toString();
    }

    /*
     * (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.AbstractPlexusResource#configureXStream(com.thoughtworks.xstream.XStream)
     */
    @Override
    public void configureXStream( XStream xstream )
    {
        // The base configuration is applied first, so the DTO aliases below are added to it rather
        // than replaced.
        super.configureXStream( xstream );
        // Registers the DTO annotations so XStream uses their element names when reading and
        // writing these payloads.
        xstream.processAnnotations( CaptchaDTO.class );
        xstream.processAnnotations( CaptchaResponseDTO.class );
    }
}
