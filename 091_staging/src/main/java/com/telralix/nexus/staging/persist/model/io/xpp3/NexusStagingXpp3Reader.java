/*
 * Reads staging.xml into a Configuration, strict by default, through a StagingModelXml set up with
 * the current model's classes.
 */
package com.telralix.nexus.staging.persist.model.io.xpp3;

import java.io.IOException;
import java.io.Reader;

import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CRuleProperty;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.CStagingRule;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.persist.model.Configuration;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads the current staging model (staging.xml).
 */
public class NexusStagingXpp3Reader
{
    /**
     * Builds a new mapper on each call and is shared with the writer, so both agree on aliases
     * such as stagingConfiguration, profile and ruleProperty; a fresh mapper matters because a lax
     * read switches its mapper to ignore unknown elements for as long as that mapper lives.
     */
    static StagingModelXml xml()
    {
        return new StagingModelXml( Configuration.class, CProfile.class, CStageRepository.class, CCondition.class,
            CStagingRuleSet.class, CStagingRule.class, CRuleProperty.class );
    }

    public Configuration read( Reader reader, boolean strict )
        throws IOException, XmlPullParserException
    {
        return xml().read( reader, strict, Configuration.class );
    }

    public Configuration read( Reader reader )
        throws IOException, XmlPullParserException
    {
        return read( reader, true );
    }
}
