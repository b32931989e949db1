/*
 * Holds only the list of procured repositories, which starts empty; the getter returns that same
 * list, not a copy.
 */
package com.telralix.nexus.procurement.persist.model.v1_1_0;

/**
 * The procurement configuration (model 1.1.0).
 */
public class Configuration
    implements java.io.Serializable
{

    private java.util.List<CProcuredRepository> procuredRepositories = new java.util.ArrayList<CProcuredRepository>();

    public java.util.List<CProcuredRepository> getProcuredRepositories()
    {
        return this.procuredRepositories;
    }
}
