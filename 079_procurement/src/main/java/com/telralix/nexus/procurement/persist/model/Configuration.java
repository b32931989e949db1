/*
 * Root serializable bean of the procurement model, holding a model version, the encoding the XML
 * writer uses and a list of procured repositories created on first use.
 */
package com.telralix.nexus.procurement.persist.model;

public class Configuration
    implements org.sonatype.configuration.Configuration, java.io.Serializable
{

    private String version = "2.8.0";

    private java.util.List<CProcuredRepository> procuredRepositories;

    /**
     * Defaults to UTF-8; the writer puts it in the XML declaration and, for byte streams, also
     * uses it to encode the output.
     */
    private String modelEncoding = "UTF-8";

    /**
     * Same text as the default of version, but nothing here links the two, so changing one leaves
     * the other as it is.
     */
    public static final String MODEL_VERSION = "2.8.0";


      public void addProcuredRepository( CProcuredRepository procuredRepository )
    { getProcuredRepositories().add( procuredRepository ); }

  public String getModelEncoding()
    {
        return this.modelEncoding;
    }

      /**
       * Never returns null: a missing list is replaced by a stored empty ArrayList, which add and
       * remove then use.
       */
      public java.util.List<CProcuredRepository> getProcuredRepositories()
    {
        if ( procuredRepositories == null )
        {
            procuredRepositories = new java.util.ArrayList<CProcuredRepository>();
        }
    
        return this.procuredRepositories;
    }

      public String getVersion()
    {
        return this.version;
    }

      public void removeProcuredRepository( CProcuredRepository procuredRepository )
    { getProcuredRepositories().remove( procuredRepository ); }

  public void setModelEncoding( String modelEncoding )
    {
        this.modelEncoding = modelEncoding;
    }

      public void setProcuredRepositories( java.util.List<CProcuredRepository> procuredRepositories )
    {
        this.procuredRepositories = procuredRepositories;
    }

      public void setVersion( String version )
    {
        this.version = version;
    }

  
}
