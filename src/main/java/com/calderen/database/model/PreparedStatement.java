/*
 * Plain holder for a named SQL text meant for a prepared statement, with its description; it keeps
 * only strings and does not implement the JDBC interface of the same simple name.
 */
package com.calderen.database.model;

/**
 * One named prepared statement of the statement store.
 */
public class PreparedStatement {

	private String name = null;
	private String preparedStatement = null;
	private String description = null;

	//#--------------------------------------------------------------------------
	//#  Constructors
	//#--------------------------------------------------------------------------
	public PreparedStatement(String name) {
		// The name is fixed here, since only the SQL text and the description have setters.
		this.name = name;
	}


	//#--------------------------------------------------------------------------
	//#  setters & getters
	//#--------------------------------------------------------------------------
	public String getName() { return name; }

	public void setPreparedStatement(String preparedStatement) { this.preparedStatement = preparedStatement; }
	public String getPreparedStatement() { return preparedStatement; }

	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
}
