package com.garrotia.getdown.util;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Helpers for key events.
 */
public class KeyEventUtil {

	/**
	 * Clicks the button whenever one of the keys is pressed in the given component or in one of
	 * its children. The dispatcher is added to the current keyboard focus manager.
	 *
	 * @param aButton the button to click
	 * @param aComponent the component in which the keys act
	 * @param aKeyCodes the key codes, such as {@link KeyEvent#VK_ENTER}
	 * @return the added dispatcher, so that it can be removed later
	 */
	public static KeyEventDispatcher fireButtonActionOnKeyEvent(JButton aButton, Component aComponent,
			int... aKeyCodes)
	{
		KeyEventDispatcher tDispatcher = aEvent -> {
			if (aEvent.getID() == KeyEvent.KEY_PRESSED
					&& SwingUtilities.isDescendingFrom(aEvent.getComponent(), aComponent)) {
				for (int tKeyCode : aKeyCodes) {
					if (aEvent.getKeyCode() == tKeyCode) {
						aButton.doClick();
						return true;
					}
				}
			}
			return false;
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(tDispatcher);
		return tDispatcher;
	}
}
