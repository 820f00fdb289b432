<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="landed">
<html>
<head><title><spring:message code="landed.title"/></title></head>
<body>
<h1><spring:message code="landed.title"/></h1>
<p id="msg"><spring:message code="landed.msg"/>: <c:out value="${msg}"/></p>
</body>
</html>
</wr:Page>
