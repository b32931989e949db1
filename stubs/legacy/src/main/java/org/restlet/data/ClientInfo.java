/*
 * Stand-in for Restlet 1.x (no registry serves it): the client of a call: its address and its
 * User-Agent.
 */
package org.restlet.data;

public class ClientInfo
{
  private final java.util.List<Preference<MediaType>> acceptedMediaTypes = new java.util.ArrayList<>();

  /**
   * The media types the client accepts, most preferred first.
   */
  public java.util.List<Preference<MediaType>> getAcceptedMediaTypes() {
    return acceptedMediaTypes;
  }

  private String address;

  private String agent;

  public String getAddress() {
    return address;
  }

  public void setAddress(final String address) {
    this.address = address;
  }

  public String getAgent() {
    return agent;
  }

  public void setAgent(final String agent) {
    this.agent = agent;
  }
}
