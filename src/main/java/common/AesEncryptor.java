package common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key as given, for the privateStr of login, register, password reset and
 * third-party sign-in: AES/ECB/PKCS5Padding (no IV travels with the request, so the receiver needs
 * only the key), output as Base64 text without line breaks so it can go into form fields, JSON and
 * the sign string. The key's UTF-8 bytes are used as they are when they are 16, 24 or 32 long;
 * otherwise they are padded with zero bytes to the next of those lengths (cut at 32).
 */
public class AesEncryptor {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final SecretKeySpec keySpec;

    public AesEncryptor(String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        int length = keyBytes.length <= 16 ? 16 : (keyBytes.length <= 24 ? 24 : 32);
        this.keySpec = new SecretKeySpec(Arrays.copyOf(keyBytes, length), "AES");
    }

    public String encrypt(byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Every Java and Android runtime provides this transformation.
            throw new IllegalStateException(e);
        }
    }
}
