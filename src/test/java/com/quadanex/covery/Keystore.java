/*
 * Installs a JCA provider named AndroidKeyStore that offers a KeyStore and an AES KeyGenerator,
 * both working over one static map. The generator stores each key it makes under the alias read
 * from its init spec. The app can later load that key through the store by the same alias. Keys
 * outlive each test because the map is static and the provider is added only once.
 */
package com.quadanex.covery;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Android's keystore, which Robolectric lacks: it keeps the secret keys the app generates, by alias, for the life of the process. */
public final class Keystore extends Provider {
    /**
     * Shared by Store and by Generator, so a key generated under an alias is found by the store
     * right away.
     */
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    Keystore() {
        // The JCA creates the mapped classes by name through reflection, which is why Store and
        // Generator are public with no-argument constructors.
        super("AndroidKeyStore", "1.0", "Android keystore of the Robolectric host");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /**
     * The check by name keeps the first provider across repeated Host.prepare calls.
     */
    static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new Keystore()); }

    public static final class Store extends KeyStoreSpi {
        /**
         * Password and chain are ignored: an alias holding a key returns it, and a missing alias
         * returns null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        /**
         * No certificates are kept, so certificate queries answer null or false and certificate
         * entries are refused.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        /**
         * Only the spec form of init sets the alias; the other two forms leave it as it was.
         */
        private String alias;
        private final SecureRandom random = new SecureRandom();

        // The spec is Android's KeyGenParameterSpec, read by name since each Robolectric sandbox loads its own copy.
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try { alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
        }
        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(int size, SecureRandom random) {}
        /**
         * The key size from init is ignored: every key is 32 random bytes, and a new key under the
         * same alias replaces the old one.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }
}
