package com.telralix.nexus.procurement.rules;

/**
 * Thrown when a rule of a type no provider supports is asked for.
 */
public class UnsupportedRuleException
    extends Exception
{
    public UnsupportedRuleException( String message )
    {
        super( message );
    }
}
