package com.telralix.nexus.clm.config;

import java.io.Serializable;

/**
 * CLM plugin configuration model.
 */
public class Configuration
    implements org.sonatype.configuration.Configuration, Serializable
{

  // Fields ----------------------------------------------------------------

  private String version;

  private String clmServerUrl;

  private java.util.List<CProperty> additionalConfiguration;

  /**
   * The writer uses this value both as the declared XML encoding and as the byte encoding of the
   * output stream.
   */
  private String modelEncoding = "UTF-8";

  public static final String MODEL_VERSION = "1.0.0";

  // Methods ---------------------------------------------------------------

  public void addAdditionalConfiguration( CProperty cProperty ){
    // Adds to the live list, which is created first if it is null.
    getAdditionalConfiguration().add( cProperty );
  }

  /**
   * Get the list of additionalConfiguration, creating it if needed.
   */
  public java.util.List<CProperty> getAdditionalConfiguration(){
    // Created lazily, so this getter never returns null. Even after
    // setAdditionalConfiguration(null), the next call returns a new empty list.
    if ( this.additionalConfiguration == null ){
      this.additionalConfiguration = new java.util.ArrayList<>();
    }
    return this.additionalConfiguration;
  }

  /**
   * Get field clmServerUrl.
   */
  public String getClmServerUrl(){
    return this.clmServerUrl;
  }

  /**
   * Get encoding used by Model.
   */
  public String getModelEncoding(){
    return this.modelEncoding;
  }

  /**
   * Get field version.
   */
  public String getVersion(){
    return this.version;
  }

  /**
   * Remove a CProperty from the list of additionalConfiguration.
   */
  public void removeAdditionalConfiguration( CProperty cProperty ){
    // Removes only the first element equal to the argument. Nothing happens if no element is
    // equal.
    getAdditionalConfiguration().remove( cProperty );
  }

  /**
   * Set the list of additionalConfiguration.
   *
   * @param additionalConfiguration List
   */
  public void setAdditionalConfiguration( java.util.List<CProperty> additionalConfiguration ){
    this.additionalConfiguration = additionalConfiguration;
  }

  /**
   * Set field clmServerUrl.
   *
   * @param clmServerUrl String
   */
  public void setClmServerUrl( String clmServerUrl ){
    this.clmServerUrl = clmServerUrl;
  }

  /**
   * Set the encoding used by the model.
   *
   * @param modelEncoding String
   */
  public void setModelEncoding( String modelEncoding ){
    this.modelEncoding = modelEncoding;
  }

  /**
   * Set current version number.
   *
   * @param version String
   */
  public void setVersion( String version ){
    this.version = version;
  }
}
