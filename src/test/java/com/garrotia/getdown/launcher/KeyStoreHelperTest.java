/*
 * Tests KeyStoreHelper on in-memory stores and on JKS stores made by keytool. It covers merging
 * with duplicates skipped and clashing aliases renamed, storing without a password, importing a
 * key entry with its chain, and loading a missing file. Each keytool run makes a new key pair, so
 * the stores a, b and c hold different certificates.
 */
package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreHelperTest {

	private static final Optional<String> cPASSWORD = Optional.of(Fixtures.cPASSWORD);

	@Rule
	public TemporaryFolder iTemp = new TemporaryFolder();

	private static KeyStore empty() throws Exception
	{
		// A KeyStore must be loaded before entries can be set, and load(null, null) gives an empty
		// one.
		KeyStore tKeyStore = KeyStoreHelper.produceKeyStoreInstance();
		tKeyStore.load(null, null);
		return tKeyStore;
	}

	@Test
	public void mergeSkipsKnownCertificatesAndRenamesClashingAliases() throws Exception
	{
		File tDir = iTemp.getRoot();
		KeyStore tSource = empty();
		tSource.setCertificateEntry("known", Fixtures.certificate(Fixtures.keyStore(tDir, "a")));
		tSource.setCertificateEntry("clash", Fixtures.certificate(Fixtures.keyStore(tDir, "b")));
		KeyStore tTarget = empty();
		tTarget.setCertificateEntry("other", tSource.getCertificate("known"));
		tTarget.setCertificateEntry("clash", Fixtures.certificate(Fixtures.keyStore(tDir, "c")));

		// known is skipped because its certificate is already in the target under other. The
		// source's clash differs from the target's clash, so it lands under base_1. The target
		// grows from 2 to 3 entries, and true reports that something was added.
		assertTrue(KeyStoreHelper.mergeKeyStore(tSource, cPASSWORD, tTarget, cPASSWORD, "base"));

		assertEquals(3, tTarget.size());
		assertFalse(tTarget.containsAlias("known"));
		assertEquals(tSource.getCertificate("clash"), tTarget.getCertificate("base_1"));
		// Merging the same source again adds nothing and returns false.
		assertFalse(KeyStoreHelper.mergeKeyStore(tSource, cPASSWORD, tTarget, cPASSWORD, "base"));
	}

	@Test
	public void mergeMovesAClashWithAKeyEntryToANewAlias() throws Exception
	{
		File tDir = iTemp.getRoot();
		KeyStore tSource = empty();
		tSource.setCertificateEntry("client", Fixtures.certificate(Fixtures.keyStore(tDir, "a")));
		// keytool made client a key entry in the target, so the incoming certificate with the same
		// alias has to go elsewhere.
		KeyStore tTarget = Fixtures.load(Fixtures.keyStore(tDir, "client"));

		assertTrue(KeyStoreHelper.mergeKeyStore(tSource, cPASSWORD, tTarget, cPASSWORD, "base"));

		assertTrue(tTarget.isKeyEntry("client"));
		assertEquals(tSource.getCertificate("client"), tTarget.getCertificate("base_1"));
	}

	@Test
	public void failedStoreKeepsTheExistingFile() throws Exception
	{
		File tFile = Fixtures.keyStore(iTemp.getRoot(), "client");
		byte[] tBefore = Files.readAllBytes(tFile.toPath());

		try {
			// An empty password makes store throw IllegalArgumentException, and comparing the
			// bytes shows the existing file was left as it was.
			KeyStoreHelper.store(tFile, Fixtures.load(tFile), Optional.empty());
			fail();
		}
		catch (IllegalArgumentException aException) {
			assertArrayEquals(tBefore, Files.readAllBytes(tFile.toPath()));
		}
	}

	@Test
	public void keyEntryIsImportedWithItsChainUnderTheTargetPassword() throws Exception
	{
		KeyStore tSource = Fixtures.load(Fixtures.keyStore(iTemp.getRoot(), "client"));
		KeyStore tTarget = empty();

		assertTrue(KeyStoreHelper.importAlias(tSource, cPASSWORD, "client", tTarget,
				Optional.of("other"), "imported", false));

		assertTrue(tTarget.isKeyEntry("imported"));
		// The key read with the source password equals the key read with other, so only its
		// protection changed.
		assertEquals(tSource.getKey("client", Fixtures.cPASSWORD.toCharArray()),
				tTarget.getKey("imported", "other".toCharArray()));
		assertArrayEquals(tSource.getCertificateChain("client"), tTarget.getCertificateChain("imported"));
	}

	@Test
	public void missingFileLoadsAsEmpty() throws Exception
	{
		// A file that does not exist gives an empty Optional rather than an exception.
		assertEquals(Optional.empty(), KeyStoreHelper.load(new File(iTemp.getRoot(), "none.jks"), cPASSWORD));
	}
}
