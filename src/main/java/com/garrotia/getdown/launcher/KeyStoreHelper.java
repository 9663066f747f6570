package com.garrotia.getdown.launcher;

import com.garrotia.getdown.Log;
import com.garrotia.getdown.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Utilities for keystore manipulation.
 */
public class KeyStoreHelper {

    /**
     * Keystore default type.
     */
    public static final String cKEYSTORE_DEFAULT_TYPE = "jks";

    /**
     * Default password.
     */
    public static final String cKEYSTORE_DEFAULT_PASSWORD = "changeit";

    /**
     * Default Security Provider.
     */
    public static final String cKEYSTORE_DEFAULT_SECURITY_PROVIDER = "SUN";

    /**
     * Security dir.
     */
    public static final String cKEYSTORE_SECURITY_DIR = "security";

    /**
     * Constructor
     */
    private KeyStoreHelper() {

        // Guards against instantiation, even through reflection, since this class only holds
        // static helpers.
        throw new AssertionError();
    }

    /**
     * Loads a key store with an optional given password.
     *
     * @param aKeyStoreFile The key store file
     * @param aPassword     The optional password
     * @return The loaded key store; or empty if the file does not exist
     * @throws IOException              If the key store cannot be read
     * @throws NoSuchAlgorithmException If the decryption algorithm of the key store is not supported
     * @throws CertificateException     If a certificate in the key store cannot be loaded
     * @throws KeyStoreException        If a general key store exception occurs
     */
    public static Optional<KeyStore> load(File aKeyStoreFile, Optional<String> aPassword)
        throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException
    {
        // A missing file gives an empty result, not an exception. A file that exists but cannot be
        // read or decrypted throws.
        if (aKeyStoreFile.exists()) {
            KeyStore tKeyStore = produceKeyStoreInstance();
            // With no password, KeyStore.load skips the integrity check but still reads the
            // entries.
            char[] tPassword = aPassword.isPresent() ? aPassword.get().toCharArray() : null;
            // The stream is closed on success and on failure.
            try (InputStream tKeyStoreIn = new FileInputStream(aKeyStoreFile)) {
                tKeyStore.load(tKeyStoreIn, tPassword);

                Log.log.info("Keystore \"" + aKeyStoreFile + "\" successfully opened.");
                return Optional.of(tKeyStore);
            }
        }
        return Optional.empty();
    }

    /**
     * Stores a key store w/ a given optional password.
     *
     * @param aKeyStoreFile The key store file
     * @param aKeyStore     The key store to be stored
     * @param aPassword     The optional password
     * @throws KeyStoreException        If the key store is not initialized
     * @throws IOException              If the keystore can not be written to the given file
     * @throws NoSuchAlgorithmException If the encryption algorithm of the key store is not supported
     * @throws CertificateException     If a certificate in the key store cannot be stored
     */
    public static void store(File aKeyStoreFile, KeyStore aKeyStore, Optional<String> aPassword)
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
    {
        char[] tPassword = aPassword.isPresent() ? aPassword.get().toCharArray() : null;
        // The store is written to memory first, so an existing file is replaced only once the
        // store has succeeded.
        ByteArrayOutputStream tKeyStoreOut = new ByteArrayOutputStream();
        aKeyStore.store(tKeyStoreOut, tPassword);
        Files.write(aKeyStoreFile.toPath(), tKeyStoreOut.toByteArray());
        Log.log.info("Keystore \"" + aKeyStoreFile + "\" successfully stored.");
    }

    /**
     * Merge the 'aSourceKeyStore' into the 'aTargetKeyStore', i.e. import all new certs of the source key store to the target key store.
     *
     * @param aSourceKeyStore   The source key store
     * @param aSourcePassword   The password of the source key store
     * @param aTargetKeyStore   The target key store
     * @param aTargetPassword   The password of the target key store
     * @param aAliasBaseName    The base alias name to granted target aliases are unique
     * @throws KeyStoreException                If the key store is not initialized
     * @throws NoSuchAlgorithmException         If the algorithm for checking the integrity of the key store cannot be found
     * @throws UnrecoverableKeyException        If a private could not be during instantiating
     * @throws CertificateEncodingException     If a problem with the certificates occures
     */
    public static boolean mergeKeyStore(
                                        KeyStore aSourceKeyStore,
                                        Optional<String> aSourcePassword,
                                        KeyStore aTargetKeyStore,
                                        Optional<String> aTargetPassword,
                                        String aAliasBaseName)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateEncodingException
    {
        // Returns true if at least one entry was added to the target.
        boolean tChanged = false;
        Enumeration<String> tSourceAliases = aSourceKeyStore.aliases();
        // Keyed by thumbprint, not alias. It is built once before the loop and not updated as
        // entries are imported.
        Map<String, String> tTargetThumbprintsPerAlias = produceThumbprintPerAlias(aTargetKeyStore);

        while (tSourceAliases.hasMoreElements()) {
            String tSourceAlias = tSourceAliases.nextElement();
            String tTargetAlias = tSourceAlias;
            // A source entry is skipped when the target already holds the same certificate under
            // any alias. Entries without a certificate never match, so they are always tried.
            if (!findAliasByThumbprint(aSourceKeyStore.getCertificate(tSourceAlias), tTargetThumbprintsPerAlias).isPresent()) {
                // A name clash with any entry moves the import to a new alias such as base_1 or
                // base_2.
                if (aTargetKeyStore.containsAlias(tTargetAlias)) {
                    tTargetAlias = produceUniqueAlias(aTargetKeyStore, aAliasBaseName);
                }

                // No overwrite here: entries already present at the target alias are left
                // unchanged.
                tChanged |= importAlias(aSourceKeyStore, aSourcePassword, tSourceAlias, aTargetKeyStore, aTargetPassword, tTargetAlias, false);
            }
        }
        return tChanged;
    }

    /**
     * Import the source alias to the target key store alias
     *
     * @param aSourceKeyStore   The source key store
     * @param aSourcePassword   The password of the source key store
     * @param aSourceAlias      The alias to be read from the source key store
     * @param aTargetKeyStore   The target key store
     * @param aTargetPassword   The password of the target key store
     * @param aTargetAlias      The alias that will be used
     * @param aOverwrite        The flag if an existing entry shall be overwritten
     * @throws KeyStoreException        If the key store is not initialized
     * @throws NoSuchAlgorithmException If the algorithm for checking the integrity of the key store cannot be found
     * @throws UnrecoverableKeyException        If a private could not be during instantiating
     */
    public static boolean importAlias(
                                      KeyStore aSourceKeyStore,
                                      Optional<String> aSourcePassword,
                                      String aSourceAlias,
                                      KeyStore aTargetKeyStore,
                                      Optional<String> aTargetPassword,
                                      String aTargetAlias,
                                      boolean aOverwrite)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // An unknown source alias changes nothing and returns false.
        if (aSourceKeyStore.containsAlias(aSourceAlias)) {
            boolean tChanged = false;
            char[] tSourcePassword = aSourcePassword.isPresent() ? aSourcePassword.get().toCharArray() : null;
            Optional<Certificate> tCertificate = Optional.ofNullable(aSourceKeyStore.getCertificate(aSourceAlias));
            // getKey returns null for entries that are not key entries. The key is stored again
            // under the target password, so the two stores may use different passwords.
            Optional<Key> tPrivateKey = Optional.ofNullable(aSourceKeyStore.getKey(aSourceAlias, tSourcePassword));
            Optional<Certificate[]> tCertificateChain = Optional.ofNullable(aSourceKeyStore.getCertificateChain(aSourceAlias));

            // For a key entry, getCertificate returns the first certificate of its chain, so both
            // branches can run for the same alias.
            if (tCertificate.isPresent()) {
                tChanged |= addCertificate(aTargetKeyStore, aTargetAlias, tCertificate.get(), aOverwrite);
            }
            // A private key is imported only together with its chain. A key without a chain is
            // dropped.
            if (tPrivateKey.isPresent() && tCertificateChain.isPresent()) {
                tChanged |= addPrivateKey(aTargetKeyStore, aTargetPassword, aTargetAlias, tPrivateKey.get(), tCertificateChain.get(), aOverwrite);
            }
            return tChanged;
        }
        return false;
    }

    /**
     * Produces an instance of a JKS key store
     *
     * @return A new instance of the key store
     * @throws KeyStoreException If the key store is not initialized
     */
    public static KeyStore produceKeyStoreInstance() throws KeyStoreException {
        KeyStore tKeyStore = null;
        try {
            // Prefers the JKS type from the "SUN" provider. If that provider is missing or lacks
            // JKS, any installed JKS provider is used. If none has it, the KeyStoreException from
            // the fallback propagates.
            tKeyStore = KeyStore.getInstance(cKEYSTORE_DEFAULT_TYPE, cKEYSTORE_DEFAULT_SECURITY_PROVIDER);
            Log.log.info("Keystore instance created using default provider " + tKeyStore.getProvider().getName());
        }
        catch (NoSuchProviderException aException) {
            tKeyStore = KeyStore.getInstance(cKEYSTORE_DEFAULT_TYPE);
            Log.log.warning("Keystore instance not created using non existent default provider, fallback to provider " + tKeyStore.getProvider().getName());
        }
        catch (KeyStoreException aException) {
            tKeyStore = KeyStore.getInstance(cKEYSTORE_DEFAULT_TYPE);
            Log.log.warning("Keystore instance not created using default provider (no keystore implementation), fallback to provider " + tKeyStore.getProvider().getName());
        }

        return tKeyStore;
    }

    /**
     * Produces a non taken alias.
     *
     * @param aKeyStore         The key store
     * @param aAliasBaseName    The base name of the new alias
     * @return A unique alias name
     * @throws KeyStoreException If the key store is not initialized
     */
    public static String produceUniqueAlias(KeyStore aKeyStore, String aAliasBaseName) throws KeyStoreException {
        // The pre-increment makes the first candidate number 1. For the base "client" it tries
        // "client_1", then "client_2", and so on, returning the first alias not yet taken.
        int tAliasSequence = 0;
        String tAlias = null;

        do {
            tAlias = produceAlias(aAliasBaseName, ++tAliasSequence);
        }
        while (aKeyStore.containsAlias(tAlias));
        return tAlias;
    }

    /**
     * Produces a map with certificate thumbprint per alias
     *
     * @param aKeyStore         The key store
     * @throws KeyStoreException                 If the key store is not initialized
     * @throws NoSuchAlgorithmException         If the algorithm for thumbprint producing cannot be found
     * @throws CertificateEncodingException     If the key cannot be encoded
     */
    private static Map<String, String> produceThumbprintPerAlias(KeyStore aKeyStore) throws KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException {
        // Maps thumbprint to alias. If two aliases hold the same certificate, the one enumerated
        // last wins.
        Map<String, String> tThumbprintPerAlias = new HashMap<>();

        Enumeration<String> tKeyStoreAliases = aKeyStore.aliases();
        while (tKeyStoreAliases.hasMoreElements()) {
            String tAlias = tKeyStoreAliases.nextElement();
            // Every entry is expected to carry an X.509 certificate.
            X509Certificate tCertificate = (X509Certificate) aKeyStore.getCertificate(tAlias);
            String tThumbprint = produceThumbprint(tCertificate);

            tThumbprintPerAlias.put(tThumbprint, tAlias);
        }
        return tThumbprintPerAlias;
    }


    /**
     * Finds the alias key of a certificate based on its thumbprint.
     *
     * @param aCertificate          The certificate
     * @param aThumbprintPerAlias   The list of certificates thumbprint per alias
     * @return The alias or empty if it does not exist
     * @throws NoSuchAlgorithmException         If the algorithm for thumbprint producing cannot be found
     * @throws CertificateEncodingException     If the key cannot be encoded
     */
    private static Optional<String> findAliasByThumbprint(Certificate aCertificate, Map<String, String> aThumbprintPerAlias) throws NoSuchAlgorithmException, CertificateEncodingException {
        // A missing certificate counts as not found.
        if (aCertificate == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(aThumbprintPerAlias.get(produceThumbprint((X509Certificate) aCertificate)));
    }

    /**
     * Produces a certificate's thumbprint.
     *
     * @param aCertificate  The certificate
     * @return The certificates thumbprint.
     * @throws NoSuchAlgorithmException         If the algorithm for thumbprint producing cannot be found
     * @throws CertificateEncodingException     If the key cannot be encoded
     */
    public static String produceThumbprint(X509Certificate aCertificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        // SHA-1 over the DER encoding, turned into text by StringUtil.hexlate. It is only compared
        // for equality, so both sides of a comparison must come from this method.
        MessageDigest tMessageDigest = MessageDigest.getInstance("SHA-1");
        tMessageDigest.update(aCertificate.getEncoded());

        return StringUtil.hexlate(tMessageDigest.digest());
    }

    /**
     * Produces an alias name
     *
     * @param aAliasBaseName    The base name
     * @param aAliasSequence    The current sequence number
     * @return The alias-name
     */
    private static String produceAlias(String aAliasBaseName, int aAliasSequence) {
        // For example ("client", 3) gives "client_3".
        return String.format("%s_%d", aAliasBaseName, aAliasSequence);
    }

    /**
     * Adds a certificate to a keystore.
     *
     * @param aKeyStore     The key store w/ initialized key store
     * @param aAlias        The alias to be used
     * @param aCertificate  The certificate to be added
     * @param aOverwrite    True we shall overwrite an existing key
     * @throws KeyStoreException If the key store is not initialized
     */
    public static boolean addCertificate(KeyStore aKeyStore, String aAlias, Certificate aCertificate, boolean aOverwrite) throws KeyStoreException {
        // Only trusted-certificate entries count as existing here. Without overwrite such an entry
        // is kept and false is returned. With overwrite it is deleted first and then set again.
        if (aKeyStore.isCertificateEntry(aAlias)) {
            if (!aOverwrite) {
                return false;
            }
            aKeyStore.deleteEntry(aAlias);
        }
        aKeyStore.setCertificateEntry(aAlias, aCertificate);
        return true;
    }

    /**
     * Adds a private key to a keystore.
     *
     * @param aKeyStore         The key store w/ initialized key store
     * @param aPassword         The password for accessing the key
     * @param aAlias            The alias to be used
     * @param aPrivateKey       The key to be added
     * @param aCertificateChain The certificate list to be added
     * @throws KeyStoreException If the key store is not initialized
     */
    private static boolean addPrivateKey(KeyStore aKeyStore, Optional<String> aPassword, String aAlias, Key aPrivateKey, Certificate[] aCertificateChain, boolean aOverwrite) throws KeyStoreException {
        // An absent password is passed on as null.
        char[] tPassword = aPassword.isPresent()? aPassword.get().toCharArray() : null;

        // An existing key entry is kept unless overwrite is set. Otherwise setKeyEntry replaces it
        // directly, with no delete first.
        if (aKeyStore.isKeyEntry(aAlias) && !aOverwrite) {
            return false;
        }
        aKeyStore.setKeyEntry(aAlias, aPrivateKey, tPassword, aCertificateChain);
        return true;
    }
}
