/*
 * Hashes a secret with SHA-256 over its UTF-8 bytes and returns the digest as 64 lowercase hex
 * characters.
 */
package anz.smasa.ujian.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecurityUtils {
    private SecurityUtils() {}

    /**
     * Token handshake kiosk: SHA-256 dari secret dalam hex huruf kecil, dihitung ulang oleh server.
     */
    public static String getHandshakeHash(String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a signed byte prints the unsigned value, so -1 gives "ff" and 10 gives
                // "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
