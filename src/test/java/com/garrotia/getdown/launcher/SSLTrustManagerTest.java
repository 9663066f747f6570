/*
 * Tests how SSLTrustManager keeps its trust stores. Before each test, an app folder is set up
 * under the JUnit temporary root and a server certificate is read from a key store built there.
 * Each test imports certificates into the PERMANENT or TEMPORARY store, then asks a newly created
 * trust manager whether it accepts them. The tests cover recording a rejected certificate, a
 * working-directory mandatory store overriding imports, a reset that keeps only the permanent
 * store, and a refused runtime import.
 */
package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrotia.getdown.launcher.SSLTrustManager.TrustStoreType;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLTrustManagerTest {

	@Rule
	public TemporaryFolder iTemp = new TemporaryFolder();

	private X509Certificate iServer;

	@Before
	public void setUp() throws Exception
	{
		// The app folder is where the permanent store is saved, as security/usercacerts.jks
		// beneath it.
		Fixtures.useAppDir(iTemp.newFolder("app"));
		iServer = Fixtures.certificate(Fixtures.keyStore(iTemp.getRoot(), "server"));
	}

	/**
	 * A new manager is created on each call so that it sees every store saved so far; only
	 * CertificateException becomes false, and any other exception fails the test.
	 */
	private static boolean trusts(X509Certificate aCertificate) throws Exception
	{
		try {
			SSLTrustManager.create().checkServerTrusted(new X509Certificate[] { aCertificate }, "RSA");
			return true;
		}
		catch (CertificateException aException) {
			return false;
		}
	}

	@Test
	public void importedCertificateIsTrustedByTheNextTrustManager() throws Exception
	{
		SSLTrustManager tTrustManager = SSLTrustManager.create();
		try {
			tTrustManager.checkServerTrusted(new X509Certificate[] { iServer }, "RSA");
			fail("an unknown self-signed certificate was trusted");
		}
		catch (CertificateException aException) {
			// The rejected chain's certificate is kept and can be read back from the same manager.
			assertEquals(iServer, tTrustManager.getUntrustedCertificate().get());
		}

		SSLTrustManager.importCertificateAndSave(TrustStoreType.PERMANENT, iServer);

		assertTrue(trusts(iServer));
		assertTrue(new File(iTemp.getRoot(), "app/security/usercacerts.jks").exists());
	}

	@Test
	public void mandatoryStoreInTheWorkingDirectoryWins() throws Exception
	{
		SSLTrustManager.importCertificateAndSave(TrustStoreType.PERMANENT, iServer);
		File tWorkingDir = iTemp.newFolder("work");
		File tMandatory = Fixtures.keyStore(tWorkingDir, "mandatory");
		assertTrue(tMandatory.renameTo(new File(tWorkingDir, "mandatorycacerts.jks")));
		String tUserDir = System.getProperty("user.dir");
		// The working directory is switched through user.dir and restored in finally so later
		// tests see the original value.
		System.setProperty("user.dir", tWorkingDir.getPath());
		try {
			assertTrue(trusts(Fixtures.certificate(new File(tWorkingDir, "mandatorycacerts.jks"))));
			// While the mandatory store is present, the permanently imported certificate is not
			// trusted.
			assertFalse(trusts(iServer));
		}
		finally {
			System.setProperty("user.dir", tUserDir);
		}
	}

	@Test
	public void resetRemovesTheTemporaryAndRuntimeStoresOnly() throws Exception
	{
		SSLTrustManager.importCertificateAndSave(TrustStoreType.PERMANENT, iServer);
		SSLTrustManager.importCertificateAndSave(TrustStoreType.TEMPORARY,
				Fixtures.certificate(Fixtures.keyStore(iTemp.getRoot(), "temporary")));
		// create() is called so that the runtime store file exists before the reset.
		SSLTrustManager.create();
		assertTrue(SSLTrustManager.getRuntimeTrustStoreFile().exists());

		SSLTrustManager.resetTrustStores();

		assertFalse(SSLTrustManager.getTemporaryTrustStoreFile().exists());
		assertFalse(SSLTrustManager.getRuntimeTrustStoreFile().exists());
		assertTrue(SSLTrustManager.getPermanentTrustStoreFile().exists());
		assertTrue(trusts(iServer));
	}

	@Test(expected = IllegalArgumentException.class)
	public void importIntoTheRuntimeStoreIsRefused() throws Exception
	{
		// RUNTIME is not an accepted import target, so the expected IllegalArgumentException
		// passes the test.
		SSLTrustManager.importCertificateAndSave(TrustStoreType.RUNTIME, iServer);
	}
}
