/*
 * Root of a rule failure report for one repository. It holds the repository name and the failed
 * rules, written as a <failures> wrapper around one <ruleFailure> per rule.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The staging rules that failed on a repository, each with its messages.
 */
@XmlType(name = "stagingRuleFailuresDTO", namespace = "")
@XmlRootElement(name = "stagingRuleFailures", namespace = "")
public class StagingRuleFailuresDTO
    implements Serializable
{

    /**
     * Held by name only, so nothing here links it to a repository id.
     */
    private String repositoryName;

    private List<StagingRuleFailureDTO> failures;

    @XmlElement(name = "repositoryName", namespace = "")
    public String getRepositoryName()
    {
        return repositoryName;
    }

    public void setRepositoryName( String repositoryName )
    {
        this.repositoryName = repositoryName;
    }

    /**
     * The item element name ruleFailure differs from the class name, and
     * StagingXStreamConfigurator uses the same name so both serializers agree.
     */
    @XmlElement(name = "ruleFailure", namespace = "")
    @XmlElementWrapper(name = "failures", namespace = "")
    public List<StagingRuleFailureDTO> getFailures()
    {
        return failures;
    }

    public void setFailures( List<StagingRuleFailureDTO> failures )
    {
        this.failures = failures;
    }

    /**
     * Makes the list on first add, so a report that was never added to holds null rather than an
     * empty list.
     */
    public void addFailure( StagingRuleFailureDTO value )
    {
        if ( failures == null )
        {
            failures = new ArrayList<StagingRuleFailureDTO>();
        }
        failures.add( value );
    }

}
