/*
 * Supplies one fixed passphrase to JGit without prompting: supports accepts a request if any item
 * is a character-array or string item, and get fills every password item with the stored array.
 */
package com.telralix.nexus.git.utils.api;

import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;

public class GpgPassphraseProvider extends CredentialsProvider {
    /**
     * Holds the caller's array itself, so later changes to that array show up here.
     */
    private final char[] passphrase;

    public GpgPassphraseProvider(final char[] passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean supports(CredentialItem... items) {
        for (CredentialItem i : items) {
            if (i instanceof CredentialItem.CharArrayType) {
                return true;
            } else if (i instanceof CredentialItem.StringType) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset(URIish uri) {
        // nothing
    }

    @Override
    public boolean get(final URIish uri, final CredentialItem... items) {
        // Items that are not passwords stay unset, yet get still returns true.
        for (CredentialItem item : items) {
            if (item instanceof CredentialItem.Password) {
                ((CredentialItem.Password) item).setValue(this.passphrase);
            }
        }

        return true;
    }

}
