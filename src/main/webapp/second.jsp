<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://www.springframework.org/tags" prefix="spring" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="second">
<html>
<head><title><spring:message code="second.title"/></title></head>
<body>
<h1><spring:message code="second.title"/></h1>
<p><a id="jump" href="<wr:Link link="second2jump"/>"><spring:message code="second.jump"/></a></p>
<p id="greeting"><spring:message code="second.greeting"/>: <c:out value="${greeting}"/></p>
<wr:CollectScripts var="greetingScripts"><script src="${wrBaseURI}js/example.js"></script>
<p><button type="button" onClick="showGreeting()"><spring:message code="second.show"/></button></p></wr:CollectScripts>
<script>${greetingScripts}</script>
</body>
</html>
</wr:Page>
