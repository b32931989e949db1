/*
 * Supplies the fixed choices for the authentication-method combobox: one entry per
 * ClmAuthenticationType value, USER then PKI, each with its enum name as id and a localized
 * description as label. The combobox in ClmCapabilityDescriptor finds this provider by STORE_NAME,
 * and ClmAuthenticationValidator later parses the chosen id back into the enum.
 */
package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.clm.ClmAuthenticationType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capabilities.model.SelectableEntryXO;
import org.sonatype.nexus.capability.spi.SelectableEntryProvider;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named(ClmAuthenticationTypeSelectableEntryProvider.STORE_NAME)
@Singleton
public class ClmAuthenticationTypeSelectableEntryProvider
    implements SelectableEntryProvider
{

    /**
     * The descriptor's ProviderCombobox refers to this provider by the same string, so both must
     * stay equal.
     */
    static final String STORE_NAME = "clmAuthenticationTypes";

    private interface Messages
        extends MessageBundle
    {
        @DefaultMessage("Provide User Authentication (please fill in the username and password fields below).")
        String userAuthenticationMethod();

        @DefaultMessage("Delegate to the JVM for PKI Authentication (do not fill in the username and password fields).")
        String pkiAuthenticationMethod();
    }

    /**
     * Filled once in the constructor; get returns this same list instance to every caller.
     */
    private final List<SelectableEntryXO> types = new ArrayList<>();

    private static final Messages messages = I18N.create(Messages.class);

    public ClmAuthenticationTypeSelectableEntryProvider() {
        types.add(new SelectableEntryXO().withId(ClmAuthenticationType.USER.name())
            .withName(messages.userAuthenticationMethod()));
        types.add(new SelectableEntryXO().withId(ClmAuthenticationType.PKI.name())
            .withName(messages.pkiAuthenticationMethod()));
    }

    /**
     * Parameters are ignored, so every request sees the same two entries in the same order.
     */
    public List<SelectableEntryXO> get(final Parameters params) {
        return types;
    }
}
