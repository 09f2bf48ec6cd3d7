/*
 * Checked exception that wraps another exception, such as an SQLException.
 */
package com.calderen.database;

public class DatabaseException extends Exception {

   public DatabaseException(Exception e) {
      super(e);
   }
}
