package com.telralix.nexus.plugins.smartproxy.internal;

import javax.inject.Named;

/**
 * {@link Long} {@link org.sonatype.sisu.goodies.inject.converter.ByteSizeTypeConverter} supplier.
 *
 */
@Named
public class ByteSizeTypeConverter
    extends org.sonatype.sisu.goodies.inject.converter.ByteSizeTypeConverter
{
}
