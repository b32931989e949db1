package com.telralix.nexus.pluginkit.support;

import java.util.Base64;

/**
 * Helpers for the tokens plugins hand out.
 */
public class Tokens
{
    /**
     * The bytes as Base64 text that is safe in URLs and user names: '-' and '_' in place of '+' and
     * '/', no padding.
     */
    public static String encodeBase64String(final byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
