/*
 * Answers every GET by passing the css view JSP and the text/css content type to the inherited
 * include helper. The request path and parameters are never read.
 */
package com.calderen.database.control;

import com.calderen.database.servlet.InitServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CssControl extends InitServlet
{
   private static final String TEXT_CSS = "text/css";
   private static final String JSP_CSS = "/view/css.jsp";


   //______________________________________________________
   //-------------------------------------------doGet
   public void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException
   {
      include(request, response, JSP_CSS, TEXT_CSS);
   }//----------------------------------------------doGet
}
