/*
 * Version 1.0.0 PGP configuration model: it holds a version string, a list of key server URLs and
 * a model encoding that defaults to UTF-8. The upgrade step from 1.0.0 to 1.0.1 reads the URL list
 * from this type.
 */
package com.telralix.nexus.pgp.model.v1_0_0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration implements org.sonatype.configuration.Configuration,
    Serializable {
  private String version;

  private List<String> serverUrls;

  private String modelEncoding = "UTF-8";

  public static final String MODEL_VERSION = "1.0.0";

  public void addServerUrl(String string) {
    getServerUrls().add(string);
  }

  ///CLOVER:OFF
  public String getModelEncoding() {
    return modelEncoding;
  }

  /**
   * The list is created on first access, so add, remove and iteration never meet a null list, even
   * after setServerUrls(null).
   */
  public List<String> getServerUrls() {
    if (serverUrls == null) {
      serverUrls = new ArrayList<String>();
    }

    return this.serverUrls;
  }

  public String getVersion() {
    return version;
  }

  /**
   * List.remove(Object) removes only the first equal entry, so duplicate URLs need one call each.
   */
  public void removeServerUrl(String string) {
    getServerUrls().remove(string);
  }

  public void setModelEncoding(String modelEncoding) {
    this.modelEncoding = modelEncoding;
  }

  public void setServerUrls(List<String> serverUrls) {
    this.serverUrls = serverUrls;
  }

  public void setVersion(String version) {
    this.version = version;
  }
  ///CLOVER:ON
}
