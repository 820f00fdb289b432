<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The model's expire page: the navigation referred to an expired context. --%>
<html>
<head><title>Expired</title></head>
<body>
<h1>Your navigation has expired</h1>
<a id="home" href="<c:out value="${fallbackContextUrl}${fallbackHomePath}"/>">Start again</a>
</body>
</html>
