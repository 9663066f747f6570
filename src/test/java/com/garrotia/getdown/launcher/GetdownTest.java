/*
 * Runs the whole launcher against a local HTTPS server with a self-signed certificate.
 * Getdown.start runs on a single-thread executor so the test thread can find and drive its
 * windows, and the Future yields the exit status. The server's certificate is imported into the
 * permanent trust store under the app directory only when trust is wanted. This lets the tests
 * cover a login loop, an untrusted certificate and a missing file.
 */
package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrotia.getdown.launcher.gui.SanePasswordField;
import com.garrotia.getdown.launcher.gui.SaneTextField;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpsServer;

import de.jalvirex.launcher.getdown.exceptionhandler.ui.ExceptionDialog;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetdownTest {

	private static final byte[] cCONTENT = "the server's bytes".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder iTemp = new TemporaryFolder();

	/**
	 * A single thread is enough because start blocks while it waits for a login. shutdownNow
	 * interrupts it if a test leaves it waiting.
	 */
	private final ExecutorService iLauncher = Executors.newSingleThreadExecutor();
	private HttpsServer iServer;
	private HttpContext iContext;

	@After
	public void stop()
	{
		iServer.stop(0);
		iLauncher.shutdownNow();
	}

	/** Starts a server whose certificate is trusted when asked, serving only /app/file.txt. */
	private File startServer(boolean aTrusted) throws Exception
	{
		File tAppDir = iTemp.newFolder("app");
		File tKeyStore = Fixtures.keyStore(iTemp.getRoot(), "server");
		if (aTrusted) {
			// useAppDir must come first so that the imported certificate is saved under this app
			// directory.
			Fixtures.useAppDir(tAppDir);
			SSLTrustManager.importCertificateAndSave(SSLTrustManager.TrustStoreType.PERMANENT,
					Fixtures.certificate(tKeyStore));
		}
		iServer = Fixtures.server(tKeyStore);
		iContext = iServer.createContext("/", aExchange -> {
			boolean tFound = aExchange.getRequestURI().getPath().equals("/app/file.txt");
			aExchange.sendResponseHeaders(tFound ? 200 : 404, tFound ? cCONTENT.length : -1);
			aExchange.getResponseBody().write(tFound ? cCONTENT : new byte[0]);
			aExchange.close();
		});
		return tAppDir;
	}

	private Future<Integer> launch(File aAppDir, String aPath)
	{
		// start creates the directory, builds the launcher, sets it on the shared Environment, and
		// returns 0 after saving the file or 1 after a failure.
		Callable<Integer> tStart = () -> Getdown.start(aAppDir.getPath(), Fixtures.url(iServer, aPath));
		return iLauncher.submit(tStart);
	}

	private void login(String aUserName, String aPassword) throws Exception
	{
		// Waits for the launcher's frame to show the login panel. The OK click hides the frame
		// before it returns, and each later 401 shows the frame again, so two calls answer two
		// separate prompts.
		Window tWindow = Fixtures.window(BasicAuthCredentialsPanel.class);
		SwingUtilities.invokeAndWait(() -> {
			((SaneTextField) Fixtures.find(tWindow, SaneTextField.class::isInstance)).setText(aUserName);
			((SanePasswordField) Fixtures.find(tWindow, SanePasswordField.class::isInstance)).setText(aPassword);
		});
		Fixtures.click(tWindow, "OK");
	}

	/** Closes the error dialog and returns its message. */
	private String closeErrorDialog(Future<Integer> aLaunch) throws Exception
	{
		Window tDialog = Fixtures.window(ExceptionDialog.class);
		String tMessage = ((JLabel) Fixtures.find(tDialog, JLabel.class::isInstance)).getText();
		Fixtures.click(tDialog, "OK");
		// get waits for the launcher to return, and after a failure the status is 1.
		assertEquals(1, (int) aLaunch.get());
		return tMessage;
	}

	@Test
	public void downloadsAfterTheLoginAndAsksAgainAfterAWrongOne() throws Exception
	{
		File tAppDir = startServer(true);
		// Basic authentication on the server answers a wrong login with 401, and download turns
		// that into null.
		iContext.setAuthenticator(new BasicAuthenticator("files") {
			@Override
			public boolean checkCredentials(String aUserName, String aPassword)
			{
				return aUserName.equals("anna") && aPassword.equals("secret");
			}
		});
		Future<Integer> tLaunch = launch(tAppDir, "/app/file.txt");

		// The first answer is wrong, so the loop in run shows the panel a second time.
		login("anna", "wrong");
		login("anna", "secret");

		assertEquals(0, (int) tLaunch.get());
		// The file is saved under the last path segment, file.txt, directly in the app directory,
		// which is also the meta directory.
		assertArrayEquals(cCONTENT, Files.readAllBytes(new File(tAppDir, "file.txt").toPath()));
	}

	@Test
	public void untrustedServerShowsTheCertificateSubject() throws Exception
	{
		// Without the trust import the TLS handshake fails, and the message names the recorded
		// certificate subject, CN=server as it was given to keytool.
		File tAppDir = startServer(false);

		assertTrue(closeErrorDialog(launch(tAppDir, "/app/file.txt")).contains("CN=server"));
	}

	@Test
	public void missingFileShowsTheStatus() throws Exception
	{
		File tAppDir = startServer(true);

		// 404 is not a 2xx status, so download throws, and the message carries both the status and
		// the URL.
		String tMessage = closeErrorDialog(launch(tAppDir, "/app/missing.txt"));

		assertTrue(tMessage, tMessage.contains("404"));
		assertTrue(tMessage, tMessage.contains("/app/missing.txt"));
	}
}
