package com.hp.sdn.app.sentinel.lic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts the stored feed key for this install. The stored key is Base64 of a 12-byte IV
 * followed by the AES/GCM ciphertext and tag; the AES key is the first 16 bytes of the SHA-256
 * of the install id.
 */
public final class TPKeyDecryptor {
    private static final Logger logger = LoggerFactory.getLogger(TPKeyDecryptor.class);

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private TPKeyDecryptor() {
    }

    /**
     * Returns the key in clear, or null when the key is null/empty or does not decrypt for this
     * install.
     */
    public static String decrypt(String key, String installId) {
        if (key == null || key.isEmpty())
            return null;
        try {
            byte[] in = Base64.getDecoder().decode(key.trim());
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(installId.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
                    new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] out = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.debug("Key does not decrypt for this install: {}", e.toString());
            return null;
        }
    }
}
