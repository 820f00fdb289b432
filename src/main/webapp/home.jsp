<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<wr:Page page="home">
<html>
<head><title><spring:message code="home.title"/></title></head>
<body>
<h1><spring:message code="home.welcome"/></h1>
<a id="toSecond" href="<wr:Link link="home2second"/>"><spring:message code="home.link"/></a>
<p><a id="italian" href="<wr:Link link="home2it"/>">Italiano</a> <a id="english" href="<wr:Link link="home2en"/>">English</a></p>
</body>
</html>
</wr:Page>
