package com.garrotia.getdown.util;

/**
 * String helpers of the launcher.
 */
public class StringUtil {

	/**
	 * Returns the bytes as a string of hexadecimal digits, two a byte.
	 *
	 * @param aBytes the bytes to convert
	 * @return the hexadecimal string
	 */
	public static String hexlate(byte[] aBytes)
	{
		return com.samskivert.util.StringUtil.hexlate(aBytes);
	}
}
