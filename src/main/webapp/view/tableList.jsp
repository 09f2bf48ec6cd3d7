<%@ page session="false" import="java.util.Collection,org.apache.commons.lang.StringEscapeUtils" %><%
   String contextPath = request.getContextPath();
   String databaseName = StringEscapeUtils.escapeHtml((String)request.getAttribute("databaseName"));
   Collection<String> tableList = (Collection<String>)request.getAttribute("tableList");
%><!DOCTYPE html>
<html>
<head>
<title><%= databaseName %></title>
<link rel="stylesheet" type="text/css" href="<%= contextPath %>/css">
<script type="text/javascript" src="<%= contextPath %>/js"></script>
</head>
<body>
<p><a href="<%= contextPath %>/databases">Databases</a></p>
<h1><%= databaseName %></h1>
<table class="list">
<%
   if (tableList != null) {
      for (String table : tableList) {
%><tr><td><%= StringEscapeUtils.escapeHtml(table) %></td></tr>
<%
      }
   }
%></table>
</body>
</html>
