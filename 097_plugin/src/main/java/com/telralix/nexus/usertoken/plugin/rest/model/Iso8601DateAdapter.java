/*
 * Converts between Date and ISO-8601 text for XML binding, passing null through both ways. Parsing
 * needs an offset in the text, and printing uses UTC; for example, one millisecond after the epoch
 * prints as 1970-01-01T00:00:00.001Z.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Dates as ISO-8601 text (UTC), for example 2024-01-31T12:00:00Z.
 */
public class Iso8601DateAdapter
    extends XmlAdapter<String, Date>
{
  @Override
  public Date unmarshal(final String value) {
    return value == null ? null : Date.from(OffsetDateTime.parse(value).toInstant());
  }

  @Override
  public String marshal(final Date value) {
    return value == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.toInstant().atOffset(ZoneOffset.UTC));
  }
}
