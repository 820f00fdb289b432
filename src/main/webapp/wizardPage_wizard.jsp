<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%-- The wizard page, shown inside the wizard module. --%>
<wr:Page page="wizardPage">
<html>
<head><title><spring:message code="wizardPage.title"/></title></head>
<body>
<h1><spring:message code="wizardPage.title"/></h1>
<a id="choose" href="<wr:Link link="wizardPage.choose"/>"><spring:message code="wizardPage.choose"/></a>
</body>
</html>
</wr:Page>
