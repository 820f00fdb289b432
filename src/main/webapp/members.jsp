<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<wr:Page page="members">
<html>
<head><title><spring:message code="members.title"/></title></head>
<body>
<h1><spring:message code="members.title"/></h1>
<p id="user"><spring:message code="members.user"/> ${UserCtxParam}</p>
<a id="logout" href="<wr:Link link="members2signOut"/>"><spring:message code="members.logout"/></a>
</body>
</html>
</wr:Page>
