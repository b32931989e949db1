/*
 * Stand-in for the older host's mail service: sends mails with the server's mail settings.
 */
package org.sonatype.nexus.email;

import org.sonatype.micromailer.MailRequest;

public interface NexusEmailer
{
  /**
   * A mail from the configured sender, with the subject and body given.
   */
  MailRequest getDefaultMailRequest(String subject, String body);

  void sendMail(MailRequest request);
}
