<%@ page session="false" import="java.util.List,org.apache.commons.lang.StringEscapeUtils" %><%
   String contextPath = request.getContextPath();
   List<String> databaseList = (List<String>)request.getAttribute("databaseList");
%><!DOCTYPE html>
<html>
<head>
<title>Databases</title>
<link rel="stylesheet" type="text/css" href="<%= contextPath %>/css">
<script type="text/javascript" src="<%= contextPath %>/js"></script>
</head>
<body>
<h1>Databases</h1>
<table class="list">
<%
   if (databaseList != null) {
      for (String name : databaseList) {
         String html = StringEscapeUtils.escapeHtml(name);
%><tr><td><a href="<%= contextPath %>/db/<%= html %>"><%= html %></a></td><td><a class="drop" data-name="<%= html %>" href="<%= contextPath %>/databases/delete?name=<%= html %>">drop</a></td></tr>
<%
      }
   }
%></table>
</body>
</html>
