<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The model's login page: the protected page asked for comes back after the login. --%>
<html>
<head><title><spring:message code="login.title"/></title></head>
<body>
<h1><spring:message code="login.title"/></h1>
<c:if test="${not empty requestScope['org.cyderex.web.mvc.EXCEPTION'] and not empty param.userName}"><p id="error"><spring:message code="login.error"/></p></c:if>
<form method="post" action="login.do">
<input type="hidden" name="lastURL" value="<c:out value="${empty param.lastURL ? command.lastURL : param.lastURL}"/>"/>
<p><spring:message code="login.userName"/> <input name="userName"/></p>
<p><spring:message code="login.password"/> <input type="password" name="password"/></p>
<p><input type="checkbox" name="rememberCredentials" value="true"/> <spring:message code="login.remember"/></p>
<input type="submit" value="<spring:message code="login.submit"/>"/>
</form>
</body>
</html>
