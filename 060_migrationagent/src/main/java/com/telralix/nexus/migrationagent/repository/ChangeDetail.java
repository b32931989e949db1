package com.telralix.nexus.migrationagent.repository;

/**
 * What a recorded change carries to the new server: its type and path, and for stored items the
 * asset and its component; a message when the item could not be read.
 */
public class ChangeDetail
{
  private ChangeType type;

  private String path;

  private AssetDetail asset;

  private ComponentDetail component;

  private String message;

  public ChangeType getType() {
    return type;
  }

  public void setType(final ChangeType type) {
    this.type = type;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public AssetDetail getAsset() {
    return asset;
  }

  public void setAsset(final AssetDetail asset) {
    this.asset = asset;
  }

  public ComponentDetail getComponent() {
    return component;
  }

  public void setComponent(final ComponentDetail component) {
    this.component = component;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{type=" + type + ", path='" + path + "', component=" + component
        + ", asset=" + asset + (message != null ? ", message='" + message + '\'' : "") + '}';
  }
}
