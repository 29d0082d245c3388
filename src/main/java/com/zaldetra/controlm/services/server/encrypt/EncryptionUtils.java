/*
 * Turns secret values into versioned encrypted text and back. encryptSecret picks AES-GCM or
 * AES-CBC from the EM version, prepends a random IV to the cipher text and tags the Base64 with a
 * prefix naming the mode; decryptSecret reads the prefix to choose the mode and splits the IV back
 * off. Both use one AES key, derived once per process from the passphrase.
 * needToUpgradeSecretToLatestEnc tells callers when a stored non-GCM value should be re-encrypted
 * for an EM that reads GCM.
 */
package com.zaldetra.controlm.services.server.encrypt;

import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.controlm.services.server.helpers.VersionHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values of secrets kept in EM, with AES under a key derived from the configured
 * passphrase (property {@value #KEY_PROPERTY} of configuration-api.properties, or environment
 * variable {@value #KEY_ENV}). An encrypted value is text: a format prefix, then the Base64 of the
 * IV and the cipher text. EMs older than {@value #GCM_MIN_EM_VERSION} read AES-CBC only, newer ones
 * get AES-GCM.
 */
public final class EncryptionUtils {

    static final String KEY_PROPERTY = "secrets.encryption.key";
    static final String KEY_ENV = "SECRETS_ENCRYPTION_KEY";
    static final String GCM_MIN_EM_VERSION = "9.0.21.300";

    /**
     * Both prefixes are five characters long, which lets decryptSecret strip either with one
     * length.
     */
    private static final String CBC_PREFIX = "ENC1:";
    private static final String GCM_PREFIX = "ENC2:";
    /**
     * CBC takes an IV of one AES block, 16 bytes; 12 bytes is the common GCM nonce size, and the
     * 128-bit tag is appended to the GCM cipher text.
     */
    private static final int CBC_IV_LENGTH = 16;
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final byte[] KEY_SALT = "controlm-config-secrets".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom random = new SecureRandom();
    /**
     * volatile so the double-checked lazy initialisation in key() publishes a fully built key.
     */
    private static volatile SecretKeySpec key;

    private EncryptionUtils() {
    }

    /**
     * @return the encrypted value in the latest format the given EM version reads
     */
    public static byte[] encryptSecret(String value, String emVersion) throws GeneralSecurityException {
        // A non-negative comparison result, for example an EM version equal to GCM_MIN_EM_VERSION,
        // selects GCM.
        boolean gcm = VersionHelper.compareProductVersion(emVersion, GCM_MIN_EM_VERSION) >= 0;
        byte[] iv = new byte[gcm ? GCM_IV_LENGTH : CBC_IV_LENGTH];
        // Each value gets a fresh random IV, since reusing a GCM nonce under the same key breaks
        // both confidentiality and integrity.
        random.nextBytes(iv);
        Cipher cipher = cipher(gcm, Cipher.ENCRYPT_MODE, iv);
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // The layout is IV then cipher text: a 5-byte value gives 12 + 5 + 16 tag = 33 bytes under
        // GCM, and 16 + 16 padded = 32 bytes under CBC.
        byte[] ivAndEncrypted = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        String text = (gcm ? GCM_PREFIX : CBC_PREFIX) + Base64.getEncoder().encodeToString(ivAndEncrypted);
        // The text is all ASCII (prefix and Base64), so US-ASCII bytes round-trip through
        // decryptSecret.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public static String decryptSecret(byte[] encryptedSecret) throws GeneralSecurityException {
        String text = new String(encryptedSecret, StandardCharsets.US_ASCII);
        boolean gcm;
        if (text.startsWith(GCM_PREFIX)) {
            gcm = true;
        } else if (text.startsWith(CBC_PREFIX)) {
            gcm = false;
        } else {
            throw new GeneralSecurityException("the secret value is not in a known encrypted format");
        }
        // Input that is not valid Base64 makes decode throw IllegalArgumentException rather than
        // GeneralSecurityException.
        byte[] ivAndEncrypted = Base64.getDecoder().decode(text.substring(GCM_PREFIX.length()));
        int ivLength = gcm ? GCM_IV_LENGTH : CBC_IV_LENGTH;
        // Only a value with nothing after the IV is caught here; a wrong key or damaged cipher
        // text fails in doFinal, with AEADBadTagException under GCM.
        if (ivAndEncrypted.length <= ivLength) {
            throw new GeneralSecurityException("the encrypted secret value is truncated");
        }
        Cipher cipher = cipher(gcm, Cipher.DECRYPT_MODE, Arrays.copyOf(ivAndEncrypted, ivLength));
        // doFinal reads from offset ivLength, so the IV is not copied a second time; under GCM the
        // tag is verified here as well.
        byte[] plain = cipher.doFinal(ivAndEncrypted, ivLength, ivAndEncrypted.length - ivLength);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * @return true when the value is not in the latest format and the EM reads the latest one
     */
    public static boolean needToUpgradeSecretToLatestEnc(String encryptedSecret, String emVersion) {
        // A value that already has the GCM prefix never needs an upgrade; any other value does
        // only when the EM version qualifies, by the same test as encryptSecret.
        return !encryptedSecret.startsWith(GCM_PREFIX)
                && VersionHelper.compareProductVersion(emVersion, GCM_MIN_EM_VERSION) >= 0;
    }

    private static Cipher cipher(boolean gcm, int mode, byte[] iv) throws GeneralSecurityException {
        // A new Cipher is built per call, because Cipher instances are not thread safe and each
        // value has its own IV.
        Cipher cipher = Cipher.getInstance(gcm ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding");
        cipher.init(mode, key(), gcm ? new GCMParameterSpec(GCM_TAG_BITS, iv) : new IvParameterSpec(iv));
        return cipher;
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        if (key == null) {
            synchronized (EncryptionUtils.class) {
                if (key == null) {
                    // The settings property wins; a missing or blank one falls back to the
                    // environment variable.
                    Properties properties = EmbeddedJettyBase.getProperties();
                    String passphrase = properties != null ? properties.getProperty(KEY_PROPERTY) : null;
                    if (passphrase == null || passphrase.isBlank()) {
                        passphrase = System.getenv(KEY_ENV);
                    }
                    if (passphrase == null || passphrase.isBlank()) {
                        throw new GeneralSecurityException("no secrets encryption key: set " + KEY_PROPERTY + " in configuration-api.properties or " + KEY_ENV);
                    }
                    // PBKDF2 with 65536 iterations yields 256 bits, an AES-256 key; the fixed salt
                    // makes the same passphrase give the same key on every run, which decrypting
                    // stored values requires.
                    PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), KEY_SALT, 65536, 256);
                    byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                    // The key is assigned only after full derivation, so other threads see either
                    // null or a complete key; the passphrase is read once, so a later change takes
                    // effect only in a new process.
                    key = new SecretKeySpec(keyBytes, "AES");
                }
            }
        }
        return key;
    }
}
