/*
 * Servlet that shows the tables of one database, whose name comes from the request path after the
 * servlet mapping. doGet strips the leading slash and passes the name to database. database
 * fetches the table list from a DatabaseManager that DatabasesControl put in the session, stores
 * the list and the name as request attributes and renders the table list view. When the path has
 * no extra part, doGet does nothing.
 */
package com.calderen.database.control;

import com.calderen.database.DatabaseManager;
import com.calderen.database.servlet.InitServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseControl extends InitServlet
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
         // Drops the leading slash, so a path of /shop gives the name shop. A bare / gives an
         // empty name.
         String databaseName = pathInfo.substring(1, pathInfo.length());
         logger.debug("databaseName = " + databaseName);
         database(request, response, databaseName);
      }
   }//----------------------------------------------doGet


   //______________________________________________________
   //----------------------------------------------database
   public void database(HttpServletRequest request, HttpServletResponse response,
              String databaseName)
           throws ServletException, IOException
   {
      logger.debug("database(request, response, '" + databaseName + "')");

      // session
      DatabaseManager databaseManager = null;
      // getSession(false) never creates a session. If there is none, databaseManager stays null.
      HttpSession session = request.getSession(false);
      if(session != null)
      {
         Integer userIdInt = (Integer)session.getAttribute("userId");
         logger.debug("userIdInt = " + userIdInt);
         if(userIdInt != null)
         {
            int userId = userIdInt;
            logger.debug("userId = " + userId);
         }
         // Stored by DatabasesControl.databases. It is absent if that listing has not run in this
         // session.
         databaseManager = (DatabaseManager)session.getAttribute("databaseManager");
      }
      


      try 
      {
         Collection<String> tableList = new ArrayList<String>();
         // Fills tableList in place. If the manager is null or the lookup fails, the exception is
         // logged and the tableList attribute is not set, but the view below is still rendered.
         databaseManager.getTableList(databaseName, tableList);
         logger.debug("tableList.size() = " + tableList.size());
         request.setAttribute("tableList", tableList);
      }
      catch (Exception e) 
      {
         logger.error(e);
         e.printStackTrace();
      }
      // Set outside the try so the view always gets the name, even when the table list could not
      // be loaded.
      request.setAttribute("databaseName", databaseName);
      include(request, response, "/view/tableList.jsp");
   }//--------------------------------------------database
}
