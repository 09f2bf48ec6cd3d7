package com.calderen.database;

import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.connection.ConnectionPool;
import com.calderen.database.manager.ConnectionPoolManager;
import com.calderen.database.manager.JavaClassManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Test helper: the settings of /init.properties, scratch databases on the local server, the
 * start-up that InitServlet runs, and a servlet stream that keeps what is written to it.
 */
public class TestDatabase {

   public static final Properties init = new Properties();
   private static ConnectionPool systemPool = null;

   static {
      // If the resource is missing, load fails on the null stream and the class cannot initialise.
      try (InputStream in = TestDatabase.class.getResourceAsStream("/init.properties")) {
         init.load(in);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** The settings' JDBC URL, pointed at another database of the same server. */
   public static String url(String database) {
      // The configured URL must contain "/backend?". For example, ".../backend?a=b" becomes
      // ".../copy_test?a=b". Without that text, every name maps to the same database.
      return init.getProperty("url").replace("/backend?", "/" + database + "?");
   }

   public static Connection connect(String database) throws Exception {
      return DriverManager.getConnection(url(database), init.getProperty("username"), init.getProperty("password"));
   }

   public static ConnectionPool pool(String database) throws Exception {
      return new ConnectionPool(init.getProperty("driver"), url(database), init.getProperty("username"),
            init.getProperty("password"), 1, 5, 1);
   }

   /** Runs each statement in the given database. */
   public static void execute(String database, String... sql) throws Exception {
      try (Connection conn = connect(database); Statement stmt = conn.createStatement()) {
         for (String s : sql) {
            stmt.execute(s);
         }
      }
   }

   public static void createScratch(String database, String... sql) throws Exception {
      // Runs through "backend" because the scratch database may not exist yet. Dropping first lets
      // a run start clean after a failed one. Names are spliced in unquoted.
      execute("backend", "DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
      execute(database, sql);
   }

   public static void dropScratch(String... databases) throws Exception {
      for (String database : databases) {
         execute("backend", "DROP DATABASE IF EXISTS " + database);
      }
   }

   /** What InitServlet does at start-up: the system pool, the named SQL, the class and pool maps. */
   public static synchronized void startUp() throws Exception {
      // synchronized together with the null check makes the start-up run only once per JVM.
      if (systemPool == null) {
         systemPool = new ConnectionPool(init);
         ConnectionManager.loadStatements(systemPool);
         JavaClassManager.init(systemPool);
         ConnectionPoolManager.initConnectionPoolMap(systemPool);
      }
   }

   /**
    * Keeps every byte written so a test can read it back. toString decodes with the platform
    * default charset. Writes never block, and the write listener is ignored.
    */
   public static class Buffer extends ServletOutputStream {
      private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      @Override
      public void write(int b) {
         bytes.write(b);
      }

      @Override
      public boolean isReady() {
         return true;
      }

      @Override
      public void setWriteListener(WriteListener writeListener) {
      }

      @Override
      public String toString() {
         return bytes.toString();
      }
   }
}
