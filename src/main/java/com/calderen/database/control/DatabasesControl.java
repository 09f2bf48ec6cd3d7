/*
 * Servlet that lists the databases reachable through connection pool 2 and can drop one of them.
 * doGet routes requests by path. No extra path, or /databases, shows the list. /delete drops the
 * database named by the name parameter and then shows the list again. Any other path writes
 * nothing. databases builds a DatabaseManager on that pool and stores it in the session under
 * databaseManager, where delete and DatabaseControl read it. It then renders the database list
 * view with the names it read.
 */
package com.calderen.database.control;

import com.calderen.database.DatabaseManager;
import com.calderen.database.connection.ConnectionPool;
import com.calderen.database.manager.ConnectionPoolManager;
import com.calderen.database.servlet.InitServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabasesControl extends InitServlet
{
   private static final Logger logger = LogManager.getLogger();

   
   //______________________________________________________
   //-----------------------------------------------init
   @Override
   public void init(ServletConfig config) throws ServletException 
   {
      logger.debug("init(config)");
   }//-------------------------------------------init


   //______________________________________________________
   //------------------------------------------------doGet
   public void doGet(HttpServletRequest request, HttpServletResponse response)
                 throws IOException, ServletException
   {
      logger.debug("doGet(request, response)");

      String pathInfo = request.getPathInfo();
      logger.debug("pathInfo = " + pathInfo);
      if(pathInfo != null)
      {
         pathInfo(request, response, pathInfo);
      }
      else
      {
         databases(request, response);
      }
   }//----------------------------------------------doGet


   //______________________________________________________
   //----------------------------------------------pathInfo
   public void pathInfo(HttpServletRequest request, HttpServletResponse response, String pathInfo)
           throws ServletException, IOException
   {
      logger.debug("pathInfo(request, response, '" + pathInfo + "')");

      // Exact string match, so a path such as /databases/ matches neither branch and no response
      // body is written.
      if(pathInfo.equals("/databases"))
      {
         databases(request, response);
      }
      else if(pathInfo.equals("/delete"))
      {
         delete(request, response);
      }
   }//--------------------------------------------pathInfo


   //______________________________________________________
   //-----------------------------------------------databases
   public void databases(HttpServletRequest request, HttpServletResponse response)
               throws IOException, ServletException
   {
      logger.debug("databases(request, response)");

      List<String> databaseList = new ArrayList<String>();

      // get conn
      ConnectionPool connPool = null;
      try 
      {
         // The pool id is fixed at 2. ConnectionPoolManager loads its map on first use and returns
         // null when no pool has that id. A null result or a thrown exception both leave connPool
         // null, and the view is then rendered without a databaseList attribute.
         connPool = ConnectionPoolManager.getConnectionPool(2);
      }
      catch (Exception e)
      {
         logger.error(e);
         e.printStackTrace();
      }
      if(connPool != null)
      {
         logger.debug("connPool.getId()   = " + connPool.getId());
         logger.debug("connPool.getName() = " + connPool.getName());
         logger.debug("connPool.getDatabaseUrl()  = " + connPool.getDatabaseUrl());
         // databaseManager
         DatabaseManager databaseManager = null;
         try 
         {
            databaseManager = new DatabaseManager(connPool);
            logger.debug("databaseManager  = " + databaseManager);
            // session, created here so that DatabaseControl and delete find the databaseManager
            HttpSession session = request.getSession();
            if(session != null)
            {
               Integer userIdInt = (Integer)session.getAttribute("userId");
               logger.debug("userIdInt = " + userIdInt);
               if(userIdInt != null)
               {
                  int userId = userIdInt;
                  logger.debug("userId = " + userId);
               }
               // A new manager replaces any earlier one on every listing, so delete and
               // DatabaseControl use the one built by the latest list request.
               session.setAttribute("databaseManager", databaseManager);
            }
         }
         catch (Exception e) 
         {
            logger.error(e);
            e.printStackTrace();
         }
         try
         {
            // If building the manager threw, databaseManager is null here. The resulting exception
            // is logged by the catch below, and databaseList is not set.
            databaseManager.getDatabaseList(databaseList);
            logger.debug("databaseList.size() = " + databaseList.size());
            request.setAttribute("databaseList", databaseList);
         }
         catch (Exception e)
         {
            logger.error(e);
            e.printStackTrace();
         }
      } 
      // Rendered in every case, even when the pool or the database list could not be loaded.
      include(request, response, "/view/databaseList.jsp");
   }//-------------------------------------------databases


   //______________________________________________________
   //-------------------------------------------------delete
   public void delete(HttpServletRequest request, HttpServletResponse response)
              throws IOException, ServletException
   {
      logger.debug("delete(request, response)");

      // null when the parameter is missing. It is passed to dropDatabase as it is.
      String name = request.getParameter("name");
      logger.debug("name = " + name);

      // session
      DatabaseManager databaseManager = null;
      // Uses only an existing session. With no session, or no stored manager, the dropDatabase
      // call throws on null and the catch logs it.
      HttpSession session = request.getSession(false);
      if(session != null)
      {
         databaseManager = (DatabaseManager)session.getAttribute("databaseManager");
      }
      
      try
      {
         databaseManager.dropDatabase(name);
      }
      catch(Exception e)
      {
         logger.error(e);
         e.printStackTrace();
      }
      // Shows the list again whether or not the drop succeeded. This also builds a fresh manager
      // and stores it in the session.
      databases(request, response);
   }//----------------------------------------------delete
}
