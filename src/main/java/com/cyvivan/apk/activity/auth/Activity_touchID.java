/*
 * Gates the user behind a fingerprint check. setUpViewAndData first checks that the device can
 * verify a fingerprint. It then creates an AES key in the Android keystore that needs user
 * authentication and sets up an encrypting cipher with it; a null cipher means no check is
 * possible. onResume starts a fingerprint scan bound to that cipher and onPause cancels it, so a
 * scan runs only while the screen is in front. A match calls onAuthSucceeded, which finishes the
 * activity; errors, failed attempts and hints are shown in msgTextView.
 */
package com.cyvivan.apk.activity.auth;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;

import event.MessageEvent;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Fingerprint gate. Back is swallowed, and the screen finishes only after a successful match, unless
 * the device cannot check a fingerprint.
 */
public class Activity_touchID extends Activity_base {



  /**
   * createKey stores the key under this alias and initCipher reads it back by the same alias, so
   * createKey must run first; it is also where keyStore is loaded.
   */
  private static final String KEY_ALIAS = "default_key";

  private CancellationSignal cancellationSignal;
  private FingerprintManager fingerprintManager;
  private Cipher cipher;
  KeyStore keyStore;

  @BindView(R.id.touch_id_info_tv)
  TextView msgTextView;

  private boolean authenticated = false;


  /**
   * AES/CBC/PKCS7 must match the block mode and padding allowed when the key was built, or init
   * fails. Any failure, such as a missing key, is rethrown unchecked and aborts setup.
   */
  @TargetApi(23)
  private void initCipher() {
    try {
      SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
      cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
              + KeyProperties.BLOCK_MODE_CBC + "/"
              + KeyProperties.ENCRYPTION_PADDING_PKCS7);

      cipher.init(Cipher.ENCRYPT_MODE, key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * setUserAuthenticationRequired(true) makes the key usable only after the user authenticates,
   * which is why the cipher is handed to the fingerprint check as its crypto object.
   */
  @TargetApi(23)
  private void createKey() {
    // 产生新的Key
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
      builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
              .setUserAuthenticationRequired(true)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
      keyGenerator.init(builder.build());
      keyGenerator.generateKey();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  private void authenticateFingerprint(Cipher cipher) {
    // A fresh signal for each scan lets cancelAuth stop exactly this scan.
    cancellationSignal = new CancellationSignal();
    // Flags 0 and a null handler mean the callbacks run on the main looper, so they can update
    // msgTextView directly.
    fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0,
            new FingerprintManager.AuthenticationCallback() {

              @Override
              public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // The system's error text is shown and no new scan is started here; the next
                // onResume starts one.
                msgTextView.setText(errString);
              }

              @Override
              public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                onAuthSucceeded();
              }

              @Override
              public void onAuthenticationFailed() {
                msgTextView.setText("指纹认证失败，请再试一次");
              }

              @Override
              public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                msgTextView.setText(helpString);
              }
            }, null);
  }

  private void cancelAuth() {
    // Resets only when a scan was started, so calling it with no scan running does nothing.
    if (cancellationSignal != null) {
      cancellationSignal.cancel();
      cancellationSignal = null;
      authenticated = false;
    }
  }

  public void onAuthSucceeded() {
    authenticated = true;
    finish();
  }

  /**
   * Three checks run in order: sensor hardware, secure lock screen, enrolled fingerprint. The
   * first one that fails shows its toast and returns false.
   */
  public boolean checkFingerprintAvailable() {
    KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
    fingerprintManager = getSystemService(FingerprintManager.class);
    if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
      Toast.makeText(this, "您的手机不支持指纹功能", Toast.LENGTH_SHORT).show();
      return false;
    }

    if (!keyguardManager.isKeyguardSecure()) {
      Toast.makeText(this, "您还未设置锁屏，请先设置锁屏并添加一个指纹", Toast.LENGTH_SHORT).show();
      return false;

    }

    if (!fingerprintManager.hasEnrolledFingerprints()) {
      Toast.makeText(this, "您至少需要在系统设置中添加一个指纹", Toast.LENGTH_SHORT).show();
      return false;

    }
    return true;
  }

  @Override
  public void getMsgDone(MessageEvent msg) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Override
  protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
    setContentView(R.layout.activity_touch_id);
    // When the check fails, cipher stays null, so onResume starts no scan and Back is not
    // swallowed.
    if (checkFingerprintAvailable()) {
      createKey();
      initCipher();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes Back so this screen cannot be left without authenticating, while a fingerprint can
    // be checked at all.
    if (keyCode == KeyEvent.KEYCODE_BACK && cipher != null) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancelling on pause stops the sensor while the screen is hidden; onResume starts a new scan.
    cancelAuth();
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.M)
  public void onResume() {
    super.onResume();
    // Scans only when setup produced a cipher, on each resume.
    if (cipher != null) {
      authenticateFingerprint(cipher);
    }

  }
}
