/*
 * Carries everything needed for one table export: the servlet request, response and output stream,
 * the table names, data format, export type, compression, file name, content flags, and a start
 * row with a row count. Values are only stored and read back here. Each flag and number also has a
 * String setter that parses the text before storing it. getActions and getActionsBak render the id
 * into HTML links that call the JavaScript function o.
 */
package com.calderen.database.model;

import com.calderen.database.DatabaseManager;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Export {

    /**
     * Stays -1 until setId is called; it is embedded in the links built by getActions and
     * getActionsBak.
     */
    private int id = -1;
    /**
     * The manager and servlet objects are held by reference; no method in this class reads from or
     * writes to them.
     */
    private DatabaseManager databaseManager = null;
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private ServletOutputStream sos = null;
    private String tableNames[] = null;
    private String tableName = null;
    private String dataFormat = null;
    private String exportType = null;
    private String compression = null;
    private String fileName = null;
    private boolean addStructure = false;
    private boolean addDropTable = false;
    private boolean addAutoIncrement = false;
    private boolean addData = false;
    private boolean addColumnNames = false;
    private boolean saveAsFile = false;
    /**
     * Both stay 0 until set; a String setter that fails to parse leaves the current value.
     */
    private int startAt = 0;
    private int rows = 0;

    public Export() {
    }

    public Export(String id) {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setSos(ServletOutputStream sos) {
        this.sos = sos;
    }

    public ServletOutputStream getSos() {
        return sos;
    }

    public void setTableNames(String[] tableNames) {
        this.tableNames = tableNames;
    }

    public String[] getTableNames() {
        return tableNames;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getExportType() {
        return exportType;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public String getCompression() {
        return compression;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Adds the .gz suffix to the stored name, turning dump.sql into dump.sql.gz; calling it twice
     * adds the suffix twice.
     */
    public void appendToFileName(String fileName) {
        this.fileName += ".gz";
    }

    public String getFileName() {
        return fileName;
    }

    public void setAddStructure(boolean addStructure) {
        this.addStructure = addStructure;
    }

    /**
     * new Boolean(String) is true only for 'true' in any letter case, so 'TRUE' gives true while
     * 'yes', '1' or null give false. The other String flag setters follow the same rule.
     */
    public void setAddStructure(String addStructure) {
        this.addStructure = new Boolean(addStructure);
    }

    public boolean getAddStructure() {
        return addStructure;
    }

    public void setAddDropTable(boolean addDropTable) {
        this.addDropTable = addDropTable;
    }

    public void setAddDropTable(String addDropTable) {
        this.addDropTable = new Boolean(addDropTable);
    }

    public boolean getAddDropTable() {
        return addDropTable;
    }

    public void setAddAutoIncrement(boolean addAutoIncrement) {
        this.addAutoIncrement = addAutoIncrement;
    }

    public void setAddAutoIncrement(String addAutoIncrement) {
        this.addAutoIncrement = new Boolean(addAutoIncrement);
    }

    public boolean getAddAutoIncrement() {
        return addAutoIncrement;
    }

    public void setAddData(boolean addData) {
        this.addData = addData;
    }

    public void setAddData(String addData) {
        this.addData = new Boolean(addData);
    }

    public boolean getAddData() {
        return addData;
    }

    public void setAddColumnNames(boolean addColumnNames) {
        this.addColumnNames = addColumnNames;
    }

    public void setAddColumnNames(String addColumnNames) {
        this.addColumnNames = new Boolean(addColumnNames);
    }

    public boolean getAddColumnNames() {
        return addColumnNames;
    }

    public void setSaveAsFile(boolean saveAsFile) {
        this.saveAsFile = saveAsFile;
    }

    public void setSaveAsFile(String saveAsFile) {
        this.saveAsFile = new Boolean(saveAsFile);
    }

    public boolean getSaveAsFile() {
        return saveAsFile;
    }

    public void setStartAt(int startAt) {
        this.startAt = startAt;
    }

    /**
     * Integer.parseInt rejects null, blank and non-numeric text with NumberFormatException, which
     * is caught and ignored. So setStartAt("abc") keeps the previous value, 0 by default, while a
     * negative number such as -5 is stored as given.
     */
    public void setStartAt(String startAt) {
        try {
            this.startAt = Integer.parseInt(startAt);
        } catch (NumberFormatException nfe) {
        }
    }

    public int getStartAt() {
        return startAt;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * Parses the same way as setStartAt: '50' stores 50, while unparsable text leaves rows
     * unchanged.
     */
    public void setRows(String rows) {
        try {
            this.rows = Integer.parseInt(rows);
        } catch (NumberFormatException nfe) {
        }
    }

    public int getRows() {
        return rows;
    }

    /**
     * Builds seven links separated by ' | '. Each call passes the action twice, once as a
     * positional argument and once as &action=. For id 2, the browse link calls o('update',
     * 'div-tables-all', 'div-tables', 'browse', 'db', 'table', '2', '&action=browse').
     */
    public String getActions() {

        String functionId = "o";
        String callbackId = "update";
        String divId = "div-tables-all";
        String menuId = "div-tables";
        String servletId = "db";
        String taskId = "table";

        String actions[] = {"browse", "search", "insert", "properties", "drop", "empty", "delete"};

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < actions.length; i++) {

            sb.append("<a href=\"javascript:").append(functionId).append("('");
            sb.append(callbackId).append("', '");
            sb.append(divId).append("', '");
            sb.append(menuId).append("', '");
            sb.append(actions[i]).append("', '");
            sb.append(servletId).append("', '");
            sb.append(taskId).append("', '");

            sb.append(getId()).append("', '&action=").append(actions[i]);

            sb.append("')\">").append(actions[i]).append("</a>");

            //  Add Action Separator
            if (i < actions.length - 1) {
                sb.append(" | ");
            }

        }

        return sb.toString();
    }

    /**
     * Uses a call with no menu id and with the action as a plain last argument. For id 2, the
     * first link calls o('update', 'div-tables-all', 'database-manager', 'table', '2', 'browse').
     */
    public String getActionsBak() {

        String functionId = "o";
        String callbackId = "update";
        String divId = "div-tables-all";
        String servletId = "database-manager";
        String taskId = "table";

        String actions[] = {"browse", "search", "insert", "properties", "drop", "empty", "delete"};

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < actions.length; i++) {

            sb.append("<a href=\"javascript:").append(functionId).append("('");
            sb.append(callbackId).append("', '");
            sb.append(divId).append("', '");
            sb.append(servletId).append("', '");
            sb.append(taskId).append("', '");

            sb.append(getId()).append("', '").append(actions[i]);

            sb.append("')\">").append(actions[i]).append("</a>");

            //  Add Action Separator
            if (i < actions.length - 1) {
                sb.append(" | ");
            }

        }

        return sb.toString();
    }
}
