/*
 * Builds the SQL and OData text the NuGet feed needs: template-filled root and error documents,
 * UTC ISO timestamps, a "nexus:" key for repository items, and a paged package query built from
 * the request form. query turns search, id, prerelease and OData
 * $filter/$orderby/$top/$skip/$skiptoken parameters into clauses appended to a given select,
 * ordering by the requested columns and then P.ID and P.VERSION. skipLink and skipToken produce
 * the next-page parameters, whose token lists the last row's values in that same column order so
 * query can resume after it.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.plexus.util.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.odata4j.expression.CommonExpression;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.Expression;
import org.odata4j.expression.OrderByExpression;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.jpa.JPASkipToken;
import org.odata4j.producer.jpa.JPQLGenerator;
import org.odata4j.producer.resources.OptionsQueryParser;
import org.restlet.data.Form;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

/**
 * OData helpers.
 */
public final class ODataUtils
{
  /**
   * Upper bound on rows per query; a larger $top is cut to it.
   */
  public static final int PAGE_SIZE = 100;

  private static final DateTimeFormatter ISO_PRINTER = ISODateTimeFormat.dateTime().withLocale(Locale.ENGLISH).withZoneUTC();

  private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateTimeParser().withLocale(Locale.ENGLISH).withZoneUTC();

  public static String root(final String base) {
    Map<String, String> data = ImmutableMap.of("BASEURI", base);
    return ODataTemplates.interpolate(ODataTemplates.NUGET_ROOT, data);
  }

  public static String metadata() {
    return ODataTemplates.NUGET_META;
  }

  public static String error(final int code, final String message) {
    Map<String, String> data = ImmutableMap.of("CODE", Integer.toString(code), "MESSAGE", message);
    return ODataTemplates.interpolate(ODataTemplates.NUGET_ERROR, data);
  }

  public static String datetime(final long millis) {
    return ISO_PRINTER.print(millis);
  }

  public static long datetime(final String millis) {
    return ISO_PARSER.parseMillis(millis);
  }

  public static String toSQL(final RepositoryItemUid uid) {
    return "nexus:" + uid.getKey();
  }

  /**
   * Reverses toSQL: drops the six-character prefix and splits the rest at the first colon into
   * repository id and path, so "nexus:repo:/a/b.nupkg" gives repository "repo" and path
   * "/a/b.nupkg"; another prefix, a missing colon or a failed lookup yields null.
   */
  public static RepositoryItemUid fromSQL(final RepositoryRegistry registry, final String sql) {
    if (sql.startsWith("nexus:")) {
      try {
        String[] key = sql.substring(6).split(":", 2);
        return registry.getRepository(key[0]).createUid(key[1]);
      }
      catch (Exception ignore) {
        // drop through
      }
    }
    return null;
  }

  /**
   * Appends clauses with AND, so select must end inside a WHERE condition, and the first search
   * clause has no leading space, so select must end in whitespace. Each term is quoted for H2,
   * matched as a substring of five columns, and the terms are ORed: searchTerm "foo bar" gives AND
   * (P.ID LIKE '%foo%' OR ... OR P.AUTHORS LIKE '%bar%').
   */
  public static String query(final String select, final Form form) {
    StringBuilder sql = new StringBuilder(select);

    boolean hasTerms = false;
    for (String term : StringUtils.strip(form.getFirstValue("searchTerm", true, ""), "\" '").split("[+\\s]+")) {
      if (StringUtils.isNotBlank(term)) {
        term = org.h2.util.StringUtils.quoteStringSQL('%' + term + '%');
        if (!hasTerms) {
          sql.append("AND (");
          hasTerms = true;
        }
        else {
          sql.append(" OR ");
        }
        sql.append("P.ID LIKE ").append(term);
        sql.append(" OR P.TITLE LIKE ").append(term);
        sql.append(" OR P.DESCRIPTION LIKE ").append(term);
        sql.append(" OR P.TAGS LIKE ").append(term);
        sql.append(" OR P.AUTHORS LIKE ").append(term);
      }
    }
    if (hasTerms) {
      sql.append(")");
    }

    String id = StringUtils.strip(form.getFirstValue("id", true), "\" '");
    if (id != null) {
      sql.append(" AND P.ID = ").append(org.h2.util.StringUtils.quoteStringSQL(id));
    }

    // Only an explicit false excludes prerelease packages; a missing or other value keeps them.
    if ("false".equalsIgnoreCase(StringUtils.strip(form.getFirstValue("includePrerelease", true), "\" '"))) {
      sql.append(" AND NOT P.ISPRERELEASE");
    }

    final QueryInfo odata;
    // Any parse failure in the OData options is rethrown as IllegalArgumentException with a Bad
    // Request message.
    try {
      odata = new QueryInfo(
          null,
          OptionsQueryParser.parseTop(form.getFirstValue("$top", true)),
          OptionsQueryParser.parseSkip(form.getFirstValue("$skip", true)),
          OptionsQueryParser.parseFilter(form.getFirstValue("$filter", true)),
          OptionsQueryParser.parseOrderBy(form.getFirstValue("$orderby", true)),
          OptionsQueryParser.parseSkipToken(form.getFirstValue("$skiptoken", true)),
          null, null, null
      );
    }
    catch (RuntimeException e) {
      throw new IllegalArgumentException("Bad Request - Error in query syntax.", e);
    }

    // Renders OData expressions against alias P, but replaces a simple property with its
    // COLUMN_ALIASES entry, looked up by upper-cased name, when one exists.
    JPQLGenerator generator = new JPQLGenerator(null, "P") {
      @Override
      public String toJpql(final CommonExpression expression) {
        String alias = expression instanceof EntitySimpleProperty ? ODataNugetGallery.COLUMN_ALIASES.get(
            ((EntitySimpleProperty) expression).getPropertyName().toUpperCase(Locale.ENGLISH)) : null;
        return null != alias ? alias : super.toJpql(expression);
      }
    };

    if (odata.filter != null) {
      sql.append(" AND (").append(generator.toJpql(odata.filter)).append(')');
    }

    if (odata.skipToken != null) {
      // the token ends with the ID and VERSION of the last row: order by ID last, VERSION is the key
      List<OrderByExpression> order = new ArrayList<OrderByExpression>();
      if (null != odata.orderBy) {
        order.addAll(odata.orderBy);
      }
      // Must match the value order that skipToken writes, or the resumed page starts at the wrong
      // row.
      order.add(Expression.orderBy(Expression.simpleProperty("ID"), OrderByExpression.Direction.ASCENDING));
      sql.append(" AND (")
          .append(generator.toJpql(JPASkipToken.parse("VERSION", order, odata.skipToken)))
          .append(')');
    }

    // Count queries get no ORDER BY, LIMIT or OFFSET.
    if (!select.contains("COUNT(")) {
      sql.append(" ORDER BY ");
      if (null != odata.orderBy) {
        for (int i = 0, size = odata.orderBy.size(); i < size; i++) {
          OrderByExpression o = odata.orderBy.get(i);
          sql.append(generator.toJpql(o.getExpression()));
          if (o.getDirection() == OrderByExpression.Direction.DESCENDING) {
            sql.append(" DESC");
          }
          sql.append(',');
        }
      }
      // P.ID and P.VERSION break ties, so paging stays stable when requested orderings have equal
      // values.
      sql.append("P.ID,P.VERSION");

      // $top 30 gives LIMIT 30; $top 500 or no $top gives LIMIT 100.
      int top = PAGE_SIZE;
      if (odata.top != null && odata.top < top) {
        top = odata.top;
      }
      sql.append(" LIMIT " + top);

      if (odata.skip != null) {
        sql.append(" OFFSET " + odata.skip);
      }
    }

    return sql.toString();
  }

  /**
   * Builds the next-page query string from the last returned row, joined with &amp; so it can sit
   * in XML. $top is reduced by one page, so $top=250 becomes 150, and the searchterm, id, $filter
   * and $orderby values are re-encoded as given.
   */
  public static String skipLink(final Form form, final Map<String, ?> data) {
    StringBuilder link = new StringBuilder();
    String searchterm = form.getFirstValue("searchterm", true);
    if (null != searchterm) {
      link.append("searchterm=").append(encode(searchterm)).append("&amp;");
    }
    String id = form.getFirstValue("id", true);
    if (null != id) {
      link.append("id=").append(encode(id)).append("&amp;");
    }
    String filter = form.getFirstValue("$filter", true);
    if (null != filter) {
      link.append("$filter=").append(encode(filter)).append("&amp;");
    }
    String orderby = form.getFirstValue("$orderby", true);
    if (null != orderby) {
      link.append("$orderby=").append(encode(orderby)).append("&amp;");
    }
    String top = form.getFirstValue("$top", true);
    if (null != top) {
      link.append("$top=").append(Integer.parseInt(top) - PAGE_SIZE).append("&amp;");
    }
    String skipToken = skipToken(orderby, data);
    link.append("$skiptoken=").append(encode(skipToken));
    return link.toString();
  }

  /**
   * Writes one OData literal per $orderby property, read from data by upper-cased name, then ID
   * and VERSION, comma separated; $orderby=Title with TITLE Foo, ID Bar, VERSION 1.0 gives
   * literals for Foo, Bar and 1.0 in that order.
   */
  public static String skipToken(final String orderBy, final Map<String, ?> data) {
    StringBuilder token = new StringBuilder();
    if (null != orderBy) {
      for (OrderByExpression o : OptionsQueryParser.parseOrderBy(orderBy)) {
        String name = ((EntitySimpleProperty) o.getExpression()).getPropertyName();
        Object value = data.get(name.toUpperCase(Locale.ENGLISH));
        token.append(Expression.asFilterString(Expression.literal(value))).append(',');
      }
    }
    token.append(Expression.asFilterString(Expression.literal(data.get("ID")))).append(',');
    token.append(Expression.asFilterString(Expression.literal(data.get("VERSION"))));
    return token.toString();
  }

  /**
   * URL-encodes as UTF-8, returning the input unchanged if that encoding is unavailable.
   */
  private static String encode(final String raw) {
    try {
      return URLEncoder.encode(raw, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      return raw;
    }
  }
}
