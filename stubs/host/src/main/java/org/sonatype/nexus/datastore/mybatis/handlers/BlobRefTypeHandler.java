/*
 * Stand-in for the host's MyBatis support: stores a blob reference as its text.
 */
package org.sonatype.nexus.datastore.mybatis.handlers;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.sonatype.nexus.blobstore.api.BlobRef;

public class BlobRefTypeHandler
    extends BaseTypeHandler<BlobRef>
{
  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final BlobRef parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    ps.setString(i, parameter.toString());
  }

  @Override
  public BlobRef getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return parse(rs.getString(columnName));
  }

  @Override
  public BlobRef getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return parse(rs.getString(columnIndex));
  }

  @Override
  public BlobRef getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return parse(cs.getString(columnIndex));
  }

  private static BlobRef parse(final String text) {
    return text == null ? null : BlobRef.parse(text);
  }
}
