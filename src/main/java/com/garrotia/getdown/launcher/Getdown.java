package com.garrotia.getdown.launcher;

import com.garrotia.getdown.Log;
import com.garrotia.getdown.launcher.exception.ConnectionException;

import de.jalvirex.launcher.getdown.exceptionhandler.ui.ExceptionDialog;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The launcher: downloads a file into the application directory through the trust store, the
 * client certificate and the authenticator, asks for a login when the server wants one and shows
 * any failure in the error dialog.
 */
public class Getdown {

	/** clicks the login panel's OK button on Enter; set by {@link BasicAuthCredentialsPanel} */
	KeyEventDispatcher iOKButtonKeyEventDispatcher;

	private final Application iApplication;
	private final URL iURL;
	private final JFrame iFrame;

	/** released each time a login has been entered */
	private final Semaphore iLoginEntered = new Semaphore(0);

	/**
	 * Creates a launcher.
	 *
	 * @param aApplication the application to download into
	 * @param aURL the file to download
	 */
	public Getdown(Application aApplication, URL aURL)
	{
		this.iApplication = aApplication;
		this.iURL = aURL;
		this.iFrame = new JFrame(aURL.toString());
		this.iFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * Starts the launcher: {@code Getdown <appdir> <url>}.
	 */
	public static void main(String[] aArgs) throws Exception
	{
		System.exit(start(aArgs[0], aArgs[1]));
	}

	/**
	 * Creates the application directory and the launcher, and runs it.
	 *
	 * @return the exit status: 0 when the file was saved, 1 after a failure
	 */
	static int start(String aAppDir, String aURL) throws Exception
	{
		File tAppDir = new File(aAppDir);
		tAppDir.mkdirs();
		Getdown tGetdown = new Getdown(new Application(tAppDir), new URL(aURL));
		Environment.getInstance().setGetdown(tGetdown);
		return tGetdown.run();
	}

	/**
	 * Returns the application.
	 */
	public Application getApplication()
	{
		return this.iApplication;
	}

	/**
	 * Hands the login to the authenticator, takes the login panel down and tries the download
	 * again.
	 *
	 * @param aUserName the user name
	 * @param aPassword the password
	 */
	public void setBasicAuthCredentials(String aUserName, char[] aPassword)
	{
		AuthenticatorSingleton.getAuthenticator().setServerAuthentication(aUserName, aPassword);
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removeKeyEventDispatcher(this.iOKButtonKeyEventDispatcher);
		this.iFrame.setVisible(false);
		this.iLoginEntered.release();
	}

	private int run() throws InterruptedException, InvocationTargetException
	{
		Environment tEnvironment = Environment.getInstance();
		try {
			tEnvironment.setTrustManager(SSLTrustManager.create());
			tEnvironment.setKeyManager(SSLKeyManager.create());
			SSLContext tContext = SSLContext.getInstance("TLS");
			tContext.init(new KeyManager[] { tEnvironment.getKeyManager().get() },
					new TrustManager[] { tEnvironment.getTrustManager().get() }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(tContext.getSocketFactory());
			AuthenticatorSingleton.getAuthenticator();

			File tFile;
			while ((tFile = download()) == null) {
				SwingUtilities.invokeLater(this::showLogin);
				this.iLoginEntered.acquire();
			}
			Log.log.info("Saved " + this.iURL + " to " + tFile);
			return 0;
		}
		catch (Exception aException) {
			showError(aException);
			return 1;
		}
		finally {
			this.iFrame.dispose();
		}
	}

	/**
	 * Downloads the file.
	 *
	 * @return the saved file, or null when the server wants a login
	 */
	private File download() throws IOException, ConnectionException
	{
		HttpURLConnection tConnection = (HttpURLConnection) this.iURL.openConnection();
		int tStatus = tConnection.getResponseCode();
		if (tStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
			return null;
		}
		if (tStatus / 100 != 2) {
			throw new ConnectionException("The server answered " + tStatus + " for " + this.iURL);
		}
		File tFile = new File(this.iApplication.getMetaDir(), new File(this.iURL.getPath()).getName());
		try (InputStream tIn = tConnection.getInputStream()) {
			Files.copy(tIn, tFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return tFile;
	}

	private void showLogin()
	{
		this.iFrame.setContentPane(new BasicAuthCredentialsPanel(this,
				ResourceBundle.getBundle("com.garrotia.getdown.messages")));
		this.iFrame.pack();
		this.iFrame.setLocationRelativeTo(null);
		this.iFrame.setVisible(true);
	}

	private void showError(Exception aException) throws InterruptedException, InvocationTargetException
	{
		Optional<X509Certificate> tUntrusted = Environment.getInstance().getTrustManager()
				.flatMap(SSLTrustManager::getUntrustedCertificate);
		String tMessage = (aException instanceof SSLHandshakeException && tUntrusted.isPresent())
				? "The certificate of the server is not trusted: "
						+ tUntrusted.get().getSubjectX500Principal().getName()
				: "The download of " + this.iURL + " failed: " + aException.getMessage();
		Log.log.error(tMessage, aException);
		SwingUtilities.invokeAndWait(() -> {
			ExceptionDialog tDialog = new ExceptionDialog(this.iFrame, tMessage, aException);
			tDialog.setMetaDir(this.iApplication.getMetaDir());
			tDialog.setVisible(true);
		});
	}
}
