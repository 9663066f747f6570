package com.garrotia.getdown.launcher;

import java.net.Authenticator;

/**
 * Singleton helper class for creating a {@link ClientAuthenticator} object.
 */
public class AuthenticatorSingleton {

	/** reference to a {@link ClientAuthenticator} object */
	private static ClientAuthenticator iAuthenticator = null;

	/**
	 * Returns the shared authenticator object.
	 *
	 * @return ClientAuthenticator An authenticator object.
	 */
	public static ClientAuthenticator getAuthenticator()
	{
		// Created on the first call and installed as the JVM-wide default Authenticator, so every
		// later URL connection asks this same instance.
		if (iAuthenticator == null) {
			iAuthenticator = new ClientAuthenticator();
			Authenticator.setDefault(iAuthenticator);
		}
		return iAuthenticator;
	}
}
