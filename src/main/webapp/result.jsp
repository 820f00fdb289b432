<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="result">
<html>
<head><title><spring:message code="result.title"/></title></head>
<body>
<h1><spring:message code="result.title"/></h1>
<p id="name"><spring:message code="entry.name"/> <c:out value="${name}"/></p>
<p id="age"><spring:message code="entry.age"/> <c:out value="${age}"/></p>
<c:if test="${not empty photo}"><p><a id="photo" href="<wr:BLOB>${photo}</wr:BLOB>"><spring:message code="entry.photo"/></a> <a id="photoReport" href="<wr:Link link="result2products"/>">Report with this file</a></p></c:if>
</body>
</html>
</wr:Page>
