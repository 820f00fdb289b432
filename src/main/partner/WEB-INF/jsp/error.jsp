<%@ page contentType="text/html; charset=UTF-8" import="com.cyderex.web.mvc.exceptions.ErrorInterpreter" %>
<%-- The model's error page: in development mode it shows what ErrorInterpreter finds. --%>
<% ErrorInterpreter error = new ErrorInterpreter(request); %>
<html>
<head><title>Error</title></head>
<body>
<h1>An error occurred</h1>
<% if (error.hasMessage()) { %><p id="message"><%= error.getMessage(ErrorInterpreter.Format.HTML) %></p><% } %>
<% if (error.hasOccurred()) { %><p id="occurred">Occurred in <%= error.getOccurred() %></p><% } %>
<% for (String fix : error.getFixes(ErrorInterpreter.Format.HTML)) { %><p class="hint"><%= fix %></p><% } %>
</body>
</html>
