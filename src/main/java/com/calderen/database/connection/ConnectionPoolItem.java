/*
 * Wraps one JDBC Connection with the bookkeeping a pool needs: a numeric id, an int status code,
 * creation and lock times in epoch milliseconds, a display name and a statement string. Both
 * constructors start the item as available, with a lock time of 0 and a creation time read from
 * the current clock. Callers then change the status through setStatus, and free sets it back to
 * available.
 */
package com.calderen.database.connection;

import java.sql.Connection;
import java.util.Date;

public class ConnectionPoolItem
{
   // Constants
   private static final int AVAILABLE = 0;
   private static final int IN_USE    = 1;
   private static final int LOCKED    = 2;

   // items
   private int id;
   private int status;
   /**
    * Both constructors set this to 0. It changes only through setMillisLocked, and free leaves it
    * as it is.
    */
   private long millisLocked;
   /**
    * Epoch milliseconds read from a new Date when the item is built. setMillisCreated can
    * overwrite it.
    */
   private long millisCreated;
   /**
    * Taken from conn.toString() at construction and never updated. After setConnection swaps the
    * connection, it still names the first one.
    */
   private String name;
   private String statement;
   private Connection conn;


   //______________________________________________________
   //-------------------------------------ConnectionPoolItem
   public ConnectionPoolItem(Connection conn)
   {
      this.conn = conn;
      // conn must not be null: calling toString on null throws NullPointerException, and no item
      // is built.
      this.name = conn.toString();
      status = AVAILABLE;
      millisLocked = 0;
      millisCreated = new Date().getTime();
   }//----------------------------------ConnectionPoolItem
   /**
    * Same as the one-argument constructor, except that it also sets the id, which the other one
    * leaves at 0.
    */
   public ConnectionPoolItem(int id, Connection conn)
   {
      this.id = id;
      this.conn = conn;
      this.name = conn.toString();
      status = AVAILABLE;
      millisLocked = 0;
      millisCreated = new Date().getTime();
   }//----------------------------------ConnectionPoolItem


   //_____________________________________setConnection
   public void setConnection(Connection conn)
   {
      // Replaces only the wrapped connection. The name, status and timestamps keep their current
      // values.
      this.conn = conn;
   }//-------------------------------setConnection
   //_____________________________________getConnection
   public Connection getConnection()
   {
      return conn;
   }//-------------------------------getConnection



   //_____________________________________setStatus
   public void setStatus(int status)
   {
      this.status = status;
   }//-------------------------------setStatus
   //_____________________________________getStatus
   public int getStatus()
   {
      return status;
   }//-------------------------------getStatus
   //_____________________________________free
   public void free()
   {
      // Changes only the status. millisLocked and statement keep their last values.
      status = AVAILABLE;
   }//-------------------------------free



   //_____________________________________setMillisLocked
   public void setMillisLocked(long millisLocked)
   {
      this.millisLocked = millisLocked;
   }//-------------------------------setMillisLocked
   //_____________________________________getMillisLocked
   public long getMillisLocked()
   {
      return millisLocked;
   }//-------------------------------getMillisLocked



   //_____________________________________setMillisCreated
   public void setMillisCreated(long millisCreated)
   {
      this.millisCreated = millisCreated;
   }//-------------------------------setMillisCreated
   //_____________________________________getMillisCreated
   public long getMillisCreated()
   {
      return millisCreated;
   }//-------------------------------getMillisCreated


   //_____________________________________getName
   public String getName()
   {
      return name;
   }//-------------------------------getName


   //_____________________________________setId
   public void setId(int id)
   {
      this.id = id;
   }//-------------------------------setId
   //_____________________________________getId
   public int getId()
   {
      return id;
   }//-------------------------------getId


   public void setStatement(String statement)
   {
      this.statement = statement;
   }
   public String getStatement()
   {
      return statement;
   }

}
