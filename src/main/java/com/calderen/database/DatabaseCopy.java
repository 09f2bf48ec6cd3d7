/*
 * Copies every table a source DatabaseManager lists into a target DatabaseManager. First each
 * table's DDL is run on the target, then its rows are moved with one SELECT on the source and one
 * parameterised INSERT per row on the target. The tables list is the state the two phases share,
 * so only tables whose creation succeeded get their data copied. The work runs either on the
 * caller's thread or on a new thread through run, where failures are only logged.
 */
package com.calderen.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies tables from one DatabaseManager to another. The tables are created first; each created
 * table name is recorded so its rows are then copied in the same order.
 */
public class DatabaseCopy implements Runnable {
   
   private static final Logger logger = LogManager.getLogger();
   
   /**
    * Names of the tables created on the target, in listing order. createTables fills it and
    * copyTableData reads it, so the creation phase must run first.
    */
   private List<String> tables = new ArrayList<String>();
   private DatabaseManager from = null;
   private DatabaseManager to = null;
   
   public DatabaseCopy() {
   }

   public DatabaseCopy(DatabaseManager from, DatabaseManager to) {
      logger.debug("(from, to)");
      this.from = from;
      this.to = to;
   }
   
   /**
    * With true the copy starts on a new thread and this returns at once, giving no way to wait for
    * or see the result; exceptions there are only logged by run. With false it runs here and its
    * exceptions reach the caller.
    */
   public void copy(boolean differentThread) throws Exception {
      logger.debug("copy(differentThread:" + differentThread + ")");
      if (differentThread) {
         Thread t = new Thread(this);
         t.start();
      } else {
         this.copy();
      }
   }
   
   @Override
   public void run() {
      logger.debug("run()");
      try {
         this.copy();
      } catch (Exception e) {
         logger.error(e);
      }
   }
   
   public void copy() throws DatabaseException, SQLException, Exception {
      logger.debug("copy()");
      createTables();
      copyTableData();
   }
   
   /**
    * Convenience entry point that copies on the calling thread, so any exception propagates to the
    * caller.
    */
   public static void copy(
      DatabaseManager databaseManagerSource, 
      DatabaseManager databaseManagerTarget) throws DatabaseException, SQLException, Exception {
      logger.debug("copy(" + databaseManagerSource + ", " + databaseManagerTarget + ")");
      
      DatabaseCopy databaseCopy = new DatabaseCopy(databaseManagerSource, databaseManagerTarget);
      boolean differentThread = false;
      databaseCopy.copy(differentThread);
   }
   
   /**
    * Create all tables at a time.
    * 
    * @throws DatabaseException 
    * @throws SQLException 
    * @throws Exception 
    */
   private void createTables() throws DatabaseException, SQLException, Exception {
      logger.debug("createTables()");
      
      Collection<String> list = this.from.listTables();
      logger.debug("createTables(): list.size() = " + list.size());
      
      // A table whose creation throws DatabaseException is printed and left out of the list, so
      // its rows are never copied. Any other exception stops the whole copy.
      for (String table : list) {
         try {
            this.createTable(table);
            this.tables.add(table);
         } catch (DatabaseException e) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Get the table DDL from the source <code>DatabaseManager</code> and run it
    * in the target <code>DatabaseManager</code>.
    * 
    * @param tableName
    * @throws DatabaseException
    * @throws SQLException
    * @throws Exception
    */
   public void createTable(String tableName) throws DatabaseException, SQLException, Exception {
      logger.debug("createTable('" + tableName + "')");
      boolean addDropTable = false;
      String ddl = this.from.getDdl(tableName, addDropTable);
      logger.debug("ddl = " + ddl);
      String procedures = this.from.getProcedures(tableName, addDropTable);
      logger.debug("procedures = " + procedures);
      this.to.execute(ddl);
   }
   
   /**
    * Copy data from each table.
    * 
    * @throws DatabaseException
    * @throws Exception
    */
   private void copyTableData() throws DatabaseException, Exception {
      for (String table : this.tables) {
         this.copyTable(table);
      }
   }
   
   /**
    * Copy data from one table of the source into the target.
    * 
    * @param table
    * @throws DatabaseException
    * @throws Exception
    */
   private void copyTable(String table) throws DatabaseException, Exception {
      StringBuffer selectSQL = new StringBuffer();
      StringBuffer insertSQL = new StringBuffer();
      StringBuffer values = new StringBuffer();
      boolean first = true;
      
      Collection<String> columnNames = 
         this.from.getColumnNames(table);
      
      System.out.println("Begin copy: " + table);
      selectSQL.append("SELECT ");
      insertSQL.append("INSERT INTO ");
      insertSQL.append(table);
      insertSQL.append("(");
   
      // Builds the three column lists in step, with a comma before every column except the first.
      // For columns id and name in table t this gives "SELECT id,name FROM t" and "INSERT INTO
      // t(id,name) VALUES (?,?)".
      for (String column : columnNames) {
         if (!first) {
               selectSQL.append(",");
               insertSQL.append(",");
               values.append(","); 
         } else {
            first = false;
         }
         selectSQL.append(column);
         insertSQL.append(column);
         values.append("?");
      }
      
      selectSQL.append(" FROM ");
      selectSQL.append(table);
      insertSQL.append(") VALUES (");
      insertSQL.append(values);
      insertSQL.append(")");
      
      PreparedStatement statement = null;
      ResultSet rs = null;
      try {
         System.out.println("selectSQL.toString() " + selectSQL.toString());
         System.out.println("insertSQL.toString() " + insertSQL.toString());
         
         statement = this.to.prepareStatement(insertSQL.toString());
         rs = this.from.executeQuery(selectSQL.toString());
         
         int rows = 0;
         while (rs.next()) {
            rows++;
            // Every value is read and bound as a string by position, which relies on the SELECT
            // and INSERT listing the columns in the same order, so parameter i matches result
            // column i. Each row is sent with its own execute call.
            for (int i=1; i<=columnNames.size(); i++) {
               statement.setString(i, rs.getString(i));
            }
            statement.execute();
         }
         
         System.out.println("Copied " + rows + " rows.");
         System.out.println("");
      } catch (SQLException e) {
         throw new DatabaseException(e);
      } finally {
         try {
            if (statement != null) {
               statement.close();
            }
         } catch (SQLException e1) {
            throw new DatabaseException(e1);
         }
         try {
            if (rs != null) {
               rs.close();
            }
         } catch (SQLException e1) {
            throw new DatabaseException(e1);
         }
      }
   }
}
