/*
 * Performs one-time application setup on the first init call across all instances, because the
 * guard flag is static. That setup loads /init.properties from the classpath, derives contextUrl
 * and cloudUrl, and publishes them as servlet context attributes. When enabled, it also creates
 * one shared ConnectionPool and hands it to ConnectionManager, JavaClassManager and
 * ConnectionPoolManager in that order. The static servletContext and realPath captured during
 * setup back the static helpers getAttribute, setAttribute, removeAttribute and getPath, so those
 * need a completed first init. Subclasses render pages through the protected include methods.
 */
package com.calderen.database.servlet;

import com.calderen.database.connection.ConnectionManager;
import com.calderen.database.connection.ConnectionPool;
import com.calderen.database.manager.ConnectionPoolManager;
import com.calderen.database.manager.JavaClassManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitServlet extends HttpServlet {

    private final String className = this.getClass().getSimpleName();
    private static final Logger logger = LogManager.getLogger();

    public static final int DEFAULT_PORT = 80;

    public static final String WWW_SERVER = "www.server";
    public static final String WWW_PORT = "www.port";
    public static final String WWW_CONTEXT = "www.context";
    
    public static final String CLOUD_PROTOCOL = "cloud.protocol";
    public static final String CLOUD_SERVER = "cloud.server";
    public static final String CLOUD_PORT = "cloud.port";
    public static final String CLOUD_CONTEXT = "cloud.context";
    
    public static final String DIR_VIEW = "/view/";
    
    public static final String SPACE = " ";
    public static final String EMPTY = "";
    public static final String APOS = "'";

    public static final String TEXT_HTML      = "text/html";
    public static final String TEXT_HTML_UTF8 = "text/html; charset=UTF-8";

    public static final String RESPONSE_COLON_SPACE = "RESPONSE: ";

    public static final String DOT = ".";
    public static final String DOT_JSP = ".jsp";
    
    /**
     * This flag is set to true even when setup threw, so a failed setup is not attempted again by
     * later init calls.
     */
    private static boolean inited = false;
    /**
     * If the resource is missing, load receives a null stream and throws NullPointerException,
     * which getProperties does not catch. If loading fails with IOException, this stays null and
     * the first getProperty throws. Either way the outer catch logs the error and setup ends.
     */
    public static Properties init = null;
    
    /**
     * A pool is created only while this is null, so later init calls reuse the existing pool.
     */
    public static ConnectionPool connPool;

	private static ServletContext servletContext;
	public static String realPath;
	
	public static String initProperties;

	public ServletConfig config;
	public ServletContext context;

	@Override
	public void init(ServletConfig config) throws ServletException {
		logger.debug("init(config)");
		if (!inited) {

			logger.warn("Context: \"" + config.getServletContext().getServletContextName() + "\"");
			logger.warn("Servlet API: \"" + config.getServletContext().getMajorVersion() + "." + config.getServletContext().getMinorVersion() + "\"");
			logger.warn("Server Info: \"" + config.getServletContext().getServerInfo() + "\"");

			try {
				StopWatch sw = new StopWatch();
				sw.start();
				
				// This is assigned before anything else because the static helpers and getRealPath
				// below depend on it.
				servletContext = config.getServletContext();
				init = getProperties(this.getClass().getResourceAsStream("/init.properties"));
				realPath = servletContext.getRealPath("");
				logger.debug("realPath     = " + realPath);
				
				String contextPath = servletContext.getContextPath();

				String protocol = init.getProperty("protocol");
				String server = init.getProperty("server");
				String port = init.getProperty("port");
				
				String wwwServer = init.getProperty("www.server");
				String wwwPort = init.getProperty("www.port");
				String wwwContext = init.getProperty("www.context");
				
				String cloudProtocol = init.getProperty("cloud.protocol");
				String cloudServer = init.getProperty("cloud.server");
				String cloudPort = init.getProperty("cloud.port");
				String cloudContext = init.getProperty("cloud.context");
				
				logger.debug("contextPath = " + contextPath);
				logger.debug("server      = " + server);
				logger.debug("port        = " + port);
				servletContext.setAttribute("server", server);
				servletContext.setAttribute("port", port);
				
				StringBuilder builder = new StringBuilder();
				if (protocol == null || protocol.equals("")) {
                    builder.append("http://");
                } else {
                    builder.append(protocol).append("://");
                }
				builder.append(server);
				if (port != null && !port.equals("")) {
                    builder.append(":").append(port);
                }
				// For the root context getContextPath returns "", so nothing is appended.
				if (contextPath != null) {
                    builder.append(contextPath);
                }
                String contextUrl = builder.toString();
				// The URL is stored both in the properties object later passed to ConnectionPool
				// and as a context attribute.
				init.setProperty("contextUrl", contextUrl);
				servletContext.setAttribute("contextUrl", contextUrl);
				logger.debug("contextUrl = " + contextUrl);
				
                builder = new StringBuilder();
                // Built by the same rules as contextUrl. Here cloudContext comes from the
                // properties file, not from the container.
                if (cloudProtocol == null || cloudProtocol.equals("")) {
                    builder.append("http://");
                } else {
                    builder.append(cloudProtocol).append("://");
                }
                builder.append(cloudServer);
                if (cloudPort != null && !cloudPort.equals("")) {
                    builder.append(":").append(cloudPort);
                }
                if (cloudContext != null) {
                    builder.append(cloudContext);
                }
                String cloudUrl = builder.toString();
                init.setProperty("cloudUrl", cloudUrl);
                servletContext.setAttribute("cloudUrl", cloudUrl);
                logger.debug("cloudUrl = " + cloudUrl);
				
				// A missing key means true. Otherwise only "true", in any letter case, enables the
				// pool; "yes" or "1" disable it.
				boolean initDb = (init.getProperty("initDb") == null) ? true : new Boolean(init.getProperty("initDb"));
				logger.info("  initDb = " + initDb);
				if (initDb && (connPool == null)) {
					try {
						connPool = new ConnectionPool(init);
					} catch (IOException e) {
						logger.error("IOException creating the connection pool. " + e.getMessage());
					} catch (Exception e) {
						logger.error("Exception creating the connection pool. " + e.getMessage());
						StringWriter sr = new StringWriter();      
						PrintWriter pw = new PrintWriter(sr);
						e.printStackTrace(pw);
						logger.error(sr.toString());
					}
				}
				
				// All three managers receive the same pool, in this order.
				if (connPool != null) {
					logger.info("  connPool: " + connPool);
					ConnectionManager.loadStatements(connPool);
					
					JavaClassManager.init(connPool);
					
					ConnectionPoolManager.initConnectionPoolMap(connPool);
				}
				sw.stop();
				logger.warn(config.getServletContext().getServletContextName() + " (" + contextUrl + ") started in " + sw.getTime() + "ms");
			} catch (Exception e) {
				logger.error("InitServlet Exception creating Application.");
				StringWriter sr = new StringWriter();      
				PrintWriter pw = new PrintWriter(sr);
				e.printStackTrace(pw);
				logger.error(sr.toString());
			}
			inited = true;
		}
		// This runs for every instance, outside the flag, so each servlet gets its own
		// ServletConfig.
		super.init(config);
	}

	protected void include(HttpServletRequest request, HttpServletResponse response, String webPageId) throws IOException, ServletException {
		include(request, response, webPageId, TEXT_HTML_UTF8);
	}
	
	/**
	 * The content type is set before dispatching because an included resource cannot change
	 * response headers.
	 */
	protected void include(HttpServletRequest request, HttpServletResponse response, String webPageId, String contentType) throws IOException, ServletException {
		response.setContentType(contentType);
		StringBuilder builder = new StringBuilder();
		builder.append(RESPONSE_COLON_SPACE).append(webPageId);
		logger.info(builder.toString());
		try {
			// webPageId must be a context-relative path starting with "/". A FileNotFoundException
			// is only logged, which can leave the response body empty. Other IOExceptions and
			// ServletExceptions propagate to the caller.
			servletContext.getRequestDispatcher(webPageId).include(request, response);
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException: include(request, response, '" + webPageId + "', '" + contentType + "'): e.getMessage() = " + e.getMessage());
		}
	}
	
	/**
	 * Before the first init has set servletContext, this and the two helpers below throw
	 * NullPointerException.
	 */
	public static Object getAttribute(String name) {
		return servletContext.getAttribute(name);
	}
	
	public static void setAttribute(String name, Object object) {
		servletContext.setAttribute(name, object);
	}

	public static void removeAttribute(String name) {
		servletContext.removeAttribute(name);
	}
	
	protected void logoutUser(HttpServletRequest request, HttpServletResponse response) throws SQLException, Exception {
		logger.debug("logoutUser(request, response)");
	}

	/**
	 * Joins by plain concatenation with no separator added: realPath "/srv/app" and "/view/a.jsp"
	 * give "/srv/app/view/a.jsp". A container that returns null from getRealPath yields
	 * "null/view/a.jsp".
	 */
	public static String getPath(String relativePath) {
		logger.debug("getPath('" + relativePath + "')");
		StringBuilder builder = new StringBuilder();
		builder.append(realPath).append(relativePath);
		return builder.toString();
	}
    
	/**
	 * Returns null instead of throwing when loading fails, so callers must check the result. The
	 * stream is closed either way.
	 */
	public static Properties getProperties(InputStream is) {
		Properties properties = new Properties();
		// Try-with-resources on an existing variable compiles only on Java 9 or later. A null
		// stream is not closed, but load then throws NullPointerException, which propagates to the
		// caller.
		try (is) {
			properties.load(is);
			return properties;
		} catch (IOException ioe) {
			return null;
		}
	}
	
}
