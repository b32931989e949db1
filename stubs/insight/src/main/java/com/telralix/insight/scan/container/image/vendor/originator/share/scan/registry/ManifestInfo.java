// Stand-in for the container-image scanner's registry ManifestInfo (outside scanner library): the image config JSON.
package com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ManifestInfo
{
  /**
   * The image configuration blob (OCI / Docker image config).
   */
  public static class ImageConfigSpec
  {
    public String architecture;

    public String os;

    public RootFs rootfs;
  }

  public static class RootFs
  {
    public String type;

    @JsonProperty("diff_ids")
    public List<String> diffIds;
  }
}
