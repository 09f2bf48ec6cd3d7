/*
 * Reads and writes rows that describe database connections (id, name, driver, url, username,
 * password and two timestamps), and caches all of them in a shared map keyed by id. getDatabase
 * fills that map on first use through initDatabaseMap, which loads it with selectDatabases. The
 * other methods each build their own ConnectionManager for one named statement, bind parameters by
 * position, run it, and call commit in a finally block whether or not the statement succeeded.
 * selectDatabase fills a caller's object in place, while insert, update and delete change the
 * table but leave databaseMap as it is.
 */
package com.calderen.database.manager;

import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.model.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseManager {
    static String className = DatabaseManager.class.getSimpleName();

    private static final Logger logger = LogManager.getLogger();

    /**
     * Names of stored statements rather than SQL text, handed to loadStatement; each loaded
     * statement's placeholders must match the positions the methods below bind.
     */
    private static final String selectDatabases = "selectDbs";
    private static final String selectDatabase = "selectDatabase";
    private static final String insertDatabase = "insertDatabase";
    private static final String updateDatabase = "updateDatabase";
    private static final String deleteDatabase = "deleteDatabase";

    /**
     * Volatile, so a thread that reads a non-null reference sees the map filled before
     * initDatabaseMap assigned it; null until the first load succeeds.
     */
    public static volatile HashMap<Integer, Database> databaseMap;

    /**
     * Fills the cache on first use. Returns null when no row has this id. The fill is
     * synchronized, so two first callers load it once.
     */
    public static Database getDatabase(int id) throws Exception {
        logger.debug("getDatabase(" + id + ")");

        // Read without a lock, so once the map is set, lookups never enter the synchronized
        // method.
        if (databaseMap == null) {
            initDatabaseMap();
        }

        return databaseMap.get(id);
    }

    public static synchronized void initDatabaseMap() throws Exception {
        logger.debug("initDatabaseMap()");

        // The map is assigned once it is filled, so if selectDatabases throws, there is still no
        // map and the next call tries again.
        if (databaseMap == null) {
            HashMap<Integer, Database> map = new HashMap<>();
            selectDatabases(map);
            databaseMap = map;
            logger.debug("databaseMap.size() = " + databaseMap.size());
        }
    }

    /**
     * Adds one Database per result row, reading columns 1 to 6 by position; the timestamp columns
     * are not read here. Rows with the same id overwrite earlier ones, so the last such row wins.
     */
    public static void selectDatabases(HashMap<Integer, Database> databaseMap) throws SQLException, Exception {
        ConnectionManager connMgr = new ConnectionManager(className, selectDatabases);

        try {
            PreparedStatement stmt = connMgr.loadStatement(selectDatabases);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                Database database = new Database();
                database.setId(resultSet.getInt(1));
                database.setName(resultSet.getString(2));
                database.setDriver(resultSet.getString(3));
                database.setUrl(resultSet.getString(4));
                database.setUsername(resultSet.getString(5));
                database.setPassword(resultSet.getString(6));
                databaseMap.put(database.getId(), database);
            }
        } finally {
            // Runs whether the query succeeded or threw; if commit itself throws here, its
            // exception replaces any one from the query.
            connMgr.commit();
        }
    }

    /**
     * Fills the given object in place, looked up by its id; if no row matches, every field keeps
     * its old value.
     */
    public static void selectDatabase(Database database) throws SQLException {
        logger.debug(DatabaseManager.class + ".selectDatabase(database)");
        logger.debug("database.getId() = " + database.getId());

        ConnectionManager connMgr = new ConnectionManager(className, selectDatabase);

        try {
            PreparedStatement stmt = connMgr.loadStatement(selectDatabase);
            stmt.setInt(1, database.getId());
            ResultSet resultSet = stmt.executeQuery();

            // Copies each row in turn, so with several matching rows the last one's values remain;
            // columns 7 and 8 are the updated and created times.
            while (resultSet.next()) {
                database.setId(resultSet.getInt(1));
                database.setName(resultSet.getString(2));
                database.setDriver(resultSet.getString(3));
                database.setUrl(resultSet.getString(4));
                database.setUsername(resultSet.getString(5));
                database.setPassword(resultSet.getString(6));
                database.setDateUpdated(resultSet.getTimestamp(7));
                database.setDateCreated(resultSet.getTimestamp(8));
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            try {
                connMgr.commit();
            } catch (SQLException e) {
                logger.error(e);
            }

        }

        return;
    }

    /**
     * Binds name, driver, url, username and password at positions 1 to 5 and the current time at
     * 6; no id is bound.
     */
    public static void insertDatabase(Database database) throws SQLException, Exception {
        ConnectionManager connMgr = new ConnectionManager(className, insertDatabase);

        try {
            PreparedStatement stmt = connMgr.loadStatement(insertDatabase);
            stmt.setString(1, database.getName());
            stmt.setString(2, database.getDriver());
            stmt.setString(3, database.getUrl());
            stmt.setString(4, database.getUsername());
            stmt.setString(5, database.getPassword());
            stmt.setTimestamp(6, new Timestamp(new Date().getTime()));

            stmt.executeUpdate();
        } finally {
            connMgr.commit();
        }
    }

    public static void updateDatabase(Database database) throws SQLException, Exception {
        ConnectionManager connMgr = new ConnectionManager(className, updateDatabase);

        try {
            PreparedStatement stmt = connMgr.loadStatement(updateDatabase);
            stmt.setString(1, database.getName());
            stmt.setString(2, database.getDriver());
            stmt.setString(3, database.getUrl());
            stmt.setString(4, database.getUsername());
            stmt.setString(5, database.getPassword());
            stmt.setTimestamp(6, new Timestamp(new Date().getTime()));
            // The id binds last, at 7, after the five text fields and the current time at 6; the
            // update statement's placeholders must follow that order.
            stmt.setInt(7, database.getId());

            stmt.executeUpdate();
        } finally {
            connMgr.commit();
        }
    }

    /**
     * Takes the id as text: "42" parses to 42, while "abc" or an empty string throws
     * NumberFormatException before the update runs, and commit still runs in the finally block.
     */
    public static void deleteDatabase(String databaseId) throws SQLException, Exception {
        ConnectionManager connMgr = new ConnectionManager(className, deleteDatabase);

        try {
            PreparedStatement stmt = connMgr.loadStatement(deleteDatabase);
            stmt.setInt(1, Integer.parseInt(databaseId));

            stmt.executeUpdate();
        } finally {
            connMgr.commit();
        }
    }
}
