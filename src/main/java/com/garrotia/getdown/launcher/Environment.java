package com.garrotia.getdown.launcher;

import java.util.Optional;

/**
 * Contains the current environment in which the getdown application is running.
 */
public class Environment {

	/**
	 * One process-wide holder, created lazily by getInstance. The private constructor allows no
	 * other instance.
	 */
	private static Environment iInstance;

	private Getdown iGetdown;
	private SSLTrustManager iTrustManager;
	private SSLKeyManager iKeyManager;

	private Environment()
	{
	}

	/**
	 * Returns a singleton of this class
	 */
	public static Environment getInstance()
	{
		if (iInstance == null) {
			iInstance = new Environment();
		}
		return iInstance;
	}

	/**
	 * Current getdown downloader instance
	 */
	public Getdown getGetdown()
	{
		// This is null until setGetdown is called. SSLManager.getMetaDir then falls back to the
		// working directory.
		return this.iGetdown;
	}

	/**
	 * Set current getdown downloader instance
	 */
	public void setGetdown(Getdown aGetdown)
	{
		this.iGetdown = aGetdown;
	}

	/**
	 * Returns the TrustManager for an SSL/TLS connection
	 */
	public Optional<SSLTrustManager> getTrustManager()
	{
		// Empty until a trust manager has been set.
		return Optional.ofNullable(this.iTrustManager);
	}

	/**
	 * Sets the TrustManager for an SSL/TLS connection
	 */
	public void setTrustManager(SSLTrustManager aTrustManager)
	{
		this.iTrustManager = aTrustManager;
	}

	/**
	 * Returns the KeyManager for an SSL/TLS connection
	 */
	public Optional<SSLKeyManager> getKeyManager()
	{
		return Optional.ofNullable(this.iKeyManager);
	}

	/**
	 * Sets the KeyManager for an SSL/TLS connection
	 */
	public void setKeyManager(SSLKeyManager aKeyManager)
	{
		this.iKeyManager = aKeyManager;
	}

}
