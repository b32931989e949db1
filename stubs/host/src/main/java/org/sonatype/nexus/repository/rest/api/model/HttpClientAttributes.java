/*
 * Stand-in for the host's repository REST model: how a proxy reaches its remote (the connection and
 * authentication settings as given).
 */
package org.sonatype.nexus.repository.rest.api.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class HttpClientAttributes
{
  private final Boolean blocked;

  private final Boolean autoBlock;

  /**
   * The host types connection and authentication as attribute classes; here they are plain maps,
   * so any keys pass unchecked.
   */
  private final Map<String, Object> connection;

  private final Map<String, Object> authentication;

  @JsonCreator
  public HttpClientAttributes(
      @JsonProperty("blocked") final Boolean blocked,
      @JsonProperty("autoBlock") final Boolean autoBlock,
      @JsonProperty("connection") final Map<String, Object> connection,
      @JsonProperty("authentication") final Map<String, Object> authentication)
  {
    this.blocked = blocked;
    this.autoBlock = autoBlock;
    this.connection = connection;
    this.authentication = authentication;
  }

  public Boolean getBlocked() {
    return blocked;
  }

  public Boolean getAutoBlock() {
    return autoBlock;
  }

  public Map<String, Object> getConnection() {
    return connection;
  }

  public Map<String, Object> getAuthentication() {
    return authentication;
  }
}
