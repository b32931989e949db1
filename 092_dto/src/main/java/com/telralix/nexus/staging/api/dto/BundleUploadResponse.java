/*
 * Carries the content URIs of the staging repositories made by a bundle upload. The list is
 * written as a <repositoryUris> wrapper around one <repositoryUri> per entry.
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
 * Root element bundleUploadResponse: the content URIs of the staging repositories a bundle upload
 * created.
 */
@XmlType(name = "bundleUploadResponse", namespace = "")
@XmlRootElement(name = "bundleUploadResponse", namespace = "")
public class BundleUploadResponse
    implements Serializable
{

    private List<String> repositoryUris;

    @XmlElement(name = "repositoryUri", namespace = "")
    @XmlElementWrapper(name = "repositoryUris", namespace = "")
    public List<String> getRepositoryUris()
    {
        return repositoryUris;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show here
     * too.
     */
    public void setRepositoryUris( List<String> repositoryUris )
    {
        this.repositoryUris = repositoryUris;
    }

    public void addRepositoryUris( String value )
    {
        // The list starts null and is made on first add, so a response that was never added to has
        // a null list, not an empty one.
        if ( repositoryUris == null )
        {
            repositoryUris = new ArrayList<String>();
        }
        repositoryUris.add( value );
    }

}
