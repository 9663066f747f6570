package com.garrotia.getdown.launcher.gui;

import javax.swing.JTextField;

/**
 * A text field of the launcher's panels.
 */
public class SaneTextField extends JTextField {

	private static final long serialVersionUID = 1L;
}
