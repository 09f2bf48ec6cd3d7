/*
 * Checks ConnectionPoolManager against the system start-up: lookups of the pools loaded then, and
 * one stored pool taken through insert, select, update and delete.
 */
package com.calderen.database.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calderen.database.TestDatabase;
import com.calderen.database.connection.ConnectionPool;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionPoolManagerTest {

   @BeforeClass
   public static void startUp() throws Exception {
      TestDatabase.startUp();
   }

   /**
    * Loads every stored pool into a fresh map and returns the first with the given name, or null;
    * the test relies on the name being unique among stored pools.
    */
   private static ConnectionPool find(String name) throws Exception {
      HashMap<Integer, ConnectionPool> pools = new HashMap<Integer, ConnectionPool>();
      ConnectionPoolManager.selectConnectionPools(pools);
      for (ConnectionPool pool : pools.values()) {
         if (name.equals(pool.getName())) {
            return pool;
         }
      }
      return null;
   }

   @Test
   public void findsThePoolsLoadedAtStartUp() throws Exception {
      // Expects stored data in which pool 2 is named server and belongs to database 1, and no pool
      // for database 99.
      assertEquals("server", ConnectionPoolManager.getConnectionPool(2).getName());
      assertEquals(1, ConnectionPoolManager.getConnectionPoolByDatabaseId(1).getDatabaseId());
      assertEquals(1, ConnectionPoolManager.getDatabaseId(2));
      assertNull(ConnectionPoolManager.getConnectionPoolByDatabaseId(99));
   }

   @Test
   public void insertsUpdatesAndDeletesAStoredPool() throws Exception {
      ConnectionPool pool = new ConnectionPool();
      pool.setName("test pool");
      pool.setMaxConns(4);
      pool.setMinConns(1);
      pool.setMaxAgeDays(2);
      pool.setMaxIdleSeconds(30);
      ConnectionPoolManager.insertConnectionPool(pool);
      // The new pool is found by name to get its stored id.
      ConnectionPool stored = find("test pool");
      assertEquals(4, stored.getMaxConns());

      stored.setMaxConns(8);
      ConnectionPoolManager.updateConnectionPool(stored);
      // Built with only the id, this copy is filled from the store, showing the update and the
      // untouched idle time were both written.
      ConnectionPool reread = new ConnectionPool(stored.getId());
      ConnectionPoolManager.selectConnectionPool(reread);
      assertEquals(8, reread.getMaxConns());
      assertEquals(30, reread.getMaxIdleSeconds());

      // Delete takes the id as a string.
      ConnectionPoolManager.deleteConnectionPool(String.valueOf(stored.getId()));
      assertNull(find("test pool"));
   }
}
