/*
 * Builds a login panel for a launcher whose app directory is the relative path app, types a user
 * name and password into its fields, then submits them with the OK button or with Enter in the
 * password field. Each test reads the result back from the JVM's default authenticator by asking
 * for server credentials, as a URL connection would. This way the panel and the authenticator are
 * checked together.
 */
package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garrotia.getdown.launcher.gui.SanePasswordField;
import com.garrotia.getdown.launcher.gui.SaneTextField;

import java.awt.event.KeyEvent;
import java.io.File;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class BasicAuthCredentialsPanelTest {

	/**
	 * Set by type on the event thread and disposed after each test.
	 */
	private JFrame iFrame;

	@After
	public void close() throws Exception
	{
		SwingUtilities.invokeAndWait(iFrame::dispose);
	}

	/** Shows a panel of a launcher, types the login and returns the password field. */
	private SanePasswordField type(String aUserName, String aPassword) throws Exception
	{
		Fixtures.useAppDir(new File("app"));
		// A one-element array lets the lambda that runs on the event thread hand the panel back to
		// the test thread.
		BasicAuthCredentialsPanel[] tPanel = new BasicAuthCredentialsPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			// The panel gets the launcher that useAppDir has just set on the shared Environment.
			tPanel[0] = new BasicAuthCredentialsPanel(Environment.getInstance().getGetdown(),
					ResourceBundle.getBundle("com.garrotia.getdown.messages"));
			iFrame = new JFrame();
			iFrame.add(tPanel[0]);
			iFrame.pack();
			iFrame.setVisible(true);
			((SaneTextField) Fixtures.find(tPanel[0], SaneTextField.class::isInstance)).setText(aUserName);
		});
		SanePasswordField tPassword = Fixtures.find(tPanel[0], SanePasswordField.class::isInstance);
		SwingUtilities.invokeAndWait(() -> tPassword.setText(aPassword));
		return tPassword;
	}

	private static void assertLogin(String aUserName, String aPassword)
	{
		PasswordAuthentication tLogin = ClientAuthenticatorTest.request(RequestorType.SERVER);
		assertEquals(aUserName, tLogin.getUserName());
		assertArrayEquals(aPassword.toCharArray(), tLogin.getPassword());
	}

	@Test
	public void okHandsTheLoginToTheAuthenticator() throws Exception
	{
		type("anna", "secret");

		Fixtures.click(iFrame, "OK");

		assertLogin("anna", "secret");
	}

	@Test
	public void enterInThePanelPressesOk() throws Exception
	{
		SanePasswordField tPassword = type("bert", "hidden");

		// Component.dispatchEvent routes key events through the keyboard focus manager's
		// dispatchers, which is where the panel's Enter handling runs. Running it inside
		// invokeAndWait means the click it triggers has finished before the login is checked.
		SwingUtilities.invokeAndWait(() -> tPassword.dispatchEvent(new KeyEvent(tPassword,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));

		assertLogin("bert", "hidden");
	}
}
