<%@ page contentType="text/html; charset=UTF-8" isErrorPage="false" %>
<%-- The model's error page. --%>
<html>
<head><title>Error</title></head>
<body>
<h1>An error occurred</h1>
</body>
</html>
