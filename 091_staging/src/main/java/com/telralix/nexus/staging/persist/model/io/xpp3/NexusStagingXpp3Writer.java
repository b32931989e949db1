package com.telralix.nexus.staging.persist.model.io.xpp3;

import java.io.IOException;
import java.io.Writer;

import com.telralix.nexus.staging.persist.model.Configuration;

/**
 * Writes the current staging model (staging.xml) in the form NexusStagingXpp3Reader reads.
 */
public class NexusStagingXpp3Writer
{
    public void write( Writer writer, Configuration configuration )
        throws IOException
    {
        NexusStagingXpp3Reader.xml().write( writer, configuration, configuration.getModelEncoding() );
    }
}
