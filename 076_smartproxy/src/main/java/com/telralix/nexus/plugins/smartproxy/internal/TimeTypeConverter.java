package com.telralix.nexus.plugins.smartproxy.internal;

import javax.inject.Named;

/**
 * {@link Long} {@link org.sonatype.sisu.goodies.inject.converter.TimeTypeConverter} supplier.
 */
@Named
public class TimeTypeConverter
    extends org.sonatype.sisu.goodies.inject.converter.TimeTypeConverter
{
}
