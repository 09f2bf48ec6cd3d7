/*
 * Answers every GET by passing the js view JSP and the text/javascript content type to the
 * inherited include helper. The request path and parameters are never read.
 */
package com.calderen.database.control;

import com.calderen.database.servlet.InitServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsControl extends InitServlet
{
   private static final String TEXT_JAVASCRIPT = "text/javascript";
   private final String JSP_JS = "/view/js.jsp";

   //______________________________________________________
   //-------------------------------------------doGet
   public void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException
   {
      include(request, response, JSP_JS, TEXT_JAVASCRIPT);
   }//----------------------------------------------doGet
}
