package com.telralix.nexus.exportimport.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true, community = true)
@Component
@Singleton
public class FilenameUtil
{
  /**
   * Maps each character not allowed in Windows file names to a "&#code" form with no trailing ';'.
   * '/' is not mapped, so path separators stay.
   */
  private final Map<String, String> charMap;

  public FilenameUtil() {
    charMap = new HashMap<>();
    charMap.put("<", "&#60");
    charMap.put(">", "&#62");
    charMap.put(":", "&#58");
    charMap.put("\"", "&#34");
    charMap.put("\\", "&#92");
    charMap.put("|", "&#124");
    charMap.put("?", "&#63");
    charMap.put("*", "&#42");
  }

  /**
   * Attempts to normalize the given asset name by escaping invalid filename characters
   *
   * @param assetName asset name
   * @return file path to given asset name
   */
  public String assetNameToFilePath(String assetName) {
    String assetFilename = assetName;

    // No replacement text contains a mapped character, so HashMap order does not matter. For
    // example, "a:b?c" becomes "a&#58b&#63c".
    for (Map.Entry<String, String> entry : charMap.entrySet()) {
      assetFilename = assetFilename.replace(entry.getKey(), entry.getValue());
    }

    return assetFilename;
  }

  /**
   * Reverses the action of normalizing the given asset name from function assetNameToFilePath
   *
   * NOTE: This is not safe, you will not be able to detect valid or modified asset names.
   *
   * @param filePath asset file path
   * @return asset name
   */
  public String filePathToAssetName(String filePath) {
    String assetFilename = filePath;

    for (Map.Entry<String, String> entry : charMap.entrySet()) {
      assetFilename = assetFilename.replace(entry.getValue(), entry.getKey());
    }

    return assetFilename;
  }
}
