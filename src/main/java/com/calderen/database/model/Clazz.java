/*
 * Plain data holder for one stored class entry: its name, type, the id of the pool it belongs to,
 * a description, a documentation URL and two timestamps, each set and read through accessors with
 * no checks or conversions.
 */
package com.calderen.database.model;

import java.util.Date;

/**
 * One stored java class entry: the connection pool that the class named by it works through.
 */
public class Clazz {

	/**
	 * Both int ids start at -1 and every reference field starts at null, so a fresh entry holds no
	 * id, pool or dates until a setter runs.
	 */
	private int id = -1;
	private String name = null;
	private String type = null;
	private int poolId = -1;
	private String description = null;
	private String docUrl = null;
	private Date dateUpdated = null;
	private Date dateCreated = null;

	//#--------------------------------------------------------------------------
	//#  Constructors
	//#--------------------------------------------------------------------------
	public Clazz() {
	}
	/**
	 * Sets only the name; id and poolId stay -1.
	 */
	public Clazz(String name) {
		this.name = name;
	}


	//#--------------------------------------------------------------------------
	//#  setters & getters
	//#--------------------------------------------------------------------------
	public void setId(int id) { this.id = id; }

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }

	public void setType(String type) { this.type = type; }
	public String getType() { return type; }

	/**
	 * Stores any int, -1 included; nothing here checks that a pool with this id exists.
	 */
	public void setPoolId(int poolId) { this.poolId = poolId; }
	public int getPoolId() { return poolId; }

	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }

	public void setDocUrl(String docUrl) { this.docUrl = docUrl; }
	public String getDocUrl() { return docUrl; }

	public void setDateUpdated(Date dateUpdated) { this.dateUpdated = dateUpdated; }
	public Date getDateUpdated() { return dateUpdated; }

	public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
}
