package com.garrotia.getdown.launcher;

import com.samskivert.swing.GroupLayout;
import com.samskivert.swing.Spacer;
import com.samskivert.swing.VGroupLayout;
import com.garrotia.getdown.Log;
import com.garrotia.getdown.launcher.gui.SaneLabelField;
import com.garrotia.getdown.launcher.gui.SanePasswordField;
import com.garrotia.getdown.launcher.gui.SaneTextField;
import com.garrotia.getdown.util.KeyEventUtil;
import com.garrotia.getdown.util.MessageUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel that allows the user to enter the username and password for
 * basic authentication.
 */
public class BasicAuthCredentialsPanel extends JPanel implements ActionListener {

	/** unique serial ID */
	private static final long serialVersionUID = -4584928886767874951L;

	/** reference to the getdown object */
	protected Getdown getdown;

	/** resource bundle object */
	protected ResourceBundle msgs;

	/** field for entry username */
	protected JTextField username;

	/** field for entering the password */
	protected SanePasswordField password;

	/**
	 * Creates a new instance.
	 *
	 * @param getdown reference to the getdown object
	 * @param msgs reference to a {@link ResourceBundle} object
	 */
	public BasicAuthCredentialsPanel(Getdown getdown, ResourceBundle msgs) {
		this.getdown = getdown;
		this.msgs = msgs;

		initGUI();
	}

	/** Creates and initializes the various GUI components. */
	private void initGUI()
	{
		setLayout(new VGroupLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Every visible string goes through getLocale, so a missing translation shows its key
		// instead of failing.
		add(new SaneLabelField(getLocale("m.configure_authentication")));
		add(new Spacer(5,  5));

		// add a row panel
		JPanel hPanel = new JPanel(new GridLayout());

		// add username
		hPanel.add(new SaneLabelField(getLocale("m.authentication_username")), BorderLayout.WEST);
		// Kept in a field because actionPerformed reads the typed text when OK is pressed.
		hPanel.add(username = new SaneTextField());
		add(hPanel);

		// add a row panel
		hPanel = new JPanel(new GridLayout());

		// add password
		hPanel.add(new SaneLabelField(getLocale("m.authentication_password")), BorderLayout.WEST);
		hPanel.add(password = new SanePasswordField());
		add(hPanel);

		add(new Spacer(5,  5));
		add(new SaneLabelField(getLocale("m.authentication_extra")));

		// create and add the button group
		JPanel buttons = GroupLayout.makeButtonBox(GroupLayout.CENTER);
		JButton button;
		buttons.add(button = new JButton(getLocale("m.authentication_ok")));
		// These command strings must match the checks in actionPerformed. Anything other than "ok"
		// exits the program.
		button.setActionCommand("ok");
		button.addActionListener(this);
		// Enter triggers the OK button anywhere in this panel. The returned dispatcher is stored
		// on getdown, which holds it from then on.
		getdown.iOKButtonKeyEventDispatcher = KeyEventUtil.fireButtonActionOnKeyEvent(
				button, this,
				KeyEvent.VK_ENTER
		);

		buttons.add(button = new JButton(getLocale("m.authentication_cancel")));
		button.setActionCommand("cancel");
		button.addActionListener(this);
		add(buttons);
	}

	@Override
	public Dimension getPreferredSize() {
		// Fixed size of 500 by 250, whatever the length of the translated texts.
		return new Dimension(500,  250);
	}

	/**
	 * Tainted keys are returned untainted without a bundle lookup. A key missing from the bundle
	 * is logged and returned as is, so the label is never empty and no exception escapes.
	 */
	protected String getLocale(String key) {
		if (MessageUtil.isTainted(key)) {
			return MessageUtil.untaint(key);
		}
		try {
			return msgs.getString(key);
		} catch (MissingResourceException mre) {
			Log.log.warning("Missing translation message '" + key + "'.");
			return key;
		}
	}

	/**
	 * handle (user) press at one of this panel's action buttons
	 *
	 * @param event captured {@link ActionEvent}
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Cancel, or any command other than "ok", ends the JVM with status 0 and does not return.
		String cmd = event.getActionCommand();
		if (cmd.equals("ok")) {
			// The password is passed on as the char array from the field, not as a String.
			getdown.setBasicAuthCredentials(username.getText(), password.getPassword());
		}
		else {
			System.exit(0);
		}
	}
}
