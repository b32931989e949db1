/**
 * Binds the package's JAXB types and elements to one shared XML namespace.
 */
@XmlSchema(namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.1")
package com.telralix.nexus.usertoken.plugin.rest.model;

import javax.xml.bind.annotation.XmlSchema;
