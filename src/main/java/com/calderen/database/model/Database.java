/*
 * Plain data holder for one stored database record: its id, name, JDBC driver class, URL, login
 * name, password and two timestamps, each set or read through accessors that store values as
 * given.
 */
package com.calderen.database.model;

import java.util.Date;

/**
 * One stored database record: the driver, url and account that a connection pool connects with.
 */
public class Database {

	/**
	 * Starts at -1 until the int constructor or setId sets it; the other fields start null.
	 */
	private int id = -1;
	private String name = null;
	private String driver = null;
	private String url = null;
	private String username = null;
	private String password = null;
	private Date dateUpdated = null;
	private Date dateCreated = null;

	//#--------------------------------------------------------------------------
	//#  Constructors
	//#--------------------------------------------------------------------------
	public Database() {
	}
	/**
	 * Builds a record that knows only its id, leaving every other field null for later setters.
	 */
	public Database(int id) {
		this.id = id;
	}


	//#--------------------------------------------------------------------------
	//#  setters & getters
	//#--------------------------------------------------------------------------
	public void setId(int id) { this.id = id; }
	public int getId() { return id; }

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }

	public void setDriver(String driver) { this.driver = driver; }
	public String getDriver() { return driver; }

	public void setUrl(String url) { this.url = url; }
	public String getUrl() { return url; }

	public void setUsername(String username) { this.username = username; }
	public String getUsername() { return username; }

	/**
	 * The password is kept and returned as the plain string given, with no encoding.
	 */
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }

	public void setDateUpdated(Date dateUpdated) { this.dateUpdated = dateUpdated; }

	public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
}
