<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="wizardDone">
<html>
<head><title><spring:message code="wizardDone.title"/></title></head>
<body>
<h1><spring:message code="wizardDone.title"/></h1>
<p id="choice"><spring:message code="wizard.choice"/>: <c:out value="${choice}"/></p>
</body>
</html>
</wr:Page>
