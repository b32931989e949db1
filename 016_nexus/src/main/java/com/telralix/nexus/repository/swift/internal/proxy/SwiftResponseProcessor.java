package com.telralix.nexus.repository.swift.internal.proxy;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.springframework.stereotype.Component;

/**
 * Processes responses from upstream repositories for proxy operations.
 */
@Named
@Singleton
@Component
public class SwiftResponseProcessor {
    
    private final Gson gson = new Gson();
    
    /**
     * Processes archive response.
     * 
     * @param response HTTP response
     * @param scope Package scope
     * @param packageName Package name
     * @param version Version
     * @return JSON with archive metadata
     */
    public String processArchiveResponse(final HttpResponse response, final String scope, final String packageName, final String version) throws Exception {
        // The whole archive body is consumed to hash it, and the stream is closed afterwards. Only
        // the checksum is kept, not the archive bytes.
        try (InputStream inputStream = response.getEntity().getContent()) {
            // Calculate zip checksum for Swift Package Registry metadata
            String zipHash = calculateSha256(inputStream);
            
                // The checksum is the lowercase hex SHA-256 of the archive bytes exactly as
                // received.
                var resource = Map.of(
                    "name", "source-archive",
                    "type", "application/zip",
                    "checksum", zipHash
                );
                // Map.of rejects null values, so a null version throws NullPointerException. A
                // null scope or name becomes the text "null" in the id. Normally the id looks like
                // "apple.swift-nio".
                var meta = Map.of(
                    "id", scope + "." + packageName,
                    "version", version,
                    "resources", List.of(resource),
                    "metadata", Map.of()
                );
                return gson.toJson(meta);
        }
    }
    
    /**
     * Processes manifest response.
     * 
     * @param response HTTP response
     * @return Manifest content
     */
    public String processManifestResponse(final HttpResponse response) throws IOException {
        // The entire body is read into memory. Any body whose trimmed text starts with "{" is
        // treated as JSON; anything else is returned unchanged.
        String responseContent = EntityUtils.toString(response.getEntity());
        
        // Check if it's a GitHub API JSON response format
        if (responseContent.trim().startsWith("{")) {
            // Parse JSON response from GitHub API
            Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> fileMeta = gson.fromJson(responseContent, mapType);
            // If "content" is present but is not a string, the cast throws ClassCastException.
            String encodedContent = (String) fileMeta.get("content");
            
            if (encodedContent == null) {
                throw new IOException("No content field in GitHub API response");
            }
            
            // Decode Base64 content after stripping all whitespace
            byte[] decodedBytes = Base64.getDecoder().decode(encodedContent.replaceAll("\\s", ""));
            // The decoded bytes are always read as UTF-8.
            return new String(decodedBytes, StandardCharsets.UTF_8);
        } else {
            // Response is already raw manifest content
            return responseContent;
        }
    }
    
    /**
     * Calculate SHA-256 checksum for data.
     * 
     * @param inputStream Input stream to hash
     * @return Hex-encoded SHA-256 checksum
     */
    private String calculateSha256(InputStream inputStream) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(HashAlgorithm.SHA256.name());
        
        // Only the bytesRead bytes of each read are hashed, so short reads are handled. A return
        // of -1 marks the end of the stream.
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            digest.update(buffer, 0, bytesRead);
        }
        byte[] hashBytes = digest.digest();
        
        // Convert to hex
        StringBuilder hexString = new StringBuilder();
        for (byte b : hashBytes) {
            // %02x writes each byte as two unsigned hex digits, negative bytes included, so the
            // 32-byte digest gives 64 characters.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }
}
