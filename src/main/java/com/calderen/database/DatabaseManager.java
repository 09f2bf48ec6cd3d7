/*
 * Wraps a connection pool to read JDBC metadata (catalogs, schemas, table types, tables and
 * columns) and to run SQL such as dropping a database or copying rows between tables. Most
 * metadata methods take a connection straight from the pool on each call. listTables,
 * getColumnNames, getDdl, getProcedures, execute, executeQuery and prepareStatement instead share
 * the one connection held by getConnection, so they all see the same current catalog. DDL text,
 * procedure text and query execution are handed to DatabaseDumper. Identifiers put into SQL text
 * are wrapped in backticks after any backtick inside them is doubled.
 */
package com.calderen.database;

import com.calderen.database.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseManager {
	private static final String className = DatabaseManager.class.getName();
	private static final Logger logger = LogManager.getLogger();
	
	/**
	 * Column labels read from DatabaseMetaData result sets; TABLE is passed as the only type so
	 * getTables returns ordinary tables and leaves out other types.
	 */
	private static final String TABLE_TYPE = "TABLE_TYPE";
	private static final String TABLE_CAT = "TABLE_CAT";
	private static final String TABLE_NAME = "TABLE_NAME";
	private static final String TABLE = "TABLE";
	private static final String EMPTY = "";
	private static final String DOT = ".";
	
	private ConnectionPool connPool = null;
	/**
	 * Null until getConnection first runs, and replaced there once it is closed; every method that
	 * calls getConnection works on this one connection.
	 */
	private Connection connection = null;

	/**
	 * Only stores the pool; no connection is taken until a method needs one.
	 */
	public DatabaseManager(ConnectionPool connPool) throws SQLException, Exception {
		logger.debug("(" + connPool + ")");
		this.connPool = connPool;
	}
	/**
	 * Keeps one connection from the pool, taken on first use and again once closed, so that one
	 * dump or copy runs on a single connection.
	 */
	public Connection getConnection() throws SQLException, Exception {
		logger.debug("getConnection()");
		if (connection == null || connection.isClosed()) {
			connection = connPool.getConnection();
		}
		return connection;
	}
	public String getDatabaseProductName() throws SQLException, Exception {
		logger.debug("getDatabaseProductName()");
		Connection conn = connPool.getConnection();
		DatabaseMetaData dbmd = conn.getMetaData();
		
		return dbmd.getDatabaseProductName();
	}
	/**
	 * Adds each row's TABLE_TYPE in the order the driver returns them; the list is empty if the
	 * driver reports no types.
	 */
	public List<String> getTableTypes() throws SQLException, Exception {
		logger.debug("getTableTypes()");
		List<String> tableTypeList = new ArrayList<String>();
		Connection conn = connPool.getConnection();
		DatabaseMetaData dbmd = conn.getMetaData();
		String tableType = null;
		try (ResultSet rs = dbmd.getTableTypes()) {
			while (rs.next()) {
				tableType = rs.getString(TABLE_TYPE);
				logger.debug("TABLE_TYPE = " + tableType);
				tableTypeList.add(tableType);
			}
		}
		
		return tableTypeList;
	}
	/**
	 * Builds a new list from the TABLE_CAT column of getCatalogs, one entry per catalog row.
	 */
	public List<String> getDatabaseList() throws SQLException, Exception {
		logger.debug("getDatabaseList()");
		List<String> databaseList = new ArrayList<String>();
		String catalog = null;
		Connection conn = connPool.getConnection();
		try (ResultSet rs = conn.getMetaData().getCatalogs()) {
			while (rs.next()) {
				catalog = rs.getString(TABLE_CAT);
				logger.debug("TABLE_CAT = " + catalog);
				databaseList.add(catalog);
			}
		}

		return databaseList;
	}
	/**
	 * Appends to the caller's list without clearing it, so entries already there stay, and calling
	 * twice adds each catalog twice.
	 */
	public void getDatabaseList(List<String> databaseList) throws SQLException, Exception {
		logger.debug("getDatabaseList(List<String> databaseList)");
		String catalog = null;
		Connection conn = connPool.getConnection();
		try (ResultSet rs = conn.getMetaData().getCatalogs()) {
			while (rs.next()) {
				catalog = rs.getString(TABLE_CAT);
				databaseList.add(catalog);
			}
		}
	}
    /**
     * Walks each schema from getSchemas, lists every table in it, and logs one line per table made
     * of columns 3 and 4 of getTables (table name and table type); exceptions are printed rather
     * than thrown.
     */
    public void test() throws SQLException, Exception {
		logger.debug("test()");
		Connection conn = connPool.getConnection();
        try {
            String tblnames = EMPTY;
            DatabaseMetaData dbmd = conn.getMetaData();
            ResultSet rs1 = dbmd.getSchemas();
            while (rs1.next()) {
                String schema = rs1.getString(1);
                // A null types array asks for every table type, not only TABLE.
                ResultSet rs2 = dbmd.getTables(null, schema, "%", null);
                while (rs2.next()) {
                    tblnames = tblnames + rs2.getString(3) + " " + rs2.getString(4) + "\n\r";
                }                
                rs2.close();
            }
            rs1.close();
            logger.debug("Tables :");
			logger.debug(tblnames);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Column 2 of getSchemas is the schema's catalog, so one entry is added per schema row; a
	 * catalog holding several schemas appears several times.
	 */
	public void getCatalogList(List<String> catalogList) throws SQLException, Exception {
		logger.debug("getCatalogList(List<String> catalogList)");
		String tableCatalog = null;
		String tableSchema = null;
		Connection conn = connPool.getConnection();
		try (ResultSet rs = conn.getMetaData().getSchemas()) {
			while (rs.next()) {
				tableSchema = rs.getString(1);
				tableCatalog = rs.getString(2);
				logger.debug("tableCatalog = " + tableCatalog);
				catalogList.add(tableCatalog);
			}
		}
	}
	/**
	 * Column 1 of getSchemas is the schema name; entries are appended to the caller's list, which
	 * is not cleared first.
	 */
	public void getSchemaList(List<String> schemaList) throws SQLException, Exception {
		logger.debug("getSchemaList(List<String> schemaList)");
		String tableCatalog = null;
		String tableSchema = null;
		Connection conn = connPool.getConnection();
		try (ResultSet rs = conn.getMetaData().getSchemas()) {
			while (rs.next()) {
				tableSchema = rs.getString(1);
				tableCatalog = rs.getString(2);
				logger.debug("tableSchema = " + tableSchema);
				schemaList.add(tableSchema);
			}
		}
	}
	/**
	 * Sets the requested catalog on a pooled connection, then collects TABLE_NAME from each row of
	 * getTables. An SQLException is logged and rethrown, and errors while closing the result set
	 * are ignored so they cannot hide the result or the first error.
	 */
	public Collection<String> getTableList(String catalog) throws SQLException, Exception {
		logger.debug("getTableList('" + catalog + "')");
		Collection<String> tableList = new ArrayList<String>();
		ResultSet rs = null;
		String table = null;
		try {
			Connection conn = connPool.getConnection();
			// Must run before getTables so the listing is taken against this catalog.
			conn.setCatalog(catalog);
			DatabaseMetaData dbmd = conn.getMetaData();
			
			String[] types = {TABLE};
			// The table-name pattern "%" matches every table. Catalog and schema are null, so the
			// connection's current catalog, set above, is listed.
			rs = dbmd.getTables(null, null, "%", types);
			while(rs.next()){
				table = rs.getString(TABLE_NAME);
				logger.debug("table = " + table);
				tableList.add(table);
			}	
		} catch (SQLException e) {
			logger.error(e);
			throw e;
		} finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {}
            }
        }
		
		return tableList;
	}
	/**
	 * Same lookup as the other getTableList, but appends the names to the caller's collection
	 * instead of returning a new one.
	 */
	public void getTableList(String catalog, Collection<String> tableList) throws SQLException, Exception {
		logger.debug("getTableList('" + catalog + "', tableList)");
		ResultSet rs = null;
		try {
			Connection conn = connPool.getConnection();
			conn.setCatalog(catalog);
			DatabaseMetaData dbmd = conn.getMetaData();
			
			String[] types = {TABLE};
			rs = dbmd.getTables(null, null, "%", types);
			while(rs.next()){
				tableList.add(rs.getString(TABLE_NAME));
			}	
		} catch (SQLException e) {
			logger.error(e);
			throw e;
		} finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {}
            }
        }
	}

	// Doubles backticks so the value stays inside a backtick-quoted identifier
	private static String escapeIdentifier(String identifier) {
		// For example a`b becomes a``b, which reads back as one identifier inside `a``b`; null
		// stays null, and StringBuilder.append then writes the text "null".
		return identifier == null ? null : identifier.replace("`", "``");
	}

	/**
	 * For the name shop this runs DROP DATABASE `shop`, on a connection taken from the pool rather
	 * than the shared one.
	 */
	public void dropDatabase(String name) throws SQLException, Exception {
		logger.debug("dropDatabase('" + name + "')");
		Connection conn = connPool.getConnection();
		try (Statement statement = conn.createStatement()) {
			StringBuilder sb = new StringBuilder();
			sb.append("DROP DATABASE `").append(escapeIdentifier(name)).append("`");
			statement.execute(sb.toString());
		}
	}
	public void copyTable(String fromDatabase, String fromTable, String toTable) throws SQLException, Exception {
		logger.debug("copyTable('" + fromDatabase + "', '" + fromTable + "', '" + toTable + "')");
		Connection conn = connPool.getConnection();
		try (Statement statement = conn.createStatement()) {
			StringBuilder sb = new StringBuilder();
			// For ("src", "users", "users_bak") this builds INSERT INTO `users_bak` SELECT * FROM
			// `src`.`users`; the target has no database prefix, and SELECT * needs the two tables
			// to match in column count and order.
			sb.append("INSERT INTO `").append(escapeIdentifier(toTable)).append("` SELECT * FROM `").append(escapeIdentifier(fromDatabase)).append("`.`").append(escapeIdentifier(fromTable)).append("`");
			String sql =  sb.toString();
			logger.debug("sql = " + sql);
			// executeUpdate returns the number of inserted rows; both the zero case and the
			// nonzero case are logged at warn level.
			int rows = statement.executeUpdate(sql);
			if (rows == 0) {
				logger.warn("copyTable('" + fromDatabase + "', '" + fromTable + "', '" + toTable + "'): No rows copied.");
			} else {
				logger.warn("copyTable('" + fromDatabase + "', '" + fromTable + "', '" + toTable + "'): " + rows + " row(s) copied.");
			}
		}
	}
	/**
	 * Uses the shared connection and its current catalog, so the result follows any catalog set
	 * earlier on that connection.
	 */
	public Collection<String> listTables() throws SQLException, Exception {
		logger.debug("listTables()");
		Collection<String> tableList = new ArrayList<String>();
		Connection conn = getConnection();
		String[] types = {TABLE};
		try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", types)) {
			while (rs.next()) {
				tableList.add(rs.getString(TABLE_NAME));
			}
		}
		return tableList;
	}
	/**
	 * The table argument is a JDBC name pattern, so _ and % in it match as wildcards; column names
	 * come back in the order the driver returns them.
	 */
	public List<String> getColumnNames(String table) throws SQLException, Exception {
		logger.debug("getColumnNames('" + table + "')");
		List<String> columnNames = new ArrayList<String>();
		Connection conn = getConnection();
		try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, table, "%")) {
			while (rs.next()) {
				columnNames.add(rs.getString("COLUMN_NAME"));
			}
		}
		return columnNames;
	}
	/**
	 * Passes the shared connection's current catalog and a null schema to DatabaseDumper, which
	 * builds the DDL text.
	 */
	public String getDdl(String table, boolean addDropTable) throws SQLException, Exception {
		logger.debug("getDdl('" + table + "', " + addDropTable + ")");
		Connection conn = getConnection();
		return DatabaseDumper.dumpDdl(conn, conn.getCatalog(), null, table, addDropTable);
	}
	/**
	 * Uses the same catalog and null schema as getDdl, passing the table and the drop flag on to
	 * DatabaseDumper.
	 */
	public String getProcedures(String table, boolean addDropTable) throws SQLException, Exception {
		logger.debug("getProcedures('" + table + "', " + addDropTable + ")");
		Connection conn = getConnection();
		return DatabaseDumper.dumpProcedures(conn, conn.getCatalog(), null, table, addDropTable);
	}
	/**
	 * The statement is closed by try-with-resources, and any SQLException is rethrown wrapped in
	 * DatabaseException.
	 */
	public void execute(String sql) throws DatabaseException, Exception {
		logger.debug("execute('" + sql + "')");
		try (Statement statement = getConnection().createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}
	public ResultSet executeQuery(String sql) throws SQLException, Exception {
		logger.debug("executeQuery('" + sql + "')");
		// The query runs on the shared connection, so it sees that connection's current catalog.
		return DatabaseDumper.executeQuery(getConnection(), sql);
	}
	public PreparedStatement prepareStatement(String sql) throws SQLException, Exception {
		logger.debug("prepareStatement('" + sql + "')");
		// The statement is made on the shared connection, and the caller owns the statement and
		// must close it.
		return getConnection().prepareStatement(sql);
	}
}
