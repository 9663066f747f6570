package com.garrotia.getdown.launcher;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Loads the client certificate key store and delegates its calls
 * to the default {@link X509KeyManager}.
 */
public class SSLKeyManager extends SSLManager implements X509KeyManager {

    /** the default key store file name */
    public static final String cKEYSTORE_FILENAME = "sslclientcerts.jks";

    /** the default trusted cert store file name */
    public static final String cMANDATORY_KEYSTORE_FILENAME = "mandatorycacerts.jks";

    /** Default password of a key store */
    private static final String cKEYSTORE_PASSWORD = KeyStoreHelper.cKEYSTORE_DEFAULT_PASSWORD;

    /** {@link System} property to set the key store type (java default is 'javax.net.ssl.keyStoreType') */
    private static final String cPROPERTY_KEYSTORE_TYPE = "app.javax.net.ssl.keyStoreType";

    /** {@link System} property to set the key store file (java default is 'javax.net.ssl.keyStore') */
    private static final String cPROPERTY_KEYSTORE_FILENAME = "app.javax.net.ssl.keyStore";

    /** {@link System} property to set the key store password (java default is 'javax.net.ssl.keyStorePassword') */
    private static final String cPROPERTY_KEYSTORE_PASSWORD = "app.javax.net.ssl.keyStorePassword";

    /** The standard key manager */
    private X509KeyManager iStandardKeyManager;

    /**
     * Constructor with a key store file.
     *
     * @param aKeyStoreFile The optional key store file; if the file does not exist it is ignored
     * @param aPassword     The password
     * @throws IOException              If a read access error occurs during loading key store
     * @throws NoSuchAlgorithmException If the decryption algorithm of the key store is not supported or no key manager is available
     * @throws CertificateException     If an error with the certificate of the loaded key store occurs
     * @throws KeyStoreException        If a key store error occurs
     * @throws UnrecoverableKeyException        If the key cannot be recovered
     */
    private SSLKeyManager(Optional<File> aKeyStoreFile, Optional<String> aPassword)
        throws IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyStoreException
    {
        // The platform's default key manager algorithm is used.
        KeyManagerFactory tFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        // set default password
        char[] tPassword = aPassword.isPresent() ? aPassword.get().toCharArray() : null;

        // load key store
        Optional<KeyStore> tKeyStore = Optional.empty();
        // Without a file, or when load finds none, tKeyStore stays empty and the else branch runs.
        if (aKeyStoreFile.isPresent()) {
            tKeyStore = KeyStoreHelper.load(aKeyStoreFile.get(), aPassword);
        }

        if (tKeyStore.isPresent()) {
            // The same password opens the store and recovers its keys. Keys protected by a
            // different password fail with UnrecoverableKeyException.
            tFactory.init(tKeyStore.get(), tPassword);

            // The system properties are set only when a store was actually loaded.
            registerKeyStore(aKeyStoreFile.get(), aPassword);
        }
        else {
            // Initialized with no key store, so this file supplies no client certificate.
            tFactory.init(null, null);
        }

        // find the default key manager
        KeyManager[] tKeyManagers = tFactory.getKeyManagers();

        // Guards the index below, which would otherwise fail on an empty array.
        if (tKeyManagers.length == 0) {
            throw new NoSuchAlgorithmException("no key manager found");
        }

        // The first manager must be an X509KeyManager, or the cast throws ClassCastException.
        this.iStandardKeyManager = (X509KeyManager) tKeyManagers[0];
    }

    /**
     * Creates a default {@link SSLKeyManager}.
     *
     * @throws IOException              If a read access error occurs during loading key store
     * @throws NoSuchAlgorithmException If the decryption algorithm of the key store is not supported or no key manager is available
     * @throws CertificateException     If an error with the certificate of the loaded key store occurs
     * @throws KeyStoreException        If a key store error occurs
     * @throws UnrecoverableKeyException        If the key cannot be recovered
     */
    public static SSLKeyManager create()
        throws IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyStoreException
    {
        // The file path is <metaDir>/security/sslclientcerts.jks. The password is always the
        // default one.
        Optional<File> tKeyStoreFile = Optional.empty();
        File tSSLKeyStoreFile = getKeyStoreFile();
        if (tSSLKeyStoreFile.exists()) {
            tKeyStoreFile = Optional.of(tSSLKeyStoreFile);
        }
        return new SSLKeyManager(tKeyStoreFile, Optional.of(cKEYSTORE_PASSWORD));
    }

    /**
     * Registers key store properties to 'System' environment, so secure connection opened for file or http downloads can use the modified key store.
     *
     * @param aKeyStoreFile The key store file (required and must exist)
     * @param aPassword The password (optional)
     */
    public void registerKeyStore(File aKeyStoreFile, Optional<String> aPassword) {
        // Uses the "app." prefixed names, so the standard javax.net.ssl properties stay untouched.
        // The path is stored with forward slashes.
        System.setProperty(cPROPERTY_KEYSTORE_TYPE, KeyStoreHelper.cKEYSTORE_DEFAULT_TYPE);
        System.setProperty(cPROPERTY_KEYSTORE_FILENAME, getPathOSIndependent(aKeyStoreFile));

        if (aPassword.isPresent()) {
            System.setProperty(cPROPERTY_KEYSTORE_PASSWORD, aPassword.get());
        }
        else {
            // Cleared so that a password from an earlier registration does not remain next to a
            // new file.
            System.clearProperty(cPROPERTY_KEYSTORE_PASSWORD);
        }
    }

    /**
     * Gets the key store file.
     *
     * @return  The file to the key store
     */
    public static File getKeyStoreFile() {
        return new File(getSecurityPath(), cKEYSTORE_FILENAME);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Every X509KeyManager call below is passed unchanged to the factory's manager.
        return iStandardKeyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return iStandardKeyManager.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return iStandardKeyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return iStandardKeyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return iStandardKeyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return iStandardKeyManager.getPrivateKey(alias);
    }
}
