/*
 * Jackson mapper that reads and writes the binary Smile format instead of JSON. It ignores unknown
 * properties when reading and leaves out null-valued properties when writing.
 */
package com.telralix.nexus.migrationagent.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

/**
 * {@link ObjectMapper} that is configured for Smile.
 *
 */
public class SmileObjectMapper
    extends ObjectMapper
{
  public SmileObjectMapper() {
    super(new SmileFactory());

    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }
}
