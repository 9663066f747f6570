package com.garrotia.getdown.launcher.gui;

import javax.swing.JLabel;

/**
 * A label of the launcher's panels.
 */
public class SaneLabelField extends JLabel {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a label.
	 *
	 * @param aText the text to show
	 */
	public SaneLabelField(String aText)
	{
		super(aText);
	}
}
