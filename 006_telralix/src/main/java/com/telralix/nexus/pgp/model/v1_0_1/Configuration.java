/*
 * Serializable configuration model whose version defaults to 1.0.1 and encoding to UTF-8, holding
 * a server URL list that is created empty on first read.
 */
package com.telralix.nexus.pgp.model.v1_0_1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration
    implements org.sonatype.configuration.Configuration, Serializable
{
  public static final String MODEL_VERSION = "1.0.1";

  private String version = MODEL_VERSION;

  private List<String> serverUrls;

  private String modelEncoding = "UTF-8";

  public void addServerUrl(String string) {
    getServerUrls().add(string);
  }

  public String getModelEncoding() {
    return modelEncoding;
  }

  /**
   * Returns the live list, not a copy, so callers' edits change the model directly.
   */
  public List<String> getServerUrls() {
    if (serverUrls == null) {
      serverUrls = new ArrayList<String>();
    }
    return serverUrls;
  }

  public String getVersion() {
    return version;
  }

  public void removeServerUrl(String string) {
    // List.remove drops only the first equal entry; a URL not in the list is ignored.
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

}
