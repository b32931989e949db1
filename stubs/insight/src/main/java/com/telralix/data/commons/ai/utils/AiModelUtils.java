// Stand-in for the data library's AiModelUtils (outside library): recognises AI model weight files by name.
package com.telralix.data.commons.ai.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AiModelUtils
{
  private static final List<String> WEIGHT_EXTENSIONS = Arrays.asList(
      ".safetensors", ".gguf", ".ggml", ".pt", ".pth", ".ckpt", ".onnx", ".h5", ".keras", ".tflite", ".mlmodel");

  private static final List<String> WEIGHT_NAMES = Arrays.asList("pytorch_model.bin", "tf_model.h5", "model.bin");

  private AiModelUtils() {
  }

  public static boolean isKnownAiModelWeightFile(final String fileName) {
    if (fileName == null) {
      return false;
    }
    String name = fileName.toLowerCase(Locale.ENGLISH);
    return WEIGHT_NAMES.contains(name) || WEIGHT_EXTENSIONS.stream().anyMatch(name::endsWith);
  }
}
