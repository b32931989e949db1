/*
 * Converts Orient record ids to lowercase hex strings of their serialized bytes and back, as used
 * for changelog ids and the 'after' value.
 */
package com.telralix.nexus.migrationagent.util;

import com.google.common.io.BaseEncoding;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

/**
 * Encoding/decode Orient record IDs to Hex.
 *
 */
public class HexRecordIdEncoder
{
  private HexRecordIdEncoder() {
    // empty
  }

  private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

  public static String encode(ORID rid) {
    return HEX.encode(rid.toStream());
  }

  public static ORID decode(String encoded) {
    // Input is lowercased first, so upper-case hex decodes too.
    byte[] decoded = HEX.decode(encoded.toLowerCase());
    return new ORecordId().fromStream(decoded);
  }
}
