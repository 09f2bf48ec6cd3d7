/*
 * Tests the two managers of named SQL text, StatementManager and PreparedStatementManager, against
 * the test database. Both loaders must return the same name-to-SQL pairs, and each manager must
 * insert, update, reread and delete one entry. The names testStatement and testPrepared are
 * deleted before the tests, so rows left by an earlier run do not collide with the inserts.
 */
package com.calderen.database.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calderen.database.TestDatabase;
import com.calderen.database.model.PreparedStatement;
import com.calderen.database.model.Statement;

import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatementManagerTest {

   @BeforeClass
   public static void startUp() throws Exception {
      TestDatabase.startUp();
      StatementManager.delete("testStatement");
      PreparedStatementManager.delete("testPrepared");
   }

   @Test
   public void loadsAllNamedSql() throws Exception {
      Properties statements = new Properties();
      StatementManager.selectStatements(statements);
      HashMap<String, String> preparedStatements = new HashMap<String, String>();
      PreparedStatementManager.selectPreparedStatements(preparedStatements);
      assertEquals("DELETE FROM db WHERE id = ?", statements.getProperty("deleteDatabase"));
      // An instance initializer copies the prepared map into a Properties, so both loads are
      // compared entry by entry. Equality means the two loaders returned the same names with the
      // same SQL.
      assertEquals(statements, new Properties() {{ putAll(preparedStatements); }});
   }

   @Test
   public void insertsUpdatesAndDeletesANamedSql() throws Exception {
      Statement statement = new Statement("testStatement");
      statement.setStatement("SELECT 1");
      statement.setDescription("test");
      StatementManager.insertStatement(statement);
      assertEquals("SELECT 1", StatementManager.getStatement("testStatement").getStatement());

      // The same named object is changed and passed back, and a fresh reread by name must see the
      // new text.
      statement.setStatement("SELECT 2");
      StatementManager.updateStatement(statement);
      Statement reread = new Statement("testStatement");
      StatementManager.selectStatementByStatementName(reread);
      assertEquals("SELECT 2", reread.getStatement());

      StatementManager.delete("testStatement");
      // After the delete, the lookup by name returns null rather than the old entry.
      assertNull(StatementManager.getStatement("testStatement"));
   }

   @Test
   public void insertsUpdatesAndDeletesAPreparedStatement() throws Exception {
      PreparedStatement statement = new PreparedStatement("testPrepared");
      statement.setPreparedStatement("SELECT 1");
      statement.setDescription("test");
      PreparedStatementManager.insertPreparedStatement(statement);
      assertEquals("SELECT 1", PreparedStatementManager.getPreparedStatement("testPrepared").getPreparedStatement());

      statement.setPreparedStatement("SELECT 2");
      // The description changes too, to check that the update writes more than the SQL text.
      statement.setDescription("changed");
      PreparedStatementManager.updatePreparedStatement(statement);
      PreparedStatement reread = new PreparedStatement("testPrepared");
      PreparedStatementManager.selectPreparedStatement(reread);
      assertEquals("SELECT 2", reread.getPreparedStatement());
      assertEquals("changed", reread.getDescription());

      PreparedStatementManager.delete("testPrepared");
      assertNull(PreparedStatementManager.getPreparedStatement("testPrepared"));
   }
}
