/*
 * Stand-in for the older host's proxy API: the local storage of repositories kept as files under
 * their local URL.
 */
package org.sonatype.nexus.proxy.storage.local.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.ContentLocator;
import org.sonatype.nexus.proxy.item.DefaultStorageFileItem;
import org.sonatype.nexus.proxy.item.DefaultStorageLinkItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.storage.local.LocalRepositoryStorage;

public class DefaultFSLocalRepositoryStorage
    implements LocalRepositoryStorage
{
  /**
   * The folder of the request's path in the repository's storage.
   */
  public File getBaseDir(final Repository repository, final ResourceStoreRequest request) throws LocalStorageException {
    String localUrl = repository.getLocalUrl();
    if (localUrl == null) {
      throw new LocalStorageException("Repository " + repository.getId() + " has no local storage");
    }
    File root = localUrl.startsWith("file:") ? new File(URI.create(localUrl)) : new File(localUrl);
    return new File(root, request.getRequestPath());
  }

  @Override
  public boolean containsItem(final Repository repository, final ResourceStoreRequest request)
      throws LocalStorageException
  {
    return getBaseDir(repository, request).exists();
  }

  /**
   * A link is kept as a small file holding this prefix and the target's key ("repositoryId:path").
   */
  private static final String LINK_PREFIX = "LINK to ";

  @Override
  public AbstractStorageItem retrieveItem(final Repository repository, final ResourceStoreRequest request)
      throws ItemNotFoundException, LocalStorageException
  {
    File file = getBaseDir(repository, request);
    // A folder gives ItemNotFoundException in this stub, while the host's file storage returns a
    // folder as a collection item.
    if (!file.isFile()) {
      throw new ItemNotFoundException(request, repository);
    }
    try {
      if (file.length() < 1024) {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith(LINK_PREFIX)) {
          String[] key = text.substring(LINK_PREFIX.length()).trim().split(":", 2);
          return new DefaultStorageLinkItem(repository, request, true, true,
              linkedRepository(repository, key[0]).createUid(key[1]));
        }
      }
    }
    catch (IOException e) {
      throw new LocalStorageException("Cannot read " + file, e);
    }
    DefaultStorageFileItem item = new DefaultStorageFileItem(repository, request, true, true, new ContentLocator()
    {
      @Override
      public InputStream getContent() throws IOException {
        return new FileInputStream(file);
      }

      @Override
      public String getMimeType() {
        return URLConnection.guessContentTypeFromName(file.getName());
      }

      @Override
      public boolean isReusable() {
        return true;
      }
    });
    item.setLength(file.length());
    item.setModified(file.lastModified());
    item.setRepositoryItemUid(repository.createUid(request.getRequestPath()));
    return item;
  }

  /**
   * Links point into the repository itself or, for a shadow, into its master.
   */
  private static Repository linkedRepository(final Repository repository, final String id) throws LocalStorageException {
    if (repository.getId().equals(id)) {
      return repository;
    }
    if (repository instanceof ShadowRepository && ((ShadowRepository) repository).getMasterRepository() != null
        && ((ShadowRepository) repository).getMasterRepository().getId().equals(id)) {
      return ((ShadowRepository) repository).getMasterRepository();
    }
    throw new LocalStorageException("Link target repository " + id + " is not known to " + repository.getId());
  }

  @Override
  public void storeItem(final Repository repository, final StorageItem item)
      throws UnsupportedStorageOperationException, LocalStorageException
  {
    File file = getBaseDir(repository, new ResourceStoreRequest(item.getPath()));
    try {
      Files.createDirectories(file.getParentFile().toPath());
      if (item instanceof StorageLinkItem) {
        Files.write(file.toPath(),
            (LINK_PREFIX + ((StorageLinkItem) item).getTarget().getKey()).getBytes(StandardCharsets.UTF_8));
      }
      else if (item instanceof StorageFileItem) {
        try (InputStream in = ((StorageFileItem) item).getInputStream()) {
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      else {
        // This stub refuses collection items; the host's file storage creates the folder for one
        // instead.
        throw new UnsupportedStorageOperationException("Only files and links are stored: " + item.getPath());
      }
    }
    catch (IOException e) {
      throw new LocalStorageException("Cannot store " + item.getPath() + " in " + repository.getId(), e);
    }
  }

  @Override
  public void deleteItem(final Repository repository, final ResourceStoreRequest request)
      throws ItemNotFoundException, UnsupportedStorageOperationException, LocalStorageException
  {
    File file = getBaseDir(repository, request);
    if (!file.exists()) {
      throw new ItemNotFoundException(request, repository);
    }
    try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
      for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(path);
      }
    }
    catch (IOException e) {
      throw new LocalStorageException("Cannot delete " + request.getRequestPath() + " in " + repository.getId(), e);
    }
  }
}
