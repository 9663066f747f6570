package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test certificates made with the JDK's keytool, local HTTPS servers and window lookups.
 */
final class Fixtures {

	static final String cPASSWORD = "changeit";

	/** Makes a JKS store holding a self-signed key entry for 127.0.0.1 named after its alias. */
	static File keyStore(File aDir, String aAlias) throws Exception
	{
		File tFile = new File(aDir, aAlias + ".jks");
		Process tKeytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", aAlias, "-keyalg", "RSA", "-dname", "CN=" + aAlias,
				"-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
				"-keystore", tFile.getPath(), "-storepass", cPASSWORD, "-keypass", cPASSWORD)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, tKeytool.waitFor());
		return tFile;
	}

	static KeyStore load(File aFile) throws Exception
	{
		KeyStore tKeyStore = KeyStore.getInstance("JKS");
		try (InputStream tIn = new FileInputStream(aFile)) {
			tKeyStore.load(tIn, cPASSWORD.toCharArray());
		}
		return tKeyStore;
	}

	/** The certificate of the store that {@link #keyStore} made. */
	static X509Certificate certificate(File aKeyStore) throws Exception
	{
		KeyStore tKeyStore = load(aKeyStore);
		return (X509Certificate) tKeyStore.getCertificate(tKeyStore.aliases().nextElement());
	}

	/** Sets a launcher over the directory on the environment, so the stores live under it. */
	static void useAppDir(File aAppDir) throws Exception
	{
		Environment.getInstance().setGetdown(
				new Getdown(new Application(aAppDir), new URL("https://127.0.0.1/")));
	}

	/** Starts a server with the key entry of the store; its contexts are the caller's. */
	static HttpsServer server(File aKeyStore) throws Exception
	{
		KeyManagerFactory tFactory = KeyManagerFactory.getInstance("SunX509");
		tFactory.init(load(aKeyStore), cPASSWORD.toCharArray());
		SSLContext tContext = SSLContext.getInstance("TLS");
		tContext.init(tFactory.getKeyManagers(), null, null);
		HttpsServer tServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tServer.setHttpsConfigurator(new HttpsConfigurator(tContext));
		tServer.start();
		return tServer;
	}

	static String url(HttpsServer aServer, String aPath)
	{
		return "https://127.0.0.1:" + aServer.getAddress().getPort() + aPath;
	}

	/** Waits for a showing window that holds a component of the type. */
	static Window window(Class<? extends Component> aType) throws Exception
	{
		for (int tTry = 0; tTry < 200; tTry++) {
			for (Window tWindow : Window.getWindows()) {
				if (tWindow.isShowing() && find(tWindow, aType::isInstance) != null) {
					return tWindow;
				}
			}
			Thread.sleep(50);
		}
		fail("no window with a " + aType.getSimpleName());
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Component aRoot, Predicate<Component> aTest)
	{
		if (aTest.test(aRoot)) {
			return (T) aRoot;
		}
		if (aRoot instanceof Container) {
			for (Component tChild : ((Container) aRoot).getComponents()) {
				T tFound = find(tChild, aTest);
				if (tFound != null) {
					return tFound;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Component aRoot, String aText)
	{
		return find(aRoot, c -> c instanceof AbstractButton && aText.equals(((AbstractButton) c).getText()));
	}

	/** Clicks the button with the text on the event thread. */
	static void click(Component aRoot, String aText) throws Exception
	{
		SwingUtilities.invokeAndWait(button(aRoot, aText)::doClick);
	}
}
