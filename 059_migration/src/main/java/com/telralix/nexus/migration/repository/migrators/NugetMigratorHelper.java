/*
 * Reads NuGet package metadata from a migrated blob by parsing the blob's stream with
 * NugetPackageUtils.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.io.InputStream;
import java.util.Map;

import org.sonatype.nexus.repository.view.payloads.TempBlob;

public class NugetMigratorHelper {
    public static Map<String, String> getMetadata(TempBlob blob, ChangeEntryXO change) {
        String assetPath = change.getChange().getPath();
        // The stream is closed after parsing, and any failure to open or parse it is rethrown as a
        // RuntimeException that names the change's path.
        try (InputStream inputStream = blob.get()) {
            return NugetPackageUtils.packageMetadata(inputStream);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get metadata for asset: " + assetPath, e);
        }
    }
}
