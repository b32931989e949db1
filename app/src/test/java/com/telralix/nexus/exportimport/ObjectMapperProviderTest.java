package com.telralix.nexus.exportimport;

import java.util.Date;
import java.util.Map;

import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Attribute files keep dates as texts of the export's date pattern, at any depth of their attribute maps.
 */
class ObjectMapperProviderTest
{
  @Test
  void datesOfAttributeMapsAreReadBackAsDates() throws Exception {
    AssetFileAttributesNX2 attributes = new ObjectMapperProvider().get().readValue("{\"created\":1577934245000,"
        + "\"attributes\":{\"cache\":{\"last_verified\":\"nxrm-date-2020-01-02T03:04:05.000+0000\"},\"size\":3,"
        + "\"note\":\"nxrm-dated\"}}", AssetFileAttributesNX2.class);

    assertEquals(new Date(1577934245000L), ((Map<?, ?>) attributes.getAttributes().get("cache")).get("last_verified"));
    assertEquals(3, attributes.getAttributes().get("size"));
    assertEquals("nxrm-dated", attributes.getAttributes().get("note"));
    assertEquals(1577934245000L, attributes.getCreated());
  }
}
