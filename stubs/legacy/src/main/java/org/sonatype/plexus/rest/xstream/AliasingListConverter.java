/*
 * Stand-in for the older host's REST layer: writes each element of a list under one alias, and
 * reads such a list back.
 */
package org.sonatype.plexus.rest.xstream;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class AliasingListConverter
    implements Converter
{
  private final Class<?> type;

  private final String alias;

  public AliasingListConverter(final Class<?> type, final String alias) {
    this.type = type;
    this.alias = alias;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public boolean canConvert(final Class clazz) {
    return List.class.isAssignableFrom(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    for (Object item : (List<?>) source) {
      writer.startNode(alias);
      context.convertAnother(item);
      writer.endNode();
    }
  }

  @Override
  public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    List<Object> items = new ArrayList<>();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      items.add(context.convertAnother(items, type));
      reader.moveUp();
    }
    return items;
  }
}
