/**
 * Puts every JAXB-bound type in this package under this XML namespace.
 */
@XmlSchema(namespace = "http://telralix.com/xsd/nexus-ssl-plugin/rest/1.0")
package com.telralix.nexus.ssl.model;

import javax.xml.bind.annotation.XmlSchema;
