/*
 * Serves a proxy repository from another repository in the same server instead of a network
 * remote. Each operation first resolves the target through getTargetRepository, translates the
 * proxy's request with getResourceStoreRequest, then calls the matching method on the target;
 * subclasses supply both lookups. Failures of the target are mapped onto the remote-storage
 * exceptions the proxy layer declares, with a missing item kept distinct on retrieval.
 */
package com.telralix.nexus.procurement.storage;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.RemoteStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.AbstractStorageItem;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.storage.remote.AbstractRemoteRepositoryStorage;
import org.sonatype.nexus.proxy.utils.RepositoryStringUtils;

public abstract class AbstractLoopbackRemoteRepositoryStorage
    extends AbstractRemoteRepositoryStorage
{
  /**
   * Kept besides being passed to super so that isReachable can check whether the server has
   * finished starting.
   */
  private final ApplicationStatusSource applicationStatusSource;

  protected AbstractLoopbackRemoteRepositoryStorage( final ApplicationStatusSource applicationStatusSource,
                                                     final MimeSupport mimeSupport )
  {
    super( applicationStatusSource, mimeSupport );
    this.applicationStatusSource = Preconditions.checkNotNull( applicationStatusSource );
  }

  @Override
  public boolean isReachable( ProxyRepository proxyRepository, ResourceStoreRequest request )
      throws RemoteStorageException
  {
    try
    {
      final Repository targetRepository = getTargetRepository( proxyRepository );

      // Reachability follows the target's local status, so a target that is not servicing requests
      // makes the proxy unreachable.
      return targetRepository.getLocalStatus().shouldServiceRequest();
    }
    catch ( NoSuchRepositoryException e )
    {
      // The warning is emitted only once the server reports started, so lookups that fail during
      // startup stay silent while still returning false.
      if ( applicationStatusSource.getSystemStatus().isNexusStarted() )
      {
        // if you point proxy to ID, and the target is not (yet?) there.
        log.warn( "{} repository remoteUrl=\"{}\" points to nonexistent repository!",
            RepositoryStringUtils.getFullHumanizedNameString( proxyRepository ), proxyRepository.getRemoteUrl() );
      }
      return false;
    }
  }

  @Override
  public boolean containsItem( long newerThen, ProxyRepository proxyRepository, ResourceStoreRequest request )
      throws RemoteStorageException
  {
    // just use retrieve item and check it lastModified time
    try
    {
      Repository targetRepository = getTargetRepository( proxyRepository );

      StorageItem item =
          targetRepository.retrieveItem( getResourceStoreRequest( proxyRepository, request ) );

      // Strictly newer only: an item modified at 1000 checked against newerThen 1000 returns
      // false.
      if ( item.getModified() > newerThen )
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch ( ItemNotFoundException ex )
    {
      // ignore this
      return false;
    }
    catch ( Exception e )
    {
      // we don't care anything
      // just log it as debug level for ourselfs
      log.debug( "Got exception in containsItem(): ", e );

      // Any other failure, a missing target repository included, is treated as "not contained"
      // instead of being propagated.
      return false;
    }
  }

  @Override
  public AbstractStorageItem retrieveItem( ProxyRepository proxyRepository, ResourceStoreRequest request, String baseUrl )
      throws ItemNotFoundException, RemoteStorageException
  {
    try
    {
      Repository targetRepository = getTargetRepository( proxyRepository );

      // A target item that is not an AbstractStorageItem fails the cast; the ClassCastException
      // lands in the catch-all below and surfaces as RemoteStorageException.
      return (AbstractStorageItem) targetRepository.retrieveItem( getResourceStoreRequest( proxyRepository, request ) );
    }
    catch ( ItemNotFoundException ex )
    {
      // This clause must stay ahead of the catch-all so a missing item reaches callers as
      // ItemNotFoundException instead of as a storage failure.
      throw ex;
    }
    catch ( Exception ex )
    {
      throw new RemoteStorageException( ex.getMessage(), ex );
    }
  }

  @Override
  public void storeItem( ProxyRepository proxyRepository, StorageItem item )
      throws UnsupportedStorageOperationException, RemoteStorageException
  {
    // The request is built from the item itself instead of being translated through
    // getResourceStoreRequest.
    final ResourceStoreRequest req = new ResourceStoreRequest( item );
    try
    {
      Repository targetRepository = getTargetRepository( proxyRepository );

      if ( item instanceof StorageFileItem )
      {
        try
        {
          // File content is streamed from the item together with its attributes as a map.
          targetRepository.storeItem( req, ( (StorageFileItem) item ).getInputStream(),
              item.getRepositoryItemAttributes().asMap() );
        }
        catch ( UnsupportedStorageOperationException e )
        {
          // Unsupported operations pass through unchanged; every other failure becomes
          // RemoteStorageException.
          throw e;
        }
        catch ( Exception e )
        {
          throw new RemoteStorageException( e.getMessage(), e );
        }
      }
      else if ( item instanceof StorageCollectionItem )
      {
        try
        {
          targetRepository.createCollection( req, item.getRepositoryItemAttributes().asMap() );
        }
        catch ( UnsupportedStorageOperationException e )
        {
          throw e;
        }
        catch ( Exception e )
        {
          throw new RemoteStorageException( e.getMessage(), e );
        }
      }
      else
      {
        // Thrown outside the inner try blocks and not caught by the outer one, so it reaches the
        // caller as is.
        throw new UnsupportedStorageOperationException( "Unsupported item type: " + item.getClass().getName()
            + ", storing of it not supported." );
      }
    }
    catch ( NoSuchRepositoryException e )
    {
      // A RemoteStorageException from getTargetRepository is not caught here and propagates
      // unchanged.
      throw new RemoteStorageException( "Cannot find the target repository!", e );
    }
  }

  @Override
  public void deleteItem( ProxyRepository proxyRepository, ResourceStoreRequest request )
      throws ItemNotFoundException, UnsupportedStorageOperationException, RemoteStorageException
  {
    try
    {
      Repository targetRepository = getTargetRepository( proxyRepository );

      targetRepository.deleteItem( getResourceStoreRequest( proxyRepository, request ) );
    }
    catch ( Exception e )
    {
      // No exception is passed through: a missing item or target also reaches callers as
      // RemoteStorageException.
      throw new RemoteStorageException( e.getMessage(), e );
    }
  }

  /**
   * Translates the proxy-side request into the request sent to the target repository; used by
   * containsItem, retrieveItem and deleteItem.
   */
  abstract protected ResourceStoreRequest getResourceStoreRequest( ProxyRepository proxyRepository,
                                                                   ResourceStoreRequest request )
      throws RemoteStorageException;

  /**
   * Returns the target repository of this proxy.
   */
  abstract public Repository getTargetRepository( ProxyRepository proxyRepository )
      throws NoSuchRepositoryException, RemoteStorageException;
}
