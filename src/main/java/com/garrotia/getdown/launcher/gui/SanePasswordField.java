package com.garrotia.getdown.launcher.gui;

import javax.swing.JPasswordField;

/**
 * A password field of the launcher's panels.
 */
public class SanePasswordField extends JPasswordField {

	private static final long serialVersionUID = 1L;
}
