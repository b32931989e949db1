/*
 * Stand-in for the older host's goodies library: lets configuration text such as "30s" be injected as a Time.
 */
package org.sonatype.sisu.goodies.inject.converter;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeConverter;
import org.sonatype.sisu.goodies.common.Time;

public class TimeTypeConverter
    extends AbstractModule
    implements TypeConverter
{
  @Override
  protected void configure() {
    convertToTypes(Matchers.only(TypeLiteral.get(Time.class)), this);
  }

  @Override
  public Object convert(final String value, final TypeLiteral<?> toType) {
    return Time.parse(value);
  }
}
