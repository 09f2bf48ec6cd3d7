package com.calderen.database.connection;

import com.calderen.database.manager.DatabaseManager;
import com.calderen.database.model.Database;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Housekeeping runs as this TimerTask's run(); the task is scheduled once by init() and then loops
 * by itself until destroy() interrupts its thread.
 */
public class ConnectionPool extends TimerTask
{
	private static final String className = ConnectionPool.class.getSimpleName();
	private static final Logger logger = LogManager.getLogger();

	public static final String COLON_SPACE = ": ";
	public static final String COMA_SPACE = ", ";
	public static final String RIGHTPAREN = ")";
	public static final String APOS_RIGHTPAREN = "')";
	public static final String APOS = "'";

	private static final String ID = "id";
	private static final String URL = "url";
	private static final String DRIVER = "driver";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String MINCONNS = "minConns";
	private static final String MAXCONNS = "maxConns";
	private static final String MAXAGEDAYS = "maxAgeDays";

	private static final String SELECT_1 = "SELECT 1";
	
	private String version = null;
	private String appVersion = null;

	private static final int MAX_CONN_ATTEMPTS = 10;	 // Connection request before giving up.

	private final int DEFAULTMAXIDLESECONDS = 60;
	// There are 86400000 millis in a day.
	private final double DAY_MILLIS = 86400000.0;

	private volatile Thread houseKeepingThread;
	private Timer serverTimer;
	// Check pool health every 20 seconds.
	private long houseKeepingSleepMillis = 20000;

	/**
	 * Item status codes. Anything above AVAILABLE counts as taken, both by the scans and by
	 * getUseCount().
	 */
	private static final int AVAILABLE = 0;
	private static final int IN_USE = 1;
	private static final int LOCKED = 2;

	private List<ConnectionPoolItem> connPoolItemList;

	private String description = null;

	private String name;	// Identifies pool name.
	private String databaseDriver;
	private String databaseUrl;
	private String databaseUsername;
	private String databasePassword;

	private int activeConns;	// Number of connections currently held by Pool.
	private int connIndex;
	private int connPrev;

	private int minConns;
	private int maxConns;
	private int mostConns;

	/**
	 * Held as an int, so maxAgeDays above roughly 24.8 days overflows the cast in init().
	 */
	private int maxAgeMillis;

	private int maxIdleSeconds;
	private double maxAgeDays;

	private long maxIdleMillis;

	private volatile boolean inited = false;
	private volatile boolean available = true;

	private SQLWarning currSQLWarning;

	private String pid;
	private String pidFileExt = ".pid";
	private String pidFileName = null;

	private Database database = null;

	private int databaseId = -1;
	private int id = -1;

	private Date dateUpdated = null;
	private Date dateCreated = null;

	public ConnectionPool()
	{
		logger.debug("()");
	}

	public ConnectionPool(int id)
	{
		logger.debug("(" + id + ")");

		this.id = id;
	}

	/**
	 * The same string becomes both the numeric id and the name, so a non-numeric id throws
	 * NumberFormatException here.
	 */
	public ConnectionPool(String id)
	{
		logger.debug("('" + id + "')");

		this.id = Integer.parseInt(id);
		this.name = id;
	}

	public ConnectionPool(String databaseDriver, String databaseUrl, String databaseUsername, String databasePassword, int minConns, int maxConns, double maxAgeDays) throws IOException
	{
		logger.debug("(databaseDriver:'" + databaseDriver + "', databaseUrl:'" + databaseUrl + "', databaseUsername:'" + databaseUsername + "', databasePassword:'****', minConns:" + minConns + ", maxConns:" + maxConns + ", maxAgeDays:" + maxAgeDays + ")");

		this.databaseUrl = databaseUrl;
		this.databaseDriver = databaseDriver;
		this.databaseUsername = databaseUsername;
		this.databasePassword = databasePassword;

		this.minConns = minConns;
		this.maxConns = maxConns;
		this.maxAgeDays = maxAgeDays;
		this.maxIdleSeconds = DEFAULTMAXIDLESECONDS;
	}

	public ConnectionPool(String databaseDriver, String databaseUrl, String databaseUsername, String databasePassword, int minConns, int maxConns, double maxAgeDays, int maxIdleSeconds) throws IOException
	{
		logger.debug("(databaseDriver:'" + databaseDriver + "', databaseUrl:'" + databaseUrl + "', databaseUsername:'" + databaseUsername + "', databasePassword:'****', minConns:" + minConns + ", maxConns:" + maxConns + ", maxAgeDays:" + maxAgeDays + ", maxIdleSeconds:" + maxIdleSeconds + ")");

		this.databaseUrl = databaseUrl;
		this.databaseDriver = databaseDriver;
		this.databaseUsername = databaseUsername;
		this.databasePassword = databasePassword;

		this.minConns = minConns;
		this.maxConns = maxConns;
		this.maxAgeDays = maxAgeDays;
		this.maxIdleSeconds = maxIdleSeconds;
	}

	/**
	 * Any missing or unparseable id, minConns, maxConns or maxAgeDays keeps its field default (-1
	 * for id, 0 for the others), and the exception is swallowed.
	 */
	public ConnectionPool(Properties p) throws IOException
	{
		logger.debug("(p)");
		logger.debug("p.size() = " + p.size());

		try
		{
			this.id = Integer.parseInt(p.getProperty(ID));
		}
		catch (Exception e)
		{
			// Do nothing, this property is optional.
		}

		this.databaseUrl = p.getProperty(URL);
		this.databaseDriver = p.getProperty(DRIVER);
		this.databaseUsername = p.getProperty(USERNAME);
		this.databasePassword = p.getProperty(PASSWORD);
		
		try
		{
			this.minConns = Integer.parseInt(p.getProperty(MINCONNS));
		}
		catch (Exception e)
		{
			// Do nothing, this property is optional.
		}

		try
		{
			this.maxConns = Integer.parseInt(p.getProperty(MAXCONNS));
		}
		catch (Exception e)
		{
			// Do nothing, this property is optional.
		}

		try
		{
			this.maxAgeDays = new Double(p.getProperty(MAXAGEDAYS));
		}
		catch (Exception e)
		{
			// Do nothing, this property is optional.
		}

		this.maxIdleSeconds = DEFAULTMAXIDLESECONDS;
	}

	/**
	 * Inits pool of database connections.
	 * @throws SQLException
	 */
	public synchronized void init() throws SQLException
	{
		logger.debug("init()");

		// A caller that waited here while another thread started the pool finds it started.
		if (this.inited)
		{
			return;
		}
		logger.debug("this.databaseDriver = '" + this.databaseDriver + "'");

		// With no driver set, the settings are loaded from the Database record, which needs
		// setDatabase() or setDatabaseId() to have been called first.
		if (this.databaseDriver == null)
		{
			// Populate properties from Database.
			populateDatabaseVariables();
		}

		// Create list only large enough to fit specified number of connections.
		this.connPoolItemList = Collections.synchronizedList(new ArrayList<ConnectionPoolItem>(this.maxConns));

		// Convert days into milliseconds.
		this.maxAgeMillis = (int) (this.maxAgeDays * DAY_MILLIS);

		// Prevent misconfiguration of quick recycle on all connections.
		if (this.maxAgeMillis < 30000)
		{
			this.maxAgeMillis = 30000;
		}

		// Convert Seconds into milliseconds.
		this.maxIdleMillis = this.maxIdleSeconds * 1000;

		logger.debug("maxAgeDays     = " + this.maxAgeDays + ", maxAgeMillis   = " + this.maxAgeMillis);
		logger.debug("maxIdleSeconds = " + this.maxIdleSeconds + ", maxIdleMillis  = " + this.maxIdleMillis);

		logger.info(getAppVersion());
		logger.info("  id             = " + this.id);
		logger.info("  databaseDriver         = " + this.databaseDriver);
		logger.info("  databaseUrl            = " + this.databaseUrl);
		logger.info("  databaseUsername       = " + this.databaseUsername);
		logger.info("  minConns       = " + this.minConns);
		logger.info("  maxConns       = " + this.maxConns);
		logger.info("  maxAgeDays     = " + this.maxAgeDays);
		logger.info("  maxIdleSeconds = " + this.maxIdleSeconds);

		boolean connsSucceeded = false;
		// The loop starts at 1 and stops below 20, so it makes at most 19 attempts, with 15
		// seconds between failures.
		int connAttempts = MAX_CONN_ATTEMPTS * 2;
		
		// Retry creating the minimum connections, waiting between attempts.
		for (int i=1;i < connAttempts; i++)
		{
			// Try to create the minimum number of Connections.
			try
			{
				// A failed attempt starts again from j = 0 while activeConns keeps any connections
				// already added, so a retry can leave more than minConns connections open.
				for (int j = 0; j < this.minConns; j++)
				{
					this.createConn();
				}
				
				connsSucceeded = true;
				
				logger.info("  Connections created  = " + this.activeConns);
				break;				
			}
			catch (SQLException e)
			{
				try
				{
					
					Thread.sleep(15000);
				}
				catch (InterruptedException ieA)
				{
				}
			}
		}
		
		
		// Set up data base pool instance if the connections were created.
		if(connsSucceeded == false)
		{
			logger.info("\r\nAll attempts at connecting to Database exhausted");
			return;
		}
		
		// Start the housekeeping task (run method) on a timer.
		serverTimer = new Timer();
		// (TimerTask, delay-ms):  Delays 2 secs.
		serverTimer.schedule( this, 2000 );
		
		this.inited = true;
	}
	
	public Thread createBackgroundThread()
	{
		logger.debug("createBackgroundThread()");
		return new Thread(this);
	}

	/**
	 * Returns appVersion.
	 * @return String appVersion
	 */
	public String getAppVersion()
	{
		logger.debug("getAppVersion()");

		return this.appVersion;
	}

	/**
	 * Cleanup to ensure connections are available. Runs an SQL statement on each connection
	 * on the connection pool, to make sure the connection is available, and recycles
	 * old connections. This method should only be called from a Timer or TimerTask.
	 */
	public void run()
	{
		logger.debug("run()");

		boolean running = true;
		Statement stmt = null;

		String currCatalog = null;
		Connection conn = null;
		int statusId = -1;
		long millisCreated = 0;
		long millisLocked = 0;

		// destroy() interrupts this thread, and a pass that starts after destroy() does nothing.
		this.houseKeepingThread = Thread.currentThread();

		// Each pass holds the list lock for the whole scan, so borrowers block while connections
		// are tested or recycled.
		while (running && this.available)
		{
			synchronized (this.connPoolItemList)
			{
				Iterator<ConnectionPoolItem> iterator = this.connPoolItemList.iterator();
				int x = 0;

				while (iterator.hasNext())
				{
					x++;
					ConnectionPoolItem connPoolItem = iterator.next();
					conn = connPoolItem.getConnection();
					statusId = connPoolItem.getStatus();
					millisCreated = connPoolItem.getMillisCreated();
					millisLocked = connPoolItem.getMillisLocked();

					try
					{
						this.currSQLWarning = conn.getWarnings();

						if (this.currSQLWarning != null)
						{
							logger.warn("");
							logger.warn("Warnings on connection " + x + " " + this.currSQLWarning);
							conn.clearWarnings();
						}
					}
					catch (SQLException e)
					{
						logger.info("Cannot access Warnings: " + e);
					}

					long age = System.currentTimeMillis() - millisCreated;

					try
					{
						// Report on Connections taken for longer than the maximum idle time.
						if (statusId > AVAILABLE)
						{
							long timeInUse = System.currentTimeMillis() - millisLocked;
							logger.info("Connection " + x + ", statusId " + statusId + " in use for " + timeInUse + "milliseconds. " + connPoolItem.getStatement());

							// A Maximum Idle Time of zero disables this check.
							if (this.maxIdleMillis != 0 && timeInUse > this.maxIdleMillis)
							{
								logger.info("Connection " + x + " (" + getId() + ", " + getName() + ") failed to be returned in " + this.maxIdleMillis + " maximum idle milliseconds.");
								throw new SQLException();
							}
							else
							{
								continue;
							}
						}

						// Marked LOCKED before testing so a concurrent borrower cannot take a
						// connection that is being probed or replaced.
						connPoolItem.setStatus(LOCKED);
						
						if (age > this.maxAgeMillis)
						{
							throw new SQLException("Max connection age is surpassed (age=" + age + ", maxAgeMillis=" + this.maxAgeMillis + ").");
						}

						stmt = conn.createStatement();
						stmt.execute(SELECT_1);
						
						connPoolItem.setStatus(AVAILABLE);

						// After a failed probe or a closed connection, recycleConn sets the item
						// back to AVAILABLE only if reconnecting succeeds. On failure the item
						// keeps its earlier status.
						if (conn.isClosed())
						{
							throw new SQLException();
						}
					}
					catch (SQLException e)
					{
						logger.info("Connection " + x + " (" + getId() + ", " + getName() + ") being recycled.");
						recycleConn(connPoolItem);
					}
					finally
					{
						try
						{
							if (stmt != null)
							{
								stmt.close();
							}
						}
						catch (SQLException ex)
						{
						}
					}
				}
			}

			try
			{
				// An interrupt during the sleep ends housekeeping. destroy() relies on this
				// through houseKeepingThread.
				Thread.sleep(this.houseKeepingSleepMillis);
			}
			catch (InterruptedException ie)
			{
				running = false;
				break;
			}
		}
	}

	/**
	 * Gets an available Connection from the pool.
	 * @return java.sql.Connection
	 */
	public Connection getConnection() throws SQLException, Exception
	{
		logger.debug("getConnection()");

		if (!this.inited) 
		{
			init();
		}

		// Set to false by destroy(), so no connection is handed out once shutdown starts.
		if (this.available)
		{
			// Max is maximum number of times to try for a connection.
			for (int i = 1; i <= MAX_CONN_ATTEMPTS; i++)
			{
				logger.debug("getConnection(): getId()=" + getId() + ", getName()=" + getName() + ", activeConns=" + activeConns + ", Attempt=" + i);
				try
				{
					int x = 0;
					// Scanning starts one slot past the last position, spreading use round-robin
					// across the pool.
					connIndex++;

					// Reset to zero if it is maximum.
					if (connIndex >= activeConns)
					{
						connIndex = 0;
					}

					// Start scanning with the next Connection in
					//   the sequence.
					ConnectionPoolItem connPoolItem = null;
					// x counts the slots visited, so one sweep checks each of the activeConns
					// slots once before falling through to growing the pool.
					do
					{
						synchronized (this.connPoolItemList)
						{
							connPoolItem = this.connPoolItemList.get(connIndex);
							int statusId = connPoolItem.getStatus();
							logger.debug("getConnection(): getId()=" + getId() + ", getName()=" + getName() + ", connIndex=" + connIndex + ", statusId=" + statusId);

							if (statusId == AVAILABLE)
							{
								Connection conn = connPoolItem.getConnection();

								if ((conn == null) || (conn.isClosed()))
								{
									// Connection is bad, skip to the next position; housekeeping recycles it.
									x++;
									connIndex++;

									// Reset to zero if it is maximum.
									if (connIndex >= activeConns)
									{
										connIndex = 0;
									}
								}
								else
								{
									connPoolItem.setStatus(IN_USE);
									connPoolItem.setMillisLocked(System.currentTimeMillis());
									connPrev = connIndex;
									logger.debug("getId()=" + getId() + ", getName()=" + getName() + ", returning connection " + connIndex);
									return conn;
								}
							}
							else
							{
								// Connection's spot in pool is taken, continue with next position.
								logger.debug("getId()=" + getId() + ", getName()=" + getName() + ", connIndex=" + connIndex + " taken.");
								x++;
								connIndex++;

								// Reset to zero if it is maximum.
								if (connIndex >= activeConns)
								{
									connIndex = 0;
								}
							}
						}
					} while (x < activeConns);
				}
				catch (IndexOutOfBoundsException e0)
				{
					StringWriter sr = new StringWriter();
					PrintWriter pw = new PrintWriter(sr);
					e0.printStackTrace(pw);
					logger.info(sr.toString());
				}
				catch (SQLException e1)
				{
					StringWriter sr = new StringWriter();
					PrintWriter pw = new PrintWriter(sr);
					e1.printStackTrace(pw);
					logger.info(sr.toString());
				}

				// Add new connection to the pool.
				logger.debug("getConnection(): Add new connection to the pool.");
				// The pool only grows up to maxConns. Past that, each attempt just waits 2
				// seconds, so a full pool can block for about 20 seconds and then return null.
				synchronized (this)
				{
					if (activeConns < this.maxConns)
					{
						// Within the limit, create another active connection.
						try
						{
							logger.debug("Creating new connection " + activeConns + " and adding to pool: " + getName());
							createConn();
						}
						catch (SQLException e)
						{
							logger.error("Unable to create new connection.", e);
						}
					}
				}
				
				// wait for a bit and try again
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException ie)
				{
					// Do nothing.
				}

				logger.info(className + " Connections Exhausted! Wait and try again in loop " + String.valueOf(i));
			}
		}
		else
		{
			logger.info("Unsuccessful getConnection() request during destroy()");
		}

		// Returns null when the pool is shutting down or every attempt is exhausted. Callers must
		// handle null.
		return null;
	}

	/**
	 * Gets an available ConnectionPoolItem from the pool.
	 * @return ConnectionPoolItem
	 */
	public ConnectionPoolItem getConnectionPoolItem() throws SQLException
	{
		logger.debug("getConnectionPoolItem()");

		if (!this.inited)
		{
			init();
		}

		if (this.available)
		{
			// An empty pool, as minConns 0 leaves it, finds no item and grows below.
			if (this.connPoolItemList != null)
			{
				// Max is maximum number of times to try for a connection.
				for (int i = 1; i <= MAX_CONN_ATTEMPTS; i++)
				{
					logger.debug("getId()=" + getId() + ", getName()=" + getName() + ", activeConns=" + activeConns + ", attempt=" + i);
					try
					{
						int x = 0;
						// Reset to zero if it is maximum.
						if (connIndex >= activeConns)
						{
							connIndex = 0;
						}

						// Start scanning with the next Connection in
						//   the sequence.
						ConnectionPoolItem connPoolItem = null;
						do
						{
							synchronized (this.connPoolItemList)
							{
								// The post-increment leaves connIndex, and therefore connPrev, one
								// past the item that is returned.
								connPoolItem = this.connPoolItemList.get(connIndex++);
								if (connPoolItem != null)
								{
									int statusId = connPoolItem.getStatus();
									if (statusId == AVAILABLE)
									{
										connPoolItem.setStatus(IN_USE);
										connPoolItem.setMillisLocked(System.currentTimeMillis());
										connPrev = connIndex;
										
										return connPoolItem;
									}
									else
									{
										// Connection's spot in pool is taken, continue with next position.
										x++;

										// Reset to zero if it is maximum.
										if (connIndex >= activeConns)
										{
											connIndex = 0;
										}
									}
								}
								else
								{
									logger.warn("getConnectionPoolItem(): connPoolItem is null");
								}
							}
						} while (x < activeConns && (this.connPoolItemList != null && this.connPoolItemList.size() > 0));
					}
					catch (IndexOutOfBoundsException e0)
					{
						StringWriter sr = new StringWriter();
						PrintWriter pw = new PrintWriter(sr);
						e0.printStackTrace(pw);
						logger.info(sr.toString());
					}

					// Add new connection to the pool.
					logger.debug("getConnection(): Add new connection to the pool.");
					synchronized (this)
					{
						if (this.activeConns < this.maxConns)
						{
							// Within the limit, create another active connection.
							try
							{
								logger.info("Creating new connection " + activeConns + " and adding to pool: " + getName());
								createConn();
							}
							catch (SQLException e)
							{
								logger.error("Unable to create new connection.", e);
							}
						}
					}
					// wait for a bit and try again
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException ie)
					{
						// Do nothing.
					}

					logger.info("Connections Exhausted! Wait and try again in loop " + String.valueOf(i));
					logger.info("End of try 10 times loop");
				}
			}
		}
		else
		{
			logger.info("Unsuccessful getConnection() request during destroy()");
		}

		return null;
	}

	/**
	 * Returns number of milliseconds connection has been in use.
	 */
	public long getAge(ConnectionPoolItem connPoolItem)
	{
		logger.debug("getAge(connPoolItem)");

		return System.currentTimeMillis() - connPoolItem.getMillisLocked();
	}

	/**
	 * Create a database connection and add it to the pool.
	 *
	 * @throws java.sql.SQLException
	 */
	private void createConn() throws SQLException
	{
		logger.debug("createConn()");

		Date now = new Date();

		try
		{
			logger.debug("Opening connection " + this.activeConns + " to '" + this.databaseUrl + "' at " + now.toString());

			// Load the db driver
			Class.forName(this.databaseDriver);

			// Get a connection to the specified database.
			Connection conn = DriverManager.getConnection(this.databaseUrl, this.databaseUsername, this.databasePassword);
			logger.info("Opened connection " + this.activeConns + " to '" + this.databaseUrl + "' on " + now.toString());

			// The item id is taken from activeConns before the increment, so ids follow the order
			// of addition, starting at 0.
			ConnectionPoolItem connPoolItem = new ConnectionPoolItem(this.activeConns++, conn);

			this.connPoolItemList.add(connPoolItem);
		}
		catch (ClassNotFoundException e)
		{
			logger.error("ClassNotFoundException in createConn(): " + e);
		}
		catch (Exception e)
		{
			logger.warn("Exception in createConn(): " + e.getMessage());
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logger.error(stringWriter.toString());
			// init() retries and getConnection() reports the failure.
			throw e;
		}
	}

	/**
	 * Recycles a particular database connection on the pool.
	 */
	private void recycleConn(ConnectionPoolItem connPoolItem)
	{
		logger.debug("recycleConn(connPoolItem)");

		Date now = new Date();

		try
		{
			// Close the old connection.
			try
			{
				Connection conn = connPoolItem.getConnection();
				conn.close();
			}
			catch (SQLException e0)
			{
				logger.debug("run(" + getId() + "): Error!  Can't close connection!  Might have been closed already.  Recycle anyway... (" + e0.getMessage() + ")");
			}

			logger.debug("Recycling connection " + connPoolItem.getId() + " to '" + this.databaseUrl + "' at " + now.toString());

			// Load the db driver
			Class.forName(this.databaseDriver);

			// Get a connection to the specified database.
			Connection conn = DriverManager.getConnection(this.databaseUrl, this.databaseUsername, this.databasePassword);
			connPoolItem.setConnection(conn);
			connPoolItem.setMillisCreated(now.getTime());
			connPoolItem.setMillisLocked(0);
			connPoolItem.setStatus(AVAILABLE);
		}
		catch (ClassNotFoundException e)
		{
			logger.error("Error creating connection: " + e);
		}
		catch (Exception e)
		{
			logger.warn("Exception in createConn(): " + e.getMessage());
			StringWriter sr = new StringWriter();
			PrintWriter pw = new PrintWriter(sr);
			e.printStackTrace(pw);
			logger.error(sr.toString());
		}
	}

	/**
	 * If there are no connections in use, closes all connections in the
	 * pool.  Otherwise, waits until the pool is quiet before closing the
	 * connections.
	 *
	 * @throws java.sql.SQLException If the pool cannot, within millis
	 *  milliseconds, become quiet
	 */
	public void destroy(int millis) throws SQLException
	{
		this.available = false;

		// Drops a housekeeping pass not yet started, and lets the timer's thread end.
		if (serverTimer != null)
		{
			serverTimer.cancel();
		}

		if (houseKeepingThread != null)
		{
			houseKeepingThread.interrupt();

			try
			{
				houseKeepingThread.join(millis);
			}
			catch (InterruptedException e)
			{
				// Do nothing.
			}
		}

		long startTime = System.currentTimeMillis();

		int useCount;

		// Start waiting for connections to be done.
		while (((useCount = getUseCount()) > 0) && ((System.currentTimeMillis() - startTime) <= millis))
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				// Do nothing.
			}
		}

		// This iterates without the list lock, relying on housekeeping being stopped and available
		// being false.
		Iterator<ConnectionPoolItem> iterator = this.connPoolItemList.iterator();

		while (iterator.hasNext())
		{
			ConnectionPoolItem connPoolItem = iterator.next();
			Connection conn = connPoolItem.getConnection();

			try
			{
				conn.close();
			}
			catch (SQLException e)
			{
				logger.error("Cannot close connections on Destroy");
			}
		}

		if (useCount > 0)
		{
			String msg = "Unsafe shutdown: Had to close " + useCount + " active DB connections after " + millis + "ms";
			logger.warn(msg);
			throw new SQLException(msg);
		}
	}

	/**
	 * Gives callers 10 seconds to return connections. The failure has already been logged as a
	 * warning, so it is dropped here.
	 */
	public void destroy()
	{
		try
		{
			destroy(10000);
		}
		catch (SQLException e)
		{
			// We already logged this error, and there's not much we can do.
		}
	}

	/**
	 * Counts both IN_USE items and items LOCKED by housekeeping.
	 */
	public int getUseCount()
	{
		int useCount = 0;

		synchronized (this.connPoolItemList)
		{
			Iterator<ConnectionPoolItem> iterator = this.connPoolItemList.iterator();

			while (iterator.hasNext())
			{
				ConnectionPoolItem connPoolItem = iterator.next();

				if (connPoolItem.getStatus() > AVAILABLE)
				{
					useCount++;
				}
			}
		}

		return useCount;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setDateUpdated(Date dateUpdated)
	{
		this.dateUpdated = dateUpdated;
	}

	public Date getDateUpdated()
	{
		return this.dateUpdated;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public Date getDateCreated()
	{
		return this.dateCreated;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDatabaseUrl(String databaseUrl)
	{
		this.databaseUrl = databaseUrl;
	}

	public String getDatabaseUrl()
	{
		return this.databaseUrl;
	}

	public void setDatabaseDriver(String databaseDriver)
	{
		this.databaseDriver = databaseDriver;
	}

	public String getDatabaseDriver()
	{
		return this.databaseDriver;
	}

	public void setDatabaseUsername(String databaseUsername)
	{
		this.databaseUsername = databaseUsername;
	}

	public String getDatabaseUsername()
	{
		return this.databaseUsername;
	}

	public void setDatabasePassword(String databasePassword)
	{
		this.databasePassword = databasePassword;
	}

	public String getDatabasePassword()
	{
		return this.databasePassword;
	}

	public void setMaxConns(int maxConns)
	{
		this.maxConns = maxConns;
	}

	public int getMaxConns()
	{
		return this.maxConns;
	}

	public void setMinConns(int minConns)
	{
		this.minConns = minConns;
	}

	public int getMinConns()
	{
		return this.minConns;
	}

	public void setMostConns(int mostConns)
	{
		this.mostConns = mostConns;
	}

	public int getMostConns()
	{
		return this.mostConns;
	}

	public void setMaxAgeDays(double maxAgeDays)
	{
		this.maxAgeDays = maxAgeDays;
	}

	public double getMaxAgeDays()
	{
		return this.maxAgeDays;
	}

	public void setMaxIdleSeconds(int maxIdleSeconds)
	{
		this.maxIdleSeconds = maxIdleSeconds;
	}

	public int getMaxIdleSeconds()
	{
		return this.maxIdleSeconds;
	}

	/**
	 * The number of connections added since init, not the number currently free.
	 */
	public int getSize()
	{
		return this.activeConns;
	}

	public void setDatabase(Database database)
	{
		this.database = database;
	}

	/**
	 * Loads the Database by databaseId on first use and caches it. With neither a database nor an
	 * id set, this returns null.
	 */
	public Database getDatabase() throws SQLException
	{
		logger.debug("getDatabase()");

		if (this.database != null)
		{
			logger.debug("getDatabase(): return database");

			return this.database;
		}

		logger.debug("getDatabase(): Application TBD");

		if (this.databaseId != -1)
		{
			this.database = new Database(this.databaseId);
			logger.debug("getDatabase(): DatabaseManager.selectDatabase(database)");
			DatabaseManager.selectDatabase(this.database);
		}

		return this.database;
	}

	public void setDatabaseId(int databaseId)
	{
		logger.debug("setDatabaseId(" + databaseId + ")");

		this.databaseId = databaseId;
	}

	/**
	 * An explicit databaseId wins over the id of an attached Database. -1 means neither is known.
	 */
	public int getDatabaseId()
	{
		if (this.databaseId != -1)
		{
			return this.databaseId;
		}

		if (this.database != null)
		{
			return this.database.getId();
		}

		return -1;
	}

	/**
	 * Overwrites all four connection settings. A null Database from getDatabase() throws
	 * NullPointerException here.
	 */
	public void populateDatabaseVariables() throws SQLException
	{
		logger.debug("populateDatabaseVariables()");

		Database database = getDatabase();
		this.databaseDriver = database.getDriver();
		this.databaseUrl = database.getUrl();
		this.databaseUsername = database.getUsername();
		this.databasePassword = database.getPassword();
	}
}
