/*
 * Collects the HuggingFace route templates, path-variable names and response header names, and
 * maps each route template to the AssetKind it serves. Templates use {name:regex} variables: [^/]+
 * captures one segment, while {path:.+} spans slashes, so a resolved file may sit in
 * subdirectories. PATH_TO_KIND is built with Map.ofEntries, so it is immutable and a duplicate
 * template key would fail class initialization. isMetadata treats every kind except FILE as
 * metadata.
 */
package com.telralix.nexus.repository.huggingface.util;

import com.telralix.nexus.repository.huggingface.AssetKind;

import java.util.List;
import java.util.Map;

public class HuggingFacePaths {

    //region URL Patterns

    public static final String PATH_COLLECTIONS = "/api/collections";
    /**
     * Collection lookups map to COLLECTIONS whether or not namespace and repoId are given.
     */
    public static final String PATH_COLLECTION = "/api/collections/{namespace:[^/]+}/{repoId:[^/]+}";

    public static final String PATH_MODELS = "/api/models";
    /**
     * Maps to REVISION in PATH_TO_KIND, the same kind as an explicit revision route, though no
     * revision segment is captured.
     */
    public static final String PATH_MODELS_WITH_NAMESPACE_REPOID =
        "/api/models/{namespace:[^/]+}/{repoId:[^/]+}";

    public static final String PATH_MODEL_REVISION =
        "/api/models/{namespace:[^/]+}/{repoId:[^/]+}/revision/{revision:[^/]+}";

    /**
     * Example: "/api/models/bert/revision/main" matches this template with repoId bert, not
     * PATH_MODEL_REVISION, which needs two segments before "/revision/".
     */
    public static final String PATH_MODEL_WITHOUT_NAMESPACE_REVISION =
        "/api/models/{repoId:[^/]+}/revision/{revision:[^/]+}";

    public static final String PATH_DATASETS = "/api/datasets";

    public static final String PATH_DATASET_REVISION =
        "/api/datasets/{namespace:[^/]+}/{repoId:[^/]+}/revision/{revision:[^/]+}";

    public static final String PATH_DATASET_WITHOUT_NAMESPACE_REVISION =
        "/api/datasets/{repoId:[^/]+}/revision/{revision:[^/]+}";

    public static final String PATH_SPACES = "/api/spaces";

    public static final String PATH_SPACE_REVISION =
        "/api/spaces/{namespace:[^/]+}/{repoId:[^/]+}/revision/{revision:[^/]+}";

    public static final String PATH_SPACE_WITHOUT_NAMESPACE_REVISION =
        "/api/spaces/{repoId:[^/]+}/revision/{revision:[^/]+}";


    /**
     * Example: "/acme/model/resolve/main/sub/w.bin" yields namespace acme, repoId model, slug main
     * and path sub/w.bin.
     */
    public static final String PATH_MODEL_RESOLVE =
        "/{namespace:[^/]+}/{repoId:[^/]+}/resolve/{slug:[^/]+}/{path:.+}";

    public static final String PATH_MODEL_RESOLVE_WITHOUT_NAMESPACE =
        "/{repoId:[^/]+}/resolve/{slug:[^/]+}/{path:.+}";

    public static final String PATH_DATASET_RESOLVE =
        "/datasets/{namespace:[^/]+}/{repoId:[^/]+}/resolve/{slug:[^/]+}/{path:.+}";

    public static final String PATH_DATASET_RESOLVE_WITHOUT_NAMESPACE =
        "/datasets/{repoId:[^/]+}/resolve/{slug:[^/]+}/{path:.+}";

    public static final String PATH_SPACE_RESOLVE =
        "/spaces/{namespace:[^/]+}/{repoId:[^/]+}/resolve/{slug:[^/]+}/{path:.+}";

    public static final String PATH_SPACE_RESOLVE_WITHOUT_NAMESPACE =
        "/spaces/{repoId:[^/]+}/resolve/{slug:[^/]+}/{path:.+}";

    /**
     * Account lookup route; it has no entry in PATH_TO_KIND.
     */
    public static final String WHOAMI = "/api/whoami-v2";

    //endregion

    //region Path Params

    public static final String NAMESPACE = "namespace";
    /**
     * Values must equal the variable names inside the templates above; the repository variable is
     * "repoId", not "repo".
     */
    public static final String REPO = "repoId";
    public static final String SLUG = "slug";
    public static final String REVISION = "revision";
    public static final String PATH = "path";

    //endregion

    //region Headers

    public static final String X_LINKED_SIZE = "X-Linked-Size";
    public static final String X_LINKED_ETAG = "X-Linked-Etag";
    public static final String X_REPO_COMMIT = "X-Repo-Commit";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * Immutable list of the four header names in declaration order.
     */
    public static final List<String> HEADERS = List.of(
        X_LINKED_SIZE,
        X_LINKED_ETAG,
        X_REPO_COMMIT,
        CONTENT_DISPOSITION
    );

    //endregion

    public static final Map<String, AssetKind> PATH_TO_KIND = Map.ofEntries(

        // Collections
        Map.entry(PATH_COLLECTION, AssetKind.COLLECTIONS),
        Map.entry(PATH_COLLECTIONS, AssetKind.COLLECTIONS),

        // Datasets
        Map.entry(PATH_DATASET_REVISION, AssetKind.REVISION),
        Map.entry(PATH_DATASET_WITHOUT_NAMESPACE_REVISION, AssetKind.REVISION),
        Map.entry(PATH_DATASETS, AssetKind.DATASETS),

        // Models
        Map.entry(PATH_MODEL_REVISION, AssetKind.REVISION),
        Map.entry(PATH_MODEL_WITHOUT_NAMESPACE_REVISION, AssetKind.REVISION),
        Map.entry(PATH_MODELS, AssetKind.MODELS),
        Map.entry(PATH_MODELS_WITH_NAMESPACE_REPOID, AssetKind.REVISION),

        // Spaces
        Map.entry(PATH_SPACE_REVISION, AssetKind.REVISION),
        Map.entry(PATH_SPACE_WITHOUT_NAMESPACE_REVISION, AssetKind.REVISION),
        Map.entry(PATH_SPACES, AssetKind.SPACES),

        // File
        Map.entry(PATH_DATASET_RESOLVE, AssetKind.FILE),
        Map.entry(PATH_DATASET_RESOLVE_WITHOUT_NAMESPACE, AssetKind.FILE),
        Map.entry(PATH_SPACE_RESOLVE, AssetKind.FILE),
        Map.entry(PATH_SPACE_RESOLVE_WITHOUT_NAMESPACE, AssetKind.FILE),
        Map.entry(PATH_MODEL_RESOLVE, AssetKind.FILE),
        Map.entry(PATH_MODEL_RESOLVE_WITHOUT_NAMESPACE, AssetKind.FILE)
    );

    /**
     * Only static members; the private constructor blocks instantiation.
     */
    private HuggingFacePaths() {

    }

    public static boolean isMetadata(AssetKind assetKind) {
        // Compares by identity, so a null kind counts as metadata.
        return AssetKind.FILE != assetKind;
    }
}
