/*
 * Tests SSLKeyManager.create against the security directory of a fresh app directory set on the
 * shared Environment. A keytool store named sslclientcerts.jks is offered as the client
 * certificate, and its path, password and type are published as app.javax.net.ssl system
 * properties.
 */
package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLKeyManagerTest {

	@Rule
	public TemporaryFolder iTemp = new TemporaryFolder();

	private File iSecurityDir;

	@Before
	public void setUp() throws Exception
	{
		File tAppDir = iTemp.newFolder("app");
		Fixtures.useAppDir(tAppDir);
		iSecurityDir = new File(tAppDir, "security");
		iSecurityDir.mkdirs();
	}

	@Test
	public void clientCertificateIsOfferedAndRegistered() throws Exception
	{
		// keytool names the file after the alias, so the file is renamed to sslclientcerts.jks,
		// the name this test expects the key manager to read.
		assertTrue(Fixtures.keyStore(iSecurityDir, "client").renameTo(new File(iSecurityDir, "sslclientcerts.jks")));

		SSLKeyManager tKeyManager = SSLKeyManager.create();

		assertArrayEquals(new String[] { "client" }, tKeyManager.getClientAliases("RSA", null));
		assertEquals(new File(iSecurityDir, "sslclientcerts.jks").getAbsolutePath(),
				System.getProperty("app.javax.net.ssl.keyStore"));
		assertEquals("changeit", System.getProperty("app.javax.net.ssl.keyStorePassword"));
		assertEquals("jks", System.getProperty("app.javax.net.ssl.keyStoreType"));
	}

	@Test
	public void withoutAStoreNoAliasIsOffered() throws Exception
	{
		// With no store file, no client alias is offered for RSA.
		assertNull(SSLKeyManager.create().getClientAliases("RSA", null));
	}
}
