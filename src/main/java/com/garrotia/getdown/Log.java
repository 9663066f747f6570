package com.garrotia.getdown;

import com.samskivert.util.Logger;

/**
 * Holds the logger that the launcher's classes share.
 */
public class Log {

	/** the shared logger */
	public static final Logger log = Logger.getLogger("com.garrotia.getdown");
}
