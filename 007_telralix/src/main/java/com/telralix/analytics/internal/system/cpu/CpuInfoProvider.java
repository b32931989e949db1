/*
 * Chooses the CpuInfo implementation once, when the bean is created, by matching prefixes of the
 * lowercased os.name system property.
 */
package com.telralix.analytics.internal.system.cpu;

import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The {@link CpuInfo} of the operating system the server runs on.
 */
@Configuration
public class CpuInfoProvider
{
  @Bean
  public CpuInfo cpuInfo() {
    // Lowercasing with the ENGLISH locale keeps the prefix checks independent of the default
    // locale. A name that matches none of the prefixes falls through to OtherCpuInfo.
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    if (os.startsWith("linux")) {
      return new LinuxCpuInfo();
    }
    if (os.startsWith("mac")) {
      return new MacCpuInfo();
    }
    if (os.startsWith("windows")) {
      return new WindowsCpuInfo();
    }
    return new OtherCpuInfo();
  }
}
