/*
 * Checks DatabaseDumper against one source database built once for the class: the command-line
 * entry point, table dumps into strings or servlet streams, DDL for named or pattern-matched
 * tables, CSV output and procedure dumps. Dumps meant to rebuild tables are run in a second
 * scratch database and read back, so the server accepting them proves the escaping and DDL. Both
 * databases live until the class ends, so tables one test creates in the target remain for the
 * next.
 */
package com.calderen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseDumperTest {

   private static final String SOURCE = "dumper_test";
   private static final String TARGET = "dumper_test_target";
   private static DatabaseManager databaseManager;

   @BeforeClass
   public static void createDatabase() throws Exception {
      // These values exercise escaping: the SQL literal 'O''Brien' stores O'Brien, and 'x\\\\' in
      // Java source is 'x\\' in SQL, which stores x followed by one backslash; pet stays empty and
      // file holds one NULL BLOB.
      TestDatabase.createScratch(SOURCE,
            "CREATE TABLE person (id INT NOT NULL, name VARCHAR(50) NOT NULL, note VARCHAR(100), PRIMARY KEY (id))",
            "INSERT INTO person VALUES (1, 'Ann', 'O''Brien'), (2, 'Bob', NULL), (3, 'Cy', 'x\\\\')",
            "CREATE TABLE pet (id INT NOT NULL, owner INT, PRIMARY KEY (id))",
            "CREATE TABLE tag (a INT, b VARCHAR(5))",
            "INSERT INTO tag VALUES (7, 'x')",
            "CREATE TABLE file (id INT, data BLOB)",
            "INSERT INTO file VALUES (1, NULL), (2, 'ab')");
      TestDatabase.createScratch(TARGET);
      databaseManager = new DatabaseManager(TestDatabase.pool(SOURCE));
   }

   @AfterClass
   public static void dropDatabase() throws Exception {
      TestDatabase.dropScratch(SOURCE, TARGET);
   }

   /**
    * Swaps System.out or System.err for an auto-flushing buffer while run runs and restores the
    * original in finally, so output is captured even if run throws and later tests print normally.
    */
   private static String capture(boolean err, Runnable run) {
      PrintStream saved = err ? System.err : System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (err) {
         System.setErr(new PrintStream(bytes, true));
      } else {
         System.setOut(new PrintStream(bytes, true));
      }
      try {
         run.run();
      } finally {
         if (err) {
            System.setErr(saved);
         } else {
            System.setOut(saved);
         }
      }
      return bytes.toString();
   }

   /** Runs each statement of a dump, split at ";" line ends, in the target database. */
   private static void runInTarget(String dump) throws Exception {
      // The split needs a line break after the semicolon, so a semicolon inside a quoted value on
      // the same line does not cut a statement.
      TestDatabase.execute(TARGET, dump.split(";\\s*\\n"));
   }

   private static Collection<String> targetTables() throws Exception {
      DatabaseManager target = new DatabaseManager(TestDatabase.pool(TARGET));
      return target.listTables();
   }

   @Test
   public void db2sqlPrintsCreateAndInsertStatements() throws Exception {
      File file = File.createTempFile("db2sql", ".properties");
      file.deleteOnExit();
      try (FileWriter writer = new FileWriter(file)) {
         writer.write("driver.class=org.mariadb.jdbc.Driver\n");
         writer.write("driver.url=" + TestDatabase.url(SOURCE) + "\n");
         writer.write("user=" + TestDatabase.init.getProperty("username") + "\n");
         writer.write("password=" + TestDatabase.init.getProperty("password") + "\n");
         writer.write("table=person\n");
      }
      String out = capture(false, () -> DatabaseDumper.main(new String[] {file.getPath()}));
      assertTrue(out, out.contains("CREATE TABLE person ("));
      // Every value is quoted, the int id too, and an apostrophe is escaped with a backslash: the
      // Java literal "O\\'Brien" is O\'Brien, and the next line expects the stored backslash
      // doubled.
      assertTrue(out, out.contains("INSERT INTO person VALUES ('1', 'Ann', 'O\\'Brien');"));
      assertTrue(out, out.contains("INSERT INTO person VALUES ('3', 'Cy', 'x\\\\');"));
      assertFalse(out, out.contains("pet"));
   }

   @Test
   public void db2sqlWithoutFileOnlyPrintsUsage() {
      String err = capture(true, () -> DatabaseDumper.main(new String[0]));
      // With no argument only the usage line reaches standard error; trim drops its line end.
      assertEquals("usage: db2sql <property file>", err.trim());
   }

   @Test
   public void dumpTableWritesInsertsWithColumnNames() throws Exception {
      StringBuilder sb = new StringBuilder();
      DatabaseDumper.dumpTable(databaseManager, sb, "person", true);
      // With true the insert lists its column names, and Bob's NULL note is written bare, unlike
      // the quoted values.
      assertTrue(sb.toString(), sb.toString().contains("INSERT INTO person (id, name, note) VALUES ('2', 'Bob', NULL);"));
   }

   @Test
   public void dumpTableWithStructureAndDataRebuildsTheTable() throws Exception {
      TestDatabase.Buffer sos = new TestDatabase.Buffer();
      DatabaseDumper.dumpTable(databaseManager, sos, "person", true, true, true, true);
      String dump = sos.toString();
      assertTrue(dump, dump.contains("DROP TABLE IF EXISTS person;"));
      // The dump begins with DROP TABLE IF EXISTS, so it can rebuild person in the shared target
      // even if an earlier test already made it there.
      runInTarget(dump);
      try (Connection conn = TestDatabase.connect(TARGET);
            ResultSet rs = conn.createStatement().executeQuery("SELECT note FROM person WHERE id IN (1, 3) ORDER BY id")) {
         assertTrue(rs.next());
         assertEquals("O'Brien", rs.getString(1));
         assertTrue(rs.next());
         // The Java literal "x\\" is x and one backslash, so the doubled backslash of the dump
         // read back as the single one stored.
         assertEquals("x\\", rs.getString(1));
      }
   }

   @Test
   public void dumpTableWithStructureRebuildsATableWithoutKey() throws Exception {
      TestDatabase.Buffer sos = new TestDatabase.Buffer();
      DatabaseDumper.dumpTable(databaseManager, sos, "tag", true, true, true, false);
      runInTarget(sos.toString());
      // tag has no primary key, so its DDL must run in the target without a key clause.
      assertTrue(targetTables().contains("tag"));
   }

   @Test
   public void pagedDumpTableWritesOnlyItsPage() throws Exception {
      TestDatabase.Buffer sos = new TestDatabase.Buffer();
      // With 1 and 1 exactly one INSERT comes out, the row with id 2; the count works because
      // split with limit -1 keeps empty end pieces, so a text with one match gives 2 pieces.
      DatabaseDumper.dumpTable(databaseManager, sos, "person", false, false, true, false, 1, 1);
      String dump = sos.toString();
      assertFalse(dump, dump.contains("CREATE TABLE"));
      assertEquals(dump, 1, dump.split("INSERT INTO", -1).length - 1);
      assertTrue(dump, dump.contains("INSERT INTO person VALUES ('2', 'Bob', NULL);"));

      sos = new TestDatabase.Buffer();
      DatabaseDumper.dumpTable(databaseManager, sos, "file", false, false, true, false, 0, 0);
      // With 0 and 0 the dump still holds the row with id 1, its NULL BLOB written as NULL.
      assertTrue(sos.toString(), sos.toString().contains("INSERT INTO file VALUES ('1', NULL);"));
   }

   @Test
   public void dumpTableOfUnknownTableThrows() throws Exception {
      try {
         DatabaseDumper.dumpTable(databaseManager, new StringBuilder(), "nosuch", false);
         fail("no exception");
      } catch (SQLException e) {
         assertEquals("Unknown table: nosuch", e.getMessage());
      }
   }

   @Test
   public void dumpDdlOfSeveralTablesCreatesThem() throws Exception {
      Connection conn = databaseManager.getConnection();
      // Three tables are named in one array, tag among them with no key; running the result must
      // create all three in the target.
      String ddl = DatabaseDumper.dumpDdl(conn, SOURCE, null, new String[] {"person", "tag", "pet"}, true);
      runInTarget(ddl);
      assertTrue(targetTables().containsAll(java.util.Arrays.asList("person", "tag", "pet")));
   }

   @Test
   public void dumpDdlAllGivesEachMatchingTableItsKey() throws Exception {
      String ddl = DatabaseDumper.dumpDdlAll(databaseManager.getConnection(), SOURCE, null, "%", false);
      assertTrue(ddl, ddl.contains("CREATE TABLE person ("));
      assertTrue(ddl, ddl.contains("CREATE TABLE pet ("));
      // The pattern % matches all four source tables, but only person and pet declare a primary
      // key, so exactly two PRIMARY KEY clauses are expected.
      assertEquals(ddl, 2, ddl.split("PRIMARY KEY", -1).length - 1);
   }

   @Test
   public void dumpDdl3DescribesTheColumnsOfAQuery() throws Exception {
      String ddl = DatabaseDumper.dumpDdl3(databaseManager.getConnection(), SOURCE, null, "pet", false);
      // Columns are expected on their own lines, indented by four spaces, with the type in upper
      // case.
      assertTrue(ddl, ddl.startsWith("CREATE TABLE pet (\n    id INT"));
      assertTrue(ddl, ddl.contains("    owner INT"));
   }

   @Test
   public void outputToCsvQuotesCommasQuotesAndLineBreaks() throws Exception {
      TestDatabase.Buffer sos = new TestDatabase.Buffer();
      // In Java the third literal is 'x\\ny', which the server reads as x, a line break and y.
      try (ResultSet rs = databaseManager.executeQuery(
            "SELECT 'a,b' AS c1, 'say \"hi\"' AS c2, 'x\\ny' AS c3, 'plain' AS c4")) {
         DatabaseDumper.outputToCsv(rs, sos, ",");
      }
      String csv = sos.toString();
      assertTrue(csv, csv.startsWith("c1,c2,c3,c4"));
      // A field with a comma, double quote or line break is wrapped in double quotes with inner
      // quotes doubled, a plain one is left bare, and the row ends with CR LF.
      assertTrue(csv, csv.endsWith("\"a,b\",\"say \"\"hi\"\"\",\"x\ny\",plain\r\n"));
   }

   @Test
   public void dumpProceduresWritesTheProcedureHeader() throws Exception {
      String sql = DatabaseDumper.dumpProcedures(databaseManager.getConnection(), SOURCE, null, "report", true);
      assertTrue(sql, sql.contains("\nDROP PROCEDURE IF EXISTS report;\nCREATE PROCEDURE report (\n"));
   }
}
