/*
 * Reads and maintains named SQL texts kept in a prepared_statement table, each with a name, the
 * SQL and a description. Three bulk loaders copy every name and SQL pair into a caller's
 * Properties or HashMap: the two Properties overloads prepare the literal query in
 * selectPreparedStatementsSql and only log errors, while the HashMap overload loads the statement
 * named selectPreparedStatements and lets errors propagate. The remaining methods look up, insert,
 * update or delete one entry by name through statements loaded by name. Each method builds its own
 * ConnectionManager and calls commit in a finally block.
 */
package com.calderen.database.manager;

import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.connection.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreparedStatementManager {

    private static final Logger logger = LogManager.getLogger();
    
    static String className = PreparedStatementManager.class.getSimpleName();

    /**
     * Literal SQL, unlike the name constants below; its columns 1 and 2 are the name and the SQL
     * text read by the bulk loaders.
     */
    private static final String selectPreparedStatementsSql = "SELECT name,prepared_statement FROM prepared_statement";
    private static final String selectPreparedStatements = "selectPreparedStatements";
    private static final String selectPreparedStatement = "selectPreparedStatement";

    public static void selectPreparedStatements(Properties statements, ConnectionPool connPool) {
        // The SQL text is passed where other calls pass a name, the same order as
        // JavaClassManager's pool overload.
        ConnectionManager connMgr = new ConnectionManager(selectPreparedStatementsSql, connPool);
        try {
            PreparedStatement stmt = connMgr.prepareStatement(selectPreparedStatementsSql);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                // Properties, being a Hashtable, throws NullPointerException on a null key or
                // value, so a row with a NULL name or SQL ends the loop with an exception the
                // SQLException handler does not catch; commit still runs.
                statements.put(resultSet.getString(1), resultSet.getString(2));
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
    }

    /**
     * Same reading as the pool overload above, but the ConnectionManager is built from the class
     * name and the SQL text rather than from a pool.
     */
    public static void selectPreparedStatements(Properties statements) {
        ConnectionManager connMgr = new ConnectionManager(className, selectPreparedStatementsSql);
        try {
            PreparedStatement stmt = connMgr.prepareStatement(selectPreparedStatementsSql);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                statements.put(resultSet.getString(1), resultSet.getString(2));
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
    }

    public static void selectPreparedStatements(HashMap<String, String> statementMap) throws SQLException, Exception {
        ConnectionManager connMgr = new ConnectionManager(className, selectPreparedStatements);

        try {
            PreparedStatement stmt = connMgr.loadStatement(selectPreparedStatements);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                // HashMap accepts null keys and values, so NULL columns are stored rather than
                // thrown on; a repeated name keeps the later SQL.
                statementMap.put(resultSet.getString(1), resultSet.getString(2));
            }
        } finally {
            connMgr.commit();
        }
    }

    /**
     * Fills text and description into the given object by its name; only the first row is used,
     * and with no row the object keeps its values.
     */
    public static void selectPreparedStatement(com.calderen.database.model.PreparedStatement statement) throws SQLException, Exception {
        ConnectionManager connMgr = new ConnectionManager(className, selectPreparedStatement);

        try {
            PreparedStatement stmt = connMgr.loadStatement(selectPreparedStatement);
            stmt.setString(1, statement.getName());
            ResultSet resultSet = stmt.executeQuery();

            if (resultSet.next()) {
                statement.setPreparedStatement(resultSet.getString(1));
                statement.setDescription(resultSet.getString(2));
            }
        } finally {
            connMgr.commit();
        }
    }

    public static com.calderen.database.model.PreparedStatement getPreparedStatement(String name) throws SQLException, Exception {
        com.calderen.database.model.PreparedStatement statement = null;
        ConnectionManager connMgr = new ConnectionManager(className, selectPreparedStatement);

        try {
            PreparedStatement stmt = connMgr.loadStatement(selectPreparedStatement);
            stmt.setString(1, name);
            ResultSet resultSet = stmt.executeQuery();

            // Returns null when no row has this name; otherwise a new object built from the name
            // with the first row's text and description.
            if (resultSet.next()) {
                statement = new com.calderen.database.model.PreparedStatement(name);
                statement.setPreparedStatement(resultSet.getString(1));
                statement.setDescription(resultSet.getString(2));
            }
        } finally {
            connMgr.commit();
        }

        return statement;
    }

    /**
     * Sets only the SQL text and leaves the description as it was, unlike selectPreparedStatement.
     */
    public static void selectPreparedStatementByStatementName(com.calderen.database.model.PreparedStatement statement) throws SQLException, Exception {
        String statementName = "selectPreparedStatementByStatementName";
        ConnectionManager connMgr = new ConnectionManager(className, statementName);
        try {
            PreparedStatement stmt = connMgr.loadStatement(statementName);
            stmt.setString(1, statement.getName());
            ResultSet resultSet = stmt.executeQuery();

            if (resultSet.next()) {
                statement.setPreparedStatement(resultSet.getString(1));
            }
        } finally {
            connMgr.commit();
        }
    }

    public static void updatePreparedStatement(com.calderen.database.model.PreparedStatement statement) throws SQLException, Exception {
        String statementName = "updatePreparedStatement";
        ConnectionManager connMgr = new ConnectionManager(className, statementName);

        try {
            PreparedStatement stmt = connMgr.loadStatement(statementName);
            // The name binds twice, at 1 and 4, both from getName(), so the two values are always
            // equal; text and description fill 2 and 3.
            stmt.setString(1, statement.getName());
            stmt.setString(2, statement.getPreparedStatement());
            stmt.setString(3, statement.getDescription());
            stmt.setString(4, statement.getName());

            stmt.executeUpdate();
        } finally {
            connMgr.commit();
        }
    }

    public static void insertPreparedStatement(com.calderen.database.model.PreparedStatement statement) throws SQLException, Exception {
        String statementName = "insertPreparedStatement";
        ConnectionManager connMgr = new ConnectionManager(className, statementName);

        try {
            PreparedStatement stmt = connMgr.loadStatement(statementName);
            // Binds name, SQL text and description in that order; no time stamp is bound, unlike
            // the inserts in the other managers.
            stmt.setString(1, statement.getName());
            stmt.setString(2, statement.getPreparedStatement());
            stmt.setString(3, statement.getDescription());

            stmt.executeUpdate();
        } finally {
            connMgr.commit();
        }
    }

    public static void delete(String name) throws SQLException, Exception {
        String statementName = "deletePreparedStatement";
        ConnectionManager connMgr = new ConnectionManager(className, statementName);

        try {
            PreparedStatement stmt = connMgr.loadStatement(statementName);
            stmt.setString(1, name);

            // The count from executeUpdate is ignored, so deleting an unknown name raises no error
            // here.
            stmt.executeUpdate();
        } finally {
            connMgr.commit();
        }
    }
}
