/*
 * Loopback storage whose remote URL names a target repository as "class:id", for example
 * "repositories:central" or "groups:public". validateStorageUrl checks the shape, updateContext
 * splits the URL into the proxy's remote storage context, and getTargetRepository reads those two
 * values back to look the repository up in the registry. Requests forwarded to the target keep the
 * incoming path, parent context and processed-repository list.
 */
package com.telralix.nexus.procurement.storage;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.RemoteStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

@Named( PipeRemoteRepositoryStorage.PROVIDER_STRING )
@Singleton
public class PipeRemoteRepositoryStorage
    extends AbstractLoopbackRemoteRepositoryStorage
{
  public static final String PROVIDER_STRING = "PipeRemoteRepositoryStorage";

  /**
   * Context keys under which updateContext stores the two URL parts for getTargetRepository.
   */
  public static final String CLASS_ID = "classId";

  public static final String RESOURCE_STORE_ID = "resourceStoreId";

  private final RepositoryRegistry repositoryRegistry;

  @Inject
  protected PipeRemoteRepositoryStorage( final ApplicationStatusSource applicationStatusSource,
                                         final MimeSupport mimeSupport, final RepositoryRegistry repositoryRegistry )
  {
    super( applicationStatusSource, mimeSupport );
    this.repositoryRegistry = Preconditions.checkNotNull( repositoryRegistry );
  }

  @Override
  public String getProviderId()
  {
    return PROVIDER_STRING;
  }

  @Override
  public void validateStorageUrl( final String url )
      throws RemoteStorageException
  {
    // String.split drops trailing empty parts, so "repositories:" gives one part and is rejected,
    // as is "a:b:c" with three; "repositories:central" gives two and passes.
    final String[] urlParts = url.split( ":" );
    if ( urlParts.length != 2 )
    {
      throw new RemoteStorageException( "Malformed loopback remote storage URL: \"" + url
          + "\" (example: \"repositories:central\")" );
    }
  }

  @Override
  protected void updateContext( final ProxyRepository proxyRepository, final RemoteStorageContext ctx )
      throws RemoteStorageException
  {
    // Assumes the URL already passed validateStorageUrl; a URL without a colon would leave index 1
    // out of range.
    final String[] urlParts = proxyRepository.getRemoteUrl().split( ":" );

    String classId = urlParts[0];

    String resourceStoreId = urlParts[1];

    // Only one trailing slash is removed: "repositories:central/" yields id "central", while
    // "central//" yields "central/".
    if ( resourceStoreId.endsWith( "/" ) )
    {
      resourceStoreId = resourceStoreId.substring( 0, resourceStoreId.length() - 1 );
    }

    ctx.putContextObject( CLASS_ID, classId );

    ctx.putContextObject( RESOURCE_STORE_ID, resourceStoreId );
  }

  @Override
  protected ResourceStoreRequest getResourceStoreRequest( final ProxyRepository proxyRepository,
                                                          final ResourceStoreRequest request )
      throws RemoteStorageException
  {
    // A new request with only the path copied; the context and processed repositories are then
    // carried over explicitly below.
    final ResourceStoreRequest result = new ResourceStoreRequest( request.getRequestPath() );

    // Must set parent context
    result.getRequestContext().setParentContext( request.getRequestContext() );

    // Ensure requests are flagged as authorized
    result.getRequestContext().put( "request.authorized", Boolean.TRUE );

    // must copy processed repositories into new request
    for ( String processedRepository : request.getProcessedRepositories() )
    {
      result.addProcessedRepository( processedRepository );
    }
    log.debug( "Built request for root with path {}", result.getRequestPath() );
    return result;
  }

  @Override
  public Repository getTargetRepository( final ProxyRepository proxyRepository )
      throws NoSuchRepositoryException, RemoteStorageException
  {
    final RemoteStorageContext ctx = getRemoteStorageContext( proxyRepository );
    final String classId = (String) ctx.getContextObject( CLASS_ID );
    final String repoId = (String) ctx.getContextObject( RESOURCE_STORE_ID );
    // Null or empty values, as when the context was never filled from a URL, stop the lookup
    // before the registry is asked.
    if ( StringUtils.isEmpty( classId ) || StringUtils.isEmpty( repoId ) )
    {
      throw new RemoteStorageException( "Cannot return target repository, as either repoClass or repoId is empty (classId=\""
          + classId + "\", repoId=\"" + repoId + "\")!" );
    }

    Class<? extends Repository> mainFacet = null;
    // The class part selects the facet the registry must find on the repository: "groups" requires
    // GroupRepository, "repositories" accepts any Repository.
    if ( "groups".equals( classId ) )
    {
      mainFacet = GroupRepository.class;
    }
    else if ( "repositories".equals( classId ) )
    {
      mainFacet = Repository.class;
    }
    else
    {
      throw new RemoteStorageException( "Unknown repoClass: " + classId );
    }

    // A NoSuchRepositoryException from the registry is passed on; isReachable turns it into false
    // and storeItem into RemoteStorageException.
    return repositoryRegistry.getRepositoryWithFacet( repoId, mainFacet );
  }
}
