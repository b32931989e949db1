/*
 * Stand-in for the older host's mail library: an e-mail address.
 */
package org.sonatype.micromailer;

public class Address
{
  private final String mailAddress;

  public Address(final String mailAddress) {
    this.mailAddress = mailAddress;
  }

  public String getMailAddress() {
    return mailAddress;
  }

  @Override
  public String toString() {
    return mailAddress;
  }

  private String personal;

  /**
   * An address with the name of the person it belongs to.
   */
  public Address(final String mailAddress, final String personal) {
    this(mailAddress);
    this.personal = personal;
  }

  public String getPersonal() {
    return personal;
  }
}
