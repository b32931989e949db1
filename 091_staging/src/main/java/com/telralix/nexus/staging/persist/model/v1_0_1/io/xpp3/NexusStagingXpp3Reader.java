/*
 * Reads a staging XML document into a Configuration of this package. It builds a StagingModelXml
 * from the four model classes here and asks it for a Configuration root. The one-argument overload
 * always reads strictly by passing true.
 */
package com.telralix.nexus.staging.persist.model.v1_0_1.io.xpp3;

import java.io.IOException;
import java.io.Reader;

import com.telralix.nexus.staging.persist.model.io.xpp3.StagingModelXml;
import com.telralix.nexus.staging.persist.model.v1_0_1.CCondition;
import com.telralix.nexus.staging.persist.model.v1_0_1.CProfile;
import com.telralix.nexus.staging.persist.model.v1_0_1.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_0_1.Configuration;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads a staging.xml of model version 1.0.1.
 */
public class NexusStagingXpp3Reader
{
    public Configuration read( Reader reader, boolean strict )
        throws IOException, XmlPullParserException
    {
        // A fresh StagingModelXml is created on every call, so separate reads share no parser
        // state.
        return new StagingModelXml( Configuration.class, CProfile.class, CStageRepository.class, CCondition.class )
            .read( reader, strict, Configuration.class );
    }

    public Configuration read( Reader reader )
        throws IOException, XmlPullParserException
    {
        return read( reader, true );
    }
}
