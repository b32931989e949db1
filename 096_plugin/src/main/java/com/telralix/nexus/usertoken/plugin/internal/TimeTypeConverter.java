/*
 * Lets the injector turn configuration strings into Time values by delegating to Time.parse. Any
 * exception from parsing propagates out of doConvert.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.inject.TypeLiteral;
import com.telralix.nexus.pluginkit.support.sisu.TypeConverterSupport;

import javax.inject.Named;

import org.sonatype.sisu.goodies.common.Time;

/**
 * {@link TypeConverter} for {@link Time}.
 *
 */
@Named
public class TimeTypeConverter
    extends TypeConverterSupport<Time>
{
  @Override
  protected Object doConvert(final String value, final TypeLiteral<?> toType) throws Exception {
    return Time.parse(value);
  }
}
