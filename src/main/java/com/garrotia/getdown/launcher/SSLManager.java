package com.garrotia.getdown.launcher;

import java.io.File;

/**
 * Common basic class.
 */
public abstract class SSLManager
{
    /**
     * Constructor.
     */
    protected SSLManager()
    {
        /* empty */
    }

    /**
     * Gets the security path.
     *
     * @return The folder of the security path.
     */
    protected static File getSecurityPath() {
        // For example, a meta dir of /app gives /app/security.
        return new File(getMetaDir(), KeyStoreHelper.cKEYSTORE_SECURITY_DIR);
    }

    /**
     * Gets a OS independant path (at least necessary for Windows systems, where paths
     * uses backslashes instead of slashes)
     *
     * @param aPath The file path
     * @return The OS independet path as String
     */
    protected static String getPathOSIndependent(File aPath) {
        // Made absolute first, so relative files resolve against the working directory. For
        // example C:\a\b becomes C:/a/b.
        return aPath.getAbsolutePath().replace('\\', '/');
    }


    /**
     * Gets the application meta directory, or the working directory if no getdown
     * instance is set in the environment.
     *
     * @return The meta directory
     */
    protected static File getMetaDir() {
        // The result depends on whether setGetdown was called before. Until then, the security
        // files are looked up under user.dir.
        Getdown tGetdown = Environment.getInstance().getGetdown();
        if (tGetdown != null) {
            return tGetdown.getApplication().getMetaDir();
        }
        return getWorkingDir();
    }

    /**
     * Gets the default working directory
     *
     * @return The name of the working directory
     */
    protected static File getWorkingDir() {
        return new File(System.getProperty("user.dir"));
    }

}
