/*
 * Serves the /clm REST endpoint that reads and replaces the stored CLM server URL and its extra
 * properties, and both calls need the nexus:settings permission. GET and POST both answer with a
 * view that createClmConfigurationXO builds from the stored configuration. POST parses the
 * submitted properties text and checks that the given server can be reached. It writes both
 * settings only when neither step failed, and ClmPropertiesConverterUtil turns the properties
 * between text and stored list form.
 */
package com.telralix.nexus.clm.rest;

import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.config.ClmServerConfiguration;
import com.telralix.nexus.clm.config.DefaultClmConfiguration;
import com.telralix.nexus.clm.model.ClmConfigurationXO;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.validation.ValidationErrorsException;

@Named
@Singleton
@Path("/clm")
public class ClmConfigurationResource
    implements Resource
{
    private static final Logger log = LoggerFactory.getLogger(ClmConfigurationResource.class);
    
    /**
     * Field keys under which validation errors are reported, so a client can tie each message to
     * the submitted value that caused it.
     */
    public static final String CLM_CONFIGURATION_ID = "clmConfiguration";
    
    public static final String CLM_SERVER_URL_ID = "clmServerURL";

    /**
     * Platform line separator that ClmPropertiesConverterUtil appends after each name=value line
     * it writes.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");
    
    private final DefaultClmConfiguration config;
    
    private final ClmServerConfiguration configHelper;
    
    @Inject
    public ClmConfigurationResource(final DefaultClmConfiguration config, final ClmServerConfiguration configHelper) {
        this.config = config;
        this.configHelper = configHelper;
    }
    
    @GET
    @Produces({
        "application/json", "application/xml"
    })
    @RequiresPermissions("nexus:settings")
    public ClmConfigurationXO getClmConfiguration() {
        return createClmConfigurationXO();
    }

    @POST
    @Consumes({
        "application/json", "application/xml"
    })
    @Produces({
        "application/json", "application/xml"
    })
    @RequiresPermissions("nexus:settings")
    public ClmConfigurationXO doPost(final ClmConfigurationXO clmConfigurationXO)
        throws ValidationErrorsException, IOException
    {
        log.debug("Received POST with clmServerURL: {}", clmConfigurationXO.getClmServerURL());
        Properties clmConfiguration = null;
        // Errors are gathered rather than thrown at once, so a bad properties text and an
        // unreachable server are reported together in one response.
        ValidationErrorsException validations = new ValidationErrorsException();

        try {
            clmConfiguration = load(clmConfigurationXO.getClmConfiguration());
        }
        catch(IOException e) {
            log.error("Unable to load CLM configuration: {}", clmConfigurationXO.getClmConfiguration());
            validations.withError(CLM_CONFIGURATION_ID, "Could not convert properties");
        }
        
        try {
            RestClientFactory factory = new RestClientFactory();
            // The check runs against the submitted URL, not the stored one, so a URL is saved only
            // after a validation call against it has passed.
            factory.forConfiguration(configHelper.toConfiguration(clmConfigurationXO.getClmServerURL())).validateConfiguration();
        } catch(IOException e) {
            log.error("Unable to validate CLM Server", e);
            validations.withError(CLM_SERVER_URL_ID, "Could not connect to CLM server");
        }

        if (validations.hasValidationErrors()) {
            // Throwing here leaves the stored configuration unchanged. It also guarantees that
            // clmConfiguration is non-null below, because a failed load always records an error.
            throw validations;
        }
        
        config.setAdditionalConfiguration(ClmPropertiesConverterUtil.convert(clmConfiguration));
        config.setServerUrl(clmConfigurationXO.getClmServerURL());
        
        // The response is read back from the stored configuration, so it shows the properties
        // after conversion rather than the text as submitted.
        return createClmConfigurationXO();
    }
    
    private Properties load(final String propertiesString) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(propertiesString));
        return properties;
    }
    
    private ClmConfigurationXO createClmConfigurationXO() {
        ClmConfigurationXO clmConfigurationXO = new ClmConfigurationXO();
        clmConfigurationXO.setClmServerURL(config.getServerUrl());
        clmConfigurationXO.setClmConfiguration(ClmPropertiesConverterUtil.convert(config.getAdditionalConfiguration()));
        return clmConfigurationXO;
    }
}
