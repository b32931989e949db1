package com.telralix.nexus.plugins.nuget.odata;

import java.util.Map;

/**
 * Receives the data of each OData entry a feed splicer reads.
 */
public interface ODataConsumer
{
    void consume( Map<String, String> data );
}
