/*
 * Stand-in for the host's MyBatis support: stores a value of the handler's type argument as JSON text.
 */
package org.sonatype.nexus.datastore.mybatis;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public abstract class AbstractJsonTypeHandler<T>
    extends BaseTypeHandler<T>
{
  protected static final ObjectMapper MAPPER = new ObjectMapper();

  private final JavaType type;

  protected AbstractJsonTypeHandler() {
    Type argument = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    this.type = MAPPER.getTypeFactory().constructType(argument);
  }

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final T parameter, final JdbcType jdbcType)
      throws SQLException
  {
    ps.setString(i, write(parameter));
  }

  @Override
  public T getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return read(rs.getString(columnName));
  }

  @Override
  public T getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return read(rs.getString(columnIndex));
  }

  @Override
  public T getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return read(cs.getString(columnIndex));
  }

  protected String write(final T value) {
    try {
      return MAPPER.writeValueAsString(value);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  protected T read(final String json) {
    try {
      return json == null ? null : MAPPER.readValue(json, type);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
