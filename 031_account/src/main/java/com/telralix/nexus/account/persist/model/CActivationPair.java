/*
 * Pairs an activation code with the id of the account it activates; both fields are null until
 * set. The spelling acountId matches the literal element name used by the reader and the writer.
 */
package com.telralix.nexus.account.persist.model;

import java.io.Serializable;

/**
 * An activation code and the id of the account it activates.
 */
public class CActivationPair
    implements Serializable
{
    private String acountId;

    private String activationCode;

    public String getAcountId()
    {
        return acountId;
    }

    public void setAcountId( String acountId )
    {
        this.acountId = acountId;
    }

    public String getActivationCode()
    {
        return activationCode;
    }

    public void setActivationCode( String activationCode )
    {
        this.activationCode = activationCode;
    }
}
