/*
 * Builds SQL text from a live JDBC database. CREATE TABLE statements come from DatabaseMetaData
 * column and primary-key rows, and INSERT statements come from one SELECT * per table; a separate
 * method writes any ResultSet as delimited text. Output goes into a caller's StringBuilder, a
 * returned String, or a servlet output stream wrapped in a PrintWriter. The DDL paths either
 * format column rows inline or call createDdl, and then group primary-key rows by key name. Every
 * data path passes the table name through existingTableName before placing it in a SELECT, and
 * that check throws if no such table is listed. main hands a properties file to dumpDB, which
 * opens and closes its own connection, while every other method uses a connection it is given and
 * leaves it open.
 */
package com.calderen.database;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The DatabaseDumper handles dumping table structures or data.
 */
public class DatabaseDumper {
	/** The class name. */
	private static final String className = DatabaseDumper.class
			.getSimpleName();
	
	/**
	 * The Logger.
	 */
	private static final Logger logger = LogManager.getLogger();
	
	/**
	 * 
	 * @param props the Properties
	 * @return the String
	 */
	public static String dumpDB(final Properties props) {
		// All settings come from props, and the same props also go to DriverManager.getConnection,
		// so connection properties such as user and password travel with them. A missing
		// driver.class or driver.url fails inside the connect block, and the method then returns
		// null.
		final String driverClassName = props.getProperty("driver.class");
		final String driverURL = props.getProperty("driver.url");
		// Defaults to no quoting. With ` as the quote character, a column line reads "    `id` INT
		// (11) NOT NULL".
		final String columnNameQuote = props
				.getProperty("columnName.quoteChar", "");

		DatabaseMetaData dbmd = null;
		Connection connection = null;
		try {
			// Loads the driver class by name so that it registers with DriverManager before
			// getConnection looks for a driver for the URL.
			Class.forName(driverClassName);
			connection = DriverManager.getConnection(driverURL, props);
			dbmd = connection.getMetaData();
		} catch (Exception e) {
			// Any failure here, including an unknown driver class, is printed, and the method
			// returns null before any output is built.
			System.err.println("Unable to connect to database: " + e);
			return null;
		}

		try {
			final StringBuilder result = new StringBuilder();

			final String catalog = props.getProperty("catalog");
			final String schema = props.getProperty("schemaPattern");
			final String tables = props.getProperty("table");

			// The null type argument asks for every table type; views and other non-table types
			// are filtered out below by TABLE_TYPE.
			final ResultSet rsTables = dbmd.getTables(catalog, schema, tables,
					null);
			// The first next() both tests for an empty match and positions on the first row, which
			// is why the loop below is a do-while. With no match, the connection is still closed
			// and an empty string is returned, not null.
			if (rsTables.next() == false) {
				System.err
						.println("Unable to find any tables matching: catalog="
								+ catalog + " schema=" + schema + " tables="
								+ tables);
				rsTables.close();
			} else {
				do {
					final String table = rsTables.getString("TABLE_NAME");
					final String tableType = rsTables.getString("TABLE_TYPE");

					// Only rows typed TABLE are dumped; views, system tables and any other type
					// produce no output at all.
					if ("TABLE".equalsIgnoreCase(tableType)) {
						result.append("\n\n-- " + table);
						result.append("\nCREATE TABLE " + table + " (\n");
						// Columns are looked up with a null catalog and schema, while the
						// primary-key lookup below uses the configured catalog and schema.
						final ResultSet rsColumns = dbmd.getColumns(null, null,
								table, "%");
						// firstLine puts ",\n" between column lines but not before the first one,
						// so the last line has no trailing comma and the key clause can add its
						// own.
						boolean firstLine = true;
						while (rsColumns.next()) {
							if (firstLine) {
								firstLine = false;
							} else {
								result.append(",\n");
							}
							final String columnName = rsColumns
									.getString("COLUMN_NAME");
							final String columnType = rsColumns
									.getString("TYPE_NAME");
							final int columnSize = rsColumns
									.getInt("COLUMN_SIZE");
							final String nullable = rsColumns
									.getString("IS_NULLABLE");
							// IS_NULLABLE is YES, NO or empty. Only NO gives NOT NULL, so an
							// unknown answer is written as NULL.
							String nullString = "NULL";
							if ("NO".equalsIgnoreCase(nullable)) {
								nullString = "NOT NULL";
							}
							// The size is always written here, with a space before it. Example:
							// column name, type VARCHAR, size 40, nullable NO gives "    name
							// VARCHAR (40) NOT NULL".
							result.append("    " + columnNameQuote + columnName
									+ columnNameQuote + " " + columnType + " ("
									+ columnSize + ") " + nullString);
						}
						rsColumns.close();
						// A failure while reading primary keys only drops the key clause; the
						// table's closing line and its data are still written.
						try {
							final ResultSet primaryKeys = dbmd.getPrimaryKeys(
									catalog, schema, table);
							String primaryKeyName = null;
							StringBuilder primaryKeyColumns = new StringBuilder();

							while (primaryKeys.next()) {
								final String thisKeyName = primaryKeys
										.getString("PK_NAME");
								// True whenever PK_NAME differs from the name of the group being
								// collected, with null treated as a value of its own. On a change,
								// the finished group is written and a new one is started. Example:
								// rows (PRIMARY, a) and (PRIMARY, b) make the first row open a
								// group with nothing to write, the second row join it, and the
								// code after the loop write ",\n    PRIMARY KEY PRIMARY (a, b)".
								if (((thisKeyName != null) && (primaryKeyName == null))
										|| ((thisKeyName == null) && (primaryKeyName != null))
										|| ((thisKeyName != null) && (!thisKeyName
												.equals(primaryKeyName)))
										|| ((primaryKeyName != null) && (!primaryKeyName
												.equals(thisKeyName)))) {
									// This is empty on the very first row, so nothing is written
									// until a second key name appears. A group written here has no
									// space before its parenthesis.
									if (primaryKeyColumns.length() > 0) {
										result.append(",\n    PRIMARY KEY ");
										if (primaryKeyName != null) {

											result.append(primaryKeyName);
										}
										result.append("("
												+ primaryKeyColumns.toString()
												+ ")");
									}
									primaryKeyColumns = new StringBuilder();
									primaryKeyName = thisKeyName;
								}
								// Comma-joins the column names of the current group.
								if (primaryKeyColumns.length() > 0) {
									primaryKeyColumns.append(", ");
								}

								primaryKeyColumns.append(primaryKeys
										.getString("COLUMN_NAME"));

							}
							// Writes the last group, which the loop never writes itself. With no
							// key rows at all, primaryKeyColumns stays empty and no clause is
							// added.
							if (primaryKeyColumns.length() > 0) {
								result.append(",\n    PRIMARY KEY ");
								if (primaryKeyName != null) {
									result.append(primaryKeyName);
								}
								result.append(" ("
										+ primaryKeyColumns.toString() + ")");
							}
						} catch (SQLException e) {
							System.err
									.println("Unable to get primary keys for table "
											+ table + " because " + e);
						}
						// Closes the column list, with ");" on its own line.
						result.append("\n);\n");

						// Each table's data follows its own DDL. This overload catches its own
						// SQLException, so one unreadable table does not stop the remaining ones.
						dumpTable(connection, result, table);
					}
				} while (rsTables.next());
				rsTables.close();
			}
			// This method opened the connection, so it closes it before returning the text.
			connection.close();
			return result.toString();
		} catch (SQLException e) {
			// On a metadata failure, the stack trace is printed, the connection is closed with any
			// close error ignored, and null is returned.
			e.printStackTrace();
			try {
				connection.close();
			} catch (SQLException ce) {
			}
		}
		return null;
	}

	/**
	 * 
	 * @param databaseManager the DatabaseManager
	 * @param sb the StringBuilder
	 * @param table the String
	 * @param addColumnNames the boolean
	 * @throws SQLException the SQLException
	 * @throws IOException the IOException
	 * @throws Exception the Exception
	 */
	public static void dumpTable(final DatabaseManager databaseManager,
			final StringBuilder sb, final String table,
			final boolean addColumnNames) throws SQLException, IOException,
			Exception {
		// Appends a "-- Data for" line and then one INSERT per table row to sb. The connection
		// comes from databaseManager and is not closed here; SQL errors propagate to the caller.
		logger.debug("dumpTable(DatabaseManager databaseManager, StringBuilder sb, String table, boolean addColumnNames)");

		final Connection connection = databaseManager.getConnection();
		String columnNames = "";
		// With addColumnNames, the names are wrapped in parentheses, and x counts them so that ",
		// " follows each name but the last. Example: id, name, email gives "(id, name, email)"; an
		// empty list gives "()".
		if (addColumnNames == true) {
			final StringBuilder columnsBuilder = new StringBuilder();
			columnsBuilder.append("(");
			final List<String> columnNameList = databaseManager.getColumnNames(table);
			final int columnCount = columnNameList.size();
			int x = 0;
			final Iterator<String> i = columnNameList.iterator();
			while (i.hasNext()) {
				final String columnName = i.next();

				columnsBuilder.append(columnName);
				if (++x != columnCount) {
					columnsBuilder.append(", ");
				}
			}
			columnsBuilder.append(")");
			columnNames = columnsBuilder.toString();
		}
		// existingTableName throws SQLException for a name not listed in the metadata, so no query
		// is prepared for that name.
		final PreparedStatement stmt = connection
				.prepareStatement("SELECT * FROM "
						+ existingTableName(connection, table));
		final ResultSet rs = stmt.executeQuery();
		final ResultSetMetaData rsmd = rs.getMetaData();
		final int columnCount = rsmd.getColumnCount();

		sb.append("\n\n-- Data for " + table + "\n");
		// Built once and reused for every row. Example: table users with names (id, name) gives
		// "INSERT INTO users (id, name) VALUES (". Without names, the spaces on both sides of the
		// empty string remain, as in "INSERT INTO users  VALUES (".
		final StringBuilder insertStart = new StringBuilder();
		insertStart.append("INSERT INTO ");
		insertStart.append(table);
		insertStart.append(" ");
		insertStart.append(columnNames);
		insertStart.append(" VALUES (");

		// A table with zero rows leaves only the "-- Data for" line in sb.
		while (rs.next() == true) {
			sb.append(insertStart);
			// JDBC columns are 1-based, so getObject takes i + 1 while i starts at 0 for the comma
			// test.
			for (int i = 0; i < columnCount; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				final Object value = rs.getObject(i + 1);
				if (value == null) {
					sb.append("NULL");
				} else {
					String outputValue = value.toString();
					// In the replacement string, "\\\\'" is a literal backslash followed by a
					// quote, so O'Brien is written as 'O\'Brien'. Backslashes are doubled first, so
					// a value ending in \ keeps its closing quote. Every non-null value is quoted,
					// numbers included, so 42 becomes '42'. SQL NULL is written bare.
					outputValue = outputValue.replace("\\", "\\\\");
					outputValue = outputValue.replaceAll("'", "\\\\'");
					sb.append("'" + outputValue + "'");
				}
			}
			// Every row ends with CR LF, whatever the platform.
			sb.append(");\r\n");
		}
		rs.close();
		stmt.close();
	}

	/**
	 * 
	 * @param conn the Connection
	 * @param result the StringBuilder
	 * @param table the String
	 */
	public static void dumpTable(final Connection conn,
			final StringBuilder result, final String table) {
		// Variant used by dumpDB. It writes no column list and no "-- Data for" line, and it
		// prints SQLException instead of throwing it, so the caller carries on with the next
		// table.
		logger.debug("dumpTable(Connection conn, StringBuilder result, String table)");

		try {
			final PreparedStatement stmt = conn
					.prepareStatement("SELECT * FROM "
							+ existingTableName(conn, table));
			final ResultSet rs = stmt.executeQuery();
			final ResultSetMetaData rsmd = rs.getMetaData();
			final int columnCount = rsmd.getColumnCount();

			while (rs.next() == true) {
				// The escaping matches the commented block in the StringBuilder overload. Example:
				// row (1, NULL, O'Brien) is written as INSERT INTO t VALUES ('1', NULL,
				// 'O\'Brien');
				result.append("INSERT INTO " + table + " VALUES (");
				for (int i = 0; i < columnCount; i++) {
					if (i > 0) {
						result.append(", ");
					}
					final Object value = rs.getObject(i + 1);
					if (value == null) {
						result.append("NULL");
					} else {
						String outputValue = value.toString();
						outputValue = outputValue.replace("\\", "\\\\");
						outputValue = outputValue.replaceAll("'", "\\\\'");
						result.append("'" + outputValue + "'");
					}
				}
				result.append(");\r\n");
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			System.err.println("Unable to dump table " + table + " because: "
					+ e);
		}
	}

	/**
	 * 
	 * @param databaseManager the DatabaseManager
	 * @param sos the ServletOutputStream
	 * @param table the String
	 * @param addColumnNames the boolean
	 * @throws SQLException the SQLException
	 * @throws IOException the IOException
	 * @throws Exception the Exception
	 */
	public static void dumpTable(final DatabaseManager databaseManager,
			final ServletOutputStream sos, final String table,
			final boolean addColumnNames) throws SQLException, IOException,
			Exception {
		// Streams each row to sos as soon as it is built, so only one statement at a time is held
		// in memory rather than the whole table.
		logger.debug("dumpTable(DatabaseManager databaseManager, javax.servlet.ServletOutputStream sos, String table, boolean addColumnNames)");
		final Connection connection = databaseManager.getConnection();
		String columnNames = "";
		if (addColumnNames == true) {
			final StringBuilder columnsBuilder = new StringBuilder();
			columnsBuilder.append("(");
			final List<String> columnNameList = databaseManager.getColumnNames(table);
			final int columnCount = columnNameList.size();
			int x = 0;
			final Iterator<String> i = columnNameList.iterator();
			while (i.hasNext()) {
				final String columnName = i.next();

				columnsBuilder.append(columnName);
				if (++x != columnCount) {
					columnsBuilder.append(", ");
				}
			}
			columnsBuilder.append(")");
			columnNames = columnsBuilder.toString();
		}

		// Wraps sos only for the header line; the rows below are written straight to sos.
		final PrintWriter out = new PrintWriter(sos);
		StringBuilder sb = null;
		final PreparedStatement stmt = connection
				.prepareStatement("SELECT * FROM "
						+ existingTableName(connection, table));
		final ResultSet rs = stmt.executeQuery();
		final ResultSetMetaData rsmd = rs.getMetaData();
		final int columnCount = rsmd.getColumnCount();

		out.println("\n\n-- Data for " + table + "\n");
		// Without this flush, the header would still be in the PrintWriter's buffer when the first
		// row goes directly to sos.
		out.flush();
		final StringBuilder insertStart = new StringBuilder();
		insertStart.append("INSERT INTO ");
		insertStart.append(table);
		insertStart.append(" ");
		insertStart.append(columnNames);
		insertStart.append(" VALUES (");

		while (rs.next() == true) {
			sb = new StringBuilder();
			sb.append(insertStart);
			for (int i = 0; i < columnCount; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				final Object value = rs.getObject(i + 1);
				// Every column value is also echoed to standard output.
				System.out.println(value);
				if (value == null) {
					sb.append("NULL");
				} else {
					String outputValue = value.toString();
					outputValue = outputValue.replace("\\", "\\\\");
					outputValue = outputValue.replaceAll("'", "\\\\'");
					sb.append("'" + outputValue + "'");
				}
			}
			sb.append(");\r\n");
			// The statement already ends with CR LF and println adds another line end, so rows are
			// separated by a blank line.
			sos.println(sb.toString());
			sos.flush();
		}
		rs.close();
		stmt.close();

	}

	/**
	 * 
	 * @param databaseManager the DatabaseManager
	 * @param sos the ServletOutputStream
	 * @param table the String
	 * @param addStructure the boolean
	 * @param addDropTable the boolean
	 * @param addData the boolean
	 * @param addColumnNames the boolean
	 * @throws SQLException the SQLException
	 * @throws IOException the IOException
	 * @throws Exception the Exception
	 */
	public static void dumpTable(final DatabaseManager databaseManager,
			final ServletOutputStream sos, final String table,
			final boolean addStructure, final boolean addDropTable,
			final boolean addData, final boolean addColumnNames)
			throws SQLException, IOException, Exception {
		// Writes the DDL, the data, or both to sos, in that order, through one PrintWriter.
		logger.debug("dumpTable(DatabaseManager databaseManager, javax.servlet.ServletOutputStream sos, table:"
				+ table
				+ ", addStructure:"
				+ addStructure
				+ ", addDropTable:"
				+ addDropTable
				+ ", addData:"
				+ addData
				+ ", addColumnNames:"
				+ addColumnNames + ")");

		System.out.println(DatabaseDumper.class.getName() + ".");

		final PrintWriter out = new PrintWriter(sos);

		final Connection connection = databaseManager.getConnection();

		// Null catalog and schema are passed on, so the DDL lookup is not narrowed to any catalog
		// or schema.
		final String catalog = null;
		final String schema = null;

		if (addStructure) {
			// The flush sends the DDL to the client before the data query runs.
			dumpDdl(out, connection, catalog, schema, table, addDropTable);
			out.flush();
		}
		if (addData == true) {
			out.println();
			out.println();
			out.println("-- Data for " + table);
			out.println();
			String columnNames = "";
			if (addColumnNames == true) {
				final StringBuilder columnsBuilder = new StringBuilder();
				// This list starts with its own space, so insertStart below adds none. Names id
				// and name give "INSERT INTO t (id, name) VALUES ("; no names give "INSERT INTO t
				// VALUES (".
				columnsBuilder.append(" (");
				final List<String> columnNameList = databaseManager
						.getColumnNames(table);
				final int columnCount = columnNameList.size();
				int x = 0;
				final Iterator<String> i = columnNameList.iterator();
				while (i.hasNext()) {
					final String columnName = i.next();

					columnsBuilder.append(columnName);
					if (++x != columnCount) {
						columnsBuilder.append(", ");
					}
				}
				columnsBuilder.append(")");
				columnNames = columnsBuilder.toString();
			}

			final PreparedStatement stmt = connection
					.prepareStatement("SELECT * FROM "
							+ existingTableName(connection, table));

			final ResultSet rs = stmt.executeQuery();
			final ResultSetMetaData rsmd = rs.getMetaData();

			final int columnCount = rsmd.getColumnCount();

			final StringBuilder insertStart = new StringBuilder();
			insertStart.append("INSERT INTO ");
			insertStart.append(table);
			insertStart.append(columnNames);
			insertStart.append(" VALUES (");

			StringBuilder sb = null;

			// Each statement is printed and flushed on its own. println ends it with the platform
			// line separator, not a fixed CR LF.
			while (rs.next() == true) {
				sb = new StringBuilder();
				sb.append(insertStart);
				for (int i = 0; i < columnCount; i++) {
					if (i > 0) {
						sb.append(", ");
					}
					final Object value = rs.getObject(i + 1);
					if (value == null) {
						sb.append("NULL");
					} else {
						String outputValue = value.toString();
						outputValue = outputValue.replace("\\", "\\\\");
						outputValue = outputValue.replaceAll("'", "\\\\'");
						sb.append("'" + outputValue + "'");
					}
				}
				sb.append(");");
				out.println(sb.toString());
				out.flush();
			}
			// The writer and the underlying stream are both flushed once all rows are written.
			out.flush();
			sos.flush();
			rs.close();
			stmt.close();
		}

	}

	/**
	 * 
	 * @param databaseManager the DatabaseManager
	 * @param sos the ServletOutputStream
	 * @param table the String
	 * @param addStructure the boolean
	 * @param addDropTable the boolean
	 * @param addData the boolean
	 * @param addColumnNames the boolean
	 * @param startAt the int
	 * @param rows the int
	 * @throws SQLException the SQLException
	 * @throws IOException the IOException
	 * @throws Exception the Exception
	 */
	public static void dumpTable(final DatabaseManager databaseManager,
			final ServletOutputStream sos, final String table,
			final boolean addStructure, final boolean addDropTable,
			final boolean addData, final boolean addColumnNames,
			final int startAt, final int rows) throws SQLException,
			IOException, Exception {
		// Same flow as the seven-argument overload, plus an optional row window and a separate
		// path for BLOB columns. Values are escaped here with escapeJavaScript instead of the
		// replace calls used elsewhere.
		logger.debug("dumpTable(DatabaseManager databaseManager, javax.servlet.ServletOutputStream sos, table:"
				+ table
				+ ", addStructure:"
				+ addStructure
				+ ", addDropTable:"
				+ addDropTable
				+ ", addData:"
				+ addData
				+ ", addColumnNames:"
				+ addColumnNames
				+ ", startAt:"
				+ startAt
				+ ", rows:" + rows + ")");

		final PrintWriter out = new PrintWriter(sos);

		final Connection connection = databaseManager.getConnection();

		final String catalog = null;
		final String schema = null;

		if (addStructure) {
			dumpDdl(out, connection, catalog, schema, table, addDropTable);
			out.flush();
		}
		if (addData == true) {
			out.println();
			out.println();
			out.println("-- Data for " + table);
			out.println();
			String columnNames = "";

			if (addColumnNames == true) {
				final StringBuilder columnsBuilder = new StringBuilder();
				columnsBuilder.append(" (");
				final List<String> columnNameList = databaseManager
						.getColumnNames(table);
				final int columnCount = columnNameList.size();

				int x = 0;
				final Iterator<String> i = columnNameList.iterator();
				while (i.hasNext()) {
					final String columnName = i.next();

					columnsBuilder.append(columnName);
					if (++x != columnCount) {
						columnsBuilder.append(", ");
					}
				}
				columnsBuilder.append(")");
				columnNames = columnsBuilder.toString();
			}

			final StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ");
			sql.append(existingTableName(connection, table));

			// Zero or fewer rows dumps the whole table. Otherwise the LIMIT offset,count form is
			// appended: startAt 20 and rows 10 give "SELECT * FROM t limit 20,10", which is the
			// 21st to 30th rows in the order the database returns them.
			if (rows > 0) {
				sql.append(" limit ");
				sql.append(startAt);
				sql.append(",");
				sql.append(rows);

			}

			databaseManager.execute("SET CHARACTER SET cp1251");

			System.out.println(DatabaseDumper.class.getName() + " sql.toString() "
					+ sql.toString());
			final PreparedStatement stmt = connection.prepareStatement(sql
					.toString());

			final ResultSet rs = stmt.executeQuery();
			final ResultSetMetaData rsmd = rs.getMetaData();

			final int columnCount = rsmd.getColumnCount();

			final StringBuilder insertStart = new StringBuilder();
			insertStart.append("INSERT INTO ");
			insertStart.append(table);
			insertStart.append(columnNames);
			insertStart.append(" VALUES (");

			StringBuilder sb = null;
			InputStream is = null;
			while (rs.next() == true) {
				sb = new StringBuilder();
				sb.append(insertStart);
				// Start at 1 not 0
				for (int i = 1; i <= columnCount; i++) {
					if (i > 1) {
						sb.append(", ");
					}
					// The type code and type name are read for each cell and sent to the debug
					// log; only the type name steers the branch below.
					final int columnType = rsmd.getColumnType(i);
					logger.debug(DatabaseDumper.class + ".rs.next() columnType = "
							+ columnType);
					final String columnTypeName = rsmd.getColumnTypeName(i);
					logger.debug(DatabaseDumper.class + ".rs.next() columnTypeName = "
							+ columnTypeName);
					// The match is on the exact, case-sensitive type name "BLOB". Other binary
					// types, and a NULL BLOB, go through getObject below.
					if (columnTypeName.equals("BLOB") && rs.getObject(i) != null) {
						sb.append("'");
						String line = null;
						is = rs.getBinaryStream(i);
						// The stream is read as text in the platform default charset, line by
						// line. readLine returns each line without its terminator, so the escaped
						// lines are appended back to back inside one pair of quotes.
						final BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						try {
							while ((line = br.readLine()) != null) {

								sb.append(StringEscapeUtils
										.escapeJavaScript(line));
							}
						} catch (Exception ex) {

							// Rethrown so that a read error ends the dump. The finally block still
							// closes the reader and the stream, ignoring any errors from close.
							throw ex;
						} finally {
							try {
								br.close();
								is.close();
							} catch (Exception innerEx) {
							}
						}

						sb.append("'");

					} else {
						final Object value = rs.getObject(i);
						if (value == null) {
							sb.append("NULL");
						} else {
							// escapeJavaScript puts a backslash before quote characters and
							// backslashes, so O'Brien becomes 'O\'Brien'. Numbers are quoted too,
							// so 42 becomes '42'.
							final String outputValue = StringEscapeUtils
									.escapeJavaScript(value.toString());

							sb.append("'" + outputValue + "'");
						}
					}
				}
				// No CR LF here; println supplies the line end.
				sb.append(");");
				out.println(sb.toString());

				out.flush();
			}
			out.flush();
			sos.flush();
			rs.close();
			stmt.close();
		}

	}

	/**
	 * 
	 * @param rs the ResultSet
	 * @param sos the ServletOutputStream
	 * @param delim the String
	 * @throws SQLException the SQLException
	 * @throws IOException the IOException
	 */
	public static void outputToCsv(final ResultSet rs,
			final ServletOutputStream sos, final String delim)
			throws SQLException, IOException {
		// Writes rs as delimited text: a header of column names, then one line for each row from
		// the current cursor position to the end. rs is consumed but not closed, so the caller
		// still owns it and its statement.
		final PrintWriter out = new PrintWriter(sos);
		final ResultSetMetaData md = rs.getMetaData();
		final int nCols = md.getColumnCount();

		System.out.println(".outputToCsv() nCols = " + nCols);
		// first line is column headers
		StringBuilder buf = new StringBuilder();
		for (int i = 1; i <= nCols; i++) {
			// Every name is followed by delim, and the trailing one is cut off after the loop.
			// Example with delim ",": "id,name," becomes "id,name".
			buf.append(md.getColumnName(i) + delim);
		}

		// substring removes the last which is the col delimiter
		out.println(buf.substring(0, buf.length() - 1));
		// The header goes through the PrintWriter but the rows go straight to sos, so this flush
		// keeps the header first in the output.
		out.flush();

		// other lines are data
		while (rs.next()) {
			buf = new StringBuilder();
			for (int i = 1; i <= nCols; i++) {
				String value = rs.getString(i);

				// A field is wrapped in double quotes if it contains a comma, a double quote, CR
				// or LF. quoted ensures the opening quote is written only once when several of
				// these apply. Example: He said "hi", ok becomes "He said ""hi"", ok".
				boolean quoted = false;
				boolean embeddedComma = false;
				if (value != null) {
					if (value.indexOf(",") != -1) {
						buf.append("\"");
						quoted = true; // don't need to quote further
						embeddedComma = true;
					}
					if (value.indexOf("\"") != -1) {
						// escape embedded double quote
						value = replaceStringsInString(value, "\"", "\"\"");

						// need to quote if not already
						if (!quoted) {
							buf.append("\"");
							quoted = true; // don't need to quote further
						}
					}
					if (value.indexOf("\r") != -1 || value.indexOf("\n") != -1) {
						// need to quote if not already
						if (!quoted) {
							buf.append("\"");
							quoted = true; // don't need to quote further
						}
					}
				}
				// A null value becomes an empty field and is never quoted.
				buf.append(value == null ? "" : value);
				if (quoted == true) {
					buf.append("\"");
					quoted = false;
				}

				buf.append(delim);
			}
			// The last delimiter comes off, as on the header line.
			sos.println(buf.substring(0, buf.length() - delim.length()));
			// Each finished line is also echoed to standard output.
			System.out.println("buf.substring = " + buf.toString());
		}
	}

	/**
	 * 
	 * @param connection the Connection
	 * @param catalog the String
	 * @param schema the String
	 * @param table the String
	 * @param addDropTable the boolean
	 * @return the String
	 */
	public static String dumpDdlAll(final Connection connection,
			final String catalog, final String schema, final String table,
			final boolean addDropTable) {
		// Same DDL walk as the first half of dumpDB, but on a caller's connection and without
		// data, and with an optional DROP TABLE IF EXISTS before each CREATE. Column names are
		// never quoted. Returns null on a SQLException, and an empty string when no table matches.
		logger.debug("dumpDdlAll(Connection connection, String catalog, String schema, String table, boolean addDropTable)");

		final String columnNameQuote = "";
		DatabaseMetaData dbmd = null;
		try {
			dbmd = connection.getMetaData();
		} catch (Exception e) {
			System.err.println("Unable to connect to database: " + e);
			return null;
		}

		try {
			final StringBuilder sb = new StringBuilder();

			final ResultSet rsTables = dbmd.getTables(catalog, schema, table,
					null);
			// Same empty check and do-while pattern as in dumpDB.
			if (rsTables.next() == false) {
				System.err
						.println("Unable to find any tables matching: catalog="
								+ catalog + " schema=" + schema + " table="
								+ table);
				rsTables.close();
			} else {
				do {
					final String tableName = rsTables.getString("TABLE_NAME");
					final String tableType = rsTables.getString("TABLE_TYPE");
					if ("TABLE".equalsIgnoreCase(tableType)) {
						sb.append("\n\n-- " + tableName);
						// The DROP line sits between the "--" name line and CREATE, so replaying
						// the script replaces an existing table of that name.
						if (addDropTable == true) {
							sb.append("\nDROP TABLE IF EXISTS " + tableName
									+ ";");
						}
						sb.append("\nCREATE TABLE " + tableName + " (\n");

						final ResultSet rsColumns = dbmd.getColumns(null, null,
								tableName, "%");
						boolean firstLine = true;
						while (rsColumns.next()) {
							if (firstLine) {
								firstLine = false;
							} else {
								sb.append(",\n");
							}
							final String columnName = rsColumns
									.getString("COLUMN_NAME");
							final String columnType = rsColumns
									.getString("TYPE_NAME");
							final int columnSize = rsColumns
									.getInt("COLUMN_SIZE");
							final String nullable = rsColumns
									.getString("IS_NULLABLE");
							String nullString = "NULL";
							if ("NO".equalsIgnoreCase(nullable)) {
								nullString = "NOT NULL";
							}
							// Unlike createDdl, this always prints the size, as in "    id INT
							// (11) NOT NULL".
							sb.append("    " + columnNameQuote + columnName
									+ columnNameQuote + " " + columnType + " ("
									+ columnSize + ") " + nullString);
						}
						rsColumns.close();
						try {
							final ResultSet primaryKeys = dbmd.getPrimaryKeys(
									catalog, schema, tableName);
							String primaryKeyName = null;
							StringBuilder primaryKeyColumns = new StringBuilder();

							while (primaryKeys.next()) {
								final String thisKeyName = primaryKeys
										.getString("PK_NAME");
								// Groups key rows by PK_NAME exactly as in dumpDB; the last group
								// is written after the loop.
								if (((thisKeyName != null) && (primaryKeyName == null))
										|| ((thisKeyName == null) && (primaryKeyName != null))
										|| ((thisKeyName != null) && (!thisKeyName
												.equals(primaryKeyName)))
										|| ((primaryKeyName != null) && (!primaryKeyName
												.equals(thisKeyName)))) {
									if (primaryKeyColumns.length() > 0) {
										sb.append(",\n    PRIMARY KEY ");
										if (primaryKeyName != null) {

											sb.append(primaryKeyName);
										}
										sb.append("("
												+ primaryKeyColumns.toString()
												+ ")");
									}
									primaryKeyColumns = new StringBuilder();
									primaryKeyName = thisKeyName;
								}
								if (primaryKeyColumns.length() > 0) {
									primaryKeyColumns.append(", ");
								}

								primaryKeyColumns.append(primaryKeys
										.getString("COLUMN_NAME"));

							}
							if (primaryKeyColumns.length() > 0) {
								sb.append(",\n    PRIMARY KEY ");
								if (primaryKeyName != null) {
									sb.append(primaryKeyName);
								}
								sb.append(" ("
										+ primaryKeyColumns.toString() + ")");
							}
						} catch (SQLException e) {
							System.err
									.println("Unable to get primary keys for table "
											+ table + " because " + e);
						}
						sb.append("\n);\n");
					}
				} while (rsTables.next() == true);
				rsTables.close();
			}
			return sb.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param connection the Connection
	 * @param catalog the String
	 * @param schema the String
	 * @param tables the String[]
	 * @param addDropTable the boolean
	 * @return the String
	 */
	public static String dumpDdl(final Connection connection,
			final String catalog, final String schema, final String[] tables,
			final boolean addDropTable) {
		// Writes DDL for each name in tables, in array order. Names are not checked against the
		// metadata, so an unknown table gives a CREATE with nothing between its parentheses. An
		// empty array returns an empty string.
		logger.debug("dumpDdl(Connection connection, String catalog, String schema, String[] tables, boolean addDropTable)");

		DatabaseMetaData dbmd = null;
		try {
			dbmd = connection.getMetaData();
		} catch (Exception e) {
			System.err.println("Unable to connect to database: " + e);
			return null;
		}

		try {
			final StringBuilder sb = new StringBuilder();
			for (String table : tables) {
				sb.append("\n\n-- " + table);
				if (addDropTable == true) {
					sb.append("\nDROP TABLE IF EXISTS " + table + ";");
				}
				sb.append("\nCREATE TABLE " + table + " (\n");

				// createDdl supplies the column lines with no trailing comma or newline, and the
				// key clause and closing line below rely on that.
				sb.append(createDdl(dbmd, catalog, schema, table));

				try {
					final ResultSet primaryKeys = dbmd.getPrimaryKeys(catalog,
							schema, table);
					String primaryKeyName = null;
					StringBuilder primaryKeyColumns = new StringBuilder();

					while (primaryKeys.next()) {
						final String thisKeyName = primaryKeys
								.getString("PK_NAME");
						if (((thisKeyName != null) && (primaryKeyName == null))
								|| ((thisKeyName == null) && (primaryKeyName != null))
								|| ((thisKeyName != null) && (!thisKeyName
										.equals(primaryKeyName)))
								|| ((primaryKeyName != null) && (!primaryKeyName
										.equals(thisKeyName)))) {
							// Same name-change grouping as in dumpDB, but the key name is left out
							// of the clause.
							if (primaryKeyColumns.length() > 0) {
								sb.append(",\n    PRIMARY KEY ");
								sb.append("(" + primaryKeyColumns.toString()
										+ ")");
							}
							primaryKeyColumns = new StringBuilder();
							primaryKeyName = thisKeyName;
						}
						if (primaryKeyColumns.length() > 0) {
							primaryKeyColumns.append(", ");
						}

						primaryKeyColumns.append(primaryKeys
								.getString("COLUMN_NAME"));

					}
					// The final group is written with two spaces, as in ",\n    PRIMARY KEY  (a,
					// b)", and never includes the key name.
					if (primaryKeyColumns.length() > 0) {
						sb.append(",\n    PRIMARY KEY ");
						sb.append(" (" + primaryKeyColumns.toString() + ")");
					}
				} catch (SQLException e) {
					System.err.println("Unable to get primary keys for table "
							+ table + " because " + e);
				}
				sb.append("\n);\n");
			}
			return sb.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param dbmd the DatabaseMetaData
	 * @param catalog the String
	 * @param schema the String
	 * @param table the String
	 * @return the StringBuilder
	 * @throws SQLException the SQLException
	 */
	private static StringBuilder createDdl(final DatabaseMetaData dbmd,
			final String catalog, final String schema, final String table)
			throws SQLException {
		// Builds the column lines for one table from getColumns, narrowed by catalog and schema.
		// It returns them without the CREATE line, the key clause or the closing parenthesis, and
		// prints each column's raw metadata to standard output.
		logger.debug("createDdl(DatabaseMetaData dbmd, catalog:" + catalog
				+ ", schema:" + schema + ", table:" + table + ")");

		final String columnNameQuote = "";
		final ResultSet rs = dbmd.getColumns(catalog, schema, table, "%");
		final StringBuilder sb = new StringBuilder();
		boolean firstLine = true;
		while (rs.next()) {
			final String columnName = rs.getString("COLUMN_NAME");
			final String columnType = rs.getString("TYPE_NAME");
			final int columnSize = rs.getInt("COLUMN_SIZE");
			final String nullable = rs.getString("IS_NULLABLE");

			System.out.println("columnName  = " + columnName);
			System.out.println("columnType  = " + columnType);
			System.out.println("columnSize  = " + columnSize);
			System.out.println("nullable  = " + nullable);

			// Column lines are separated by ",\n"; the last one has no comma or line end.
			// Callers put ",\n" in front of the key clause and close the parenthesis.
			if (firstLine) {
				firstLine = false;
			} else {
				sb.append(",\n");
			}
			sb.append("    ");
			sb.append(columnNameQuote);
			sb.append(columnName);
			sb.append(columnNameQuote);
			sb.append(" ");
			sb.append(columnType);
			// don't print size for unsigned int fields
			// don't print size for columns with weird sizes (e.g. blob
			// size)
			if ((columnType != null)
					&& (columnType.toUpperCase().indexOf("UNSIGNED") == -1)
					&& (columnSize < 65535)) {
				// The size appears only when the type name is known, contains no UNSIGNED in any
				// case, and the size is below 65535. Examples: VARCHAR 255 gives VARCHAR(255), INT
				// UNSIGNED 10 gives INT UNSIGNED, and TEXT 65535 gives TEXT.
				sb.append("(");
				sb.append(columnSize);
				sb.append(")");
			}
			// Any IS_NULLABLE value other than NO, including an empty one, is written as NULL.
			if ("NO".equalsIgnoreCase(nullable)) {
				sb.append(" NOT NULL");
			} else {
				sb.append(" NULL");
			}
			// Adds auto_increment only to a column named id, in any case, whose type name starts
			// with lowercase int. The startsWith test is case-sensitive, so int and integer match
			// but INT does not.
			if (columnName != null
					&& columnName.equalsIgnoreCase("id")
					&& columnType != null
					&& columnType.startsWith("int")) {
				sb.append(" auto_increment");
			}

		}
		return sb;
	}

	/**
	 * 
	 * @param connection the Connection
	 * @param catalog the String
	 * @param schema the String
	 * @param table the String
	 * @param addDropTable the boolean
	 * @return the String
	 */
	public static String dumpDdl(final Connection connection,
			final String catalog, final String schema, final String table,
			final boolean addDropTable) {
		// Single-table form returning a String: an optional DROP line, the CREATE line,
		// createDdl's column lines, a key clause, and the closing line. Returns null if the
		// metadata cannot be read or createDdl throws.
		logger.debug("dumpDdl(Connection connection, catalog:" + catalog
				+ ", schema:" + schema + ", table:" + table + ", addDropTable:"
				+ addDropTable + ")");

		DatabaseMetaData dbmd = null;
		try {
			dbmd = connection.getMetaData();
		} catch (Exception e) {
			System.err.println("Unable to connect to database: " + e);
			return null;
		}

		try {
			final StringBuilder sb = new StringBuilder();

			sb.append("\n\n-- ");
			sb.append(table);
			if (addDropTable == true) {
				sb.append("\nDROP TABLE IF EXISTS ");
				sb.append(table);
				sb.append(";");
			}
			sb.append("\nCREATE TABLE ");
			sb.append(table);
			sb.append(" (\n");

			sb.append(createDdl(dbmd, catalog, schema, table));

			try {
				final ResultSet primaryKeys = dbmd.getPrimaryKeys(catalog,
						schema, table);
				String primaryKeyName = null;
				StringBuilder primaryKeyColumns = new StringBuilder();

				while (primaryKeys.next()) {
					final String thisKeyName = primaryKeys
							.getString("PK_NAME");
					if (((thisKeyName != null) && (primaryKeyName == null))
							|| ((thisKeyName == null) && (primaryKeyName != null))
							|| ((thisKeyName != null) && (!thisKeyName
									.equals(primaryKeyName)))
							|| ((primaryKeyName != null) && (!primaryKeyName
									.equals(thisKeyName)))) {
						// Groups written here include the key name, as in PRIMARY KEY PRIMARY(a,
						// b); the final group after the loop leaves it out.
						if (primaryKeyColumns.length() > 0) {
							sb.append(",\n    PRIMARY KEY ");
							if (primaryKeyName != null) {

								sb.append(primaryKeyName);
							}
							sb.append("(" + primaryKeyColumns.toString() + ")");
						}
						primaryKeyColumns = new StringBuilder();
						primaryKeyName = thisKeyName;
					}
					if (primaryKeyColumns.length() > 0) {
						primaryKeyColumns.append(", ");
					}

					primaryKeyColumns.append(primaryKeys
							.getString("COLUMN_NAME"));

				}
				if (primaryKeyColumns.length() > 0) {
					sb.append(",\n    PRIMARY KEY ");
					sb.append(" (" + primaryKeyColumns.toString() + ")");
				}
			} catch (SQLException e) {
				System.err.println("Unable to get primary keys for table "
						+ table + " because " + e);
			}
			sb.append("\n);\n");

			return sb.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param out the PrintWriter
	 * @param connection the Connection
	 * @param catalog the String
	 * @param schema the String
	 * @param table the String
	 * @param addDropTable the boolean
	 */
	public static void dumpDdl(final PrintWriter out,
			final Connection connection, final String catalog,
			final String schema, final String table, final boolean addDropTable) {
		// Prints the same statement as the String form, piece by piece, to out. Nothing is flushed
		// here, so callers flush. A failure is printed to standard error and the method returns
		// normally, possibly after writing part of the statement.
		logger.debug("dumpDdl(PrintWriter out, Connection connection, String catalog, String schema, String table, boolean addDropTable)");

		DatabaseMetaData dbmd = null;
		try {
			dbmd = connection.getMetaData();
		} catch (Exception e) {
			System.err.println("Unable to connect to database: " + e);
			return;
		}

		try {
			out.println();
			out.println();
			out.print("-- ");
			out.println(table);

			if (addDropTable == true) {
				out.println();
				out.print("DROP TABLE IF EXISTS ");
				out.print(table);
				out.println(";");
			}
			out.println();
			out.print("CREATE TABLE ");
			out.print(table);
			out.println(" (");

			// createDdl runs twice, once for this echo and once for out, and each run makes its
			// own getColumns query.
			System.out.println(" createDdl(dbmd, catalog, schema, table) '"
					+ createDdl(dbmd, catalog, schema, table) + "'");
			// Uses print, not println, because the key clause starts with ",\n" and the closing
			// println starts with a newline, so the last column line needs no line end.
			out.print(createDdl(dbmd, catalog, schema, table));

			try {
				final ResultSet primaryKeys = dbmd.getPrimaryKeys(catalog,
						schema, table);
				String primaryKeyName = null;
				StringBuilder primaryKeyColumns = new StringBuilder();

				while (primaryKeys.next()) {
					final String thisKeyName = primaryKeys
							.getString("PK_NAME");
					if (((thisKeyName != null) && (primaryKeyName == null))
							|| ((thisKeyName == null) && (primaryKeyName != null))
							|| ((thisKeyName != null) && (!thisKeyName
									.equals(primaryKeyName)))
							|| ((primaryKeyName != null) && (!primaryKeyName
									.equals(thisKeyName)))) {
						if (primaryKeyColumns.length() > 0) {
							out.print(",\n    PRIMARY KEY ");
							if (primaryKeyName != null) {

								out.print(primaryKeyName);
							}
							out.print("(" + primaryKeyColumns.toString()
									+ ")");
						}
						primaryKeyColumns = new StringBuilder();
						primaryKeyName = thisKeyName;
					}
					if (primaryKeyColumns.length() > 0) {
						primaryKeyColumns.append(", ");
					}

					primaryKeyColumns.append(primaryKeys
							.getString("COLUMN_NAME"));

				}
				if (primaryKeyColumns.length() > 0) {
					out.print(",\n    PRIMARY KEY ");
					out.print("(" + primaryKeyColumns.toString() + ")");
				}
			} catch (SQLException e) {
				System.err.println("Unable to get primary keys for table "
						+ table + " because " + e);
			}
			// Closes the statement on its own line; if the key lookup failed, the column list is
			// still closed off.
			out.println("\n);");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param connection the Connection
	 * @param catalog the String
	 * @param schema the String
	 * @param name the String
	 * @param addDropTable the boolean
	 * @return the String
	 */
	public static String dumpProcedures(final Connection connection,
			final String catalog, final String schema, final String name,
			final boolean addDropTable) {
		// The returned text is built only from name and addDropTable: an optional DROP PROCEDURE
		// IF EXISTS line, then CREATE PROCEDURE name ( and a closing line. The metadata calls
		// below only feed the debug log.
		logger.debug("dumpProcedures(Connection connection, catalog:'"
				+ catalog + "', schema:'" + schema + "', name:'" + name
				+ "', addDropTable:" + addDropTable + ")");

		DatabaseMetaData dbmd = null;
		try {
			dbmd = connection.getMetaData();
		} catch (Exception e) {
			System.err.println("Unable to connect to database: " + e);
			return null;
		}

		try {
			final String procedureTerm = dbmd.getProcedureTerm();
			logger.debug("procedureTerm = " + procedureTerm);
			final String stringFunctions = dbmd.getStringFunctions();
			logger.debug("stringFunctions = " + stringFunctions);
			final String systemFunctions = dbmd.getSystemFunctions();
			logger.debug("systemFunctions = " + systemFunctions);

			final StringBuilder sb = new StringBuilder();

			sb.append("\n\n-- ");
			sb.append(name);
			if (addDropTable == true) {
				sb.append("\nDROP PROCEDURE IF EXISTS ").append(name)
						.append(";");
			}
			sb.append("\nCREATE PROCEDURE ");
			sb.append(name);
			sb.append(" (\n");

			try {
				final ResultSet procedures = dbmd.getProcedures(catalog, schema,
						name);
				logger.debug("procedures.getString(\"COLUMN_NAME\") = "
						+ procedures.getString("COLUMN_NAME"));
				logger.debug("procedures.getString(\"TABLE_NAME\") = "
						+ procedures.getString("TABLE_NAME"));
				logger.debug("procedures.getString(\"TABLE_CAT\") = "
						+ procedures.getString("TABLE_CAT"));

				final String columnNamePattern = "id";
				final ResultSet procedureColumns = dbmd.getProcedureColumns(
						catalog, schema, name, columnNamePattern);
				logger.debug("procedureColumns.getString(\"TABLE_CAT\") = "
						+ procedureColumns.getString("TABLE_CAT"));
				logger.debug("procedureColumns.getString(\"COLUMN_NAME\") = "
						+ procedureColumns.getString("COLUMN_NAME"));

			} catch (SQLException e) {
				// A failure reading procedure metadata is logged, and the header text is still
				// returned.
				logger.error("Unable to get procedures for table " + name
						+ " because " + e);
			}
			sb.append("\n);\n");

			return sb.toString();
		} catch (Exception e) {
			// Any other failure prints a stack trace, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param connection the Connection
	 * @param sql the String
	 * @return the ResultSet
	 * @throws SQLException the SQLException
	 */
	public static ResultSet executeQuery(final Connection connection,
			final String sql) throws SQLException {
		// The Statement is not closed here, because closing it would also close the returned
		// ResultSet. The caller closes it through rs.getStatement(), as dumpDdl3 does.
		logger.debug("executeQuery(Connection connection, String sql)");

		final Statement statement = connection.createStatement();
		return statement.executeQuery(sql);

	}

	/**
	 * 
	 * @param connection the Connection
	 * @param catalog the String
	 * @param schema the String
	 * @param table the String
	 * @param addDropTable the boolean
	 * @return the String
	 */
	public static String dumpDdl3(final Connection connection,
			final String catalog, final String schema, final String table,
			final boolean addDropTable) {
		// Builds DDL from the ResultSetMetaData of a SELECT * on the table instead of from
		// DatabaseMetaData, so precision stands in for size and isAutoIncrement decides
		// auto_increment. Any SQLException is swallowed and the text built so far is returned, so
		// an unknown table gives an empty string.
		final String columnNameQuote = "";
		final StringBuilder sb = new StringBuilder();
		try {
			final StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ");
			sql.append(existingTableName(connection, table));
			final ResultSet rs = executeQuery(connection, sql.toString());
			final ResultSetMetaData rsmd = rs.getMetaData();

			// ----- Table -----
			sb.append("CREATE TABLE ");
			sb.append(table);
			sb.append(" (\n");

			// ----- Columns -----
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				if (i != 1) {
					sb.append(",\n");
				}

				final String columnName = rsmd.getColumnName(i);
				final String columnType = rsmd.getColumnTypeName(i);
				final int columnSize = rsmd.getPrecision(i);
				// nullable is true only for columnNoNulls, and true writes NOT NULL;
				// columnNullableUnknown is treated as nullable.
				final boolean nullable = (rsmd.isNullable(i) == ResultSetMetaData.columnNoNulls);
				final boolean autoIncrement = rsmd.isAutoIncrement(i);

				System.out.println("columnName  = " + columnName);
				System.out.println("columnType  = " + columnType);
				System.out.println("columnSize  = " + columnSize);
				System.out.println("nullable  = " + nullable);
				System.out.println("autoIncrement  = " + autoIncrement);

				sb.append("    ");
				sb.append(columnNameQuote);
				sb.append(columnName);
				sb.append(columnNameQuote);
				sb.append(' ');
				sb.append(columnType);
				// don't print size for columns with weird sizes (e.g. blob
				// size)
				if (columnSize < 65535) {
					// A precision of 65535 or more drops the size. Example: VARCHAR with precision
					// 40 gives VARCHAR(40), followed by a space and the null clause.
					sb.append("(");
					sb.append(columnSize);
					sb.append(")");
				}
				sb.append(' ');
				if (nullable == true) {
					sb.append("NOT NULL ");
				} else {
					sb.append("NULL ");
				}
				// The null clause already ends with a space, so this produces two spaces, as in "
				// id INT(10) NOT NULL  auto_increment".
				if (autoIncrement == true) {
					sb.append(" auto_increment");
				}
			}
			// Closing the statement created by executeQuery also closes rs.
			rs.getStatement().close();
			sb.append("\n);\n");
		} catch (final SQLException e) {
		}
		return sb.toString();
	}

	/**
	 * Looks up the given table name in the database metadata.
	 * 
	 * @param connection the Connection
	 * @param table the String
	 * @return the table name, if such a table exists
	 * @throws SQLException if no table of that name exists
	 */
	private static String existingTableName(final Connection connection,
			final String table) throws SQLException {
		// A null table skips the lookup and goes straight to the throw, which gives "Unknown
		// table: null".
		if (table != null) {
			final DatabaseMetaData dbmd = connection.getMetaData();
			String pattern = table;
			// The search pattern is cased the way the database stores unquoted names, so a lookup
			// for Users on a database that stores upper case searches for USERS.
			if (dbmd.storesUpperCaseIdentifiers()) {
				pattern = table.toUpperCase();
			} else if (dbmd.storesLowerCaseIdentifiers()) {
				pattern = table.toLowerCase();
			}
			// getTables treats % and _ in the pattern as wildcards, so each returned name is
			// compared again below.
			final ResultSet rs = dbmd.getTables(null, null, pattern, null);
			try {
				while (rs.next()) {
					// The match ignores case and returns the caller's spelling, not the stored
					// one: Users matched against USERS returns Users.
					if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
						return table;
					}
				}
			} finally {
				// Runs on both the early return and the fall-through path.
				rs.close();
			}
		}
		// Reached when no listed name matches, and for a null table.
		throw new SQLException("Unknown table: " + table);
	}

	/**
	 * 
	 * @param args the String[]
	 */
	public static void main(final String[] args) {
		// Expects exactly one argument, the path of a properties file holding the keys dumpDB
		// reads. It prints the dump, or the word null if dumpDB failed.
		if (args.length != 1) {
			System.err.println("usage: db2sql <property file>");
			return;
		}
		final Properties props = new Properties();
		try {
			props.load(new FileInputStream(args[0]));
			System.out.println(dumpDB(props));
		} catch (IOException e) {
			System.err.println("Unable to open property file: " + args[0]
					+ " exception: " + e);
		}
	}

	/**
	 * Replaces all occurrences of pattern in s substring with a string specified
	 * by the replace argument
	 * 
	 * @param s
	 *            the original string
	 * @param pattern
	 *            the pattern substring to replace
	 * @param replace
	 *            the resulting string to replace
	 * @return the string s with all occurrences of pattern replaced with
	 *         replace, or null if any of the arguments are null
	 */
	public static String replaceStringsInString(String s,
			final String pattern, final String replace) {
		// Any null argument gives null. pattern must also be non-empty, because indexOf of an
		// empty string is 0 on every pass and the loop would never end.
		if (s == null || pattern == null || replace == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		int indexOfPattern = -1;
		// Each pass copies the text before the next match, then replace, and drops both from s, so
		// replaced text is never scanned again. Example: s a"b", pattern ", replace "" gives
		// a""b"".
		while ((indexOfPattern = s.indexOf(pattern)) > -1) {
			sb.append(s.substring(0, indexOfPattern));
			sb.append(replace);
			s = s.substring(indexOfPattern + pattern.length());
		}
		sb.append(s);
		return sb.toString();
	}

}
