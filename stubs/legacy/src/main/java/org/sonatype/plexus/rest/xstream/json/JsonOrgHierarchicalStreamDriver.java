/*
 * Stand-in for the older host's REST layer: lets XStream read and write JSON (here through
 * Jettison's mapped convention).
 */
package org.sonatype.plexus.rest.xstream.json;

import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

public class JsonOrgHierarchicalStreamDriver
    extends JettisonMappedXmlDriver
{
}
