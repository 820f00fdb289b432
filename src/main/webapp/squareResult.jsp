<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="squareResult">
<html>
<head><title><spring:message code="squareResult.title"/></title></head>
<body>
<h1><spring:message code="squareResult.title"/></h1>
<p id="square"><spring:message code="calc.square"/>: <c:out value="${number}"/>² = <c:out value="${square}"/></p>
</body>
</html>
</wr:Page>
