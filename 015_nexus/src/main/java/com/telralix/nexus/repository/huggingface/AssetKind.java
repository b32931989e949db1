package com.telralix.nexus.repository.huggingface;

/**
 * What a HuggingFace hub path serves: listings of collections, datasets, models or spaces, a repository's
 * revision (its file list at a commit), or a file of a repository.
 */
public enum AssetKind
{
  COLLECTIONS,
  DATASETS,
  MODELS,
  SPACES,
  REVISION,
  FILE
}
