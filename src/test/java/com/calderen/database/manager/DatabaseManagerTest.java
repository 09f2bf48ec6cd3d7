/*
 * Checks, against a test database started once per class, that DatabaseManager caches the record
 * it loads for an id, loads again after a first load fails, and can insert, update, reread and
 * delete a record. All tests share the manager's static state and ConnectionManager's statement
 * table, so the test that swaps a statement restores it in a finally block.
 */
package com.calderen.database.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calderen.database.TestDatabase;
import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.model.Database;

import java.sql.SQLException;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseManagerTest {

   @BeforeClass
   public static void startUp() throws Exception {
      TestDatabase.startUp();
   }

   /**
    * Loads every stored record into a fresh map keyed by id and returns the first one with exactly
    * this name, or null when none matches; the tests locate newly inserted rows this way.
    */
   private static Database find(String name) throws Exception {
      HashMap<Integer, Database> databases = new HashMap<Integer, Database>();
      DatabaseManager.selectDatabases(databases);
      for (Database database : databases.values()) {
         if (name.equals(database.getName())) {
            return database;
         }
      }
      return null;
   }

   @Test
   public void cachesTheStoredRecords() throws Exception {
      Database local = DatabaseManager.getDatabase(1);
      assertEquals(TestDatabase.init.getProperty("url"), local.getUrl());
      // This compares references, not equals: the second call must hand back the same cached
      // object.
      assertTrue(DatabaseManager.getDatabase(1) == local);
   }

   @Test
   public void aFirstLoadThatFailsIsTriedAgain() throws Exception {
      String sql = ConnectionManager.statements.getProperty("selectDbs");
      // Clearing the map forces the next getDatabase to load from the store, using the broken
      // query set below.
      DatabaseManager.databaseMap = null;
      ConnectionManager.statements.setProperty("selectDbs", "SELECT * FROM no_such_table");
      try {
         DatabaseManager.getDatabase(1);
         fail("no exception");
      } catch (SQLException e) {
      } finally {
         ConnectionManager.statements.setProperty("selectDbs", sql);
      }
      // With the query restored, the next call must load again and find the record named local.
      assertEquals("local", DatabaseManager.getDatabase(1).getName());
   }

   @Test
   public void insertsUpdatesAndDeletesAStoredRecord() throws Exception {
      Database database = new Database();
      database.setName("test record");
      database.setDriver("org.mariadb.jdbc.Driver");
      database.setUrl(TestDatabase.url("test"));
      database.setUsername("someone");
      DatabaseManager.insertDatabase(database);
      Database stored = find("test record");
      assertEquals("someone", stored.getUsername());

      stored.setUsername("another");
      DatabaseManager.updateDatabase(stored);
      Database reread = new Database(stored.getId());
      DatabaseManager.selectDatabase(reread);
      assertEquals("another", reread.getUsername());
      // The update changed only the username, so the url written at insert must still be there.
      assertEquals(TestDatabase.url("test"), reread.getUrl());

      DatabaseManager.deleteDatabase(String.valueOf(stored.getId()));
      assertFalse(find("test record") != null);
   }
}
