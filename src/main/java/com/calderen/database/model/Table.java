/*
 * Holds a table's metadata and builds HTML anchor strings whose javascript: hrefs call o with
 * positional string arguments, one link per action. The int id is the only per-table value placed
 * in those links and in getNameAndCount. The link texts and argument values are built from
 * literals inside each method, not from the browse, search or other string fields.
 */
package com.calderen.database.model;

public class Table {

	/**
	 * Stays -1 until setId is called. Both constructors leave it at that value, so links built
	 * before setId carry '-1'.
	 */
	private int id = -1;
	private String type = null;
	private String length = null;
	private String browse = null;
	private String search = null;
	private String insert = null;
	private String properties = null;
	private String drop = null;
	private String empty = null;
	private String schema = null;
	private String catalog = null;
	private String remarks = null;
	private int priority = 0;
	/**
	 * -1 is the default. getNameAndCount omits the count for any negative value, but shows 0 as
	 * "(0)".
	 */
	private int count = -1;

	
	//#--------------------------------------------------------------------------
	//#  Constructors
	//#--------------------------------------------------------------------------
	public Table() {
	}
	public Table(String id) {
	}

	
	//#--------------------------------------------------------------------------
	//#  setters & getters
	//#--------------------------------------------------------------------------
	public void setId(int id) { this.id = id; }
	public int getId() { return id; }

    /**
     * Builds seven links joined by " | ". For each action the tab id and content div id are
     * derived from its name, so for id 7 the first link is <a href="javascript:o('update',
     * 'db-table-browse-content', 'db-table-browse', 'tables-content-inner', 'db', 'table', '7',
     * '&action=browse', 'isActive')">browse</a>.
     */
    public String getActions() {
        String callbackId = "update";
        String contentDivId = null;
        // This initial value and the null contentDivId are overwritten at the top of each loop
        // pass before they are used.
        String tabId = "db-table-export";
        String target = "tables-content-inner";
        String servletId = "db";
        String taskId = "table";
        String isActive = "isActive";
        String[] actions = {
            "browse",
            "search",
            "insert",
            "export",
            "empty",
            "drop",
            "structure"
        };
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < actions.length; i++) {
            tabId = "db-table-" + actions[i];
            contentDivId = tabId + "-content";
            builder.append("<a href=\"javascript:o('");
            builder.append(callbackId);
            builder.append("', '");
            builder.append(contentDivId);
            builder.append("', '");
            builder.append(tabId);
            builder.append("', '");
            builder.append(target);
            builder.append("', '");
            builder.append(servletId);
            builder.append("', '");
            builder.append(taskId);
            builder.append("', '");
            builder.append(getId());
            // The action travels as a query-string fragment "&action=<name>", not as a bare name.
            builder.append("', '&action=");
            builder.append(actions[i]);
            builder.append("', '");
            builder.append(isActive);
            builder.append("')\">");
            builder.append(actions[i]);
            builder.append("</a>");
            // The separator goes only between links, so the result neither starts nor ends with "
            // | ".
            if (i < actions.length - 1) {
                builder.append(" | ");
            }
        }
        return builder.toString();
    }

    /**
     * Uses the same loop shape with a shorter argument list: for id 7 and "drop" the href is
     * javascript:o('update', 'div-tables-all', 'db', 'table', '7', 'drop'). Here the action is
     * passed bare, and the list holds "properties" and "delete" instead of "export" and
     * "structure".
     */
    public String getActionsBak() {
    	String functionId = "o";
    	String callbackId = "update";
    	String divId = "div-tables-all";
    	String servletId = "db";
    	String taskId = "table";
    	String[] actions = {
    			"browse",
    			"search",
    			"insert",
    			"properties",
    			"drop",
    			"empty",
                "delete"
    	};
    	StringBuilder builder = new StringBuilder();
    	for (int i = 0; i < actions.length; i++) {
    	    builder.append("<a href=\"javascript:");
    	    builder.append(functionId);
    	    builder.append("('");
    	    builder.append(callbackId);
    	    builder.append("', '");
    	    builder.append(divId);
    	    builder.append("', '");
    	    builder.append(servletId);
    	    builder.append("', '");
    	    builder.append(taskId);
    	    builder.append("', '");
    	    builder.append(getId());
    	    builder.append("', '");
    	    builder.append(actions[i]);
    	    builder.append("')\">");
    	    builder.append(actions[i]);
    	    builder.append("</a>");
    	    if (i < actions.length - 1) {
    		    builder.append(" | ");
    	    }
    	}
        return builder.toString();
    }
	public void setType(String type) { this.type = type; }
	public String getType() { return type; }

	public void setLength(String length) { this.length = length; }
	public String getLength() { return length; }

	public void setBrowse(String browse) { this.browse = browse; }
	/**
	 * Returns a single fixed link whatever was passed to setBrowse. For id 3 it is <a
	 * href="javascript:o('update', 'tab-tables-output', 'database-manager', 'columns',
	 * '3')">Browse</a>.
	 */
	public String getBrowse() {
		StringBuilder builder = new StringBuilder();
        builder.append("<a href=\"javascript:");
        builder.append("o('update', 'tab-tables-output', 'database-manager', 'columns', '");
        builder.append(getId());
        builder.append("')\">");
        builder.append("Browse");
        builder.append("</a>");
        return builder.toString();
	}

	public void setSearch(String search) { this.search = search; }
	public String getSearch() { return search; }

	public void setInsert(String insert) { this.insert = insert; }
	public String getInsert() { return insert; }
	
	public void setProperties(String properties) { this.properties = properties; }
	public String getProperties() { return properties; }
	
	public void setDrop(String drop) { this.drop = drop; }
	public String getDrop() { return drop; }
	
	public void setEmpty(String empty) { this.empty = empty; }
	public String getEmpty() { return empty; }

	/**
	 * With id 4, count 12 gives "4 (12)", count 0 gives "4 (0)", and the default -1 gives just
	 * "4".
	 */
	public String getNameAndCount() {
        StringBuilder builder = new StringBuilder();
        builder.append(getId());
        if (this.count >= 0) {
            builder.append(" (");
            builder.append(this.count);
            builder.append(")");
        }
        return builder.toString();
	}


	
	public void setSchema(String schema) { this.schema = schema; }
	public String getSchema() { return schema; }
	
	public void setCatalog(String catalog) { this.catalog = catalog; }
	public String getCatalog() { return catalog; }

	public void setRemarks(String remarks) { this.remarks = remarks; }
	public String getRemarks() { return remarks; }

	public void setPriority(int priority) { this.priority = priority; }
	public int getPriority() { return priority; }

	public void setCount(int count) { this.count = count; }
	public int getCount() { return count; }
	
	
}
