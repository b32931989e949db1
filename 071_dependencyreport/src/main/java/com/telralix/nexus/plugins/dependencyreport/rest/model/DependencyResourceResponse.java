package com.telralix.nexus.plugins.dependencyreport.rest.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The answer of the dependency report: the requested artifact with its dependencies.
 */
@XStreamAlias( "dependencyResponse" )
public class DependencyResourceResponse
{
    private DependencyResource data;

    public DependencyResource getData()
    {
        return data;
    }

    public void setData( final DependencyResource data )
    {
        this.data = data;
    }
}
