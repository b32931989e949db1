/*
 * Converts xsd:dateTime text to and from Date through DatatypeConverter, passing null through.
 * Printing goes through a Calendar in the JVM's default time zone, so the text carries that local
 * offset rather than UTC.
 */
package org.w3._2001.xmlschema;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds an xsd:dateTime to a {@link Date}.
 */
public class Adapter1
    extends XmlAdapter<String, Date>
{
  @Override
  public Date unmarshal(final String value) {
    return value == null ? null : DatatypeConverter.parseDateTime(value).getTime();
  }

  @Override
  public String marshal(final Date value) {
    if (value == null) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(value);
    return DatatypeConverter.printDateTime(calendar);
  }
}
