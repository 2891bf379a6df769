/*
 * Registers a JCA provider named AndroidKeyStore that serves RSA pairs made by the JDK's own RSA
 * generator. Generated pairs go into one static map, which every KeyStore instance of the provider
 * reads, lists and deletes from. install() must run before the app asks for AndroidKeyStore.
 */
package com.welvonix.host;

// Stand-in for Android's "AndroidKeyStore" JCA provider: it lives in the device's keystore service,
// which the JVM (Robolectric) lacks. Keys are real software RSA pairs made by the JDK's generator
// and kept in memory for the process. The host (tests, the start command) calls install().

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** Android's size for RSA when the spec gives none. */
    private static final int DEFAULT_RSA_KEY_SIZE = 2048;

    /**
     * Entries last only as long as the process, unlike Android, where AndroidKeyStore keys survive
     * app restarts.
     */
    private static final Map<String, StoredEntry> ENTRIES = new ConcurrentHashMap<>();

    private static final class StoredEntry {
        final KeyStore.PrivateKeyEntry entry;
        final Date created;

        StoredEntry(KeyStore.PrivateKeyEntry entry, Date created) {
            this.entry = entry;
            this.created = created;
        }
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for Android's AndroidKeyStore");
        putService(new SpiService(this, "KeyStore", NAME, KeyStoreSpiImpl.class.getName()) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new KeyStoreSpiImpl();
            }
        });
        putService(new SpiService(this, "KeyPairGenerator", "RSA", RsaKeyPairGeneratorSpi.class.getName()) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new RsaKeyPairGeneratorSpi();
            }
        });
    }

    private static class SpiService extends Provider.Service {
        SpiService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }
    }

    /**
     * Registers the provider once. A provider of this name from another class loader (an earlier
     * Robolectric sandbox) is replaced, so the entries in use are this class's.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Drops every stored key pair, like a fresh install of the app. */
    public static void clearEntries() {
        ENTRIES.clear();
    }

    /** Holds only the public key; nothing signs it and it has no encoded form. */
    static final class PublicKeyCertificate extends Certificate {
        private static final long serialVersionUID = 1L;

        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super(NAME);
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("no encoded form");
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("not signed");
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
        }
    }

    static final class KeyStoreSpiImpl extends KeyStoreSpi {

        /**
         * The stream is ignored here, whereas Android throws if the stream is not null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Entries live in memory; there is nothing to read.
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be written to a stream");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            StoredEntry stored = ENTRIES.get(alias);
            return stored == null ? null : stored.entry;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoredEntry stored = ENTRIES.get(alias);
            return stored == null ? null : stored.entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredEntry stored = ENTRIES.get(alias);
            return stored == null ? null : stored.entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoredEntry stored = ENTRIES.get(alias);
            return stored == null ? null : stored.entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredEntry stored = ENTRIES.get(alias);
            return stored == null ? null : new Date(stored.created.getTime());
        }

        /**
         * Android can import keys and trusted certificates, for example through setEntry with
         * KeyProtection; this store refuses every import, and engineIsCertificateEntry is always
         * false.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Only keys made by the AndroidKeyStore generator are stored");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Only keys made by the AndroidKeyStore generator are stored");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Only keys made by the AndroidKeyStore generator are stored");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, StoredEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().entry.getCertificate() == cert) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    static final class RsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec naming the alias");
        }

        /**
         * Reads android.security.keystore.KeyGenParameterSpec by its getters, so the provider works
         * whichever class loader (Robolectric sandbox or not) loaded it and the android classes.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params == null
                    || !"android.security.keystore.KeyGenParameterSpec".equals(params.getClass().getName())) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            String specAlias;
            int specKeySize;
            try {
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getKeySize = params.getClass().getMethod("getKeySize");
                specAlias = (String) getAlias.invoke(params);
                specKeySize = (Integer) getKeySize.invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("Unreadable KeyGenParameterSpec", e);
            }
            if (specAlias == null || specAlias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no alias");
            }
            alias = specAlias;
            keySize = specKeySize > 0 ? specKeySize : DEFAULT_RSA_KEY_SIZE;
            this.random = random;
        }

        /** Makes the pair with the JDK's RSA generator and stores it under the alias, replacing any entry. */
        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("KeyPairGenerator not initialized with a KeyGenParameterSpec");
            }
            KeyPairGenerator software = softwareRsaGenerator();
            if (random != null) {
                software.initialize(keySize, random);
            } else {
                software.initialize(keySize);
            }
            KeyPair pair = software.generateKeyPair();
            KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(
                    pair.getPrivate(), new Certificate[] {new PublicKeyCertificate(pair.getPublic())});
            ENTRIES.put(alias, new StoredEntry(entry, new Date()));
            return pair;
        }

        private static KeyPairGenerator softwareRsaGenerator() {
            for (Provider p : Security.getProviders("KeyPairGenerator.RSA")) {
                if (!NAME.equals(p.getName())) {
                    try {
                        return KeyPairGenerator.getInstance("RSA", p);
                    } catch (NoSuchAlgorithmException e) {
                        // Try the next provider.
                    }
                }
            }
            throw new IllegalStateException("No software RSA key pair generator");
        }
    }
}
