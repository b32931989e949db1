/*
 * Stand-in for the older host's goodies library: lets configuration text such as "32m" be injected as a ByteSize.
 */
package org.sonatype.sisu.goodies.inject.converter;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeConverter;
import org.sonatype.sisu.goodies.common.ByteSize;

public class ByteSizeTypeConverter
    extends AbstractModule
    implements TypeConverter
{
  @Override
  protected void configure() {
    convertToTypes(Matchers.only(TypeLiteral.get(ByteSize.class)), this);
  }

  @Override
  public Object convert(final String value, final TypeLiteral<?> toType) {
    return ByteSize.parse(value);
  }
}
