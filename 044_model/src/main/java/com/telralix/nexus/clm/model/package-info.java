/**
 * Declares the XML namespace that JAXB gives this package's types and root elements.
 */
@XmlSchema(namespace = "http://telralix.com/xsd/nexus-clm-plugin/rest/2.8.0")
package com.telralix.nexus.clm.model;

import javax.xml.bind.annotation.XmlSchema;
