/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.garrotia.getdown.launcher.exception;

public class ConnectionException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConnectionException(String msg) {
    super(msg);
  }
}
