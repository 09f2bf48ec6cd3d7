/*
 * Exercises ConnectionPool against the backend database: growth for a second connection, a first
 * call from two threads at once, a pool whose first count is 0, login retries, idle recycling by
 * housekeeping and both forms of destroy.
 */
package com.calderen.database.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calderen.database.TestDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ConnectionPoolTest {

   @Test
   public void handsOutConnectionsAndGrows() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      Connection first = pool.getConnection();
      Connection second = pool.getConnection();
      assertNotSame(first, second);
      assertTrue(first.isValid(1) && second.isValid(1));
      // The pool grew to hold the second connection, and both stay counted as in use since neither
      // is freed.
      assertEquals(2, pool.getSize());
      assertEquals(2, pool.getUseCount());
   }

   @Test
   public void concurrentFirstCallsStartThePoolOnce() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      // Another thread calls getConnection while this one does, both on a fresh pool; distinct
      // connections and a size of 2 are expected.
      FutureTask<Connection> other = new FutureTask<Connection>(pool::getConnection);
      new Thread(other).start();
      Connection conn = pool.getConnection();
      assertNotSame(conn, other.get());
      assertEquals(2, pool.getSize());
   }

   @Test
   public void aPoolWithNoMinimumGrowsForItsFirstItem() throws Exception {
      // Same settings as TestDatabase.pool except a 0 where that passes 1, so the first item has
      // to be made on demand.
      ConnectionPool pool = new ConnectionPool(TestDatabase.init.getProperty("driver"), TestDatabase.url("backend"),
            TestDatabase.init.getProperty("username"), TestDatabase.init.getProperty("password"), 0, 5, 1);
      assertTrue(pool.getConnectionPoolItem().getConnection().isValid(1));
   }

   @Test
   public void initRetriesWhileTheDatabaseRefusesTheLogin() throws Exception {
      ConnectionPool pool = new ConnectionPool(TestDatabase.init.getProperty("driver"), TestDatabase.url("backend"),
            TestDatabase.init.getProperty("username"), "wrong", 1, 5, 1);
      // init runs in its own thread because, with a wrong password, it keeps retrying instead of
      // returning; the thread is still alive after one second.
      Thread init = new Thread(() -> {
         try {
            pool.init();
         } catch (SQLException e) {
         }
      });
      init.start();
      init.join(1000);
      assertTrue(init.isAlive());
      // Each interrupt cuts one wait between attempts short.
      while (init.isAlive()) {
         init.interrupt();
         init.join(50);
      }
      // No attempt succeeded, so the pool holds no connection.
      assertEquals(0, pool.getSize());
   }

   @Test
   public void housekeepingRecyclesAnItemHeldPastItsIdleTime() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      pool.setMaxIdleSeconds(1);
      ConnectionPoolItem item = pool.getConnectionPoolItem();
      Connection held = item.getConnection();
      // Housekeeping first runs two seconds after the pool starts.
      Thread.sleep(4000);
      // Held unused past one idle second, the item was taken back: getStatus is 0, the old
      // connection is closed and the item holds a new valid one.
      assertEquals(0, item.getStatus());
      assertTrue(held.isClosed());
      assertTrue(item.getConnection().isValid(1));
      pool.destroy();
   }

   @Test
   public void destroyClosesTheConnectionsAndHandsOutNoMore() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      ConnectionPoolItem item = pool.getConnectionPoolItem();
      // Freed first so destroy finds no connection in use; after it, getConnection returns null.
      item.free();
      pool.destroy();
      assertTrue(item.getConnection().isClosed());
      assertNull(pool.getConnection());
      // Housekeeping first runs two seconds after the pool starts, and must not reopen it.
      Thread.sleep(3000);
      assertTrue(item.getConnection().isClosed());
   }

   @Test
   public void destroyWithAConnectionInUseReportsAnUnsafeShutdown() throws Exception {
      ConnectionPool pool = TestDatabase.pool("backend");
      Connection conn = pool.getConnection();
      try {
         // With a connection still checked out, destroy throws with the count of active
         // connections it closed, and still closes that connection.
         pool.destroy(100);
         fail("no exception");
      } catch (SQLException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Unsafe shutdown: Had to close 1 active DB connections"));
      }
      assertTrue(conn.isClosed());
   }
}
