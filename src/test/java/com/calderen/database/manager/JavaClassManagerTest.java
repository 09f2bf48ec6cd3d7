/*
 * Exercises JavaClassManager's lookup of a pool id by class name against the test database,
 * including inserting, updating, deleting and reloading an entry, and a reload whose query fails.
 * An absent name yields -1, and the existing StatementManager entry in pool 1 is a fixed reference
 * that the tests expect to survive each change.
 */
package com.calderen.database.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calderen.database.TestDatabase;
import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.model.Clazz;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class JavaClassManagerTest {

   @BeforeClass
   public static void startUp() throws Exception {
      TestDatabase.startUp();
      // Removes any TestClass row left by an earlier run, so the insert below does not meet an
      // existing row.
      JavaClassManager.deleteClass("TestClass");
   }

   @Test
   public void givesThePoolOfAClassName() {
      assertEquals(1, JavaClassManager.getPoolId("StatementManager"));
      assertEquals(-1, JavaClassManager.getPoolId("NoSuchClass"));
   }

   @Test
   public void insertsUpdatesDeletesAndReloadsAnEntry() throws Exception {
      Clazz clazz = new Clazz("TestClass");
      clazz.setType("test");
      clazz.setPoolId(2);
      clazz.setDocUrl("doc");
      JavaClassManager.insertClass(clazz);
      assertEquals(2, JavaClassManager.getPoolId("TestClass"));

      Clazz stored = JavaClassManager.selectClazz("TestClass");
      assertEquals("doc", stored.getDocUrl());
      stored.setPoolId(1);
      stored.setDateUpdated(new Date());
      JavaClassManager.updateClass(stored);
      // Nothing reloads here, so the new pool id must already be visible through the manager's
      // held entries after updateClass.
      assertEquals(1, JavaClassManager.getPoolId("TestClass"));
      Clazz reread = new Clazz("TestClass");
      JavaClassManager.selectJavaClass(reread);
      assertEquals(1, reread.getPoolId());

      JavaClassManager.deleteClass("TestClass");
      // Rereads all entries, so the lookups below reflect the deleted row.
      JavaClassManager.reload();
      assertEquals(-1, JavaClassManager.getPoolId("TestClass"));
      assertNull(JavaClassManager.selectClazz("TestClass"));
      assertEquals(1, JavaClassManager.getPoolId("StatementManager"));
   }

   @Test
   public void aReloadWhoseQueryFailsKeepsTheEntries() {
      String sql = ConnectionManager.statements.getProperty("selectJavaClasses");
      ConnectionManager.statements.setProperty("selectJavaClasses", "SELECT * FROM no_such_table");
      try {
         // There is no catch here: the test expects reload to absorb the failing query rather than
         // throw.
         JavaClassManager.reload();
      } finally {
         ConnectionManager.statements.setProperty("selectJavaClasses", sql);
      }
      assertEquals(1, JavaClassManager.getPoolId("StatementManager"));
   }
}
