/*
 * Checks ConnectionManager against the system start-up shared by the test classes: each way of
 * choosing a pool (by class name, explicit pool id, database id or a pool object) must run stored
 * SQL and hand its connection back on commit or rollback. Named SQL can also be loaded from a
 * properties file and run as a call.
 */
package com.calderen.database.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calderen.database.TestDatabase;
import com.calderen.database.manager.ConnectionPoolManager;

import java.io.File;
import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionManagerTest {

   @BeforeClass
   public static void startUp() throws Exception {
      // Runs at most once per JVM, since TestDatabase.startUp does nothing once the system pool
      // exists.
      TestDatabase.startUp();
   }

   /**
    * Reads back the stored SQL text of another named statement through the named statement
    * selectStatement, whose single parameter is that name.
    */
   private static String selectStatement(ConnectionManager connMgr, String name) throws Exception {
      PreparedStatement stmt = connMgr.loadStatement("selectStatement");
      stmt.setString(1, name);
      try (ResultSet rs = stmt.executeQuery()) {
         assertTrue(rs.next());
         return rs.getString(1);
      }
   }

   @Test
   public void runsNamedSqlThroughTheClassNamesPoolAndCommitFreesIt() throws Exception {
      ConnectionPool pool = ConnectionPoolManager.getConnectionPool(1);
      ConnectionManager connMgr = new ConnectionManager("StatementManager", "test");
      assertEquals("DELETE FROM java_class WHERE name = ?", selectStatement(connMgr, "deleteClass"));
      // The pool counts the manager's open connection until commit returns it.
      assertEquals(1, pool.getUseCount());
      connMgr.commit();
      assertEquals(0, pool.getUseCount());
   }

   @Test
   public void runsNamedSqlThroughTheGivenPoolId() throws Exception {
      // Here the pool comes from the id 1 given as the third argument.
      ConnectionManager connMgr = new ConnectionManager("NoSuchClass", "test", 1);
      assertEquals("DELETE FROM db WHERE id = ?", selectStatement(connMgr, "deleteDatabase"));
      connMgr.commit();
   }

   @Test
   public void findsThePoolByDatabaseIdAndRollbackFreesIt() throws Exception {
      // The single int is taken as a database id; the asserts below expect it to resolve to pool
      // 1.
      ConnectionManager connMgr = new ConnectionManager(1);
      assertEquals("DELETE FROM db WHERE id = ?", selectStatement(connMgr, "deleteDatabase"));
      ConnectionPool pool = connMgr.getConnectionPool();
      assertEquals(1, pool.getId());
      assertEquals(1, pool.getUseCount());
      connMgr.rollback();
      assertEquals(0, pool.getUseCount());
   }

   @Test
   public void loadsNamedSqlFromAFileAndCallsIt() throws Exception {
      TestDatabase.createScratch("call_test", "CREATE PROCEDURE twice(IN x INT) SELECT x * 2");
      File file = File.createTempFile("statements", ".properties");
      file.deleteOnExit();
      try (FileWriter writer = new FileWriter(file)) {
         // JDBC call escape syntax, reaching the procedure through its database-qualified name
         // over pool 1.
         writer.write("twice={call call_test.twice(?)}\n");
      }
      // statements is static and shared, so it is cleared for the file load and restored in
      // finally for the other tests.
      Properties saved = ConnectionManager.statements;
      ConnectionManager.statements = null;
      try {
         assertTrue(ConnectionManager.loadStatements(file.getPath()));
         ConnectionManager connMgr = new ConnectionManager(ConnectionPoolManager.getConnectionPool(1));
         CallableStatement stmt = connMgr.loadCall("twice");
         stmt.setInt(1, 21);
         try (ResultSet rs = stmt.executeQuery()) {
            assertTrue(rs.next());
            // The procedure selects its argument times two: 21 gives 42.
            assertEquals(42, rs.getInt(1));
         }
         connMgr.commit();
      } finally {
         ConnectionManager.statements = saved;
         TestDatabase.dropScratch("call_test");
      }
   }

   @Test
   public void loadCallOfAnUnknownNameThrows() throws Exception {
      ConnectionManager connMgr = new ConnectionManager(ConnectionPoolManager.getConnectionPool(1));
      try {
         connMgr.loadCall("noSuchStatement");
         fail("no exception");
      } catch (Exception e) {
         assertEquals("Could not find SQL statement: noSuchStatement", e.getMessage());
      }
   }
}
