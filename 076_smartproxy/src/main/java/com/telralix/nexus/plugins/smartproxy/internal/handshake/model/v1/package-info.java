/**
 * Places all XML types in this package in one handshake namespace.
 */
@XmlSchema(namespace = "http://telralix.com/xsd/nexus-smartproxy-plugin/handshake/1.0")
package com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1;

import javax.xml.bind.annotation.XmlSchema;
