/*
 * Describes one database column: its type, length, nullability, default value, extra text and
 * index flags, plus a property map created on first use. Each of the ...String getters returns
 * either an empty string or a fragment that starts with a space. Appending getTypeAndLengthString,
 * getNullTypeString, getDefaultValueString and getExtraString in that order therefore gives a
 * space-separated column definition such as ' varchar(20) NOT NULL default 'x''. getActions and
 * getActionsBak turn the id and table name into HTML links that call the JavaScript function o.
 */
package com.calderen.database.model;

import java.util.Map;
import java.util.TreeMap;

public class Column {

    /**
     * -1 marks an unset id; getIdNew, getIdPrimary and getIdIndex also use -1 as their "none"
     * result.
     */
    private int id = -1;
    private int idNew = -1;
    private String type = null;
    private String tableName = null;
    
    private String collation = null;
    private String attributes = null;
    private String isAutoIncrement = null;
    private String isNull = null;
    private String nullType = null;
    private String defaultValue = null;
    private String extra = null;
    private String size = null;
    private String length = null;

    private int priority = 0;

    private Map propertyMap = null;

    private String schema = null;

    private String catalog = null;

    private String remarks = null;

    protected boolean primary = false;
    protected boolean unique = false;
    protected boolean index = false;

    public Column() {
    }

    public Column(String id) {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The TreeMap is created on first use and keeps its keys sorted; setting an existing name
     * replaces its value.
     */
    public void setProperty(String name, String value) {

        if (propertyMap == null) {
            propertyMap = new TreeMap();
        }

        propertyMap.put(name, value);
    }

    /**
     * Falls back to id while idNew still holds its -1 default.
     */
    public int getIdNew() {

        if (idNew != -1) {
            return idNew;
        }

        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * A null or blank length gives the type alone. For example, type varchar with length 255
     * yields ' varchar(255)', and with length '  ' it yields ' varchar'. A null type appears as
     * the text null.
     */
    public String getTypeAndLengthString() {

        if (length != null && !length.trim().equals("")) {

            StringBuilder sb = new StringBuilder();
            sb.append(" ").append(type).append("(").append(length).append(")");

            return sb.toString();
        }

        return " " + type;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Builds an edit link and a drop link. For id 3 and table users, the edit link's target calls
     * o('update', 'structure-content', 'structure-content-edit', 'structure-content',
     * 'database-manager', 'structure', '3', '&action=edit&tableName=users') and its text is edit.
     */
    public String getActions() {

        String functionId = "o";
        String divId = "structure-content";

        String menuId = "structure-content";
        String tabId = "structure-content-edit";
        String servlet = "database-manager";
        String rs = "structure";

        String actions[] = {"edit", "drop"};

        StringBuilder actionsBuffer = new StringBuilder();

        for (int i = 0; i < actions.length; i++) {

            actionsBuffer.append("<a href=\"javascript:").append(functionId).append("('update', '");
            actionsBuffer.append(divId).append("', '").append(tabId).append("', '");
            actionsBuffer.append(menuId).append("', '").append(servlet).append("', '");

            actionsBuffer.append(rs).append("', '").append(getId());

            actionsBuffer.append("', '&action=").append(actions[i]);
            actionsBuffer.append("&tableName=").append(tableName);

            actionsBuffer.append("')\">").append(actions[i]).append("</a>");

            //  Add Action Separator
            if (i < actions.length - 1) {
                actionsBuffer.append(" | ");
            }

        }

        return actionsBuffer.toString();
    }

    /**
     * Uses a shorter argument list with no tab, menu or table name. For id 3, the first of its
     * five links calls o('update', 'div-tables', 'database-manager', 'table', '3', 'structure').
     */
    public String getActionsBak() {

        String functionId = "o";
        String divId = "div-tables";
        String servlet = "database-manager";
        String rs = "table";

        String actions[] = {"structure", "attributes", "export", "empty", "delete"};

        StringBuilder actionsBuffer = new StringBuilder();

        for (int i = 0; i < actions.length; i++) {

            actionsBuffer.append("<a href=\"javascript:").append(functionId).append("('update', '");
            actionsBuffer.append(divId).append("', '").append(servlet).append("', '");
            actionsBuffer.append(rs).append("', '").append(getId()).append("', '").append(actions[i]);
            actionsBuffer.append("')\">").append(actions[i]).append("</a>");

            //  Add Action Separator
            if (i < actions.length - 1) {
                actionsBuffer.append(" | ");
            }

        }

        return actionsBuffer.toString();
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getSchema() {
        return schema;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setCollation(String collation) {
        this.collation = collation;
    }

    public String getCollation() {
        return collation;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setIsAutoIncrement(String isAutoIncrement) {
        this.isAutoIncrement = isAutoIncrement;
    }

    public String getIsAutoIncrement() {
        return isAutoIncrement;
    }

    public void setIsNull(String isNull) {
        this.isNull = isNull;
    }

    public String getIsNull() {
        return isNull;
    }

    /**
     * Converts a yes/no answer: 'YES' in any letter case stores an empty string, and any other
     * text stores 'NOT NULL'. A null argument throws NullPointerException from equalsIgnoreCase.
     */
    public void setNullType(String nullType) {

        if (nullType.equalsIgnoreCase("YES")) {
            this.nullType = "";
        } else {
            this.nullType = "NOT NULL";
        }
    }

    public String getNullType() {
        return nullType;
    }

    /**
     * Returns ' NOT NULL' or an empty string, including before setNullType has ever been called.
     */
    public String getNullTypeString() {

        if (nullType != null && !nullType.trim().equals("")) {
            return " " + nullType;
        }

        return "";
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Values that Integer.parseInt accepts stay unquoted, and all others are wrapped in single
     * quotes. For example, '5' gives ' default 5', while 'abc' and '1.5' give ' default 'abc'' and
     * ' default '1.5''. A null or blank value gives an empty string.
     */
    public String getDefaultValueString() {

        if (defaultValue != null && !defaultValue.trim().equals("")) {

            try {
                Integer.parseInt(defaultValue);
                
                StringBuilder sb = new StringBuilder();
                sb.append(" default ").append(defaultValue).append("");

                return sb.toString();
            } catch (NumberFormatException nfe) {

                StringBuilder sb = new StringBuilder();
                sb.append(" default '").append(defaultValue).append("'");

                return sb.toString();
            }

        }

        return "";
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * A null or blank extra contributes nothing to the definition.
     */
    public String getExtraString() {

        if (extra != null && !extra.trim().equals("")) {
            return " " + extra;
        }

        return "";
    }

    /**
     * Writes the length field, the same one setLength writes, so getSize and getLength both return
     * whichever value was set last.
     */
    public void setSize(String size) {
        this.length = size;
    }

    public String getSize() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getLength() {
        return length;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean getPrimary() {
        return primary;
    }

    /**
     * Reports the id only for primary-key columns and -1 otherwise; getIdIndex does the same for
     * the index flag.
     */
    public int getIdPrimary() {

        if (this.primary) {
            return id;
        }

        return -1;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public boolean getIndex() {
        return index;
    }

    public int getIdIndex() {

        if (index) {
            return id;
        }

        return -1;
    }
}
