<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="partnerPage">
<html>
<head><title>Partner</title></head>
<body>
<h1>Partner module</h1>
<p id="q">The question: <c:out value="${q}"/></p>
<a id="answer" href="<wr:Link link="partnerPage.answer"/>">Answer</a>
</body>
</html>
</wr:Page>
