/*
 * Keeps a shared map from class name to Clazz records, each with a type, pool id, description and
 * doc URL, and reads and writes those records through named statements. Lookups such as getPoolId
 * and getClazz load the map on first use through initClazzMap and reload, while init loads it
 * through a given ConnectionPool instead. reload reads into a new map with the throwing
 * selectJavaClasses overload and swaps it in when the query succeeds. insertClass, updateClass and
 * deleteClass commit their change and then call reload, so the map picks up the change when that
 * reload's query succeeds.
 */
package com.calderen.database.manager;

import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.connection.ConnectionPool;
import com.calderen.database.model.Clazz;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaClassManager {

    static String className = JavaClassManager.class.getSimpleName();
    private static final Logger logger = LogManager.getLogger();

    /**
     * Statement names handed to loadStatement; selectJavaClass serves both selectJavaClass and
     * selectClazz.
     */
    private static final String selectJavaClasses = "selectJavaClasses";
    private static final String selectJavaClass = "selectJavaClass";

    /**
     * Keyed by getName(), not by the numeric id.
     */
    public static volatile HashMap<String,Clazz> clazzMap;

    /**
     * Gives -1 when the name has no Clazz in the map, so callers must check for it before using
     * the value as a pool id.
     */
    public static int getPoolId(String clazzName) {
        logger.debug("getPoolId('" + clazzName + "')");
        int poolId = -1;

        Clazz clazz = getClazz(clazzName);

        if (clazz != null) {
            poolId = clazz.getPoolId();
        } else {
            logger.warn("getPoolId('" + clazzName + "'): clazz == null");
        }

        return poolId;

    }

    public static Clazz getClazz(String clazzName) {
        logger.debug("getClazz('" + clazzName + "')");

        // Loads lazily on first lookup. A failed load leaves an empty map that is not retried,
        // since reload assigns a map before loading when there is none.
        if (clazzMap == null) {
            initClazzMap();
        }

        return clazzMap.get(clazzName);
    }

    /**
     * Checks for null without a lock, so two first callers may both run reload; each builds its
     * own map and the later assignment wins.
     */
    public static void initClazzMap() {
        logger.debug("initClazzMap()");

        if (clazzMap == null) {
            reload();
        }
    }

    /**
     * Replaces clazzMap unconditionally with what the pool overload read; that overload logs query
     * errors instead of throwing, so after a failure the map is empty or holds only the rows read
     * before the error.
     */
    public static void init(ConnectionPool connectionPool) {
        logger.debug("init(" + connectionPool + ")");
        HashMap<String,Clazz> map = new HashMap<>();
        selectJavaClasses(map, connectionPool);
        clazzMap = map;
    }

    public static void reload() {
        logger.debug("reload()");

        // The query finds its own pool through the current map, so it loads into a new map that
        // replaces the current one once loading ends. With no map yet, the new one stands in.
        HashMap<String,Clazz> map = new HashMap<>();
        if (clazzMap == null) {
            clazzMap = map;
        }

        try {
            selectJavaClasses(map);
            // A failed query keeps the current map, so lookups go on and a later reload tries again.
            clazzMap = map;
        } catch (SQLException e) {
            logger.error(e);
        }

        // Logs the size of whichever map is current: the new one on success, the old one after a
        // failed query.
        logger.warn("clazzMap = " + clazzMap.size());
    }

    /**
     * Reads the same columns as the overload below but through the given pool, and swallows
     * SQLException, so the caller gets no sign of failure.
     */
    public static void selectJavaClasses(HashMap<String,Clazz> classMap, ConnectionPool connectionPool) {
        logger.debug("selectJavaClasses(classMap, " + connectionPool + ")");

        ConnectionManager connectionManager = new ConnectionManager(selectJavaClasses, connectionPool);

        try {
            PreparedStatement stmt = connectionManager.loadStatement(selectJavaClasses);
            ResultSet resultSet = stmt.executeQuery();

            // Columns are read by position: id, name, type, pool id, description, doc URL; getInt
            // gives 0 for a NULL id or pool id.
            while (resultSet.next()) {
                Clazz clazz = new Clazz();
                clazz.setId(resultSet.getInt(1));
                clazz.setName(resultSet.getString(2));
                clazz.setType(resultSet.getString(3));
                clazz.setPoolId(resultSet.getInt(4));
                clazz.setDescription(resultSet.getString(5));
                clazz.setDocUrl(resultSet.getString(6));

                // Keyed by name, so two rows with the same name leave only the later one.
                classMap.put(clazz.getName(), clazz);
            }

            logger.debug("classMap.size() = " + classMap.size());
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            try {
                connectionManager.commit();
            } catch (SQLException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Query errors are logged and thrown; commit errors are only logged.
     */
    public static void selectJavaClasses(HashMap<String,Clazz> classMap) throws SQLException {
        logger.debug("selectJavaClasses(classMap): TBD");

        ConnectionManager connectionManager = new ConnectionManager(className, selectJavaClasses);

        try {
            PreparedStatement stmt = connectionManager.loadStatement(selectJavaClasses);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                Clazz clazz = new Clazz();
                clazz.setId(resultSet.getInt(1));
                clazz.setName(resultSet.getString(2));
                clazz.setType(resultSet.getString(3));
                clazz.setPoolId(resultSet.getInt(4));
                clazz.setDescription(resultSet.getString(5));
                clazz.setDocUrl(resultSet.getString(6));

                classMap.put(clazz.getName(), clazz);
            }

            logger.debug("classMap.size() = " + classMap.size());
        } catch (SQLException e) {
            logger.error(e);
            // Rethrowing lets reload tell a failed query from an empty table and keep its current
            // map.
            throw e;
        } finally {
            try {
                connectionManager.commit();
            } catch (SQLException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Fills the given object in place by its name; the result columns start at type, and the id is
     * not read. With no matching row the object keeps its values; with several, the last row wins.
     */
    public static void selectJavaClass(Clazz clazz) throws SQLException, Exception {
        logger.debug("selectJavaClass(clazz)");
        ConnectionManager connectionManager = new ConnectionManager(className, selectJavaClass);

        try {
            PreparedStatement stmt = connectionManager.loadStatement(selectJavaClass);

            stmt.setString(1, clazz.getName());
            logger.debug(className + ".selectJavaClass(clazz): clazz.getName() = " + clazz.getName());
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                clazz.setType(resultSet.getString(1));
                clazz.setPoolId(resultSet.getInt(2));
                clazz.setDescription(resultSet.getString(3));
                clazz.setDocUrl(resultSet.getString(4));
                clazz.setDateUpdated(resultSet.getTimestamp(5));
                clazz.setDateCreated(resultSet.getTimestamp(6));
            }
        } finally {
            connectionManager.commit();
        }
    }

    /**
     * Returns null when the name is not found.
     */
    public static Clazz selectClazz(String name) throws SQLException, Exception {
        Clazz clazz = null;
        ConnectionManager connectionManager = new ConnectionManager(className, selectJavaClass);

        try {
            PreparedStatement stmt = connectionManager.loadStatement(selectJavaClass);

            stmt.setString(1, name);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                // Each matching row builds a fresh Clazz from the name, so several rows return
                // only the last one; the id stays unset.
                clazz = new Clazz(name);
                clazz.setType(resultSet.getString(1));
                clazz.setPoolId(resultSet.getInt(2));
                clazz.setDescription(resultSet.getString(3));
                clazz.setDocUrl(resultSet.getString(4));
                clazz.setDateUpdated(resultSet.getTimestamp(5));
                clazz.setDateCreated(resultSet.getTimestamp(6));
            }
        } finally {
            connectionManager.commit();
        }

        return clazz;
    }

    /**
     * Binds name, type, pool id, description and doc URL at 1 to 5 and the current time at 6; the
     * id is left to the statement.
     */
    public static void insertClass(Clazz clazz) throws SQLException, Exception {
        String sqlName = "insertClass";
        ConnectionManager connectionManager = new ConnectionManager(className, sqlName);

        try {
            PreparedStatement stmt = connectionManager.loadStatement(sqlName);
            stmt.setString(1, clazz.getName());
            stmt.setString(2, clazz.getType());
            stmt.setInt(3, clazz.getPoolId());
            stmt.setString(4, clazz.getDescription());
            stmt.setString(5, clazz.getDocUrl());
            stmt.setTimestamp(6, new Timestamp(new Date().getTime()));

            stmt.executeUpdate();
        } finally {
            // Commit runs even when the insert throws, and the exception then leaves before
            // reload; reload swallows its own query errors, so a normal return does not prove the
            // map holds the new class.
            connectionManager.commit();
        }
        // After the commit, so the reload, on another connection, sees the new class.
        reload();
    }

    public static void updateClass(Clazz clazz) throws SQLException, Exception {
        String sqlName = "updateClass";
        ConnectionManager connectionManager = new ConnectionManager(className, sqlName);

        try {
            PreparedStatement stmt = connectionManager.loadStatement(sqlName);
            stmt.setString(1, clazz.getType());
            stmt.setInt(2, clazz.getPoolId());
            stmt.setString(3, clazz.getDescription());
            // The update time comes from the Clazz, not the clock, so callers must set dateUpdated
            // first; a null date throws NullPointerException here, before the update runs.
            stmt.setTimestamp(4, new Timestamp(clazz.getDateUpdated().getTime()));
            stmt.setString(5, clazz.getDocUrl());
            // The name binds last, at 6, after doc URL at 5 and the time at 4; the loaded
            // statement's placeholders must follow this order.
            stmt.setString(6, clazz.getName());

            stmt.executeUpdate();
        } finally {
            connectionManager.commit();
        }
        reload();
    }

    /**
     * Reloads after the commit, so the deleted class leaves clazzMap.
     */
    public static void deleteClass(String name) throws SQLException, Exception {
        String sqlName = "deleteClass";
        ConnectionManager connectionManager = new ConnectionManager(className, sqlName);

        try {
            PreparedStatement stmt = connectionManager.loadStatement(sqlName);
            stmt.setString(1, name);

            // The count returned by executeUpdate is ignored, so an unknown name deletes nothing
            // and raises no error here.
            stmt.executeUpdate();
        } finally {
            connectionManager.commit();
        }
        reload();
    }
}
