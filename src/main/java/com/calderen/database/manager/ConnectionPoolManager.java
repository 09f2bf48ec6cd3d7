/*
 * Keeps a process-wide map from pool id to ConnectionPool settings, and reads and writes those
 * settings in a database table through ConnectionManager and named SQL statements. The map starts
 * as null. On first lookup, initConnectionPoolMap fills it from a query that joins each pool with
 * its database connection details, and each row becomes one ConnectionPool keyed by its id.
 * Lookups by pool id or by database id go through the map. Insert, update and delete work on the
 * table directly and do not change the map. Every database method follows the same order: create a
 * ConnectionManager, load the named statement, bind parameters and execute, then commit in
 * finally.
 */
package com.calderen.database.manager;

import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.connection.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionPoolManager
{
   private static final Logger logger = LogManager.getLogger();
   private static final String className = ConnectionPoolManager.class.getSimpleName();
   private static final String selectConnectionPools = "selectConnectionPools";
   private static final String selectConnectionPoolsAndDatabase = "selectConnectionPoolsAndDatabase";

   /**
    * null until first initialization. Being volatile, a map assigned in one thread is visible to
    * the others. Keys are pool ids read from column 1 of the query.
    */
   public static volatile HashMap <Integer, ConnectionPool> connectionPoolMap;
   

   //______________________________________________________
   //-----------------------------------getConnectionPool
   public static ConnectionPool getConnectionPool(int poolId)
   {
      logger.debug("getConnectionPool(" + poolId + ")");
      // This null check is not synchronized, but the synchronized init checks again, so concurrent
      // first calls load the map only once.
      if(connectionPoolMap == null)
      {
         ConnectionPoolManager.initConnectionPoolMap();
      }
      // Returns null when no pool has this id, which includes the case where the load failed and
      // the map stayed empty.
      return connectionPoolMap.get(Integer.valueOf(poolId));      
   }//-------------------------------getConnectionPool


   //______________________________________________________
   //--------------------------------getConnectionPoolByDatabaseId
   public static ConnectionPool getConnectionPoolByDatabaseId(int databaseId)
   {
      logger.debug("getConnectionPoolByDatabaseId(" + databaseId + ")");
      if(ConnectionPoolManager.connectionPoolMap == null)
      {
         ConnectionPoolManager.initConnectionPoolMap();
      }
      Set<Map.Entry<Integer, ConnectionPool>> connectionPoolSet =
            connectionPoolMap.entrySet();
      // Linear scan over all pools. The first pool whose database id matches is returned, and when
      // several share a database id, HashMap iteration order decides which one that is.
      for (Map.Entry<Integer, ConnectionPool> entry : connectionPoolSet)
      {
         ConnectionPool connectionPool = entry.getValue();
         int key = entry.getKey();
         logger.debug("key = " + key);
         if(connectionPool != null)
         {
            logger.debug("if(" + databaseId + " == " + connectionPool.getDatabaseId() + ")");
            if(databaseId == connectionPool.getDatabaseId())
            {
               return connectionPool;
            }
         }
      }
      // No pool matched, or the map is empty.
      return null;
   }//---------------------------getConnectionPoolByDatabaseId


   //______________________________________________________
   //----------------------------initConnectionPoolMap
   public static synchronized void initConnectionPoolMap(ConnectionPool connectionPool)
   {
      // This variant reads the pool table through the supplied pool rather than through a lookup
      // in this map. Both init variants are static synchronized, so they lock the same class
      // object, never overlap, and do nothing once the map is set.
      logger.debug("initConnectionPoolMap(connectionPool)");
      if(connectionPoolMap == null)
      {
         // Filled before it is published, so no lookup sees it half loaded.
         HashMap<Integer, ConnectionPool> map = new HashMap<Integer, ConnectionPool>();

         try
         {
            selectConnectionPoolsAndDatabase(map, connectionPool);
         }
         catch (SQLException e)
         {
            logger.error(e);
         }
         // A failed query is only logged. The map is still published, possibly partly filled or
         // empty, and because it is then non-null, neither init variant loads it again.
         connectionPoolMap = map;
         logger.debug("connectionPoolMap.size() = " + connectionPoolMap.size());
      }
   }//-------------------------initConnectionPoolMap


   //______________________________________________________
   //----------------------------initConnectionPoolMap
   public static synchronized void initConnectionPoolMap()
   {
      logger.debug("initConnectionPoolMap()");
      if(connectionPoolMap == null)
      {
         // Published empty while loading: the query finds its own pool through this map.
         connectionPoolMap = new HashMap<Integer, ConnectionPool>();

         try
         {
            selectConnectionPoolsAndDatabase(connectionPoolMap);
            logger.debug("initConnectionPoolMap(): TBD");
            logger.debug("connectionPoolMap.size() = " + connectionPoolMap.size());
            logger.debug("initConnectionPoolMap(): TBD");
         }
         catch (SQLException e)
         {
            // On failure, the published map stays empty or partly filled and is not loaded again
            // on later calls, since it is no longer null.
            logger.error(e);
         }
      }
   }//-------------------------initConnectionPoolMap

   
   //______________________________________________________
   //-----------------------------------getDatabaseId
   public static int getDatabaseId(int poolId) throws Exception
   {
      logger.debug("getDatabaseId(" + poolId + ")");
      ConnectionPool connectionPool = ConnectionPoolManager.getConnectionPool(poolId);
      if(connectionPool != null)
      {
         return connectionPool.getDatabaseId();
      }
      // -1 when no pool has this id. The lookup may trigger the first load of the map.
      return -1;
   }//-------------------------------getDatabaseId

   
   
   /**
    * Adds one ConnectionPool per row to the given map, keyed by id, so a later row with the same
    * id replaces the earlier one. The ConnectionManager is built from this class's simple name and
    * the statement name.
    */
   public static void selectConnectionPoolsAndDatabase(
         HashMap<Integer, ConnectionPool> connectionPoolMap) 
                     throws SQLException
   {
      logger.debug("selectConnectionPoolsAndDatabase(connectionPoolMap)");

      // manager
      ConnectionManager connMgr = new ConnectionManager(className,
                                                        selectConnectionPoolsAndDatabase);
      try
      {
         PreparedStatement stmt = connMgr.loadStatement(selectConnectionPoolsAndDatabase);
         ResultSet rs = stmt.executeQuery();
         ConnectionPool connectionPool = null;
         while (rs.next()) 
         {
            connectionPool = new ConnectionPool();
            populateConnectionPoolAndDatabase(connectionPool, rs);
            connectionPoolMap.put(connectionPool.getId(), connectionPool);
         }
         logger.debug("connectionPoolMap.size() = " + connectionPoolMap.size());
      }
      finally
      {
         // commit runs even when the query throws. If commit itself throws, that exception
         // replaces the one from the try block.
         connMgr.commit();
      }
   }//------------------------selectConnectionPoolsAndDatabase


   /**
    * Same load, but the ConnectionManager also receives the pool id. The id is passed only to the
    * manager and is never bound to the statement.
    */
   public static void selectConnectionPoolsAndDatabase(
         HashMap<Integer, ConnectionPool> connectionPoolMap, int poolId) 
                     throws SQLException
   {
      logger.debug("selectConnectionPoolsAndDatabase(connectionPoolMap, " + poolId + ")");

      // manager
      ConnectionManager connMgr = new ConnectionManager(className,
                                                        selectConnectionPoolsAndDatabase,
                                                        poolId);
      try
      {
         PreparedStatement stmt = connMgr.loadStatement(selectConnectionPoolsAndDatabase);
         ResultSet rs = stmt.executeQuery();
         ConnectionPool connectionPool = null;
         while (rs.next()) 
         {
            connectionPool = new ConnectionPool();
            populateConnectionPoolAndDatabase(connectionPool, rs);
            connectionPoolMap.put(connectionPool.getId(), connectionPool);
         }
         logger.debug("connectionPoolMap.size() = " + connectionPoolMap.size());
      }
      finally
      {
         connMgr.commit();
      }
   }//------------------------selectConnectionPoolsAndDatabase

   
   public static void selectConnectionPoolsAndDatabase(
         HashMap<Integer, ConnectionPool> connectionPoolMap,
         ConnectionPool connectionPool) 
                     throws SQLException
   {
      logger.debug("selectConnectionPoolsAndDatabase(connectionPoolMap, connectionPool)");

      // manager
      ConnectionManager connMgr = new ConnectionManager(selectConnectionPoolsAndDatabase,
                                                           connectionPool);
      try
      {
         PreparedStatement stmt = connMgr.loadStatement(selectConnectionPoolsAndDatabase);
         ResultSet rs = stmt.executeQuery();
         ConnectionPool connPool = null;
         while (rs.next()) 
         {
            connPool = new ConnectionPool();
            populateConnectionPoolAndDatabase(connPool, rs);
            connectionPoolMap.put(connPool.getId(), connPool);
         }
         logger.debug("connectionPoolMap.size() = " + connectionPoolMap.size());
      }
      finally
      {
         connMgr.commit();
      }
   }//------------------------selectConnectionPoolsAndDatabase

   
   //_________________________selectConnectionPools
   public static void selectConnectionPools(
                      HashMap<Integer, ConnectionPool> connectionPoolMap)
            throws SQLException, Exception
   {
      String sqlName = selectConnectionPools;
      // manager
      ConnectionManager connMgr = new ConnectionManager(className, sqlName);
      try
      {
         PreparedStatement stmt = connMgr.loadStatement(sqlName);
         ResultSet rs = stmt.executeQuery();
         ConnectionPool connectionPool = null;
         while (rs.next()) 
         {
            connectionPool = new ConnectionPool();
            // Uses populateConnectionPool, which reads only the first ten columns, so pools loaded
            // this way have no driver, URL, username or password set.
            populateConnectionPool(connectionPool, rs);
            connectionPoolMap.put(connectionPool.getId(), connectionPool);
         }
         logger.debug("connectionPoolMap.size() = " + connectionPoolMap.size());
      }
      finally
      {
         connMgr.commit();
      }
   }//------------------------selectConnectionPools


   //_____________________________selectConnectionPool
   public static void selectConnectionPool(ConnectionPool connectionPool) throws SQLException
   {
      logger.debug("selectConnectionPool(connectionPool)");
      
      String sqlName = "selectConnectionPoolById";
      // manager
      ConnectionManager connMgr = new ConnectionManager(className, sqlName);
      try
      {
         try
         {
            PreparedStatement stmt = connMgr.loadStatement(sqlName);
            // Binds the pool's current id as the only parameter, then overwrites that same
            // object's fields from the result.
            stmt.setInt(1, connectionPool.getId());
            logger.debug(ConnectionPoolManager.class + ".selectConnectionPool() " +
                        "connectionPool.getId() = " + connectionPool.getId());
            ResultSet rs = stmt.executeQuery();
            // If several rows come back, the last one wins. If none do, the object is left
            // unchanged.
            while(rs.next()) 
            {
               populateConnectionPool(connectionPool, rs);
            }
         }//Try
         catch (SQLException e)
         {
            logger.error(e);
            // Logged and rethrown so the caller still sees the failure.
            throw e;
         }
      }//Try
      finally
      {
         try
         {
            connMgr.commit();
         }
         catch (SQLException e1)
         {
            // A commit failure is only logged here. It neither replaces a query exception already
            // thrown nor reaches the caller after a successful query.
            logger.error(e1);
         }
      }//Finally
   }//----------------------------selectConnectionPool


   //______________________________________________________
   //---------------------------------insertConnectionPool
   public static void insertConnectionPool(ConnectionPool connectionPool)
                      throws SQLException, Exception
   {
      String sqlName = "insertConnectionPool";
      // manager
      ConnectionManager connMgr = new ConnectionManager(className, sqlName);
      try
      {
         PreparedStatement stmt = connMgr.loadStatement(sqlName);
         // Parameter order must match the named insert statement: name, max and min connections,
         // max age in days and max idle seconds, then two timestamps.
         stmt.setString(1, connectionPool.getName());
         stmt.setInt(2, connectionPool.getMaxConns());
         stmt.setInt(3, connectionPool.getMinConns());
         stmt.setDouble(4, connectionPool.getMaxAgeDays());
         stmt.setInt(5, connectionPool.getMaxIdleSeconds());
         // Parameters 6 and 7 both get the current time, read from the clock twice.
         stmt.setTimestamp(6, new Timestamp(new Date().getTime()));
         stmt.setTimestamp(7, new Timestamp(new Date().getTime()));
         stmt.executeUpdate();
      }//Try()
      finally
      {
         connMgr.commit();
      }
   }// --------------------------insertConnectionPool


   //______________________________________________________
   //---------------------------------updateConnectionPool
   public static void updateConnectionPool(ConnectionPool connectionPool)
                     throws SQLException, Exception
   {
      String sqlName = "updateConnectionPool";
      // manager
      ConnectionManager connMgr = new ConnectionManager(className, sqlName);
      try
      {
         PreparedStatement stmt = connMgr.loadStatement(sqlName);
         stmt.setString(1, connectionPool.getName());
         stmt.setInt(2, connectionPool.getMaxConns());
         stmt.setInt(3, connectionPool.getMinConns());
         stmt.setDouble(4, connectionPool.getMaxAgeDays());
         stmt.setInt(5, connectionPool.getMaxIdleSeconds());
         // Only one timestamp is bound, the current time. The pool id is bound last, as parameter
         // 7.
         stmt.setTimestamp(6, new Timestamp(new Date().getTime()));
         stmt.setInt(7, connectionPool.getId());
         stmt.executeUpdate();
      }//Try()
      finally
      {
         connMgr.commit();
      }
   }// --------------------------updateConnectionPool



   //______________________________________________________
   //---------------------------------deleteConnectionPool
   public static void deleteConnectionPool(String poolId)
                      throws SQLException, Exception
   {
      String sqlName = "deleteConnectionPool";
      // manager
      ConnectionManager connMgr = new ConnectionManager(className, sqlName);
      try
      {
         PreparedStatement stmt = connMgr.loadStatement(sqlName);
         // poolId arrives as text. Integer.parseInt throws NumberFormatException for null or
         // non-numeric input, and because that happens inside the try, commit still runs.
         stmt.setInt(1, Integer.parseInt(poolId));
         stmt.executeUpdate();
      }//Try()
      finally
      {
         connMgr.commit();
      }
   }// --------------------------deleteConnectionPool


   //_________________________populateConnectionPool
   private static void populateConnectionPool(ConnectionPool connectionPool, ResultSet rs)
                     throws SQLException
   {
      // Columns are read by position, so the select statement must return id, database id, name,
      // description, max conns, min conns, max age days, max idle seconds, date updated and date
      // created in that order. In JDBC, a SQL NULL in an int or double column comes back as 0.
      connectionPool.setId(rs.getInt(1));
      connectionPool.setDatabaseId(rs.getInt(2));
      connectionPool.setName(rs.getString(3));
      connectionPool.setDescription(rs.getString(4));
      connectionPool.setMaxConns(rs.getInt(5));
      connectionPool.setMinConns(rs.getInt(6));
      connectionPool.setMaxAgeDays(rs.getDouble(7));
      connectionPool.setMaxIdleSeconds(rs.getInt(8));
      connectionPool.setDateUpdated(rs.getTimestamp(9));
      connectionPool.setDateCreated(rs.getTimestamp(10));
   }// ----------------------populateConnectionPool


   //_________________________populateConnectionPoolAndDatabase
   private static void populateConnectionPoolAndDatabase(
                     ConnectionPool connectionPool, ResultSet rs)
                     throws SQLException
   {
      logger.debug("populateConnectionPoolAndDatabase(connectionPool, rs)");

      // Reads the same first ten columns as populateConnectionPool. The joined query must then
      // supply driver, URL, username and password as columns 11 to 14.
      connectionPool.setId(rs.getInt(1));
      connectionPool.setDatabaseId(rs.getInt(2));
      connectionPool.setName(rs.getString(3));
      connectionPool.setDescription(rs.getString(4));
      connectionPool.setMaxConns(rs.getInt(5));
      connectionPool.setMinConns(rs.getInt(6));
      connectionPool.setMaxAgeDays(rs.getDouble(7));
      connectionPool.setMaxIdleSeconds(rs.getInt(8));
      connectionPool.setDateUpdated(rs.getTimestamp(9));
      connectionPool.setDateCreated(rs.getTimestamp(10));

      // database connection settings
      connectionPool.setDatabaseDriver(rs.getString(11));
      connectionPool.setDatabaseUrl(rs.getString(12));
      connectionPool.setDatabaseUsername(rs.getString(13));
      connectionPool.setDatabasePassword(rs.getString(14));
   }// ----------------------populateConnectionPoolAndDatabase
}
