/*
 * Builds an HTML activation email and hands it to the injected NexusEmailer. sendActivation puts
 * the link into a fixed body, asks the emailer for its default request with a fixed subject, marks
 * the request as html, adds the one recipient and sends it.
 */
package com.telralix.nexus.account.email;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.sonatype.micromailer.Address;
import org.sonatype.micromailer.MailRequest;
import org.sonatype.nexus.email.NexusEmailer;

@Component(role = AccountEmailer.class)
public class DefaultAccountEmailer
    extends AbstractLogEnabled
    implements AccountEmailer
{
    @Requirement
    private NexusEmailer nexusEmailer;

    @Override
    public void sendActivation( String emailTo,
                                String activationLink )
    {
        StringBuilder body = new StringBuilder();
        body.append( "Welcome to Nexus!<br/><br/>" );
        body
            .append( "To activate your account, simply click on the link below or paste it into the url field on your favorite browser:<br/><br/>" );
        // The link appears twice, as the href and as the visible text, and is inserted exactly as
        // given.
        body.append( "<a href='" + activationLink + "'>" + activationLink + "</a><br/><br/><br/>" );
        body.append( "The Nexus Team<br/>" );

        MailRequest request = nexusEmailer.getDefaultMailRequest( "Nexus: User Account Activation.", body.toString() );
        request.setMailTypeId( "html" );
        request.getToAddresses().add( new Address( emailTo ) );
        nexusEmailer.sendMail( request );
    }
}
