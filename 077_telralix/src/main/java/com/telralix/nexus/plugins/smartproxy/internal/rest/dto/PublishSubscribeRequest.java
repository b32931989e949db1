/*
 * Request form of the publish-subscribe flags, adding no fields to its base class.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlType;

@XmlType( name = "publish-subscribe-request", namespace = "" )
public class PublishSubscribeRequest
    extends PublishSubscribe
{
}
