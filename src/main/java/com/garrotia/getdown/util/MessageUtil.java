package com.garrotia.getdown.util;

/**
 * Helpers for translation keys: a tainted key is shown as it is, without a bundle lookup.
 */
public class MessageUtil {

	/**
	 * Returns whether the key is tainted.
	 *
	 * @param aKey the translation key
	 * @return true if the key is tainted
	 */
	public static boolean isTainted(String aKey)
	{
		return com.samskivert.text.MessageUtil.isTainted(aKey);
	}

	/**
	 * Returns the key without its taint.
	 *
	 * @param aKey the tainted translation key
	 * @return the untainted text
	 */
	public static String untaint(String aKey)
	{
		return com.samskivert.text.MessageUtil.untaint(aKey);
	}
}
