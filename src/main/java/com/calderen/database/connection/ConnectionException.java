/*
 * Checked exception for connection failures; the message form is limited to this package and
 * subclasses.
 */
package com.calderen.database.connection;

public class ConnectionException extends Exception {

   protected ConnectionException(String message) {
      super(message);
   }
   
   public ConnectionException(Exception e) {
      super(e);
   }
}
