package com.calderen.database.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calderen.database.TestDatabase;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

public class ConnectionPoolTest {

   @Test
   public void handsOutConnectionsAndGrows() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      Connection first = pool.getConnection();
      Connection second = pool.getConnection();
      assertNotSame(first, second);
      assertTrue(first.isValid(1) && second.isValid(1));
      assertEquals(2, pool.getSize());
      assertEquals(2, pool.getUseCount());
   }

   @Test
   public void housekeepingRecyclesAnItemHeldPastItsIdleTime() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      pool.setMaxIdleSeconds(1);
      ConnectionPoolItem item = pool.getConnectionPoolItem();
      Connection held = item.getConnection();
      // Housekeeping first runs two seconds after the pool starts.
      Thread.sleep(4000);
      assertEquals(0, item.getStatus());
      assertTrue(held.isClosed());
      assertTrue(item.getConnection().isValid(1));
      pool.destroy();
   }

   @Test
   public void destroyClosesTheConnectionsAndHandsOutNoMore() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      ConnectionPoolItem item = pool.getConnectionPoolItem();
      item.free();
      pool.destroy();
      assertTrue(item.getConnection().isClosed());
      assertNull(pool.getConnection());
   }

   @Test
   public void destroyWithAConnectionInUseReportsAnUnsafeShutdown() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      Connection conn = pool.getConnection();
      try {
         pool.destroy(100);
         fail("no exception");
      } catch (SQLException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Unsafe shutdown: Had to close 1 active DB connections"));
      }
      assertTrue(conn.isClosed());
   }
}
