/*
 * Checks the text that the model classes build for column definitions and for display. This covers
 * the type, null, default and extra fragments of Column and Field, and the HTML links whose
 * javascript o(...) calls carry a row's id and extra query parameters. Non-empty fragments begin
 * with a space, so joining them yields one definition.
 */
package com.calderen.database.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModelTest {

   @Test
   public void columnWritesItsDefinitionFragments() {
      Column column = new Column();
      column.setType("varchar");
      column.setLength("20");
      column.setNullType("NO");
      column.setDefaultValue("abc");
      column.setExtra("auto_increment");
      // Worked case: length 20 adds parentheses, NO maps to NOT NULL, and the non-numeric default
      // abc is quoted.
      assertEquals(" varchar(20) NOT NULL default 'abc' auto_increment", column.getTypeAndLengthString()
            + column.getNullTypeString() + column.getDefaultValueString() + column.getExtraString());
      column.setNullType("yes");
      column.setDefaultValue("5");
      column.setLength(" ");
      // With nullType yes the null fragment is empty, the numeric default 5 stays unquoted, and a
      // blank length drops the parentheses.
      assertEquals(" varchar default 5", column.getTypeAndLengthString() + column.getNullTypeString()
            + column.getDefaultValueString());
   }

   @Test
   public void fieldWritesItsDefinitionFragments() {
      Field field = new Field("age");
      field.setType("int");
      field.setLength("11");
      field.setNullType("NOT NULL");
      field.setDefaultValue("5");
      field.setExtra("");
      assertEquals(" int(11) NOT NULL default 5", field.getTypeAndLengthString() + field.getNullTypeString()
            + field.getDefaultValueString() + field.getExtraString());
      field.setDefaultValue("none");
      field.setNullType(null);
      // A null nullType gives an empty fragment, and the non-numeric default none is quoted.
      assertEquals(" default 'none'", field.getNullTypeString() + field.getDefaultValueString());
   }

   @Test
   public void actionLinksCallTheScriptWithTheRowsId() {
      Column column = new Column();
      column.setId(3);
      column.setTableName("person");
      assertEquals("<a href=\"javascript:o('update', 'structure-content', 'structure-content-edit', 'structure-content', "
            + "'database-manager', 'structure', '3', '&action=edit&tableName=person')\">edit</a> | "
            + "<a href=\"javascript:o('update', 'structure-content', 'structure-content-edit', 'structure-content', "
            + "'database-manager', 'structure', '3', '&action=drop&tableName=person')\">drop</a>", column.getActions());

      Entry entry = new Entry("person");
      entry.setId(7);
      assertEquals("<a href=\"javascript:o('update', 'div-tables', 'edit', 'database-manager', 'edit-entry', '7', "
            + "'&tableName=person')\">edit</a> | <a href=\"javascript:o('update', 'div-tables', 'delete', "
            + "'database-manager', 'delete-entry', '7', '&tableName=person')\">delete</a>", entry.getActions());

      Table table = new Table();
      table.setId(4);
      String tableActions = table.getActions();
      // split takes a regex, so the pipe is escaped; a table row carries seven links.
      assertEquals(7, tableActions.split(" \\| ").length);
      assertEquals("<a href=\"javascript:o('update', 'db-table-browse-content', 'db-table-browse', 'tables-content-inner', "
            + "'db', 'table', '4', '&action=browse', 'isActive')\">browse</a>", tableActions.split(" \\| ")[0]);

      Export export = new Export();
      export.setId(5);
      String exportActions = export.getActions();
      assertEquals(7, exportActions.split(" \\| ").length);
      // Index 6 is the last of the seven export links.
      assertEquals("<a href=\"javascript:o('update', 'div-tables-all', 'div-tables', 'delete', 'db', 'table', '5', "
            + "'&action=delete')\">delete</a>", exportActions.split(" \\| ")[6]);
   }
}
