package com.garrotia.getdown.launcher;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * This class is responsible for the client side authentication for a proxy server
 * or basic authentication.
 */
public class ClientAuthenticator extends Authenticator {

	/** the user name used for the proxy authentication process */
	private String proxyUserName = null;

	/** the password used for the proxy authentication process */
	private char[] proxyPassword = null;

	/** the user name used for the server (basic) authentication process */
	private String serverUserName = null;

	/** the password used for the server (basic) authentication process */
	private char[] serverPassword = null;

	/** counts how often a server credentials request has been received */
	private int serverCredentialsReqCnt = 0;

	/**
	 * the maximum number of server credentials requests before we assume that the
	 * credentials are no longer valid
	 */
	private static final int MAX_SERVER_CREDENTIALS_REQUESTS_BEFORE_FAILED = 5;

	/**
	 * This method is called when a password-protected URL is accessed.
	 *
	 * This method delegates the work to a specific method based on whether a proxy or
	 * server role is in question.
	 *
	 * @return a {@link PasswordAuthentication} object. Might be <code>null</code>
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// Only PROXY requests use the proxy credentials. Every other requestor type is answered
		// with the server credentials.
		if (getRequestorType() == RequestorType.PROXY)
			 return getPasswordAuthenticationForProxy();
		else
			return getPasswordAuthenticationForServer();
	}

	/**
	 * Returning null means no credentials are offered, so the connection goes on without proxy
	 * authentication.
	 */
	private PasswordAuthentication getPasswordAuthenticationForProxy() {
		if (proxyUserName != null && proxyPassword != null)
			return new PasswordAuthentication(proxyUserName, proxyPassword);
		else
			return null;
	}

	private PasswordAuthentication getPasswordAuthenticationForServer() {
		if (serverUserName != null && serverPassword != null) {
			// With a maximum of 5, requests 1 to 4 get the credentials and request 5 gets null.
			// The count then starts again at 0. It spans all server requests made through this
			// instance.
			serverCredentialsReqCnt++;
			// if the max attempts have be exhausted reset the counter for retry in a subsequent run.
			// Return null which will terminate the authentication process without retrying.
			if (serverCredentialsReqCnt >= MAX_SERVER_CREDENTIALS_REQUESTS_BEFORE_FAILED) {
				serverCredentialsReqCnt = 0;
				return null;
			}
			else {
				return new PasswordAuthentication(serverUserName, serverPassword);
			}
		}
		else {
			return null;
		}
	}

	/**
	 *  Sets the password authentication for basic (or server) authentication purposes.
	 *
	 * @param userName the user name that is used for the basic access authentication
	 * @param password the password that is used for the basic access authentication
	 */
	public void setServerAuthentication(String userName, char[] password) {
		// The array is kept as given, not copied. Changes the caller makes to it later also change
		// the credentials sent.
		this.serverUserName = userName;
		this.serverPassword = password;
	}

	/**
	 * Sets the password authentication for proxy authentication purposes.
	 *
	 * @param userName the user name that is used for the proxy authentication
	 * @param password the password that is used for the proxy authentication
	 */
	public void setProxyAuthentication(String userName, char[] password) {
		this.proxyUserName = userName;
		this.proxyPassword = password;
	}

}
