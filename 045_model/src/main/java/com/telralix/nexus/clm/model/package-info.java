/**
 * Puts every bound type of this package in one XML namespace.
 */
@XmlSchema(namespace = "http://telralix.com/xsd/nexus-iq-repository-plugin/rest/2.8.0")
package com.telralix.nexus.clm.model;

import javax.xml.bind.annotation.XmlSchema;
