/*
 * Fetches pages of an Atom/OData XML feed with a proxy repository's HTTP client and streams each
 * page through a StAX reader. It builds one property map per Atom entry and hands the map to the
 * consumer when the entry closes. cachePackageFeed loops over the pages and adds up each page's
 * entry count. parse returns the page's next link, which the loop resolves against the current
 * page address only when followNext is set. The consumer runs during parsing, so it receives
 * entries before the whole page has been read.
 */
package com.telralix.nexus.repository.nuget.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Reads a remote NuGet V2 feed through a proxy repository's HTTP client: each entry's properties (upper-case
 * names) and its package address (LOCATION) go to the consumer, following the feed's next links when asked.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetFeedFetcher
    extends ComponentSupport
{
  /**
   * Atom namespace: entry, content and link elements count only when they are in it.
   */
  private static final String ATOM = "http://www.w3.org/2005/Atom";

  /**
   * OData data-services namespace: every element of it inside an entry is stored as a property.
   */
  private static final String DATA = "http://schemas.microsoft.com/ado/2007/08/dataservices";

  /**
   * The number of entries read.
   */
  public int cachePackageFeed(final Repository repository, final URI uri, final boolean followNext,
                              final Consumer<Map<String, String>> consumer) throws IOException
  {
    int count = 0;
    URI next = uri;
    while (next != null) {
      HttpResponse response = repository.facet(HttpClientFacet.class).getHttpClient().execute(new HttpGet(next));
      try {
        // A non-200 answer, or one without a body, ends the whole walk without an exception and
        // returns the entries counted on earlier pages.
        if (response.getStatusLine().getStatusCode() != HttpStatus.OK || response.getEntity() == null) {
          log.debug("Feed {} of {} answered {}", next, repository.getName(), response.getStatusLine());
          return count;
        }
        try (InputStream in = response.getEntity().getContent()) {
          // A one-element array lets parse report its entry count alongside the next link it
          // returns.
          int[] entries = new int[1];
          String nextLink = parse(in, consumer, entries);
          count += entries[0];
          next = followNext && nextLink != null ? next.resolve(nextLink) : null;
        }
      }
      finally {
        // This runs on every path, including the early return, so the response entity is consumed
        // each time.
        EntityUtils.consumeQuietly(response.getEntity());
      }
    }
    return count;
  }

  private static String parse(final InputStream in, final Consumer<Map<String, String>> consumer, final int[] entries)
      throws IOException
  {
    String nextLink = null;
    try {
      XMLInputFactory factory = XMLInputFactory.newFactory();
      // DTD support is turned off, so DOCTYPE declarations in a feed are not processed.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader xml = factory.createXMLStreamReader(in);
      Map<String, String> entry = null;
      while (xml.hasNext()) {
        // Non-start events are skipped. The one exception is the end of an Atom entry, which
        // delivers the map built since its start and clears it, so properties after the entry are
        // not collected.
        if (xml.next() != XMLStreamConstants.START_ELEMENT) {
          if (xml.getEventType() == XMLStreamConstants.END_ELEMENT && entry != null
              && "entry".equals(xml.getLocalName()) && ATOM.equals(xml.getNamespaceURI())) {
            consumer.accept(entry);
            entries[0]++;
            entry = null;
          }
          continue;
        }
        String name = xml.getLocalName();
        if (ATOM.equals(xml.getNamespaceURI()) && "entry".equals(name)) {
          entry = new HashMap<>();
        }
        else if (entry != null && ATOM.equals(xml.getNamespaceURI()) && "content".equals(name)) {
          // The package address is the content element's src attribute; it is null when the
          // attribute is absent.
          entry.put("LOCATION", xml.getAttributeValue(null, "src"));
        }
        else if (entry != null && DATA.equals(xml.getNamespaceURI())) {
          // getElementText reads up to the property's end tag. Names are upper-cased with the
          // English locale, so Version is stored under VERSION. A repeated property overwrites the
          // earlier one.
          entry.put(name.toUpperCase(Locale.ENGLISH), xml.getElementText());
        }
        else if (entry == null && ATOM.equals(xml.getNamespaceURI()) && "link".equals(name)
            && "next".equals(xml.getAttributeValue(null, "rel"))) {
          // Only a link outside any entry counts, so links inside entries are never taken as the
          // next page; a later next link replaces an earlier one.
          nextLink = xml.getAttributeValue(null, "href");
        }
      }
    }
    catch (XMLStreamException e) {
      // XML errors surface as IOException, the same type the HTTP call declares.
      throw new IOException("Unreadable NuGet feed", e);
    }
    return nextLink;
  }
}
