/*
 * Keeps the session JSONObject as one AES-GCM encrypted record under "record" in private
 * SharedPreferences. The key lives in the Android Keystore under ALIAS and is created on first
 * use. write stores a Base64 IV and ciphertext pair, and read reverses it. Both methods
 * synchronize on the instance.
 */
package es.lanrelor.saga.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Protects device-local authentication and wallet state. */
final class SessionVault {
  private static final String ALIAS = "gaia-family-session-v1";
  private final SharedPreferences prefs;

  SessionVault(Context context) {
    prefs = context.getSharedPreferences("gaia-family-secure-v1", Context.MODE_PRIVATE);
  }

  private SecretKey key() throws Exception {
    KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore must be loaded before its aliases can be queried.
    keystore.load(null);
    if (!keystore.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
          "AndroidKeyStore");
      // GCM with no padding, matching the "AES/GCM/NoPadding" transformation used by read and
      // write.
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      return generator.generateKey();
    }
    return (SecretKey) keystore.getKey(ALIAS, null);
  }

  synchronized JSONObject read() throws Exception {
    String serialized = prefs.getString("record", null);
    // No record yields an empty object, which signedIn() reads as signed out.
    if (serialized == null) return new JSONObject();
    try {
      JSONObject envelope = new JSONObject(serialized);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
      return new JSONObject(new String(cipher.doFinal(
        Base64.decode(envelope.getString("value"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
    } catch (Exception invalid) {
      // Corrupt local records require a fresh sign in.
      prefs.edit().clear().commit();
      throw new Exception("SESSION_STORAGE_UNAVAILABLE");
    }
  }

  synchronized void write(JSONObject state) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied. The keystore key generates a random one, which getIV() then returns for
    // storage.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    JSONObject envelope = new JSONObject();
    envelope.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
    envelope.put("value", Base64.encodeToString(
      cipher.doFinal(state.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
    // commit() writes synchronously and returns false on failure, which is turned into an
    // exception.
    if (!prefs.edit().putString("record", envelope.toString()).commit())
      throw new Exception("SESSION_STORAGE_UNAVAILABLE");
  }
}
