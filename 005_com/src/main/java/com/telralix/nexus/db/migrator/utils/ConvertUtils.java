package com.telralix.nexus.db.migrator.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;

/**
 * Conversions of stored values and job parameters.
 */
public final class ConvertUtils {

  private ConvertUtils() {
  }

  /**
   * Reads a Java-serialized object, as Quartz stores job data; null for no bytes.
   */
  public static Object convertBytesToObject(byte[] bytes) throws IOException, ClassNotFoundException {
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    }
  }

  public static Map<String, JobParameter> convertJobParametersToMap(JobParameters jobParameters) {
    return jobParameters.getParameters();
  }
}
