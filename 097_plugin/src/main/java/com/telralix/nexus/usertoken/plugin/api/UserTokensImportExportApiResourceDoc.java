/*
 * Describes for Swagger the endpoints that export user tokens as UserTokenRecordXO records and
 * import such records; hidden=true marks them hidden from the generated API docs.
 */
package com.telralix.nexus.usertoken.plugin.api;

import java.util.List;

import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

/**
 * REST API moving user tokens between instances, their codes encrypted with a password.
 */
@Api(value = "Security management: user tokens", hidden = true)
public interface UserTokensImportExportApiResourceDoc
{
  /**
   * since is a boxed Long so it can be left out, in which case no creation-time limit applies.
   */
  @ApiOperation("Export the user tokens (created since the time, epoch milliseconds, if given)")
  List<UserTokenRecordXO> exportTokens(
      @ApiParam("Created since") Long since,
      @ApiParam("Password the codes are encrypted with") String encryptionPassword);

  /**
   * Records are read with the password given here, which must be the one their codes were
   * encrypted with.
   */
  @ApiOperation("Import user tokens; answers the principals of the tokens not imported")
  List<String> importTokens(
      List<UserTokenRecordXO> userTokenRecordXOs,
      @ApiParam("Password the codes were encrypted with") String decryptionPassword,
      @ApiParam("Whether a user's token is replaced") boolean overwrite);
}
