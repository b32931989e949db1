/*
 * Wraps one UserAccount under a "data" element so JAXB can read or write it as a root
 * "userAccount" document, in requests and in responses alike.
 */
package org.sonatype.nexus.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Account UserAccountRequestResponseWrapper object: a user account in a data element.
 */
@XmlRootElement( name = "userAccount", namespace = "" )
@XmlType( name = "userAccountRequestResponseWrapper", namespace = "" )
public class UserAccountRequestResponseWrapper
    implements Serializable
{
    private UserAccount _data;

    /**
     * The account is bound through this getter, since the private field carries no XML mapping of
     * its own.
     */
    @XmlElement( name = "data", namespace = "" )
    public UserAccount getData()
    {
        return _data;
    }

    public void setData( UserAccount data )
    {
        this._data = data;
    }
}
