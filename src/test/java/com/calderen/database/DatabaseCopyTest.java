/*
 * Checks DatabaseCopy.copy between two scratch databases: before each test the source is rebuilt
 * with three filled tables, each test prepares the target itself, then copies through two
 * DatabaseManager instances and counts the rows in the target.
 */
package com.calderen.database;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseCopyTest {

   private static final String SOURCE = "copy_test";
   private static final String TARGET = "copy_test_target";

   @Before
   public void createDatabases() throws Exception {
      // Source rows are 2 in person, 3 in pet and 1 in tag; tag has no primary key, so the copy
      // must also handle a keyless table.
      TestDatabase.createScratch(SOURCE,
            "CREATE TABLE person (id INT NOT NULL, name VARCHAR(50), PRIMARY KEY (id))",
            "INSERT INTO person VALUES (1, 'Ann'), (2, 'Bob')",
            "CREATE TABLE pet (id INT NOT NULL, owner INT, PRIMARY KEY (id))",
            "INSERT INTO pet VALUES (10, 1), (11, 1), (12, 2)",
            "CREATE TABLE tag (a INT, b VARCHAR(5))",
            "INSERT INTO tag VALUES (7, 'x')");
   }

   @After
   public void dropDatabases() throws Exception {
      TestDatabase.dropScratch(SOURCE, TARGET);
   }

   /**
    * Counts through a fresh JDBC connection to the target, apart from the pools used by the copy.
    */
   private static int count(String table) throws Exception {
      try (Connection conn = TestDatabase.connect(TARGET);
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
         rs.next();
         return rs.getInt(1);
      }
   }

   private static void copy() throws Exception {
      DatabaseCopy.copy(new DatabaseManager(TestDatabase.pool(SOURCE)), new DatabaseManager(TestDatabase.pool(TARGET)));
   }

   @Test
   public void copyCreatesEachTableWithItsRows() throws Exception {
      TestDatabase.createScratch(TARGET);
      copy();
      assertEquals(2, count("person"));
      assertEquals(3, count("pet"));
      assertEquals(1, count("tag"));
   }

   @Test
   public void copyGoesOnPastATableThatAlreadyExists() throws Exception {
      TestDatabase.createScratch(TARGET, "CREATE TABLE person (id INT NOT NULL, name VARCHAR(50), PRIMARY KEY (id))");
      copy();
      // person already existed empty in the target, so its 0 rows show the copy left it unfilled,
      // while the 3 pet rows show it went on with the other tables.
      assertEquals(0, count("person"));
      assertEquals(3, count("pet"));
   }
}
