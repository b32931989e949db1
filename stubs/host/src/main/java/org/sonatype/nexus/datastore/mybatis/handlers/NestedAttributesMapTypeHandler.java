/*
 * Stand-in for the host's MyBatis support: stores an attributes map as JSON text.
 */
package org.sonatype.nexus.datastore.mybatis.handlers;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.datastore.mybatis.AbstractJsonTypeHandler;

public class NestedAttributesMapTypeHandler
    extends BaseTypeHandler<NestedAttributesMap>
{
  private final AbstractJsonTypeHandler<Map<String, Object>> json = new AbstractJsonTypeHandler<>() { };

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final NestedAttributesMap parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    json.setNonNullParameter(ps, i, parameter.backing(), jdbcType);
  }

  @Override
  public NestedAttributesMap getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return wrap(json.getNullableResult(rs, columnName));
  }

  @Override
  public NestedAttributesMap getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return wrap(json.getNullableResult(rs, columnIndex));
  }

  @Override
  public NestedAttributesMap getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return wrap(json.getNullableResult(cs, columnIndex));
  }

  private static NestedAttributesMap wrap(final Map<String, Object> map) {
    return new NestedAttributesMap("attributes", map != null ? map : new HashMap<>());
  }
}
