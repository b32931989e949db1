/*
 * Answers whether a staging mode permits deploys or uploads, and whether two modes are compatible.
 * The String overloads convert with Enum.valueOf and then delegate to the enum overloads, so a
 * name that matches no constant throws instead of returning false. isEquivalent builds on
 * acceptsDeploy and acceptsUpload.
 */
package com.telralix.nexus.staging;

public enum AcceptMode
{
    /**
     * Deployments are accepted.
     */
    DEPLOY,

    /**
     * Uploads are accepted.
     */
    UPLOAD,

    /**
     * Both deploys and uploads are accepted.
     */
    BOTH,

    /**
     * Group marker
     */
    GROUP;

    public static boolean acceptsDeploy( final String modeString )
    {
        final AcceptMode mode = valueOf( modeString );
        return acceptsDeploy( mode );
    }

    public static boolean acceptsDeploy( final AcceptMode mode )
    {
        // Only DEPLOY and BOTH pass; UPLOAD, GROUP and null all return false.
        if ( !( DEPLOY.equals( mode ) || BOTH.equals( mode ) ) )
        {
            return false;
        }

        return true;
    }

    public static boolean acceptsUpload( final String modeString )
    {
        final AcceptMode mode = valueOf( modeString );
        return acceptsUpload( mode );
    }

    public static boolean acceptsUpload( final AcceptMode mode )
    {
        // Only UPLOAD and BOTH pass; DEPLOY, GROUP and null return false.
        if ( !( UPLOAD.equals( mode ) || BOTH.equals( mode ) ) )
        {
            return false;
        }

        return true;
    }

    public static boolean isEquivalent( String mode1, String mode2 )
    {
        return isEquivalent( AcceptMode.valueOf( mode1 ), AcceptMode.valueOf( mode2 ) );
    }

    public static boolean isEquivalent( AcceptMode mode1, String mode2 )
    {
        return isEquivalent(
            mode1, AcceptMode.valueOf( mode2 ) );
    }

    /**
     * Two modes are equivalent when both accept deploys or both accept uploads. For example,
     * UPLOAD and BOTH give true, DEPLOY and UPLOAD give false, and GROUP is equivalent to nothing,
     * not even to itself.
     */
    public static boolean isEquivalent( AcceptMode mode1, AcceptMode mode2 )
    {
        // e.g. DEPLOY & BOTH are still equivalent
        if ( ( AcceptMode.acceptsDeploy( mode1 ) && AcceptMode.acceptsDeploy( mode2 ) )
            || ( AcceptMode.acceptsUpload( mode1 ) && AcceptMode.acceptsUpload( mode2 ) ) )
        {
            return true;
        }

        return false;
    }

}
