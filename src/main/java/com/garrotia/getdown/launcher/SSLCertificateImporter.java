package com.garrotia.getdown.launcher;

import com.garrotia.getdown.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * Writes the specified certificate into a getdown temp cacert file by copying the original cacert
 * file from the Java-Home.
 *
 */
public class SSLCertificateImporter
{
    /**
     * The directory in which the weblauncher was started
     */
    private static final String WEBLAUNCHER_INSTALLATION_DIR =
            System.getProperty("user.dir");

    /**
     * The alias-name used to store the user trusted certificate
     */
    private static final String USER_TRUSTED_CERT_ALIAS =
            "UserTrustedSSLCertAlias";

    /**
     * The certificate store password to access and modify the certificate store
     */
    private static final String CERT_STORE_PWD = "changeit";


    /**
     * Holds one fingerprint per line. It is looked up both in the app dir and in the launch
     * directory.
     */
    public static final String USERTRUSTED_CERT_FINGERPRINTS_FILENAME =
            "usertrustedcerts";

    /**
     * Subdirectory of the app dir holding the temp store. It is emptied on every import, so
     * nothing else should be kept there.
     */
    public static final String LOCAL_CERT_STORE_DIR = "security";


    /**
     * Copies the default certificate store from the Java-Home, writes the given
     * certificate into it and sets it as the local certificate store
     *
     * @param aCertificate
     *            the certificate that should be used to verify the host
     * @param aGetdown
     *            A reference to the current Getdown instance
     * @throws IOException
     *             Thrown if an file-operation fails
     * @throws KeyStoreException
     *             Thrown if the certificate store cant no longer be accessed
     * @throws NoSuchAlgorithmException
     *             Thrown if the Algorithm to access the keystore could not be
     *             found
     * @throws CertificateException
     *             Thrown if the certificate could not be accessed
     * */
    public static void importCertificate(X509Certificate aCertificate,
            Getdown aGetdown) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException
    {

        // Each call starts from a fresh copy of the JDK default store, so only this certificate is
        // added on top of the default roots, and stores from earlier imports are discarded.
        File tKeyStoreFile = createTempCertStoreFile(aGetdown.getApplication().getAppDir());
        KeyStore tKeyStore = loadKeyStore(tKeyStoreFile);

        // The copy is fresh, so the alias can exist only if the default store already holds it;
        // then no entry is added, but the copied store is still installed below.
        if (!tKeyStore.containsAlias(USER_TRUSTED_CERT_ALIAS))
        {
            tKeyStore.setCertificateEntry(USER_TRUSTED_CERT_ALIAS,
                    aCertificate);
            saveKeyStoreToFile(tKeyStore, tKeyStoreFile);
        }
        installKeyStore(tKeyStoreFile, aGetdown);
    }

    
    /**
     * Sets a keystore as the current certificate store
     * 
     * @param aKeyStoreFile the keyStore File
     * @param aGetdown A reference to the Getdwon instance
     */
    private static void installKeyStore(File aKeyStoreFile, 
                                       Getdown aGetdown)
    {
        aGetdown.setLocalTrustStore(aKeyStoreFile);

        // These are JVM-wide properties and each import overwrites them. The standard
        // javax.net.ssl.trustStore property is not changed here.
        System.setProperty("app.javax.net.ssl.trustStore",
                getPathOSIndependant(aKeyStoreFile));
        System.setProperty("app.javax.net.ssl.trustStorePassword",
                CERT_STORE_PWD);
    }
    
    
    /**
     * The certificate-store path needs to be formated for linux and windows
     * differently
     *
     * @param aLocalCertStore
     *            the local certificate-store file
     * @return OS independant version of the path
     */
    private static String getPathOSIndependant(File aLocalCertStore)
    {
        // Forward slashes are used on every platform. For example, C:\app\security\cacerts1tmp
        // becomes C:/app/security/cacerts1tmp.
        return aLocalCertStore.getAbsolutePath().replace('\\', '/');
    }

    

    /**
     * Saves a keystore to a file
     * 
     * @param aKeyStore
     *            the keystore to save
     * @param aKeyStoreFile
     *            The file in which the keystore should be safed
     * @throws FileNotFoundException
     *             thrown if the certStore file was not found
     * @throws KeyStoreException
     *             thrown if the keystore can't be accessed
     * @throws IOException
     *             thrown if the certStore file canno longer be accessed
     * @throws NoSuchAlgorithmException
     *             thrown if the algorithm to safe the keystore cant be found
     * @throws CertificateException
     *             thrown if the content of the keystore cant be accessed any
     *             more
     */
    private static void saveKeyStoreToFile(KeyStore aKeyStore,
            File aKeyStoreFile) throws FileNotFoundException,
            KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException
    {

        try (OutputStream tKeyStoreOut = new FileOutputStream(aKeyStoreFile))
        {
            // The store is written with the same password that loadKeyStore uses, so the file can
            // be reopened later.
            aKeyStore.store(tKeyStoreOut, CERT_STORE_PWD.toCharArray());
        }
    }

    /**
     * Loads a keyStore of a java default formatted keystore file
     * 
     * @param aKeyStoreFile
     *            the keyStore file
     * @return the keyStore
     * @throws FileNotFoundException
     *             thrown if the certStore file was not found
     * @throws IOException
     *             thrown if the certStore file canno longer be accessed
     * @throws KeyStoreException
     *             thrown if the keystore can't be accessed
     * @throws NoSuchAlgorithmException
     *             thrown if the algorithm to safe the keystore cant be found
     * @throws CertificateException
     *             thrown if the content of the keystore cant be accessed any
     *             more
     */
    public static KeyStore loadKeyStore(File aKeyStoreFile) throws FileNotFoundException,
            IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException
    {

        try (InputStream tKeyStoreIn = new FileInputStream(aKeyStoreFile))
        {
            // The default type must match the format of the copied JDK cacerts file.
            KeyStore tKeyStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // The password must match the one the file was stored with, or the integrity check
            // fails with an IOException.
            tKeyStore.load(tKeyStoreIn, CERT_STORE_PWD.toCharArray());
            return tKeyStore;
        }
    }

    /**
     * Returns the default keyStore file
     * 
     * @return the default keyStore file
     */
    private static File getDefaultCertStoreFile()
    {

        // Resolves to java.home/lib/security/cacerts.
        File tCertStoreDir = new File(System.getProperty("java.home"), "lib");
        tCertStoreDir = new File(tCertStoreDir,"security");
        return new File(tCertStoreDir, "cacerts");
    }

    /**
     * Copies the default keyStore file from the java home to a new temp file. It also cleans the
     * old content from the certStore directory
     * 
     * @param aAppDir
     *            the current application's app-dir
     * @return the copied version of the default keystore
     */
    private static File createTempCertStoreFile(File aAppDir)
            throws IOException
    {

        File tCacertsTempDir = new File(aAppDir, LOCAL_CERT_STORE_DIR);

        if (tCacertsTempDir.exists())
        {
            // Removes temp stores left by earlier imports, so after this call the directory holds
            // only the new copy.
            FileUtil.cleanDir(tCacertsTempDir);
        } else
        {
            tCacertsTempDir.mkdir();
        }

        File tDefaultCertStore = getDefaultCertStoreFile();
        // The suffix is used as given, with no dot added, giving a name such as cacerts12345tmp.
        File tTempCertStore = File.createTempFile("cacerts", "tmp",
                tCacertsTempDir);
        // REPLACE_EXISTING is required because createTempFile has already created the empty
        // target; without it the copy throws FileAlreadyExistsException.
        Files.copy(tDefaultCertStore.toPath(),
                tTempCertStore.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        return tTempCertStore;
    }

    
    /**
     * Adds a new certificate fingerprint to the user trusted certs file 
     * 
     * @param aFingerprint The certificate fingerprint as a string
     * @param currentAppDir The current application's app-dir
     * @return The user trusted cerst file
     * @throws FileNotFoundException Migth be thrown if the user trusted certs file is not found
     * @throws IOException Thrown if the user trusted certs file canno longer be accessed
     */
    public static File addFingerprint(String aFingerprint, File currentAppDir)
            throws FileNotFoundException, IOException
    {
        
        File tCertFingerprintFile = new File(currentAppDir,
                USERTRUSTED_CERT_FINGERPRINTS_FILENAME);
        List<String> tLines = new ArrayList<>();
        if (tCertFingerprintFile.exists())
        {
            try (Reader tReader = new FileReader(tCertFingerprintFile))
            {
                tLines = FileUtil.readLines(tReader);   
            } 
        }
        // No duplicate check is made, so adding the same fingerprint twice stores it twice.
        tLines.add(aFingerprint);
        // FileWriter truncates the file, so every line read above must be written back. Reading
        // and writing both use the platform default charset.
        try (Writer tWriter = new FileWriter(tCertFingerprintFile);)
        {
            FileUtil.writeLines(tWriter, tLines);
        } 
        
        return tCertFingerprintFile;
    }

    
    /**
     * Checks if a given Certificate-Fingerprint can be found in the respective file
     * 
     * @param aCertificateFingerprint The certificate fingerprint as a string
     * @param currentAppDir The current application's app-dir
     * @return true if the Certificate-Fingerprint is in the file
     * @throws FileNotFoundException Migth be thrown if the user trusted certs file is not found
     * @throws IOException Thrown if the user trusted certs file canno longer be accessed
     */
    public static boolean isKnownFingerprint(
            String aCertificateFingerprint,
            File currentAppDir)
            throws FileNotFoundException, IOException
    {
        File tUserTrustedFile = new File(currentAppDir,
                USERTRUSTED_CERT_FINGERPRINTS_FILENAME);

        if (checkForFingerprint(aCertificateFingerprint, tUserTrustedFile))
            return true;

        // The second lookup uses user.dir as it was read when the class was loaded.
        tUserTrustedFile = new File(WEBLAUNCHER_INSTALLATION_DIR,
                USERTRUSTED_CERT_FINGERPRINTS_FILENAME);
        if (checkForFingerprint(aCertificateFingerprint, tUserTrustedFile))
            return true;

        return false;
    }

    
    /**
     * Checks a file for a specific certificate fingerprint
     * 
     * @param aCertificateFingerprint The certificate fingerprint as a String
     * @param aTrustedCertsFile The file/store that should be checked
     * @return true if the certificate fingerprint was found in the store
     * @throws IOException Thrown if the certificate store file cant be accessed
     * @throws FileNotFoundException Thrown if the certificate store file cant be found
     */
    private static boolean checkForFingerprint(
            String aCertificateFingerprint,
            File aTrustedCertsFile) throws IOException, FileNotFoundException
    {
        // A missing file counts as "not found" and raises no exception.
        if (aTrustedCertsFile.exists())
        {
            try (Reader tReader = new FileReader(aTrustedCertsFile))
            {
                List<String> tLines = FileUtil.readLines(tReader);

                for (String tLine : tLines)
                {
                    // Only an exact, case-sensitive match of a whole line counts.
                    if (aCertificateFingerprint.equals(tLine))
                        return true;
                }
            }
        }

        return false;
    }

    
    /**
     * Computes the Certificate-Fingerprint of a Certificate as the hex form of the SHA-256 digest
     * of its whole encoding
     * 
     * @param aCertificate
     *            the certificate for which the fingerprint should be created
     * @return the computed fingerprint
     * @throws CertificateEncodingException
     *             Thrown if the certificate cannot be encoded
     * @throws NoSuchAlgorithmException
     *             Thrown if SHA-256 is not available
     */
    public static String computeFingerprint(X509Certificate aCertificate)
            throws CertificateEncodingException, NoSuchAlgorithmException
    {
        // Gives uppercase hex with two characters per byte, 64 characters in all. The digest
        // covers the signed content too, so a certificate with copied signature bytes differs.
        return DatatypeConverter
                .printHexBinary(MessageDigest.getInstance("SHA-256").digest(aCertificate.getEncoded()));
    }
}
