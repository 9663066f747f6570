/*
 * Checks the authenticator that AuthenticatorSingleton hands out by asking the JVM-wide default
 * authenticator, as a URL connection does. Both tests therefore rely on that instance being the
 * default, and they share its state.
 */
package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;

import org.junit.Test;

public class ClientAuthenticatorTest {

	/** Asks the JVM's default authenticator, as a URL connection does. */
	static PasswordAuthentication request(RequestorType aType)
	{
		// Host, port, scheme, realm and scheme name are fixed, and only the requestor type varies.
		// This shows how the type alone chooses between the server credentials and the proxy
		// credentials.
		return Authenticator.requestPasswordAuthentication("127.0.0.1", null, 443, "https", "files",
				"basic", null, aType);
	}

	@Test
	public void proxyRequestGetsTheProxyCredentials()
	{
		ClientAuthenticator tAuthenticator = AuthenticatorSingleton.getAuthenticator();
		tAuthenticator.setServerAuthentication("anna", "secret".toCharArray());
		// Server credentials alone do not answer a proxy request.
		assertNull(request(RequestorType.PROXY));

		tAuthenticator.setProxyAuthentication("proxy", "pass".toCharArray());

		PasswordAuthentication tProxy = request(RequestorType.PROXY);
		assertEquals("proxy", tProxy.getUserName());
		assertArrayEquals("pass".toCharArray(), tProxy.getPassword());
	}

	@Test
	public void serverCredentialsAreRefusedOnEveryFifthRequest()
	{
		ClientAuthenticator tAuthenticator = AuthenticatorSingleton.getAuthenticator();
		// Starts from no server login, so the first request gets null whatever an earlier test set
		// on the shared instance.
		tAuthenticator.setServerAuthentication(null, null);
		assertNull(request(RequestorType.SERVER));

		tAuthenticator.setServerAuthentication("anna", "secret".toCharArray());

		// Four requests succeed, the fifth after the login is set gets null, and the sixth
		// succeeds again.
		for (int tRequest = 1; tRequest <= 4; tRequest++) {
			assertEquals("anna", request(RequestorType.SERVER).getUserName());
		}
		assertNull(request(RequestorType.SERVER));
		assertEquals("anna", request(RequestorType.SERVER).getUserName());
	}
}
