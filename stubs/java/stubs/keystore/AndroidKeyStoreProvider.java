/*
 * Stand-in for the Android Keystore, a device part that Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator. Keys live in memory under the alias
 * of the KeyGenParameterSpec (read reflectively: the spec is an Android class) and never leave
 * the provider's map except as the key objects that Cipher uses.
 */
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private final KeyGenerator aes;

    public Generator() throws Exception { aes = KeyGenerator.getInstance("AES", "SunJCE"); }

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        // Only the alias is read from the spec, and every key is 256-bit AES; the Android Keystore
        // instead applies the spec's key size, purposes, block modes and authentication rules.
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
      }
      aes.init(256, random == null ? new SecureRandom() : random);
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }

    @Override protected void engineInit(int size, SecureRandom random) { engineInit(random); }

    @Override protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("Not initialized");
      // A SunJCE key still gives its bytes through getEncoded, unlike an Android Keystore key,
      // which returns null.
      SecretKey key = aes.generateKey();
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Import is refused here, while the Android Keystore accepts secret keys set with
     * KeyProtection.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { unsupported(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { unsupported(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { unsupported(); }
    @Override public void engineStore(OutputStream stream, char[] password) { unsupported(); }

    private static void unsupported() {
      throw new UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyGenerator");
    }
  }
}
