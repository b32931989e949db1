package com.telralix.nexus.plugins.nuget.odata;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads Atom/OData feeds of NuGet packages entry by entry, so a page never has to be held in memory
 * as a whole. Each entry becomes a gallery row: its properties by upper-case name (ID, VERSION, ...)
 * plus LOCATION, the URL its content is downloaded from.
 */
public final class FeedSplicer
{
  private static final String METADATA_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

  private static final XMLInputFactory FACTORY = XMLInputFactory.newFactory();

  static {
    FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
  }

  private final ODataConsumer consumer;

  /**
   * @param consumer Receives each entry of a page; may be {@code null} when only single entries are read.
   */
  public FeedSplicer(final ODataConsumer consumer) {
    this.consumer = consumer;
  }

  /**
   * Hands every entry of the feed page to the consumer.
   *
   * @return The URL of the next page, or {@code null} on the last page.
   */
  public String consumePage(final InputStream is) throws XMLStreamException {
    final XMLStreamReader xml = FACTORY.createXMLStreamReader(is);
    try {
      String next = null;
      while (xml.hasNext()) {
        if (xml.next() == XMLStreamConstants.START_ELEMENT) {
          if ("entry".equals(xml.getLocalName())) {
            final Map<String, String> data = readEntry(xml);
            if (consumer != null) {
              consumer.consume(data);
            }
          }
          else if ("link".equals(xml.getLocalName()) && "next".equals(xml.getAttributeValue(null, "rel"))) {
            next = xml.getAttributeValue(null, "href");
          }
        }
      }
      return next;
    }
    finally {
      xml.close();
    }
  }

  /**
   * The first entry of the document (a single entry, or the first of a feed).
   *
   * @throws IllegalArgumentException When the document holds no entry.
   */
  public Map<String, String> consumeEntry(final InputStream is) throws XMLStreamException {
    final XMLStreamReader xml = FACTORY.createXMLStreamReader(is);
    try {
      while (xml.hasNext()) {
        if (xml.next() == XMLStreamConstants.START_ELEMENT && "entry".equals(xml.getLocalName())) {
          return readEntry(xml);
        }
      }
      throw new IllegalArgumentException("No OData entry found");
    }
    finally {
      xml.close();
    }
  }

  /**
   * Reads from the entry's start to its end; properties given as null are left out.
   */
  private static Map<String, String> readEntry(final XMLStreamReader xml) throws XMLStreamException {
    final Map<String, String> data = new HashMap<String, String>();
    String title = null;
    boolean inProperties = false;
    while (xml.hasNext()) {
      final int event = xml.next();
      if (event == XMLStreamConstants.END_ELEMENT) {
        if ("entry".equals(xml.getLocalName())) {
          break;
        }
        if ("properties".equals(xml.getLocalName())) {
          inProperties = false;
        }
      }
      else if (event == XMLStreamConstants.START_ELEMENT) {
        final String name = xml.getLocalName();
        if (inProperties) {
          final boolean isNull = "true".equals(xml.getAttributeValue(METADATA_NS, "null"));
          final String value = xml.getElementText();
          if (!isNull) {
            data.put(name.toUpperCase(Locale.ENGLISH), value);
          }
        }
        else if ("properties".equals(name)) {
          inProperties = true;
        }
        else if ("content".equals(name)) {
          data.put("LOCATION", xml.getAttributeValue(null, "src"));
        }
        else if ("title".equals(name)) {
          title = xml.getElementText();
        }
      }
    }
    // feeds that leave the id out of the properties name the package in the entry title
    if (!data.containsKey("ID") && title != null) {
      data.put("ID", title);
    }
    return data;
  }
}
