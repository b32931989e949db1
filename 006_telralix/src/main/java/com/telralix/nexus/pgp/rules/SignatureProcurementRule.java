/*
 * Procurement rule that approves or disapproves a requested artifact by its PGP signature.
 * evaluate skips checksum, signature and maven-metadata.xml paths, then validateSignature fetches
 * the artifact and the same path plus .asc from the repository that ProcurementManager names as
 * target, and hands both streams to PGPKeyManager.validateSignature. The rule's requireSignature
 * property decides whether a missing signature is passed on as ignorable. peek returns null, so
 * decisions come only from evaluate.
 */
package com.telralix.nexus.pgp.rules;

import com.telralix.nexus.pgp.PGPKeyManager;
import com.telralix.nexus.pgp.PGPValidationFailure;
import com.telralix.nexus.pgp.PGPValidationResult;
import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.Resolution;
import com.telralix.nexus.procurement.rules.AbstractProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.codehaus.plexus.util.IOUtil;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class SignatureProcurementRule
    extends AbstractProcurementRule
{
  private final PGPKeyManager pgpKeyManager;

  private final ProcurementManager procurementManager;


  public SignatureProcurementRule(final String id, final ArtifactCoordinate artifact, final RuleType type,
                                  final Map<String, String> properties, final PGPKeyManager pgpKeyManager,
                                  final ProcurementManager procurementManager)
  {
    super(id, type, artifact, properties);

    this.pgpKeyManager = pgpKeyManager;
    this.procurementManager = procurementManager;
  }
  @Override
  public Resolution peek(final Repository repository, final ResourceStoreRequest request)
  {
    return null;
  }

  @Override
  public Resolution evaluate(final Repository repository, final ResourceStoreRequest request)
    throws Exception
  {
    // Parse Properties.
    final boolean requireSignature = Boolean.parseBoolean(getProperties().get(SignatureRuleTypeConst.REQUIRE_SIGNATURE_KEY));

    boolean signatureIsValid = false;

    // Example: /g/a/1.0/a-1.0.jar is checked, while a-1.0.jar.asc, a-1.0.jar.sha1 and
    // maven-metadata.xml are approved directly, so signature and checksum files never need
    // signatures of their own.
    boolean shouldCheck = !request.getRequestPath().endsWith(".asc") && !request.getRequestPath().endsWith(
        ".sha1") && !request.getRequestPath().endsWith(
        ".md5") && !request.getRequestPath().endsWith("maven-metadata.xml");

    if (shouldCheck) {
      // Passes !requireSignature: with the property unset or any value other than true,
      // Boolean.parseBoolean returns false, so ignoreMissingSignatures is true.
      PGPValidationResult result = validateSignature(repository, request, !requireSignature);
      signatureIsValid = result.isSignatureValid();
      if (signatureIsValid) {
        return Resolution.APPROVED;
      } else {
        return Resolution.DISAPPROVED;
      }
    } else {
      return Resolution.APPROVED;
    }
  }

  /**
   * Loads the content and signature from the repository, and validates the signature.
   */
  protected PGPValidationResult validateSignature(final Repository repository,
                                                  final ResourceStoreRequest request,
                                                  final boolean ignoreMissingSignatures)
      throws Exception
  {
    InputStream contentStream = null;
    InputStream signatureStream = null;

    try {
      // Get the Artifact
      ResourceStoreRequest artifactRequest = new ResourceStoreRequest(request.getRequestPath(), false);
      // Both derived requests get the incoming request's context as their parent, keeping them
      // tied to the caller's request.
      artifactRequest.getRequestContext().setParentContext(request.getRequestContext());

      // Get the Signature
      ResourceStoreRequest signatureRequest = new ResourceStoreRequest(request.getRequestPath()
          + ".asc", false);
      signatureRequest.getRequestContext().setParentContext(request.getRequestContext());

      // Retrieve the actual content stream from the repository using the request.
      try {
        contentStream = getStreamFromRequestFromTarget(repository, artifactRequest);
      }
      catch (ItemNotFoundException e) {
        // A missing or non-file artifact ends validation with INTERNAL_ERROR; the finally block
        // still runs.
        return PGPValidationResult.newFailure(PGPValidationFailure.INTERNAL_ERROR, e.getMessage());
      }
      try {
        signatureStream = getStreamFromRequestFromTarget(repository, signatureRequest);
      }
      catch (ItemNotFoundException e) {
        // A missing signature is not an error here: the key manager receives a null stream
        // together with the ignoreMissingSignatures flag.
        signatureStream = null;
      }

      // ready to verify
      return pgpKeyManager.validateSignature(contentStream, signatureStream, ignoreMissingSignatures, request.getRequestPath());
    }
    finally {
      // Runs on every exit path, including the early return and thrown exceptions, so neither
      // opened stream is left open.
      IOUtil.close(contentStream);
      IOUtil.close(signatureStream);
    }
  }

  protected InputStream getStreamFromRequestFromTarget(final Repository repository, final ResourceStoreRequest request)
      throws ItemNotFoundException, IllegalOperationException, StorageException, AccessDeniedException,
             IOException, ConfigurationException
  {
    // Items are read from the target repository that ProcurementManager maps the given one to, not
    // from the given repository directly.
    Repository targetRepository = this.procurementManager.getTargetRepository(repository);
    StorageItem item = targetRepository.retrieveItem(request);

    if (item instanceof StorageFileItem) {
      return ((StorageFileItem) item).getInputStream();
    }

    // Items that are not files are reported as not found, so validateSignature treats them like
    // absent content.
    throw new ItemNotFoundException(request, repository);
  }

}
