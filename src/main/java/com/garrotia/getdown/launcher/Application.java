package com.garrotia.getdown.launcher;

import java.io.File;

/**
 * The application that the launcher serves: its directory, which is also its meta directory.
 */
public class Application {

	private final File iAppDir;

	/**
	 * Creates an application over the given directory.
	 *
	 * @param aAppDir the application directory
	 */
	public Application(File aAppDir)
	{
		this.iAppDir = aAppDir;
	}

	/**
	 * Returns the meta directory, which holds the security directory and the downloads.
	 */
	public File getMetaDir()
	{
		return this.iAppDir;
	}
}
