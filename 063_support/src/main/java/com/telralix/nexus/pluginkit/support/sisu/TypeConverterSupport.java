package com.telralix.nexus.pluginkit.support.sisu;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeConverter;

/**
 * A module that teaches the injector to turn configuration text into values of type T (the type
 * argument of the subclass) at the injection points of that type.
 */
public abstract class TypeConverterSupport<T>
    extends AbstractModule
    implements TypeConverter
{
    @Override
    protected void configure() {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        convertToTypes(Matchers.only(TypeLiteral.get(type)), this);
    }

    @Override
    public Object convert(final String value, final TypeLiteral<?> toType) {
        try {
            return doConvert(value, toType);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Cannot convert '" + value + "' to " + toType, e);
        }
    }

    protected abstract Object doConvert(String value, TypeLiteral<?> toType) throws Exception;
}
