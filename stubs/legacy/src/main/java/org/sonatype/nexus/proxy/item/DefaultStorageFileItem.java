/*
 * Stand-in for the older host's proxy API: a file item of a repository whose content a locator
 * gives.
 */
package org.sonatype.nexus.proxy.item;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.item.uid.Attribute;
import org.sonatype.nexus.proxy.item.uid.IsHiddenAttribute;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Keeps length, modified time and attributes in memory, while content and MIME type come from the
 * locator it is given. Its uid is a private class that knows only the hidden attribute.
 */
public class DefaultStorageFileItem
    extends AbstractStorageItem
    implements StorageFileItem
{
  private final Repository repository;

  private final boolean canRead;

  private final boolean canWrite;

  private final ContentLocator contentLocator;

  private final Map<String, String> attributes = new HashMap<>();

  private long length = -1;

  private long modified = System.currentTimeMillis();

  public DefaultStorageFileItem(final Repository repository, final ResourceStoreRequest request, final boolean canRead,
                                final boolean canWrite, final ContentLocator contentLocator)
  {
    super(new ItemUid(repository, request.getRequestPath()), request);
    this.repository = repository;
    this.canRead = canRead;
    this.canWrite = canWrite;
    this.contentLocator = contentLocator;
  }

  public boolean isReadable() {
    return canRead;
  }

  public boolean isWritable() {
    return canWrite;
  }

  @Override
  public ContentLocator getContentLocator() {
    return contentLocator;
  }

  @Override
  public String getMimeType() {
    return contentLocator.getMimeType();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return contentLocator.getContent();
  }

  @Override
  public Map<String, String> getAttributes() {
    return attributes;
  }

  public long getLength() {
    return length;
  }

  @Override
  public void setLength(final long length) {
    this.length = length;
  }

  @Override
  public long getModified() {
    return modified;
  }

  public void setModified(final long modified) {
    this.modified = modified;
  }

  /**
   * This stand-in keeps no stored attributes beside the item's own map.
   */
  @Override
  public Attributes getRepositoryItemAttributes() {
    return null;
  }

  @Override
  public String getRepositoryId() {
    return repository.getId();
  }

  @Override
  public String getParentPath() {
    String path = getPath();
    int slash = path.lastIndexOf('/');
    // The parent is what comes before the last slash: "/a/b.jar" gives "/a". A slash at index 0,
    // as in "/b.jar", or no slash at all gives "/".
    return slash <= 0 ? "/" : path.substring(0, slash);
  }

  @Override
  public boolean isContentGenerated() {
    return attributes.containsKey("contentGenerator");
  }

  private static class ItemUid
      implements RepositoryItemUid
  {
    private final Repository repository;

    private final String path;

    ItemUid(final Repository repository, final String path) {
      this.repository = repository;
      this.path = path;
    }

    @Override
    public Repository getRepository() {
      return repository;
    }

    @Override
    public String getPath() {
      return path;
    }

    /**
     * Items under a folder starting with "." are hidden; no other attribute is known here.
     */
    @Override
    public boolean getBooleanAttributeValue(final Class<? extends Attribute<Boolean>> attributeType) {
      return IsHiddenAttribute.class.equals(attributeType) && path.contains("/.");
    }
  }
}
