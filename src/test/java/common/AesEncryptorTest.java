package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AesEncryptorTest {

    /** DataSyncManager.DB_KEY as the app gives it. */
    private static final String DB_KEY = "";

    private static final String SERVER_TIME = "1700000000";

    @Test
    public void privateStrCarriesTheServerTimeForAHolderOfTheKey() throws Exception {
        String privateStr = new AesEncryptor(DB_KEY).encrypt(SERVER_TIME.getBytes());

        // What the server does with the same key: AES/ECB/PKCS5Padding over the key's bytes,
        // zero-padded to 16.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        byte[] plain = cipher.doFinal(Base64.decode(privateStr, Base64.NO_WRAP));
        assertEquals(SERVER_TIME, new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void privateStrFitsFormFieldsAndTheSignString() {
        String privateStr = new AesEncryptor(DB_KEY).encrypt(SERVER_TIME.getBytes());

        assertTrue(privateStr.matches("[A-Za-z0-9+/=]+"));
        assertEquals(privateStr, new AesEncryptor(DB_KEY).encrypt(SERVER_TIME.getBytes()));
        // Login with an unknown third-party type sends an empty id: the sign is then cut from
        // privateStr written twice, which must reach 47 characters.
        String temp = "" + privateStr;
        if (temp.length() < 47) {
            temp = temp + privateStr;
        }
        assertEquals(47, temp.substring(0, 47).length());
    }
}
