/*
 * Reads and writes named SQL statement text through ConnectionManager, using only static methods
 * that each build their own ConnectionManager, run one query or update, and call commit in a
 * finally block. The two Properties overloads prepare a literal SELECT over prepared_statement,
 * log any SQLException instead of throwing it, and copy every row into the caller's map. The other
 * methods fetch their SQL by key through loadStatement and let exceptions reach the caller after
 * commit. The select methods fill a caller-supplied map or Statement in place, except
 * getStatement, which builds and returns a new Statement.
 */
package com.calderen.database.manager;

import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.connection.ConnectionPool;
import com.calderen.database.model.Statement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatementManager {

    private static final Logger logger = LogManager.getLogger();
    /**
     * Passed as the first constructor argument to every ConnectionManager built by the key-based
     * methods and by the Properties overload without a pool.
     */
    static String className = StatementManager.class.getSimpleName();

    /**
     * Literal SQL used only by the two Properties overloads, which prepare it directly rather than
     * looking it up by key.
     */
    private static final String selectStatementsSql = "SELECT name, statement FROM prepared_statement";
    /**
     * Keys handed to loadStatement; the selectStatement key is shared by selectStatement and
     * getStatement.
     */
    private static final String selectStatements = "selectStatements";
    private static final String selectStatement = "selectStatement";

    /**
     * Copies every name and statement pair into the caller's Properties, using the given pool. A
     * later row with the same name replaces an earlier one. A NULL column makes Properties.put
     * throw NullPointerException, which is not a SQLException, so it leaves this method after
     * commit has run.
     */
    public static void selectStatements(Properties statements, ConnectionPool connPool) {

        ConnectionManager connMgr = new ConnectionManager(selectStatementsSql, connPool);
        
        try {

            PreparedStatement stmt = connMgr.prepareStatement(selectStatementsSql);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                statements.put(rs.getString(1), rs.getString(2));
            }

            logger.debug("statements.size() = " + statements.size());
            
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            // Commit has its own try, so a failure there is logged rather than thrown, on both the
            // success path and the error path.
            try {
                connMgr.commit();
            } catch (SQLException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Works like the pool overload, but builds its ConnectionManager from the class name and the
     * SQL text instead.
     */
    public static void selectStatements(Properties statements) {

        ConnectionManager connMgr = new ConnectionManager(className, selectStatementsSql);
        
        try {

            PreparedStatement stmt = connMgr.prepareStatement(selectStatementsSql);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                statements.put(rs.getString(1), rs.getString(2));
            }

            logger.debug("statements.size() = " + statements.size());
            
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
     * Unlike the Properties overloads, this one propagates SQLException. HashMap also accepts null
     * values, so a NULL statement column is stored as null.
     */
    public static void selectStatements(HashMap<String, String> statementMap) throws SQLException, Exception {

        ConnectionManager connMgr = new ConnectionManager(className, selectStatements);

        try {
            
            PreparedStatement stmt = connMgr.loadStatement(selectStatements);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                statementMap.put(rs.getString(1), rs.getString(2));
            }

            logger.debug("statementMap.size() = " + statementMap.size());
            
        } finally {
            // Runs even when the query throws, before the exception reaches the caller.
            connMgr.commit();
        }
    }

    /**
     * Fills the statement text and description of the given object from the first row matching its
     * name. When no row matches, the object is left unchanged.
     */
    public static void selectStatement(Statement statement) throws SQLException, Exception {

        ConnectionManager connMgr = new ConnectionManager(className, selectStatement);

        try {

            PreparedStatement stmt = connMgr.loadStatement(selectStatement);

            stmt.setString(1, statement.getName());

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                statement.setStatement(rs.getString(1));
                statement.setDescription(rs.getString(2));
            }

        } finally {
            connMgr.commit();
        }
    }

    /**
     * Returns null when no row matches name, so callers must check the result.
     */
    public static Statement getStatement(String name) throws SQLException, Exception {

        Statement statement = null;
        
        ConnectionManager connMgr = new ConnectionManager(className, selectStatement);

        try {

            PreparedStatement stmt = connMgr.loadStatement(selectStatement);

            stmt.setString(1, name);

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                
                // Created only after a row is found; its name comes from the argument, not from
                // the result set.
                statement = new Statement(name);
                
                statement.setStatement(rs.getString(1));
                statement.setDescription(rs.getString(2));
            }

        } finally {
            connMgr.commit();
        }

        return statement;
    }

    /**
     * Reads only the first column, so any description already on the object stays as it was.
     */
    public static void selectStatementByStatementName(Statement statement) throws SQLException, Exception {

        String statementName = "selectStatementByStatementName";

        ConnectionManager connMgr = new ConnectionManager(className, statementName);

        try {

            PreparedStatement stmt = connMgr.loadStatement(statementName);

            stmt.setString(1, statement.getName());

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                statement.setStatement(rs.getString(1));
            }

        } finally {
            connMgr.commit();
        }
    }

    public static void updateStatement(Statement statement) throws SQLException, Exception {

        String statementName = "updateStatement";
        ConnectionManager connMgr = new ConnectionManager(className, statementName);

        try {

            PreparedStatement stmt = connMgr.loadStatement(statementName);

            // The same name fills placeholders 1 and 4. The order of these four calls must match
            // the placeholder order in the stored updateStatement text.
            stmt.setString(1, statement.getName());
            stmt.setString(2, statement.getStatement());
            stmt.setString(3, statement.getDescription());
            stmt.setString(4, statement.getName());

            stmt.executeUpdate();

        } finally {
            connMgr.commit();
        }
    }

    public static void insertStatement(Statement statement) throws SQLException, Exception {

        String statementName = "insertStatement";
        ConnectionManager connMgr = new ConnectionManager(className, statementName);

        try {

            PreparedStatement stmt = connMgr.loadStatement(statementName);

            stmt.setString(1, statement.getName());
            stmt.setString(2, statement.getStatement());
            stmt.setString(3, statement.getDescription());

            stmt.executeUpdate();
        } finally {
            connMgr.commit();
        }
    }

    /**
     * The affected row count is not read, so deleting a name that has no row returns normally.
     */
    public static void delete(String name) throws SQLException, Exception {

        String statementName = "deleteStatement";
        ConnectionManager connMgr = new ConnectionManager(className, statementName);

        try {

            PreparedStatement stmt = connMgr.loadStatement(statementName);

            stmt.setString(1, name);

            stmt.executeUpdate();

        } finally {
            connMgr.commit();
        }
    }
}
