<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The login of the admin console. --%>
<html>
<head><title>Administration</title></head>
<body>
<h1>Administration login</h1>
<spring:hasBindErrors name="command"><p id="error">Login failed, wrong username or password.</p></spring:hasBindErrors>
<form method="post" action="${wrBaseURI}admin.do">
<p>User name <input name="userName"/></p>
<p>Password <input type="password" name="password"/></p>
<input type="submit" name="button:login" value="Log in"/>
</form>
</body>
</html>
