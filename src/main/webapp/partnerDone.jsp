<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/tags" prefix="wr" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<wr:Page page="partnerDone">
<html>
<head><title>Partner done</title></head>
<body>
<h1>Back from the partner module</h1>
<p id="answer">The partner answered: <c:out value="${answer}"/></p>
</body>
</html>
</wr:Page>
