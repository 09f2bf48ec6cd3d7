/*
 * Holds a table row's id and table name and renders them as HTML links whose targets call the
 * JavaScript function o.
 */
package com.calderen.database.model;

public class Entry {

    /**
     * Stays -1 until setId is called; the links embed whatever value is current.
     */
    private int id = -1;
    private String tableName = null;
    
    public Entry() {
    }

    public Entry(String tableName) {
        this.tableName = tableName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Builds edit and delete links from the parallel arrays actions and tasks. The two arrays must
     * stay the same length, because tasks is indexed by the loop over actions. For id 7 in table
     * t, the edit link calls o('update', 'div-tables', 'edit', 'database-manager', 'edit-entry',
     * '7', '&tableName=t').
     */
    public String getActions() {

        String functionId = "o";
        String callbackId = "update";
        String divId = "div-tables";
        String servlet = "database-manager";

        String actions[] = {"edit", "delete"};
        String tasks[] = {"edit-entry", "delete-entry"};

        StringBuilder actionsBuffer = new StringBuilder();

        for (int i = 0; i < actions.length; i++) {

            actionsBuffer.append("<a href=\"javascript:").append(functionId).append("('");
            actionsBuffer.append(callbackId).append("', '").append(divId).append("', '");
            actionsBuffer.append(actions[i]).append("', '").append(servlet).append("', '");

            actionsBuffer.append(tasks[i]).append("', '").append(getId());

            actionsBuffer.append("', '&tableName=").append(tableName);
            actionsBuffer.append("')\">").append(actions[i]).append("</a>");

            //  Add Action Separator
            if (i < actions.length - 1) {
                actionsBuffer.append(" | ");
            }

        }

        return actionsBuffer.toString();
    }

    /**
     * Builds seven links with a shorter call and no table name. For id 7, the first calls
     * o('update', 'div-tables', 'database-manager', 'table', '7', 'browse'), and ' | ' goes only
     * between links.
     */
    public String getActionsBak() {

        String functionId = "o";
        String div = "div-tables";
        String servlet = "database-manager";
        String rs = "table";

        String actions[] = {"browse", "search", "insert", "properties", "drop", "empty", "delete"};

        StringBuilder actionsBuffer = new StringBuilder();

        for (int i = 0; i < actions.length; i++) {

            actionsBuffer.append("<a href=\"javascript:").append(functionId).append("('update', '");
            actionsBuffer.append(div).append("', '").append(servlet).append("', '");
            actionsBuffer.append(rs).append("', '").append(getId()).append("', '").append(actions[i]);
            actionsBuffer.append("')\">").append(actions[i]).append("</a>");

            //  Add Action Separator
            if (i < actions.length - 1) {
                actionsBuffer.append(" | ");
            }

        }

        return actionsBuffer.toString();
    }
}
