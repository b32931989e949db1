/*
 * Stand-in for the older host's repository API: the Maven coordinates of a file.
 */
package org.sonatype.nexus.proxy.maven.gav;

public class Gav
{
  private final String groupId;

  private final String artifactId;

  private final String version;

  private final String classifier;

  private final String extension;

  private String name;

  private boolean hash;

  private HashType hashType;

  private boolean signature;

  private SignatureType signatureType;

  public enum HashType
  {
    sha1, md5
  }

  public enum SignatureType
  {
    gpg
  }

  /**
   * With the file name and whether the path is a checksum or signature file (and of which kind).
   */
  public Gav(final String groupId, final String artifactId, final String version, final String classifier,
             final String extension, final Integer snapshotBuildNumber, final Long snapshotTimeStamp,
             final String name, final boolean snapshot, final boolean hash, final HashType hashType,
             final boolean signature, final SignatureType signatureType)
  {
    this(groupId, artifactId, version, classifier, extension, snapshotBuildNumber, snapshotTimeStamp, name, hash,
        hashType == null ? null : hashType.name(), signature, signatureType == null ? null : signatureType.name());
    this.name = name;
    this.hash = hash;
    this.hashType = hashType;
    this.signature = signature;
    this.signatureType = signatureType;
  }

  public String getName() {
    return name;
  }

  public boolean isHash() {
    return hash;
  }

  public HashType getHashType() {
    return hashType;
  }

  public boolean isSignature() {
    return signature;
  }

  public SignatureType getSignatureType() {
    return signatureType;
  }

  /**
   * The snapshot, name, hash and signature details are not kept: nothing reads them.
   */
  public Gav(final String groupId, final String artifactId, final String version, final String classifier,
             final String extension, final Integer snapshotBuildNumber, final Long snapshotTimeStamp,
             final String name, final boolean hash, final String hashType, final boolean signature,
             final String signatureType)
  {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.classifier = classifier;
    this.extension = extension;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public String getClassifier() {
    return classifier;
  }

  public String getExtension() {
    return extension;
  }

  /**
   * The version, a timestamped snapshot version (1.0-20240101.120000-3) given as its -SNAPSHOT form.
   */
  public String getBaseVersion() {
    return version == null ? null : version.replaceFirst("-\\d{8}\\.\\d{6}-\\d+$", "-SNAPSHOT");
  }
}
