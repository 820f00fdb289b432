<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="calcError">
<html>
<head><title><spring:message code="calcError.title"/></title></head>
<body>
<h1><spring:message code="calcError.title"/></h1>
<p id="error"><spring:message code="calc.error"/>: <c:out value="${number}"/></p>
</body>
</html>
</wr:Page>
