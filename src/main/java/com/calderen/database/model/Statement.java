/*
 * Plain holder for a named SQL text and its description, kept as strings only.
 */
package com.calderen.database.model;

/**
 * One named SQL text of the statement store.
 */
public class Statement {

	private String name = null;
	private String statement = null;
	private String description = null;

	//#--------------------------------------------------------------------------
	//#  Constructors
	//#--------------------------------------------------------------------------
	public Statement(String name) {
		// The name can be set only here; the SQL text and description stay null until their
		// setters run, so getStatement returns null before then.
		this.name = name;
	}


	//#--------------------------------------------------------------------------
	//#  setters & getters
	//#--------------------------------------------------------------------------
	public String getName() { return name; }

	public void setStatement(String statement) { this.statement = statement; }
	public String getStatement() { return statement; }

	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
}
