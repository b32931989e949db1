package com.telralix.nexus.procurement.rules.checksum;

import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.Resolution;
import com.telralix.nexus.procurement.rules.AbstractProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;

import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.ChecksumPolicy;
import org.sonatype.nexus.proxy.repository.Repository;

public class ChecksumProcurementRule
    extends AbstractProcurementRule
{

    private final ChecksumChecker checksumChecker;

    public ChecksumProcurementRule( String id, ArtifactCoordinate coord, RuleType ruleType,
                                    Map<String, String> properties, ChecksumChecker checksumChecker )
    {
        super( id, ruleType, coord, properties );
        this.checksumChecker = checksumChecker;
    }

    /**
     * Peeking at a Checksum rule is not possible as we don't have the required data to determine checksums until we
     * actually have a request. Overridden for clarity.
     */
    @Override
    public Resolution peek( Repository repository, ResourceStoreRequest request )
    {
        return null;
    }

    /**
     * Will APPROVE if an artifact passes checksum validation under {@link ChecksumPolicy#STRICT}.
     */
    @Override
    public Resolution evaluate( Repository repository, ResourceStoreRequest request )
    {
        boolean hasValidChecksum = checksumChecker.isValidChecksum( repository, request, ChecksumPolicy.STRICT );

        if ( hasValidChecksum )
        {
            return Resolution.APPROVED;
        }
        else
        {
            return Resolution.DISAPPROVED;
        }
    }

}
