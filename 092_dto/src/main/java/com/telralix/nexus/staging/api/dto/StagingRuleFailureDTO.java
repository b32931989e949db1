/*
 * One failed staging rule, given by its name and its messages. The messages are written as a
 * <messages> wrapper around one <message> per entry.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The failure messages of one staging rule.
 */
@XmlType(name = "stagingRuleFailureDTO", namespace = "")
public class StagingRuleFailureDTO
    implements Serializable
{

    private String ruleName;

    private List<String> messages;

    @XmlElement(name = "ruleName", namespace = "")
    public String getRuleName()
    {
        return ruleName;
    }

    public void setRuleName( String ruleName )
    {
        this.ruleName = ruleName;
    }

    /**
     * Returns the live list, or null if none was set or added.
     */
    @XmlElement(name = "message", namespace = "")
    @XmlElementWrapper(name = "messages", namespace = "")
    public List<String> getMessages()
    {
        return messages;
    }

    public void setMessages( List<String> messages )
    {
        this.messages = messages;
    }

    /**
     * Creates the list on first add, so messages keep their add order and duplicates are kept.
     */
    public void addMessage( String value )
    {
        if ( messages == null )
        {
            messages = new ArrayList<String>();
        }
        messages.add( value );
    }

}
