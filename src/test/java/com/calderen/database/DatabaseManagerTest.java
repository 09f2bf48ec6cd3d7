/*
 * Checks DatabaseManager on a manager bound to the target scratch database; before each test the
 * source is recreated with a two-row person table and the target with an empty people table of the
 * same columns.
 */
package com.calderen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseManagerTest {

   private static final String SOURCE = "manager_test";
   private static final String TARGET = "manager_test_target";
   private DatabaseManager databaseManager;

   @Before
   public void createDatabases() throws Exception {
      TestDatabase.createScratch(SOURCE,
            "CREATE TABLE person (id INT NOT NULL, name VARCHAR(50), PRIMARY KEY (id))",
            "INSERT INTO person VALUES (1, 'Ann'), (2, 'Bob')");
      TestDatabase.createScratch(TARGET, "CREATE TABLE people (id INT NOT NULL, name VARCHAR(50), PRIMARY KEY (id))");
      // The manager's pool points at the target, yet the tests pass SOURCE by name, so these calls
      // reach other databases on the same server.
      databaseManager = new DatabaseManager(TestDatabase.pool(TARGET));
   }

   @After
   public void dropDatabases() throws Exception {
      TestDatabase.dropScratch(SOURCE, TARGET);
   }

   @Test
   public void describesTheServer() throws Exception {
      assertEquals("MariaDB", databaseManager.getDatabaseProductName());
      assertTrue(databaseManager.getTableTypes().contains("TABLE"));
      assertTrue(databaseManager.getDatabaseList().containsAll(Arrays.asList(SOURCE, TARGET)));
   }

   @Test
   public void listsTheTablesOfADatabase() throws Exception {
      assertEquals(Arrays.asList("person"), new ArrayList<String>(databaseManager.getTableList(SOURCE)));
   }

   @Test
   public void copyTableCopiesTheRowsOfAnotherDatabasesTable() throws Exception {
      // Rows of the source's person table go into the existing people table of the manager's own
      // database.
      databaseManager.copyTable(SOURCE, "person", "people");
      try (Connection conn = TestDatabase.connect(TARGET);
            ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM people ORDER BY id")) {
         assertTrue(rs.next());
         assertEquals("Ann", rs.getString(1));
         assertTrue(rs.next());
         assertEquals("Bob", rs.getString(1));
      }
   }

   @Test
   public void dropDatabaseDropsIt() throws Exception {
      // Dropping SOURCE here leaves the @After drop with nothing to do; its IF EXISTS keeps that
      // from failing.
      databaseManager.dropDatabase(SOURCE);
      List<String> databases = new ArrayList<String>();
      // This overload fills the given list instead of returning one.
      databaseManager.getDatabaseList(databases);
      assertFalse(databases.contains(SOURCE));
   }
}
