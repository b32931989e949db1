/*
 * Stand-in for the host's MyBatis support: stores a secret as its id in the secrets store.
 */
package org.sonatype.nexus.datastore.mybatis.handlers;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class SecretTypeHandler
    extends BaseTypeHandler<Secret>
{
  private final ObjectProvider<SecretsService> secretsService;

  public SecretTypeHandler(final ObjectProvider<SecretsService> secretsService) {
    this.secretsService = secretsService;
  }

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final Secret parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    ps.setString(i, parameter.getId());
  }

  @Override
  public Secret getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return secret(rs.getString(columnName));
  }

  @Override
  public Secret getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return secret(rs.getString(columnIndex));
  }

  @Override
  public Secret getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return secret(cs.getString(columnIndex));
  }

  private Secret secret(final String id) {
    return id == null ? null : secretsService.getObject().from(id);
  }
}
