package com.telralix.nexus.exportimport.internal.importtask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;

/**
 * Reads untyped values of an attributes file (such as the values of attribute maps, at any depth): a text
 * written with the date pattern is read back as a date, anything else as usual.
 */
public class AssetAttributeMapObjectDeserializer
    extends UntypedObjectDeserializer
{
  private final String datePattern;

  /**
   * The text before the pattern's first quoted part ends: every date written with the pattern starts with it.
   */
  private final String datePrefix;

  public AssetAttributeMapObjectDeserializer(final String datePattern) {
    super((JavaType) null, (JavaType) null);
    this.datePattern = datePattern;
    this.datePrefix = datePattern.startsWith("'") ? datePattern.substring(1, datePattern.indexOf('\'', 1)) : "";
  }

  @Override
  public Object deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
    if (parser.hasToken(JsonToken.VALUE_STRING) && !datePrefix.isEmpty()
        && parser.getText().startsWith(datePrefix)) {
      try {
        return new SimpleDateFormat(datePattern).parse(parser.getText());
      }
      catch (ParseException e) {
        return parser.getText();
      }
    }
    return super.deserialize(parser, context);
  }
}
