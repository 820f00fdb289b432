<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="ordered">
<html>
<head><title><spring:message code="ordered.title"/></title></head>
<body>
<h1><spring:message code="ordered.title"/></h1>
<c:forEach items="${names}" var="name" varStatus="row"><p class="line"><c:out value="${name}"/>: <c:out value="${quantities[row.index]}"/></p>
</c:forEach>
</body>
</html>
</wr:Page>
