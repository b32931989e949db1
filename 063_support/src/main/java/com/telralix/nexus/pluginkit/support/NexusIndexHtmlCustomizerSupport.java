/*
 * Builds the HTML fragment added after the head of the Nexus index page: a stylesheet link and/or
 * a script tag pointing at static files named after the plugin's id. Subclasses pass their plugin
 * identity to the constructor and toggle the two includes with the setters; each URL gets a
 * version query suffix.
 */
package com.telralix.nexus.pluginkit.support;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.sonatype.nexus.plugins.rest.AbstractNexusIndexHtmlCustomizer;

/**
 * A Nexus index HTML customizer that can include CSS and/or JS via conventions.
 */
@Deprecated
public class NexusIndexHtmlCustomizerSupport
    extends AbstractNexusIndexHtmlCustomizer
{
    protected final PluginIdentity owner;

    /**
     * Defaults: the script is included and the stylesheet is not, until a subclass changes them.
     */
    private boolean includeScript = true;

    private boolean includeStyle = false;

    protected NexusIndexHtmlCustomizerSupport(final PluginIdentity plugin) {
        this.owner = Preconditions.checkNotNull(plugin);
    }

    /**
     * Configure includes of JavaScript.
     */
    protected void setIncludeScript(boolean includeScript) {
        this.includeScript = includeScript;
    }

    /**
     * Configure includes of CSS.
     */
    protected void setIncludeStyle(boolean includeStyle) {
        this.includeStyle = includeStyle;
    }

    /**
     * For version "1.0" this gives "?v=1.0", and for a null version an empty string.
     */
    protected String getSuffixParameters() {
        final String version = owner.getVersion();
        if (version == null) {
            return "";
        }
        else if (version.endsWith("SNAPSHOT")) {
            // SNAPSHOT versions also add the current time, so the URL changes on every page
            // render; the stylesheet and script calls may get different times.
            return String.format("?v=%s&t=%s", version, System.currentTimeMillis());
        }
        else {
            return "?v=" + version;
        }
    }

    @Override
    public String getPostHeadContribution(final Map<String, Object> ctx) {
        StringBuilder buff = new StringBuilder();

        if (includeStyle) {
            buff.append(String.format(
                "<link rel=\"stylesheet\" href=\"static/css/%s-all.css%s\" type=\"text/css\" media=\"screen\" charset=\"UTF-8\"/>",
                owner.getId(), getSuffixParameters()));
            buff.append("\n");
        }

        if (includeScript) {
            buff.append(String.format(
                "<script src=\"static/js/%s-all.js%s\" type=\"text/javascript\" charset=\"UTF-8\"></script>",
                owner.getId(), getSuffixParameters()));
            buff.append("\n");
        }

        // If both includes are off, this is an empty string.
        return buff.toString();
    }
}
