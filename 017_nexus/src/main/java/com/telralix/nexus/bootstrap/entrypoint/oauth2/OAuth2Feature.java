/*
 * Declares the OAuth2 licensing feature as a Spring singleton that attaches itself to the
 * professional feature when it is constructed. Its id is fixed, and its name, short name and
 * description come from a message bundle. Those bundle values are read once, when the class is
 * initialised, and every getter returns them.
 */
package com.telralix.nexus.bootstrap.entrypoint.oauth2;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(OAuth2Feature.ID)
@Scope("singleton")
public class OAuth2Feature
        extends AbstractNexusFeature {
    public static final String ID = "oauth2";

    @Autowired
    public OAuth2Feature(final NexusProfessionalFeature nexusProfessional) {
        // Registration happens in the constructor, so the feature becomes a sub-feature as soon as
        // Spring creates the bean, with no separate call needed.
        nexusProfessional.registerSubFeature(this);
    }

    // Expose name/description lookup from resource-bundle

    private static final Messages messages =  I18N.create(Messages.class);

    public static final String DESCRIPTION = messages.description();

    public static final String NAME = messages.name();

    public static final String SHORT_NAME = messages.shortName();

    /**
     * Identifier (oauth2)
     */
    @Override
    public String getId() {
        // Returns the same literal as ID, so the bean qualifier and the reported id agree.
        return "oauth2";
    }

    /**
     * Name (localized bundle value)
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Description (localized bundle value)
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Short name (localized bundle value)
     */
    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    /**
     * Bundle keys for I18N.create; each method name is looked up in the resource bundle, with the
     * annotation as fallback text.
     */
    private interface Messages
            extends MessageBundle {
        @DefaultMessage("OAuth2 Plugin")
        String description();

        @DefaultMessage("OAuth2")
        String name();

        @DefaultMessage("OAuth2")
        String shortName();
    }
}
