/*
 * Wraps a single tree node under the root element archiveBrowserTreeViewResponse, so JAXB and
 * XStream serialize the tree view reply with the node nested in a data property.
 */
package com.telralix.nexus.plugins.archive_browser.rest.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB response DTO for the tree view.
 */
@XStreamAlias( "archiveBrowserTreeViewResponse" )
@XmlRootElement( name = "archiveBrowserTreeViewResponse" )
public class ArchiveBrowserTreeViewResponseDTO
{
    private ArchiveBrowserTreeNodeDTO data;

    /**
     * JAXB needs a public no-argument constructor to instantiate this class when unmarshalling.
     */
    public ArchiveBrowserTreeViewResponseDTO()
    {
    }

    public ArchiveBrowserTreeViewResponseDTO( final ArchiveBrowserTreeNodeDTO node )
    {
        super();
        this.data = node;
    }

    public ArchiveBrowserTreeNodeDTO getData()
    {
        return data;
    }

    public void setData( ArchiveBrowserTreeNodeDTO data )
    {
        this.data = data;
    }
}
