/*
 * Hands out a JDBC connection borrowed from a connection pool, plus prepared and callable
 * statements on it, for one unit of work. The pool is found from a database id, a pool id or a
 * manager class name. The connection is taken lazily by the first prepare call, with auto-commit
 * off, and every pool item and statement created is recorded in closeList. commit or rollback ends
 * the unit: it frees the pool items, closes the statements and drops the connection, so the next
 * statement starts on a fresh pool item. SQL text is looked up by name in a static Properties set
 * shared by all instances, which must be loaded before loadStatement or loadCall is used.
 */
package com.calderen.database.connection;

import com.calderen.database.manager.ConnectionPoolManager;
import com.calderen.database.manager.JavaClassManager;
import com.calderen.database.manager.PreparedStatementManager;
import com.calderen.database.manager.StatementManager;
import com.calderen.database.model.Database;

import java.io.FileInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulates JDBC database connection creation, duplicated from a connection pool.
 * Use the underlying <code>connection</code> as if it is being called directly from 
 * the <code>ConnectionPool</code>;
 * 
 */
public class ConnectionManager {
   private static final String className = ConnectionManager.class.getSimpleName();
   private static final Logger logger = LogManager.getLogger();
   /**
    * Shared by every instance and created on the first addDatabase call; a later add with the same
    * name replaces the earlier entry.
    */
   public static Map<String, Database> databaseMap = null;
	
   /**
    * Only values above zero are used to find a pool, and -1 means no database id. poolId below
    * likewise uses -1 for a pool id that is not yet known.
    */
   private int databaseId = -1;
   private Database database = null;
   private ConnectionPool connectionPool = null;
   private Connection connection = null;
   private ConnectionPoolItem connectionPoolItem = null;
   /**
    * Named SQL text shared across all instances. The static load methods fill it, and
    * loadStatement, loadCall and getSqlString read it.
    */
   public static Properties statements = null;
   /**
    * Pool items and statements handed out since the last commit or rollback; freeResources
    * releases them together.
    */
   private List<Object> closeList = new ArrayList<Object>();
   /**
    * Shown in freeResources' warning for entries of an unknown type; loadStatement overwrites it
    * with the statement name.
    */
   private String logMessage = new String();
   private int poolId = -1;
   private String managerClassName = null;
	
   public ConnectionManager() {	
   }
   
   public ConnectionManager(String managerClassName) {
      logger.debug("('" + managerClassName + "')");
      this.managerClassName = managerClassName;
   }
	
   public ConnectionManager(int databaseId) {
      logger.debug("(" + databaseId + ")");
      this.databaseId = databaseId;
   }
	
   /**
    * Constructor, sets database id and transaction message.
    * 
    * @param databaseId
    * @param logMessage
    */
   public ConnectionManager(int databaseId, String logMessage) {
      logger.debug("(" + databaseId + ", '" + logMessage + "')");
      this.databaseId = databaseId;
      this.logMessage = logMessage;
   }
   
   /**
    * The database must not be null, because its id is read at once.
    */
   public ConnectionManager(Database database) {
      logger.debug("(database)");
      this.database = database;
      this.databaseId = database.getId();
   }
	
   /**
    * Constructor, sets database and transaction message.
    * 
    * @param database
    * @param logMessage
    */
   public ConnectionManager(Database database, String logMessage) {
      logger.debug("(database, '" + logMessage + "')");
      this.database = database;
      this.databaseId = database.getId();
      this.logMessage = logMessage;
   }
	
   public ConnectionManager(String managerClassName, String logMessage) {
      logger.debug("('" + managerClassName + "', '" + logMessage + "')");
      this.managerClassName = managerClassName;
      this.logMessage = logMessage;
   }
	
   public ConnectionManager(String managerClassName, String logMessage, int poolId) {
      logger.debug("('" + managerClassName + "', '" + logMessage + "', " + poolId + ")");
      this.managerClassName = managerClassName;
      this.logMessage = logMessage;
      this.poolId = poolId;
   }
	
   /**
    * Constructor, sets connection pool.
    * 
    * @param connectionPool
    */
   public ConnectionManager(ConnectionPool connectionPool) {
      logger.debug("(" + connectionPool + ")");
      // The pool id is taken from the given pool, and connect then uses this pool directly without
      // any lookup.
      this.connectionPool = connectionPool;
      this.poolId = this.connectionPool.getId();
   }
	
   /**
    * Constructor, transaction message and sets connection pool.
    * 
    * @param logMessage
    * @param connectionPool
    */
   public ConnectionManager(String logMessage, ConnectionPool connectionPool) {
      logger.debug("('" + logMessage + "', connectionPool)");
      this.logMessage = logMessage;
      this.connectionPool = connectionPool;
      this.poolId = this.connectionPool.getId();
   }
	
   /**
    * Turning auto-commit off makes the statements run on this connection part of one transaction
    * that only commit or rollback ends. A failure to switch it off is logged, and the connection
    * is still returned.
    */
   public Connection getConnection() throws SQLException {
      logger.debug("getConnection()");
      this.connection = this.connect();
      if (this.connection != null && !this.connection.isClosed()) {
         try {
            this.connection.setAutoCommit(false);
         } catch (Exception e) {
            logger.debug("Exception in AutoCommit", e);
            e.printStackTrace();
         }
      }
      
      return this.connection;
   }
   
   /**
    * Connect using the database id, pool id or manager class name provided.
    * 
    * @return the connection, or null if none could be obtained.
    * @throws SQLException
    */
   public Connection connect() throws SQLException {
      // An open connection is reused, so repeated calls give the same connection until it is
      // closed or commit or rollback frees it.
      logger.debug("connect()");
      if (this.connection != null && !this.connection.isClosed()) {
         return this.connection;
      }
      
      // A database id above zero takes priority over the manager class name. The class name is
      // looked up only when no pool id is known yet; a known pool id then gives the pool.
      if (this.connectionPool == null) {
         if (this.databaseId > 0) {
            this.connectionPool = 
               ConnectionPoolManager.getConnectionPoolByDatabaseId(this.databaseId);
            if (this.connectionPool != null) {
               this.poolId = this.connectionPool.getId();
            }
         } else if (this.poolId == -1 && this.managerClassName != null) {
            this.poolId = 
               JavaClassManager.getPoolId(this.managerClassName);
         }
         if (this.connectionPool == null && this.poolId != -1) {
            this.connectionPool = 
               ConnectionPoolManager.getConnectionPool(this.poolId);
         }
      }
      
      if (this.connectionPool != null) {
         // The pool item is recorded before its connection is read, so commit or rollback frees it
         // even when it yields no connection.
         this.connectionPoolItem = this.connectionPool.getConnectionPoolItem();
         if (this.connectionPoolItem != null) {
            this.addToCloseList(this.connectionPoolItem);
            this.connection = this.connectionPoolItem.getConnection();
            if (this.connection != null) {
                return this.connection;
            }
         }
      } else {
         logger.warn("No Connection Pool defined for '" + this.poolId + "'");
		}

		return this.connection;
   }
   
   /**
    * Resolves a pool the same way connect does but does not store it in connectionPool, though it
    * may set poolId from the manager class name. It returns null when no id resolves, and an
    * exception from the lookup by pool id is printed and gives null.
    */
   public ConnectionPool getConnectionPool() throws SQLException, Exception {
      ConnectionPool connectionPool = null;
      if (this.databaseId > 0) {
			connectionPool = ConnectionPoolManager.getConnectionPoolByDatabaseId(this.databaseId);
         if (connectionPool != null) {
            return connectionPool;
         }
		}
		if (this.poolId == -1 && this.managerClassName != null) {
			this.poolId = JavaClassManager.getPoolId(this.managerClassName);
		}
		try {
			// No connection pool id.
			if (this.poolId == -1) {
				return connectionPool;
			}

			// Get connection pool object via connection pool id.
			connectionPool = ConnectionPoolManager.getConnectionPool(this.poolId);
			if (connectionPool == null) {
				return connectionPool;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return connectionPool;
		}
		return connectionPool;
   }
   
   public void setDatabase(Database database) {
      this.database = database;
   }
   
   /**
    * Instance method that writes to the static map, so the entry is visible to every
    * ConnectionManager.
    */
   public void addDatabase(String name, Database database) {
      if (databaseMap == null) {
         databaseMap = new HashMap<String, Database>();
      }
      databaseMap.put(name, database);
   }
   
   public Database getDatabase(String name) {
      if (databaseMap != null) {
         logger.debug("getDatabase(" + name + ") data sources = " + databaseMap.size());
         return databaseMap.get(name);
      } else {
         return null;
      }
   }

   public void setDatabaseId(int databaseId) {
      this.databaseId = databaseId;
   }
   
   /**
    * Get the name of the database.
    * 
    * @return name if <code>Database</code> specified, otherwise database id.
    */
   public String getDatabaseName() {
      // For example, with no Database and id 7 the name is "7"; with neither set it is "-1".
      if (this.database != null) {
         return this.database.getName();
      } else {
         return String.valueOf(this.databaseId);
      }
   }
   
   /**
    * Acts only on the current connection, so a connection must already be open; SQL errors are
    * logged, not thrown.
    */
   public void setCatalog(String name) {
      logger.debug("setCatalog(" + name + ")");
      try {
         this.connection.setCatalog(name);
      } catch (SQLException e) {
         logger.error(e);
      }
   }
		
   /**
    * Replaces the shared set with a new one, so every statement loaded earlier is dropped before
    * PreparedStatementManager refills it.
    */
   public static Map reloadStatements() {
      logger.debug("reloadStatements()");
      statements = new Properties();
      PreparedStatementManager.selectPreparedStatements(statements);
      return statements;
   }
   
   /**
    * Adds to the existing shared set instead of replacing it; errors are logged, and the set keeps
    * whatever was already loaded.
    */
   public static void loadStatements(ConnectionPool connectionPool) {
      logger.debug("loadStatements(" + connectionPool + ")");
      if (statements == null) {
         statements = new Properties();
      }
		
      try {
         StatementManager.selectStatements(statements, connectionPool);
         logger.debug("statements = " + statements.size());
      } catch (Exception e) {
         logger.error("loadStatements()", e);
      }
   }
   
   public static void loadPreparedStatements(ConnectionPool connectionPool) {
      
      logger.debug("loadPreparedStatements()");
      if (statements == null) {
         statements = new Properties();
      }
		
      try {
         PreparedStatementManager.selectPreparedStatements(statements, connectionPool);
         logger.debug("statements = " + statements.size());
      } catch (Exception e) {
         logger.error("loadPreparedStatements()", e);
      }
   }
   
   /**
    * Loads only when no set exists yet, so if any source has already filled the statements this
    * returns true without reading the file. It returns false when the file cannot be opened or
    * parsed.
    */
   public static boolean loadStatements(String fileName) {
      logger.debug("loadStatements(fileName:" + fileName + ")");
      if (statements != null) {
         return true;
      }
		
      statements = new Properties();
      try (FileInputStream in = new FileInputStream(fileName)) {
         statements.load(in);
         logger.debug("statements = " + statements.size());
      } catch (Exception e) {
         logger.error("loadStatements(fileName:" + fileName + ")", e);
         return false;
      }
		
      return true;
   }
   
   public static String getSqlString(String name) {
      return statements.getProperty(name);
   }
   
   /**
    * The statements must be loaded first. The name becomes the log message for this unit of work.
    */
   public PreparedStatement loadStatement(String name) throws SQLException {
      logger.debug("loadStatement('" + name + "')");
      this.logMessage = name;
      return this.prepareStatement(statements.getProperty(name));
   }
   
   /**
    * Returns null when no SQL has that name; returnKeys is passed to JDBC's prepareStatement, for
    * example Statement.RETURN_GENERATED_KEYS.
    */
   public PreparedStatement loadStatement(String name, int returnKeys) throws SQLException {
      logger.debug("loadStatement('" + name + "', returnKeys:" + returnKeys + ")");
      this.logMessage = name;
      String sql = statements.getProperty(name);
      if (sql != null) {
         return this.prepareStatement(sql, returnKeys);
      }
      return null;
   }
   
   public PreparedStatement loadStatement(String name, int returnKeys, int userId) throws SQLException {
      logger.debug("loadStatement('" + name + "', returnKeys:" + returnKeys + ", userId:" + userId + ")");
      this.logMessage = name;
      String sql = statements.getProperty(name);
      if (sql != null) {
         return this.prepareStatement(sql, returnKeys, userId);
      }
      return null;
   }
   
   /**
    * Opens a connection on first use through getConnection, so auto-commit is off; when none is
    * available it logs and returns null. The statement is closed by the next commit or rollback,
    * so callers must not keep it past that point.
    */
   public PreparedStatement prepareStatement(String sql) throws SQLException {
      if (this.connection == null) {
         this.getConnection();
      }
      if (this.connection != null) {
         PreparedStatement stmt = this.connection.prepareStatement(sql);
         if (stmt != null) {
            this.addToCloseList(stmt);
         }
         return stmt;
      } else {
         logger.error("No database connection for SQL: '" + sql + "'.");
         return null;
      }
   }
   
   public PreparedStatement prepareStatement(String sql, int returnKeys) throws SQLException {
      logger.debug("prepareStatement('" + sql + "', returnKeys:" + returnKeys + ")");
      if (this.connection == null) {
         this.getConnection();
      }
      if (this.connection != null) {
         PreparedStatement stmt = this.connection.prepareStatement(sql, returnKeys);
         if (stmt != null) {
            this.addToCloseList(stmt);
         }
         return stmt;
      } else {
         logger.warn("connection is null");
         return null;
      }
   }
   
   /**
    * Switches the connection's catalog to the user id as text before preparing; for example,
    * userId 42 selects catalog "42". The catalog stays set on the connection for later statements
    * until the connection is freed.
    */
   public PreparedStatement prepareStatement(String sql, int returnKeys, int userId) throws SQLException {
      logger.debug("prepareStatement('" + sql + "', returnKeys:" + returnKeys + ", userId:" + userId + ")");
      if (this.connection == null) {
         this.getConnection();
      }
      if (this.connection != null) {
         this.connection.setCatalog(String.valueOf(userId));
         PreparedStatement stmt = this.connection.prepareStatement(sql, returnKeys);
         if (stmt != null) {
            this.addToCloseList(stmt);
         }
         return stmt;
      } else {
         logger.warn("connection is null");
         return null;
      }
   }
   
   /**
    * Returns null when no statements are loaded at all, but throws when the set exists and lacks
    * the name.
    */
   public CallableStatement loadCall(String name) throws Exception {
      logger.debug("loadCall('" + name + "')");
      String sql = null;
      if (statements != null) {
		   if ((sql = statements.getProperty(name)) != null) {
			   return this.prepareCall(sql);
		   } else {
			   logger.error("Could not find SQL statement: " + name);
			   throw new Exception("Could not find SQL statement: " + name);
		   }
      }
		
      return null;
   }
   
   public CallableStatement loadCall(String name, int userId) throws Exception {
      logger.debug("loadCall('" + name + "', " + userId + ")");
      String sql = null;
      if (statements != null) {
         if ((sql = statements.getProperty(name)) != null) {
            return this.prepareCall(sql, userId);
         } else {
            logger.error("Could not find SQL statement: " + name);
            throw new Exception("Could not find SQL statement: " + name);
         }
      }

      return null;
   }
   
   /**
    * Unlike prepareStatement, a missing connection throws ConnectionException instead of returning
    * null. SQL errors are printed, logged and rethrown.
    */
   public CallableStatement prepareCall(String sql) throws SQLException, Exception {
      logger.debug("prepareCall('" + sql + "')");
      if (this.connection == null) {
         this.getConnection();
      }
      if (this.connection != null) {
         try {
            CallableStatement stmt = this.connection.prepareCall(sql);
            if (stmt != null) {
               this.addToCloseList(stmt);
            }
             
            return stmt;
         } catch (SQLException e) {
            e.printStackTrace();
            logger.error("prepareCall(" + sql + "): ", e);
            throw e;
         }
      } else {
         logger.warn("connection is null");
         throw new ConnectionException("No database connection for SQL: '" + sql + "'.");
      }
   }
   
   /**
    * Works like prepareCall(sql), but first sets the catalog to the user id as text, as
    * prepareStatement does.
    */
   public CallableStatement prepareCall(String sql, int userId) throws SQLException, Exception {
      logger.debug("prepareCall('" + sql + "', " + userId + ")");
      if (this.connection == null) {
         this.getConnection();
      }
      if (this.connection != null) {
         try {
            this.connection.setCatalog(String.valueOf(userId));
            CallableStatement stmt = this.connection.prepareCall(sql);
            if (stmt != null) {
               this.addToCloseList(stmt);
            }
             
            return stmt;
         } catch (SQLException e) {
            e.printStackTrace();
            logger.error("prepareCall(" + sql + "): ", e);
            throw e;
         }
      } else {
         logger.warn("connection is null");
         throw new ConnectionException("No database connection for SQL: '" + sql + "'.");
      }
   }
   
   private void addToCloseList(Object o) {
      closeList.add(o);
   }
   
   /**
    * Rolls back and then frees resources; with no connection it only logs a warning and still
    * frees.
    */
   public void rollback() throws SQLException, Exception {
      logger.debug("rollback()");
      if (this.connection != null) {
         this.connection.rollback();
      } else {
         logger.warn("rollback(): connection is null.");
      }
      
      this.freeResources();	    
   }
   
   /**
    * Commits and then frees resources; with no connection it only logs a warning and still frees.
    */
   public void commit() throws SQLException {
      if (this.connection != null) {
         this.connection.commit();
      } else {
         logger.warn("commit(): connection is null.");
      }
      this.freeResources();
   }
   
   /**
    * Release database connection back into the pool and close statements.
    * 
    * @throws SQLException
    */
   private void freeResources() throws SQLException {
      // The list is cleared and the connection dropped, so a later statement takes a new pool item
      // and a second commit or rollback frees nothing twice.
      for (Object temp : this.closeList) {
         // Pool items go back to their pool through free and statements are closed; any other
         // entry is only logged.
         if (temp instanceof ConnectionPoolItem) {
            ((ConnectionPoolItem)temp).free();
         } else if (temp instanceof Statement) {
            ((Statement)temp).close();
         } else {
            logger.warn("Unknown type to free: " + temp.toString() + " " + (this.logMessage != null ? this.logMessage : ""));
         }
      }
      this.closeList.clear();
      this.connection = null;
   }
}
