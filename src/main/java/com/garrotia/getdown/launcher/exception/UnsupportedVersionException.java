package com.garrotia.getdown.launcher.exception;

public class UnsupportedVersionException extends Exception
{
    public UnsupportedVersionException(String message)
    {
        super(message);
    }

    /**
     * A checked exception that carries only a message; no cause is kept.
     */
    private static final long serialVersionUID = 1l;
}
