/*
 * Checked exception whose only content is the given message.
 */
package com.garrotia.getdown.launcher.exception;

public class UnsupportedVersionException extends Exception
{
    public UnsupportedVersionException(String message)
    {
        super(message);
    }

    /**
     * An explicit id means serialization does not rely on a computed one.
     */
    private static final long serialVersionUID = 1L;
}
